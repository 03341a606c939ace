/*
 * Stand-in for the gateway side of the AMM head-end server, a host outside this project that the
 * gateways connect to over TCP. The telegrams go as they are, with the codec of 006's
 * TcpConnectionManager (AMMTelegramEncoder/AMMTelegramDecoder), the one
 * com.belrarix.amm.test.GatewaySimulator connects with; a gateway is known by the remote host id of
 * the Id telegram it announces itself with (SmartAMMTelegram.getRemoteHostId()).
 */
package com.belrarix.amm.stubs.headend;

import com.belrarix.amm.singlegateway.filters.AMMTelegramDecoder;
import com.belrarix.amm.singlegateway.filters.AMMTelegramEncoder;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.amm.transport.address.TcpEndpointAddress;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gateway port of the head-end stand-in: accepts gateways on localhost:port and plugs each into an
 * IGatewayPort from its Id telegram on (online at its TCP address) until its connection closes
 * (offline). What it sends after the Id telegram goes to the head-end, what clients address to it
 * goes down its connection.
 */
public class TcpGatewayPort extends IoHandlerAdapter {
	private static final Logger log = LoggerFactory.getLogger(TcpGatewayPort.class);
	private static final String REMOTE_HOST_ID = "remoteHostId";

	private final IGatewayPort headEnd;
	private final int port;
	private NioSocketAcceptor acceptor;

	public TcpGatewayPort(IGatewayPort headEnd, int port) {
		this.headEnd = headEnd;
		this.port = port;
	}

	public void start() throws IOException {
		acceptor = new NioSocketAcceptor();
		acceptor.setReuseAddress(true);
		acceptor.getFilterChain().addLast("AMM Telegram filter",
				new ProtocolCodecFilter(new AMMTelegramEncoder(), new AMMTelegramDecoder()));
		acceptor.setHandler(this);
		acceptor.bind(new InetSocketAddress("localhost", port));
		log.info("Head-end stand-in accepting gateways on port {}", port);
	}

	public void stop() {
		if (acceptor != null) {
			acceptor.unbind();
			acceptor.dispose();
		}
	}

	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		SmartAMMTelegram telegram = ((SmartAMMTelegramProtocol) message).getSmartAMMTelegram();
		String id = (String) session.getAttribute(REMOTE_HOST_ID);
		if (telegram.type() == SmartAMMTelegram.TelegramType.Id && telegram.getRemoteHostId() != null) {
			id = telegram.getRemoteHostId();
			session.setAttribute(REMOTE_HOST_ID, id);
			InetSocketAddress remote = (InetSocketAddress) session.getRemoteAddress();
			headEnd.register(id, new TcpEndpointAddress(remote.getAddress(), remote.getPort()), session::write);
		} else if (id != null) {
			headEnd.receive(id, telegram);
		} else {
			log.warn("Dropping a telegram from a gateway that has not announced itself: {}", telegram);
		}
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		String id = (String) session.getAttribute(REMOTE_HOST_ID);
		if (id != null) {
			headEnd.unregister(id);
		}
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
		log.warn("Gateway connection {}: {}", session.getRemoteAddress(), cause.toString());
		session.close(true);
	}
}
