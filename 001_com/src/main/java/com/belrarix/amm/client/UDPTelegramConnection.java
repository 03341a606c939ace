/*
 * Sends and receives SmartAMM telegrams over one UDP socket, reached through a lazily created
 * single instance. start opens the socket on listenPort and runs the receive loop in run on a
 * static pool, and transmit queues each send on the same pool. The loop decodes each datagram and
 * decrypts it when setCryptoInfo has created a crypto manager. It then learns the peer host id and
 * address from telegrams that carry an id, and passes peer telegrams to receive for key
 * negotiation and acks. Sends go only to the learned address, and each telegram sent or received
 * is reported to the transport receiver. setRemoteHostId must come before setCryptoInfo, and start
 * must come before any send can succeed.
 */
package com.belrarix.amm.client;

import com.belrarix.amm.client.serverAPI.IGenericTransportReceiver;
import com.belrarix.amm.client.serverAPI.ServerConnectionWrapper;
import com.belrarix.amm.common.ByteSerializer;
import com.belrarix.amm.common.LimitedThreadPool;
import com.belrarix.amm.common.Tools;
import com.belrarix.amm.crypto.CryptoResult;
import com.belrarix.amm.crypto.DeviceCryptoInfo;
import com.belrarix.amm.crypto.PreSharedKeyInfo;
import com.belrarix.amm.crypto.TelegramCryptoManager;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.amm.telegram.security.SecurityControlCommand;
import com.belrarix.amm.telegram.security.SecurityControlData;
import com.belrarix.amm.transport.AbstractTelegramEncapsulation;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.IProtocolPartTransmitter;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.amm.GenericTelegramTransportVer01;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;
import com.belrarix.amm.gateway.GatewaySapId;
import com.belrarix.protocol.amm.resources.ConnectionAddressFormat;
import com.belrarix.protocol.amm.resources.TransportStatus;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UDPTelegramConnection implements IProtocolPartTransmitter, Runnable {

    private static final Logger log = LoggerFactory.getLogger(UDPTelegramConnection.class);
    /**
     * Shared by the receive loop and every queued send; the loop keeps one task busy for as long
     * as the socket stays open.
     */
    private static ThreadPoolExecutor executor = new LimitedThreadPool(2, 30L, TimeUnit.SECONDS, "UDPTelegramConnection-thread", true);
    private static final int DEFAULT_BROADCAST_PORT = 60001;
    /**
     * Read only by start, so a change takes effect on the next start.
     */
    private int listenPort = DEFAULT_BROADCAST_PORT;
    /**
     * Written into outgoing telegrams whose source SAP is 0 or the internal generic SAP.
     */
    private GatewaySapId defaultSourceSapId = GatewaySapId.IpSysAdmin;

    private DatagramSocket socket;
    private IGenericTransportReceiver transportReceiver = null;
    /**
     * Empty until set; run turns an empty id into "Unknown", which lets the first telegram
     * carrying a host id become the peer.
     */
    private String remoteHostId = "";
    /**
     * The peer address, learned in run. While it is null, sendUdpTelegram refuses every send.
     */
    private InetSocketAddress socketAddress;
    /**
     * Seeded from the current time in milliseconds and incremented once per reported telegram.
     */
    private long transactionId = System.currentTimeMillis();
    /**
     * Cycles through 1 to 255. When 255 is assigned the counter reaches 256 and is reset to 1, so
     * 0, which marks an unnumbered telegram, is never assigned.
     */
    private int tgNum = 1;
    private boolean isRunning;
    private TelegramCryptoManager cryptoManager = null;

    /**
     * Holder class: INSTANCE is built on the first getInstance call, and JVM class initialisation
     * makes that single creation thread-safe.
     */
    private static class Singleton {

        static UDPTelegramConnection INSTANCE = new UDPTelegramConnection();
    }

    private UDPTelegramConnection() {
        log.debug("Instantiated UDPTelegramConnection");
        transportReceiver = ServerConnectionWrapper.getInstance();
    }

    public static UDPTelegramConnection getInstance() {
        return UDPTelegramConnection.Singleton.INSTANCE;
    }

    public void setListenPort(int listenPort) {
        this.listenPort = listenPort;
    }

    public void setRemoteHostId(String remoteHostId) {
        this.remoteHostId = remoteHostId;
    }

    /**
     * Returns false and keeps any earlier manager if the host id is empty or not parseable as hex,
     * or if the key is not 16 bytes, the AES-128 key size. For this reason setRemoteHostId has to
     * be called first.
     */
    public boolean setCryptoInfo(byte[] presharedkey) {
        if (remoteHostId.isEmpty() || Tools.hexStringToByteArray(remoteHostId) == null) {
            return false;
        }

        if (presharedkey == null || presharedkey.length != 16) {
            return false;
        }
        // The proxy is the server side towards the peer it learns: it starts the key negotiation
        // (see receive), which only the gateway side can answer.
        cryptoManager = new TelegramCryptoManager(new DeviceCryptoInfo(remoteHostId, DeviceCryptoInfo.SecurityLevel.AES128_AKEP2,
                new PreSharedKeyInfo(PreSharedKeyInfo.PskType.Initial, presharedkey)));
        return true;
    }

    @Override
    public void transmit(final IProtocolPart protocolPart) throws ProtocolPartException {

        Runnable tx = new Runnable() {
            @Override
            public void run() {
                try {
                    if (protocolPart instanceof SmartAMMTelegramProtocol) {
                        SmartAMMTelegram tg = ((SmartAMMTelegramProtocol) protocolPart).getSmartAMMTelegram();
                        if (tg.sourceSAP() == 0 || tg.sourceSAP() == GatewaySapId.InternalGenericSapId.valueInt()) {
                            tg.sourceSAP(defaultSourceSapId.valueInt());
                        }
                        // A nonzero number is kept, so acks and error telegrams that copy the
                        // number of the telegram they answer are not renumbered.
                        if (tg.getTelegramNumber() == 0) {
                            tg.setTelegramNumber(tgNum++);
                            if (tgNum > 255) {
                                tgNum = 1;
                            }
                        }
                        if (cryptoManager != null) {
                            CryptoResult cryptoRes = cryptoManager.encryptTelegram(tg);
                            // On an encryption failure an error telegram is sent in its place.
                            if (cryptoRes.isError()) {
                                log.debug("Failed encrypting telegram #{}, result was {}. Sending error telegram", tg.getTelegramNumber(), cryptoRes);
                                // The error telegram keeps the failed telegram's number and is
                                // sent without passing through encryptTelegram.
                                tg = getErrorTelegram(tg.getTelegramNumber(), cryptoRes.getErrorCode());
                            }
                        }
                        sendUdpTelegram(tg);
                    }
                } catch (ProtocolPartException ex) {
                    log.warn("Failed transmitting telegram", ex);
                }
            }
        };
        executor.execute(tx);
    }

    /**
     * Used for acks and decrypt-error telegrams built from a SmartAMMTelegram. It only wraps the
     * telegram and queues it through the public transmit.
     */
    private void transmit(SmartAMMTelegram smartAMMTg) {
        try {
            transmit(new SmartAMMTelegramProtocol(smartAMMTg));
        } catch (ProtocolPartException ex) {
            log.warn("Failed transmitting telegram", ex);
        }
    }

    @Override
    public String getTransmitterId() {
        return remoteHostId;
    }

    @Override
    public String toString() {
        return getTransmitterId();
    }

    public void close() {
        stop();
    }

    /**
     * Needs both an open socket and a learned peer address. Inside transmit's task the exception
     * thrown here is only logged, and a telegram is reported with status Send only after
     * socket.send returns.
     */
    private void sendUdpTelegram(SmartAMMTelegram tg) throws ProtocolPartException {
        if (socket != null && socketAddress != null) {
            try {
                byte[] bs = tg.getBytes(AbstractTelegramEncapsulation.EncryptionSerializationReq.NotDecrypted);
                socket.send(new DatagramPacket(bs, 0, bs.length, socketAddress));
                addMessageToList(tg, TransportStatus.Send);
            } catch (IOException ex) {
                log.warn("Failed transmitting telegram: ", ex);
                throw new ProtocolPartException(ProtocolPartException.ErrorCode.TRANSMIT_FAILURE, "Failed transmitting telegram: " + tg);
            }
        } else {
            log.debug("Cannot transmit telegram. No socket open.");
            throw new ProtocolPartException(ProtocolPartException.ErrorCode.TRANSMIT_FAILURE, "No socket open. Cannot transmit telegram: " + tg);
        }
    }

    private void addMessageToList(SmartAMMTelegram tg, TransportStatus status) {
        addMessageToList(tg, status, remoteHostId, socketAddress);
    }

    /**
     * Reports the telegram under the given host id and address, those of the peer or of another
     * sender.
     */
    private void addMessageToList(SmartAMMTelegram tg, TransportStatus status, String hostId, InetSocketAddress address) {
        // Nothing is reported while no receiver is set. The wrapper's isTelegramRx, not the status
        // passed in, decides between receive and receiveStatusUpdate.
        if (transportReceiver != null) {
            GenericTelegramTransportVer01 tt = new GenericTelegramTransportVer01(hostId, new SmartAMMTelegramProtocol(tg));
            tt.setStatus(status);
            tt.setTransactionId(nextTransactionId());
            if (address != null) {
                tt.generateTransportInitiatorIdentity(address.getPort());
                tt.setConnectionAddressFormat(ConnectionAddressFormat.UDP_IP);
                tt.setConnectionAddress(address.getHostString() + ":" + address.getPort());
            }
            tt.setTransportMetadata("UDP Telegram Connection");
            if (tt.isTelegramRx()) {
                transportReceiver.receive(tt);
            } else {
                transportReceiver.receiveStatusUpdate(tt);
            }
        }
    }

    /**
     * Synchronized because reports come both from the receive loop and from send tasks on other
     * pool threads.
     */
    private synchronized long nextTransactionId() {
        return transactionId++;
    }

    /**
     * While a crypto manager exists without a valid session, a Control telegram feeds the
     * negotiation and any other telegram starts a fresh one. Either way the telegram is still
     * acked if needed and reported as Received.
     */
    private void receive(SmartAMMTelegram smartAMMTg) throws ProtocolPartException {
        if ((cryptoManager != null && !cryptoManager.hasValidCryptoSession())) {
            if (smartAMMTg.type().equals(SmartAMMTelegram.TelegramType.Control)) {
                processKeyNegotiation(smartAMMTg);
            } else {
                SmartAMMTelegram keyNegotiateStart = cryptoManager.startKeyNegotiation();
                transmit(new SmartAMMTelegramProtocol(keyNegotiateStart));
            }
        }

        if (smartAMMTg.getType() == AbstractTelegramEncapsulation.AMMTelegramType.Ping || smartAMMTg.ackRequired()) {
            transmit(smartAMMTg.getAck());
        }
        addMessageToList(smartAMMTg, TransportStatus.Received);
    }

    /**
     * An error result is answered with an error telegram that has the same number; otherwise the
     * manager's own response is sent. The session becomes valid only on KeyNegotiation_Done, and a
     * null response sends nothing.
     */
    private void processKeyNegotiation(SmartAMMTelegram smartAMMTg) throws ProtocolPartException {
        SmartAMMTelegram rsp = null;
        TelegramCryptoManager.KeyNegotiationResult result = cryptoManager.processKeyNegotiationTelegram(smartAMMTg);
        if (result.cryptoResult.isError()) {
            rsp = getErrorTelegram(smartAMMTg.getTelegramNumber(), result.cryptoResult.getErrorCode());
        } else {
            rsp = result.response;
        }

        if (result.cryptoResult == CryptoResult.KeyNegotiation_Done) {
            cryptoManager.setCryptoSessionAsValid();
        }

        if (rsp != null) {
            transmit(new SmartAMMTelegramProtocol(rsp));
        }
    }

    private SmartAMMTelegram getErrorTelegram(int telegramNumber, SecurityControlCommand cmd) {
        if (cmd == null) {
            // A missing error code falls back to the generic Failure command.
            cmd = SecurityControlCommand.Failure;
        }
        SmartAMMTelegram errorTg = new SecurityControlData(cmd).getAsSmartAMMTelegram(false);
        errorTg.setTelegramNumber(telegramNumber);
        return errorTg;
    }

    @Override
    public void run() {
        // Datagrams longer than 1000 bytes are truncated by DatagramSocket before decoding.
        byte[] buf = new byte[1000];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        isRunning = true;
        log.debug("Running UDP Telegram Connection");

        if (remoteHostId.isEmpty()) {
            remoteHostId = "Unknown";
        }

        // Runs until stop sets socket to null. Closing the socket also makes a blocked receive
        // throw, which the catch below turns into another stop.
        while (socket != null) {
            try {
                socket.receive(packet);
                String hex = Tools.toHexString(packet.getData(), packet.getOffset(), packet.getLength());
                // The received slice goes through a hex string before unmarshalling, and the same
                // string is logged when decoding yields null.
                SmartAMMTelegram smartAMMTg = ByteSerializer.unmarshall(Tools.hexStringToByteArray(hex), 0, SmartAMMTelegram.class);
                if (smartAMMTg != null) {

                    //Handle encryption/decryption
                    if (cryptoManager != null) {
                        // Decryption runs before the host id check, so a telegram that cannot be
                        // decrypted never changes the learned peer.
                        CryptoResult cryptoRes = cryptoManager.decryptTelegram(smartAMMTg);
                        if (cryptoRes.isError()) {
                            log.debug("Failed decrypting telegram #{}, result was {}. Sending error telegram", smartAMMTg.getTelegramNumber(), cryptoRes);

                            //Can't decrypt this telegram, send error telegram and drop it
                            transmit(getErrorTelegram(smartAMMTg.getTelegramNumber(), cryptoRes.getErrorCode()));
                            continue;
                        }
                    }

                    //Check for valid Remote HostId
                    if (smartAMMTg.hasRemoteHostId()) {
                        String newRemoteHostId = smartAMMTg.getRemoteHostId();
                        // The first id seen while the id is "Unknown" becomes the peer. Later
                        // telegrams with that id move the peer address, and any other id is
                        // ignored. Example: id X from address A sets X and A, id X from address B
                        // moves the peer to B, and id Y from C leaves both unchanged.
                        if (remoteHostId.equals("Unknown") || remoteHostId.equals(newRemoteHostId)) {
                            remoteHostId = newRemoteHostId;
                            if (packet.getSocketAddress() instanceof InetSocketAddress) {
                                this.socketAddress = (InetSocketAddress) packet.getSocketAddress();
                            }
                        }
                    }

                    // Only datagrams from the current peer address get crypto and ack handling.
                    // All others are just reported as Received, under their own id and address.
                    if (this.socketAddress != null && this.socketAddress.equals((InetSocketAddress) packet.getSocketAddress())) {
                        receive(smartAMMTg);
                    } else {
                        addMessageToList(smartAMMTg, TransportStatus.Received, smartAMMTg.hasRemoteHostId() ? smartAMMTg.getRemoteHostId() : "Unknown",
                                (InetSocketAddress) packet.getSocketAddress());
                    }

                } else {
                    log.error("Received invalid telegram: " + hex);
                }
            } catch (IOException | ProtocolPartException ex) {
                log.debug("Exception occurred when listening for UDP telegrams: {}", ex.getMessage());
                stop();
            }
        }
        isRunning = false;
        log.debug("UDP Telegram Connection stopped");
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Returns true only when the socket opened and the loop was queued. A bind failure is logged
     * and returns false.
     */
    public boolean start() {
        // A second start while a socket is open or the loop runs is refused and leaves the open
        // socket untouched.
        if (isRunning() || socket != null) {
            return false;
        }

        try {
            socket = new DatagramSocket(listenPort);
            socket.setBroadcast(true);
        } catch (Exception ex) {
            log.warn("Failed opening UDP socket", ex);
            socket = null;
        }

        if (socket != null) {
            executor.execute(this);
        }

        return socket != null;
    }

    public void stop() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
        // purge removes only cancelled queued tasks, so sends already queued still run and fail
        // with "No socket open".
        executor.purge();
    }

    @Override
    public void transmit(IProtocolPart protocolPartToTransmit, IProtocolPart context) throws ProtocolPartException {
        // With a context, only SmartAMMTelegramProtocol parts are accepted; the context itself is
        // never used.
        if (context != null && !(protocolPartToTransmit instanceof SmartAMMTelegramProtocol)) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
        transmit(protocolPartToTransmit);
    }
}
