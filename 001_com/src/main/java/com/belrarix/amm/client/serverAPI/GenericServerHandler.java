/*
 * Keeps one TCP connection to a server and exchanges framed telegrams over it, as a process-wide
 * singleton that also passes every event on to registered listeners. Each outgoing request builds
 * a payload whose first byte is a CommandId. frameEncode then wraps it as STX, two length bytes, a
 * version byte, the payload and ETX, and the result is written to the socket stream. connect opens
 * the socket, starts a ServerReceiver thread, sends the client announce and notifies listeners.
 * That thread rebuilds frames from the byte stream and hands each payload to handleRxTelegram,
 * which dispatches by command id to the transport, status and remote host callbacks; when the
 * stream ends, the thread calls disconnect. The socket field is the shared connection state: null
 * means disconnected, and setConnectionInfo is refused while it is set.
 */
package com.belrarix.amm.client.serverAPI;

import com.belrarix.amm.client.ConnectionInfo;
import com.belrarix.amm.client.ITelegramDecrypter;
import com.belrarix.amm.client.logging.ToolUserUtil;
import com.belrarix.amm.common.Tools;
import com.belrarix.amm.transport.IGenericTelegramTransport;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartTools;
import com.belrarix.protocol.amm.GenericTelegramTransportVer01;
import com.belrarix.protocol.amm.RemoteHostInfo;
import com.belrarix.protocol.amm.resources.TransportStatus;
import com.belrarix.zigbee.modem.interpan.InterPANEncryptionSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Generic Telegram Transport frame:
 * <p>
 * STX <length_high> <length_low> <version> <message bytes>* ETX
 *
 */
public final class GenericServerHandler implements IGenericServerProxy, IGenericTransportReceiver, IRemoteHostListener,
        IServerConnectionListener, ITelegramDecrypter {

    private static Logger log = LoggerFactory.getLogger(GenericServerHandler.class);
    /**
     * Created lazily by getInstance and then returned on every call.
     */
    private static GenericServerHandler instance = null;

    /**
     * Copy-on-write lists let callbacks run on the receiver thread while other threads add or
     * remove listeners; each loop walks a snapshot, so a listener removed during a callback may
     * still get that event.
     */
    private List<IServerConnectionListener> connectionListeners = new CopyOnWriteArrayList<IServerConnectionListener>();
    private List<IRemoteHostListener> remoteHostListeners = new CopyOnWriteArrayList<IRemoteHostListener>();
    private List<IGenericTransportReceiver> transportReceivers = new CopyOnWriteArrayList<IGenericTransportReceiver>();
    /**
     * Target host and port; it only changes through setConnectionInfo while no socket is open, and
     * it is passed unchanged to the connection callbacks.
     */
    private ConnectionInfo connectionInfo = null;
    /**
     * Seeded with the current time when the instance is created and incremented once per transmit
     * call, so each run starts from a different base value.
     */
    private long transactionId;

    /**
     * Used for every incoming generic transport decoded after it is set; while it is null,
     * transports are decoded without it.
     */
    private InterPANEncryptionSession interPanCryptoSession = null;

    /**
     * The client sends 0x00 to 0x03; server replies are matched against the same values with the
     * high bit set (0x81 to 0x83), and 0x00 carries generic transports in both directions.
     */
    public static enum CommandId {
        COMMAND_ID_GENERIC_TRANSPORT((byte) 0),
        COMMAND_ID_CLIENT_ANNOUNCE((byte) 0x01),
        COMMAND_ID_HOST_LIST_REQ((byte) 0x02),
        COMMAND_ID_SUBSCRIBE_REQ((byte) 0x03),
        COMMAND_ID_CLIENT_ANNOUNCE_RESP((byte) 0x81),
        COMMAND_ID_HOST_LIST((byte) 0x82),
        COMMAND_ID_SUBSCRIBE((byte) 0x83);

        byte value;

        CommandId(byte value) {
            this.value = value;
        }

        public byte value() {
            return value;
        }
    }

    /**
     * Non-null exactly while connected, and isConnected tests only this field; the receiver thread
     * compares its own socket with it to tell whether a disconnect has already happened.
     */
    private Socket socket = null;
    /**
     * Output stream of the current socket; each send writes one whole frame to it in a single
     * write call.
     */
    private OutputStream outputStream;

    /**
     * Singleton private constructor.
     */
    private GenericServerHandler() {
    }

    /**
     * Retrieve singleton instance.
     *
     * @return GenericServerHandler instance.
     */
    public static GenericServerHandler getInstance() {
        if (instance == null) {
            instance = new GenericServerHandler();
            // The transaction id base is set only once, when the instance is first created.
            instance.transactionId = System.currentTimeMillis();
        }

        return instance;
    }

    /**
     * Frame layout: STX at 0, length at 1 and 2, version at 3, payload from 4, then ETX.
     * LENGTH_SIZE is Integer.BYTES / 2 = 2, so VERSION_OFFSET = 3, PAYLOAD_OFFSET = 4, and
     * FRAMING_SIZE counts the 5 bytes that are not payload.
     */
    private static final int LENGTH_OFFSET = 1;
    private static final int LENGTH_SIZE = Integer.BYTES / 2;
    private static final int VERSION_OFFSET = LENGTH_OFFSET + LENGTH_SIZE;
    private static final int FRAMING_SIZE = 5;
    private static final int PAYLOAD_OFFSET = LENGTH_OFFSET + LENGTH_SIZE + 1;

    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    /**
     * Written into every outgoing frame; frameDecode rejects incoming frames whose version byte is
     * greater than this.
     */
    private static final byte STANDARD_FRAME_VERSION = 0x01;

    /**
     * Wrap the payload bytes into a framed array of bytes. Must be called every time before sending bytes to a server.
     *
     * @param bytes  Payload bytes
     * @param offset Start offset
     * @param len    Length
     * @return Framed bytes
     */
    private byte[] frameEncode(byte[] bytes, int offset, int len) {
        // The frame is the payload plus 5 framing bytes; the one-byte host list request (payload
        // 02) becomes 02 00 01 01 02 03.
        byte[] frame = new byte[len + FRAMING_SIZE];

        // Format - [STX] [length] [version] [payload] [ETX]
        frame[0] = STX;
        // The length field holds only the payload length, high byte first as in the frame layout;
        // lengths above 0xFFFF cannot fit in its two bytes.
        Tools.insertIntAsBytes(len, frame, LENGTH_OFFSET, LENGTH_SIZE, true);
        frame[VERSION_OFFSET] = STANDARD_FRAME_VERSION;
        System.arraycopy(bytes, offset, frame, PAYLOAD_OFFSET, len);
        // This is the last index of the frame, PAYLOAD_OFFSET + len = len + 4.
        frame[PAYLOAD_OFFSET + len + 1 - 1] = ETX;

        log.trace("SERVER TX: " + Tools.toHexString(frame));

        return frame;
    }

    /**
     * Set session keys and IVs, so InterPAN messages can be decrypted.
     *
     * @param encryptionSession Encryption session (Security Key and IVs)
     */
    @Override
    public synchronized void setInterPANDecryptionData(InterPANEncryptionSession encryptionSession) {
        // The receiver thread reads this field when it decodes each generic transport, so a new
        // session affects only transports decoded afterwards.
        interPanCryptoSession = encryptionSession;
    }

    @Override
    public void addConnectionListener(IServerConnectionListener connectionListener) {
        log.debug("Added connection listener of {}", connectionListener.getClass());
        connectionListeners.add(connectionListener);
    }

    @Override
    public boolean removeConnectionListener(IServerConnectionListener connectionListener) {
        log.debug("Removed connection listener of {}", connectionListener.getClass());
        return connectionListeners.remove(connectionListener);
    }

    @Override
    public boolean isConnected() {
        return socket != null;
    }

    @Override
    public void shutdown() {
        // Disconnects only when a socket is open, so shutting down an already closed handler
        // notifies no listener.
        if (isConnected()) {
            disconnect();
        }
    }

    /**
     * Connect to the server. Set the server (and port) before connecting.
     *
     * @return true if we are connected after calling this method
     */
    @Override
    public boolean connect() {
        if (connectionInfo == null) {
            log.warn("No connection info set. Cannot connect");
            // In this case listeners get the failure with a null connection info.
            connectToServerFailed(connectionInfo, new ServerProxyException("Connection info not set."));
            return false;
        }

        // Calling connect again while connected returns false and notifies no listener.
        if (isConnected()) {
            log.warn("Cannot connect while still connected to: {} ({})", connectionInfo.getName(),
                    connectionInfo.getAddress());
            return false;
        }

        try {
            // Resolves the host and connects in one blocking call; the output stream is kept for
            // all later sends.
            socket = new Socket(connectionInfo.getHost(), connectionInfo.getPort());
            outputStream = socket.getOutputStream();
        } catch (UnknownHostException ex) {
            connectToServerFailed(connectionInfo, new ServerProxyException("Unknown host" + connectionInfo.getHost()));
            return false;
        } catch (IOException ex) {
            // socket can only be non-null here if getOutputStream failed after the connect
            // succeeded; it is closed and cleared so that isConnected stays false.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException closeEx) {
                    log.trace(closeEx.toString());
                }
            }
            socket = null;
            connectToServerFailed(connectionInfo,
                    new ServerProxyException("Connection error. Host " + connectionInfo.getHost()));
            log.trace(ex.toString());
            return false;
        }

        // The receiver starts before the announce is sent so the server's reply gets read; it is
        // given this socket so it can later tell whether its connection is still the current one.
        Thread rxThread = new Thread(new ServerReceiver(socket), "srvReceiver");
        rxThread.start();

        // connect reports success once the socket is open, whether or not the announce could be
        // written.
        sendClientAnnounce();

        connectedToServer(connectionInfo);
        return true;
    }

    /**
     * Send the ClientAnnounce telegram to the server.
     *
     * @return true if the telegram is sent
     */
    private boolean sendClientAnnounce() {
        if (!isConnected()) {
            log.warn("No connection currently establiched. Cannot send client announce");
            return false;
        }

        GenericTelegramTransportVer01 transport = new GenericTelegramTransportVer01();
        // The transport builds the identity from this socket's local port.
        transport.generateTransportInitiatorIdentity(socket.getLocalPort());

        String identity = transport.getTransportInitiatorIdentity();
        // Encoded with the platform default charset, whereas subscribe requests encode host ids as
        // UTF-8.
        byte[] identityBytes = identity.getBytes();
        // The payload is one command byte, the identity bytes, and a final byte left at zero.
        byte[] payload = new byte[1 + identityBytes.length + 1];

        payload[0] = CommandId.COMMAND_ID_CLIENT_ANNOUNCE.value();
        System.arraycopy(identityBytes, 0, payload, 1, identityBytes.length);

        try {
            log.trace("Sending Client Announce with identity: {}", identity);
            outputStream.write(frameEncode(payload, 0, payload.length));
            return true;
        } catch (IOException ex) {
            log.warn("Exception while sending Client Announce with identity: {}", identity);
            log.trace(ex.toString());
            return false;
        }
    }

    /**
     * Synchronized with the receiver thread's exit check, so a local disconnect and an
     * end-of-stream disconnect cannot both close the same socket and notify.
     */
    @Override
    public synchronized void disconnect() {
        if (!isConnected()) {
            log.debug("No connection currently establiched. No point in attempting to disconnect.");
            return;
        }

        try {
            // Closing the socket also ends the receiver thread's blocking read, so that thread
            // exits; its exit check then finds socket null or a newer socket and does not
            // disconnect again.
            socket.close();
        } catch (IOException ex) {
            log.warn("Error while closing server socket");
            log.trace(ex.toString());
        }

        // Cleared before listeners are notified, so their callbacks see isConnected() as false.
        socket = null;
        disconnectedFromServer(connectionInfo);
    }

    @Override
    public ConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

    @Override
    public boolean setConnectionInfo(ConnectionInfo connectionInfo) {
        // Refused while connected so that the info passed to callbacks always describes the open
        // socket.
        if (isConnected()) {
            log.info("Connection info cannot be changed while connection is established");
            return false;
        }

        if (connectionInfo == null) {
            log.debug("Connection info cleared");
        } else {
            // A negative port or a null or empty host is rejected; null info itself is allowed and
            // clears the setting.
            if ((connectionInfo.getPort() < 0) || (connectionInfo.getHost() == null) || (connectionInfo.getHost().isEmpty())) {
                log.warn("Invalid connection info");
                return false;
            }

            log.debug("Connection info set to: {} ({})", connectionInfo.getName(), connectionInfo.getAddress());
        }

        ConnectionInfo oldInfo = this.connectionInfo;
        this.connectionInfo = connectionInfo;

        // Listeners are notified on each accepted call, even when the new info equals the old one.
        serverConnectionInfoChanged(oldInfo, connectionInfo);
        return true;
    }

    @Override
    public void addRemoteHostListener(IRemoteHostListener remoteHostListener) {
        log.debug("Added remote host listener of {}", remoteHostListener.getClass());
        remoteHostListeners.add(remoteHostListener);
    }

    @Override
    public boolean removeRemoteHostListener(IRemoteHostListener remoteHostListener) {
        log.debug("Removed remote host listener of {}", remoteHostListener.getClass());
        return remoteHostListeners.remove(remoteHostListener);
    }

    private byte[] toByteArray(String string) {
        byte[] array = new byte[0];
        try {
            // UTF-8 is a charset every Java platform must support, so the empty-array fallback is
            // not reached in practice.
            array = string.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        return array;
    }

    /**
     * Request available remote device ids for subscription from the server. List will be received in listener method
     * {@link #receiveRemoteHostList(List)}.
     *
     * @return true if the request is sent
     */
    @Override
    public boolean requestRemoteHostIdList() {
        if (!isConnected()) {
            log.warn("No connection currently establiched. Cannot request remote host id list.");
            return false;
        }

        // The request is the command byte alone, framed as 02 00 01 01 02 03.
        byte[] payload = new byte[1];

        payload[0] = CommandId.COMMAND_ID_HOST_LIST_REQ.value();

        try {
            log.trace("Requesting Remote Host Id List");
            outputStream.write(frameEncode(payload, 0, payload.length));
            return true;
        } catch (IOException ex) {
            log.warn("Exception while sending Remote Host Id List request");
            log.trace(ex.toString());
            return false;
        }
    }

    /**
     * Request to subscribe for messages from a specific remote host. Result will be received by the listener
     * method {@link #remoteHostSubscriptionUpdated(List)}.
     *
     * @return true if the request is sent
     */
    @Override
    public boolean requestRemoteHostSubscribe(RemoteHostInfo remoteHostInfo) {
        // Delegates with the id taken from the info, so the info must not be null.
        return requestRemoteHostSubscribe(remoteHostInfo.getRemoteHostId());
    }

    /**
     * Request to subscribe for messages from a specific remote host. Result will be received by the listener
     * method {@link #remoteHostSubscriptionUpdated(List)}.
     *
     * @param remoteHostId Remote host id of the remote host
     * @return true if the request is sent
     */
    @Override
    public boolean requestRemoteHostSubscribe(String remoteHostId) {
        // Checked before the connection state, so an empty id is rejected even while disconnected.
        if ((remoteHostId == null) || (remoteHostId.isEmpty())) {
            log.warn("Cannot request subscription for null/empty remoteHostId");
            return false;
        }

        if (!isConnected()) {
            log.warn("No connection currently establiched. Cannot subscribe for remote host {}", remoteHostId);
            return false;
        }

        int offset = 0;

        byte[] hostId = toByteArray(remoteHostId);
        // The payload is the command byte, the UTF-8 id, then a zero terminator; for id "ab" it is
        // 03 61 62 00, framed as 02 00 04 01 03 61 62 00 03.
        byte[] payload = new byte[1 + hostId.length + 1];

        payload[offset++] = CommandId.COMMAND_ID_SUBSCRIBE_REQ.value();

        System.arraycopy(hostId, 0, payload, offset, hostId.length);
        offset += hostId.length;

        payload[offset++] = 0;

        try {
            outputStream.write(frameEncode(payload, 0, payload.length));
            log.debug("Remote Host Subscribe request sent for remoteHostId {}", remoteHostId);
            return true;
        } catch (IOException ex) {
            log.warn("Exception while sending Remote Host Subscribe Request for remoteHostId {}", remoteHostId);
            log.trace(ex.toString());
            return false;
        }
    }

    /**
     * Request to subscribe for messages from all remote hosts.
     * Result will be received by the listener method {@link #remoteHostSubscriptionUpdated(List)}.
     *
     * @return true if the request is sent
     */
    @Override
    public boolean requestRemoteHostSubscribeAll() {
        if (!isConnected()) {
            log.warn("No connection currently establiched. Cannot subscribe for all remote hosts");
            return false;
        }

        // Same command as the single-host request, differing only in having no id bytes and no
        // terminator.
        byte[] payload = new byte[1];

        payload[0] = CommandId.COMMAND_ID_SUBSCRIBE_REQ.value();

        try {
            outputStream.write(frameEncode(payload, 0, payload.length));
            log.debug("Subscribe ALL request sent");
            return true;
        } catch (IOException ex) {
            log.warn("Exception while sending Remote Host Subscribe Request (all)");
            log.trace(ex.toString());
            return false;
        }
    }

    @Override
    public void addTransportListener(IGenericTransportReceiver listener) {
        log.debug("Added transport listener of {}", listener.getClass());
        transportReceivers.add(listener);
    }

    @Override
    public boolean removeTransportListener(IGenericTransportReceiver listener) {
        log.debug("Removed transport listener of {}", listener.getClass());
        return transportReceivers.remove(listener);
    }

    /**
     * Transmit a generic transport to the server.
     *
     * @param transport Generic transport to transmit. The transport will also be returned with status update in
     *                  {@link #receiveStatusUpdate(IGenericTelegramTransport)}.
     */
    @Override
    public boolean transmit(IGenericTelegramTransport transport) {
        if (transport == null) {
            log.warn("Cannot transmit null transport");
            return false;
        }

        // Only this implementation is serialized here, using its byteCount and insertAsBytes.
        if (!(transport instanceof GenericTelegramTransportVer01)) {
            log.warn("Cannot transmit transport of class {}", transport.getClass());
            return false;
        }

        GenericTelegramTransportVer01 tt = (GenericTelegramTransportVer01) transport;

        // Status and a fresh transaction id are set before the connection check, so a transport
        // sent while disconnected still uses up an id.
        tt.setStatus(TransportStatus.Send);
        tt.setTransactionId(transactionId++);

        boolean res = false;

        if (!isConnected()) {
            // Port -1 marks the identity of a transport that was never written to a socket.
            tt.setTransportInitiatorIdentity(ToolUserUtil.getHost() + ":" + -1);
            log.warn("No connection currently establiched. Cannot transmit transport");
        } else {
            tt.setTransportInitiatorIdentity(ToolUserUtil.getHost() + ":" + socket.getLocalPort());

            int offset = 0;
            // The payload is one command byte plus the transport's own byte count; insertAsBytes
            // fills it from offset 1.
            byte[] payload = new byte[1 + tt.byteCount()];

            payload[offset++] = CommandId.COMMAND_ID_GENERIC_TRANSPORT.value();

            res = tt.insertAsBytes(payload, offset);
            if (res) {
                try {
                    log.debug("Sending Generic Telegram Transport. Transaction id: " + tt.getTransactionId());
                    log.trace(Tools.toHexString(payload));
                    outputStream.write(frameEncode(payload, 0, payload.length));
                    res = true;
                } catch (IOException ex) {
                    log.warn("Exception while sending Generic Telegram Transport");
                    log.trace(ex.toString());
                    res = false;
                }
            } else {
                log.warn("Failed setting bytes from transport!");
            }
        }

        // Each failure path (disconnected, serialization failure or write error) marks the
        // transport SendError.
        if (!res) {
            tt.setStatus(TransportStatus.SendError);
        }

        // Listeners get the transport back synchronously on the caller's thread, with status Send
        // or SendError.
        receiveStatusUpdate(tt);

        return true;
    }

    /**
     * Receive a transport with a received telegram.
     *
     * @param transport Transport with received telegram.
     */
    @Override
    public void receive(IGenericTelegramTransport transport) {
        // Called on the receiver thread for incoming telegrams; listeners are called in the order
        // they were added.
        for (IGenericTransportReceiver listener : transportReceivers) {
            listener.receive(transport);
        }
    }

    /**
     * Receive an update of the status of a transmitted transport.
     *
     * @param transport Transport with updated status
     */
    @Override
    public void receiveStatusUpdate(IGenericTelegramTransport transport) {
        // Reached both from transmit on the sending thread and from the receiver thread for status
        // replies from the server.
        for (IGenericTransportReceiver listener : transportReceivers) {
            listener.receiveStatusUpdate(transport);
        }
    }

    @Override
    public void receiveRemoteHostList(List<RemoteHostInfo> remoteHostList) {
        for (IRemoteHostListener listener : remoteHostListeners) {
            listener.receiveRemoteHostList(remoteHostList);
        }
    }

    @Override
    public void remoteHostSubscriptionUpdated(List<RemoteHostInfo> remoteHostList) {
        for (IRemoteHostListener listener : remoteHostListeners) {
            listener.remoteHostSubscriptionUpdated(remoteHostList);
        }
    }

    @Override
    public void serverConnectionInfoChanged(ConnectionInfo oldServer, ConnectionInfo newServer) {
        for (IServerConnectionListener listener : connectionListeners) {
            listener.serverConnectionInfoChanged(oldServer, newServer);
        }
    }

    @Override
    public void disconnectedFromServer(ConnectionInfo connectionInfo) {
        for (IServerConnectionListener listener : connectionListeners) {
            listener.disconnectedFromServer(connectionInfo);
        }
    }

    @Override
    public void connectedToServer(ConnectionInfo connectionInfo) {
        for (IServerConnectionListener listener : connectionListeners) {
            listener.connectedToServer(connectionInfo);
        }
    }

    @Override
    public void connectToServerFailed(ConnectionInfo connectionInfo, ServerProxyException ex) {
        for (IServerConnectionListener listener : connectionListeners) {
            listener.connectToServerFailed(connectionInfo, ex);
        }
    }

    @Override
    public void serverOffline(ConnectionInfo connectionInfo) {
        for (IServerConnectionListener listener : connectionListeners) {
            listener.serverOffline(connectionInfo);
        }
    }

    @Override
    public void serverOnline(ConnectionInfo connectionInfo) {
        for (IServerConnectionListener listener : connectionListeners) {
            listener.serverOnline(connectionInfo);
        }
    }

    /**
     * Runs on the receiver thread with the payload of one frame; the first byte selects the
     * command and the remaining bytes go to that command's decoder.
     */
    private void handleRxTelegram(byte[] telegram) {
        log.trace("SERVER RX: " + Tools.toHexString(telegram));

        if (telegram.length == 0) {
            log.warn("Received from server: empty telegram");
            return;
        }

        int offset = 0;
        int length = telegram.length;
        byte commandId = telegram[offset++];
        length--;

        if (commandId == CommandId.COMMAND_ID_GENERIC_TRANSPORT.value()) {
            log.debug("Received from server: Generic Telegram Transport");

            GenericTelegramTransportVer01 transport;

            // The crypto session in effect at decode time is passed to the transport constructor.
            if (interPanCryptoSession != null) {
                transport = new GenericTelegramTransportVer01(new Object[]{interPanCryptoSession});
            } else {
                transport = new GenericTelegramTransportVer01();
            }

            if (transport.setFromBytes(telegram, offset)) {
                // The decoded transport's isTelegramRx flag decides whether it goes to receive or
                // is treated as a status update.
                if (transport.isTelegramRx()) {
                    receive(transport);
                } else {
                    receiveStatusUpdate(transport);
                }
            } else {
                log.warn("Failed decoding transport with bytes: {}", Tools.toHexString(telegram, offset));
            }
        } else if (commandId == CommandId.COMMAND_ID_CLIENT_ANNOUNCE_RESP.value()) {
            // The announce response is only logged; no code waits for it.
            log.debug("Received from server: Client Announce Response");
        } else if ((commandId == CommandId.COMMAND_ID_HOST_LIST.value()) || (commandId == CommandId.COMMAND_ID_SUBSCRIBE.value())) {
            if (commandId == CommandId.COMMAND_ID_HOST_LIST.value()) {
                log.debug("Received from server: Remote Host List");
            } else {
                log.debug("Received from server: Remote Host Subscribe");
            }

            try {
                // The remaining bytes are passed as a hex string and parsed as consecutive
                // RemoteHostInfo parts.
                List<IProtocolPart> protocolParts = ProtocolPartTools.setMultipleProtocolPartFields(Tools.toHexString(telegram, offset), RemoteHostInfo.class);

                ArrayList<RemoteHostInfo> remoteHostList = new ArrayList<>();
                for (IProtocolPart entry : protocolParts) {
                    // Null entries and parts of other types are skipped.
                    if ((entry != null) && (entry instanceof RemoteHostInfo)) {
                        RemoteHostInfo info = (RemoteHostInfo) entry;
                        log.debug(" > {} State: {}", info.getRemoteHostId(), info.getRemoteHostStatus());
                        remoteHostList.add(info);
                    }
                }

                if (commandId == CommandId.COMMAND_ID_HOST_LIST.value()) {
                    log.debug("Received from server: Remote Host List");
                    receiveRemoteHostList(remoteHostList);
                } else {
                    log.debug("Received from server: Remote Host Subscribe");
                    // An empty subscription reply reaches listeners as null, while an empty host
                    // list stays an empty list.
                    if (remoteHostList.isEmpty()) {
                        remoteHostList = null;
                    }
                    remoteHostSubscriptionUpdated(remoteHostList);
                }
            } catch (ProtocolPartException ex) {
                // A decode failure drops the whole reply and no listener is called.
                log.warn("Failed decoding list of remote hosts");
            }
        } else {
            log.warn("Received from server: Unknown command: " + commandId);
        }
    }

    /**
     * Class to handle receiving of bytes from the server.
     */
    private class ServerReceiver implements Runnable {

        /**
         * The socket this receiver was started for; it is compared with the handler's current
         * socket when the thread exits.
         */
        private Socket mySocket;
        /**
         * Bytes received but not yet used up as a complete frame; it carries over between reads
         * and only this receiver's thread touches it.
         */
        private byte[] rxBuffer = new byte[0];

        /**
         * Constructor. Makes sure this instance knows which socket the bytes are received from.
         *
         * @param mySocket Socket to monitor incoming bytes from.
         */
        public ServerReceiver(Socket mySocket) {
            this.mySocket = mySocket;
        }

        /**
         * Remove bytes from buffer
         *
         * @param rxBuffer  Buffer to modify
         * @param byteCount Number of bytes to remove
         * @return Buffer with removed bytes
         */
        private byte[] flushRxBuffer(byte[] rxBuffer, int byteCount) {
            // byteCount must not exceed the buffer length; flushing 6 bytes from a 10-byte buffer
            // leaves its last 4 bytes.
            byte[] flushedBuffer = new byte[rxBuffer.length - byteCount];
            System.arraycopy(rxBuffer, byteCount, flushedBuffer, 0, rxBuffer.length - byteCount);

            return flushedBuffer;
        }

        /**
         * Strip away frame, put payload bytes in buffer. If the payload bytes form a telegram, process them.
         *
         * @param receiveBytes     Bytes received from the server
         * @param receiveByteCount Number of bytes received
         */
        private void frameDecode(byte[] receiveBytes, int receiveByteCount) {
            int offset = 0;
            log.trace(receiveByteCount + " bytes received: " + Tools.toHexString(receiveBytes, 0, receiveByteCount));

            // The new bytes are appended to whatever is left from earlier reads, and the scan
            // below starts at index 0.
            byte[] tmpRxBuffer = new byte[rxBuffer.length + receiveByteCount];
            System.arraycopy(rxBuffer, 0, tmpRxBuffer, 0, rxBuffer.length);
            System.arraycopy(receiveBytes, 0, tmpRxBuffer, rxBuffer.length, receiveByteCount);
            rxBuffer = tmpRxBuffer;

            log.trace(rxBuffer.length + " bytes in buffer: " + Tools.toHexString(rxBuffer));

            // A frame needs at least 5 bytes from offset; fewer trailing bytes stay in the buffer
            // for the next read.
            while ((null != rxBuffer) && (rxBuffer.length - offset >= FRAMING_SIZE)) {
                if (rxBuffer[offset] == STX) {
                    // Example: the buffer 02 00 01 01 82 03 gives length 1; the frame needs 1 + 5
                    // = 6 bytes, ETX is checked at index 5, and payload byte 82 is copied from
                    // index 4.
                    int length = Tools.getIntFromBytes(rxBuffer, offset + LENGTH_OFFSET, LENGTH_SIZE, true);
                    log.trace("Telegram length field: " + length);

                    // The frame is incomplete, so return and keep the whole buffer, including any
                    // bytes skipped before offset, until more bytes arrive.
                    if (rxBuffer.length - offset < length + FRAMING_SIZE) {
                        log.trace("Telegram not complete");
                        return;
                    }

                    // A frame is accepted only if ETX sits right after the announced length and
                    // the version byte is not above STANDARD_FRAME_VERSION; otherwise this STX is
                    // treated as noise and the scan moves one byte on.
                    if ((rxBuffer[offset + FRAMING_SIZE + length - 1] == ETX) && (rxBuffer[offset + VERSION_OFFSET] <= STANDARD_FRAME_VERSION)) {
                        byte[] telegram = new byte[length];
                        System.arraycopy(rxBuffer, offset + PAYLOAD_OFFSET, telegram, 0, length);
                        handleRxTelegram(telegram);
                        // Everything up to the end of the frame is removed, including skipped
                        // bytes before it; offset -1 plus the increment below restarts the scan at
                        // 0.
                        rxBuffer = flushRxBuffer(rxBuffer, offset + FRAMING_SIZE + length);
                        offset = -1;
                    }
                }

                offset++;
            }

            // Bytes before offset held no valid frame start and are dropped; the fewer than 5
            // bytes after it are kept.
            if (offset != 0) {
                log.debug("Not parseable bytes flushed: " + offset);
                rxBuffer = flushRxBuffer(rxBuffer, offset);
            }
        }

        /**
         * Read the received bytes.
         */
        private void readReceivedBytes() {
            // Reads in chunks of up to 500 bytes; a frame may span several reads, and rxBuffer
            // puts it back together.
            byte[] receiveBuf = new byte[500];
            int bytesRead;

            try {
                InputStream inputStream = mySocket.getInputStream();

                do {
                    bytesRead = inputStream.read(receiveBuf);
                    // read returns -1 at end of stream, which ends the loop; once the socket is
                    // closed locally, read throws instead, which ends it too.
                    if (bytesRead > 0) {
                        frameDecode(receiveBuf, bytesRead);
                    }
                } while (bytesRead >= 0);
            } catch (IOException e) {
                log.debug("Server receiver thread exception");
                log.trace(e.toString());
            }
        }

        /**
         * Run method (receiver thread). Reads bytes from the server until the stream ends, then disconnects.
         */
        @Override
        public void run() {
            log.info("Server receiver thread started");

            readReceivedBytes();

            log.info("Server receiver thread terminated");

            // When the server closes the stream, this sets socket to null and notifies listeners.
            // After a local disconnect the socket is null or already that of a new connection,
            // which stays open.
            synchronized (GenericServerHandler.this) {
                if (socket == mySocket) {
                    disconnect();
                }
            }
        }
    }
}
