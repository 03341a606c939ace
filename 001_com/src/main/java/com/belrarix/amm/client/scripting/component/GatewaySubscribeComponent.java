/*
 * Subscribes to the gateway named by gw through the shared ServerConnectionWrapper. It then waits
 * briefly for the server to confirm the subscription. Only ActiveMQ mode with an open connection
 * is accepted. A temporary listener releases a latch once an update arrives for exactly one host
 * whose status is not Unknown. The listener is removed after the wait either way.
 */
package com.belrarix.amm.client.scripting.component;

import com.belrarix.amm.client.scripting.SequenceException;
import com.belrarix.amm.client.serverAPI.IRemoteHostListener;
import com.belrarix.amm.client.serverAPI.ServerConnectionWrapper;
import com.belrarix.protocol.amm.RemoteHostInfo;
import com.belrarix.protocol.amm.resources.RemoteHostStatus;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GatewaySubscribeComponent extends SequenceStepComponent {
	private static Logger log = LoggerFactory.getLogger(GatewaySubscribeComponent.class);
	protected final static String COMPONENT_NAME="Gateway Subscribe";

	public GatewaySubscribeComponent(String inputArgs) throws SequenceException {
		super(inputArgs);
	}

	@Override
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	@Override
	protected void setupInputArgsMap() {
		inputArgsMap.put("gw", "0015BC00FFFFFFFF");
	}

	@Override
	public String getHelpText() {
		return "Subscribes to a gateway over ActiveMq client interface";
	}

	@Override
	protected boolean dependsOnUserInput() {
		return false;
	}

	@Override
	public void runComponent() throws SequenceException {
		final ServerConnectionWrapper conn=ServerConnectionWrapper.getInstance();
		final String gw=getArgText("gw");
		// A count of one means the first matching update ends the wait.
		final CountDownLatch subscriptionUpdated = new CountDownLatch(1);
		log.debug("Subscribing to Gateway: " + gw);
		if(conn.getServerConnectionMode()!=ServerConnectionWrapper.ServerConnectionMode.ActiveMQ)
			throw new SequenceException("Connection mode " + conn.getServerConnectionMode() + " not supported");
		if(!conn.isConnected())
			throw new SequenceException("Server not connected");
		IRemoteHostListener remoteHostListener=new IRemoteHostListener()
		{
			@Override
			public void receiveRemoteHostList(List<RemoteHostInfo> remoteHostList)
			{
			}

			@Override
			public void remoteHostSubscriptionUpdated(List<RemoteHostInfo> remoteHostList)
			{
				// A single-host list with a known status is taken as the confirmation; other
				// updates are ignored.
				if(remoteHostList.size()==1 && remoteHostList.get(0).getRemoteHostStatus()!=RemoteHostStatus.Unknown)
					subscriptionUpdated.countDown();
			}
		};
		// A refused request fails the step before any listener is registered.
		if(!conn.requestRemoteHostSubscribe(gw))
			throw new SequenceException("Failed subscribing to gateway "+gw);
		conn.addRemoteHostListener(remoteHostListener);
		// Wait at most 2 seconds for the subscription update
		try {
			// The result of await is not checked, so a missing confirmation after two seconds does
			// not fail the step; an interruption also just ends the wait.
			subscriptionUpdated.await(2, TimeUnit.SECONDS);
		} catch(InterruptedException ex) {}
		// Removing the listener keeps later subscription updates from reaching this finished step.
		conn.removeRemoteHostListener(remoteHostListener);
		log.debug("Subscribed to gateway "+gw);
	}

	@Override
	public RunCondition getRunCondition() {
		return RunCondition.AfterInit;
	}

}
