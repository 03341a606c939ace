/*
 * Holds a gateway's data link settings and converts them to and from a fixed 125-byte body. The
 * body is a 64-byte zero-terminated APN field, a 56-byte zero-terminated server address field, a
 * two-byte port, a link mode byte and a two-byte reconnect timeout. The setters truncate strings
 * so that each string plus its terminator fits its field. Both directions pass false to the Tools
 * integer helpers, so the byte order matches on a round trip.
 */
package com.belrarix.amm.gateway.config;

import com.belrarix.amm.common.Tools;

public class GatewayWanConfig extends AbstractConfigurationItem {
    private static final long serialVersionUID = 2234710072321510948L;
    /**
     * One byte of the 64-byte field is kept for the terminator.
     */
    public static final int APN_MAX_LENGTH = (64 - 1);
    public static final int SERVER_NAME_MAX_LENGTH = (56 - 1);


    private String apn;                             // 64 bytes encoded, zero-terminated
    private String serverAddress;                   // 56 bytes encoded, zero-terminated
    private int port;
    private LinkMode linkMode;
    private int reconnectTimeoutMillis;


    public GatewayWanConfig() {
    }

    @Override
    public GatewayConfigType getType() {
        return GatewayConfigType.WAN_CONFIG;
    }

    public String getApn() {
        return apn;
    }

    public void setApn(String apn) {
        // A 70-character APN keeps only its first 63 characters.
        if ((apn != null) && (apn.length() > APN_MAX_LENGTH))
            this.apn = apn.substring(0, APN_MAX_LENGTH);
        else
            this.apn = apn;
    }

    public LinkMode getLinkMode() {
        return linkMode;
    }

    public void setLinkMode(LinkMode linkMode) {
        this.linkMode = linkMode;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getReconnectTimeoutMillis() {
        return reconnectTimeoutMillis;
    }

    public void setReconnectTimeoutMillis(int reconnectTimeoutMillis) {
        this.reconnectTimeoutMillis = reconnectTimeoutMillis;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        if ((serverAddress != null) && (serverAddress.length() > SERVER_NAME_MAX_LENGTH))
            this.serverAddress = serverAddress.substring(0, SERVER_NAME_MAX_LENGTH);
        else
            this.serverAddress = serverAddress;
    }

    @Override
    protected int _byteCount() {
        // 64 + 56 + 2 + 1 + 2 = 125 bytes, not counting the type byte the base class adds.
        return (APN_MAX_LENGTH + 1) + (SERVER_NAME_MAX_LENGTH + 1) + 2 + 1 + 2;
    }

    @Override
    protected boolean _insertAsBytes(byte[] payload, int offset) {
        // A null string writes only a leading zero and leaves the rest of the field as it was in
        // the buffer.
        if (apn == null)
            payload[offset] = 0;
        else
            Tools.insertStringAsBytes(apn, payload, offset, offset + APN_MAX_LENGTH + 1);
        // The offset advances by the full field width whatever the string length, so the later
        // fields sit at fixed positions: the server field at 64 and the port at 120.
        offset += (APN_MAX_LENGTH + 1);

        if (serverAddress == null)
            payload[offset] = 0;
        else
            Tools.insertStringAsBytes(serverAddress, payload, offset, offset + SERVER_NAME_MAX_LENGTH + 1);
        offset += (SERVER_NAME_MAX_LENGTH + 1);

        Tools.insertIntAsBytes(port, payload, offset, 2, false);
        offset += 2;

        // A null mode is written as Disabled, so it reads back as Disabled, not null.
        payload[offset++] = linkMode == null ? LinkMode.Disabled.value() : linkMode.value();

        // Only two bytes carry the timeout, so values beyond 16 bits cannot be represented.
        Tools.insertIntAsBytes(reconnectTimeoutMillis, payload, offset, 2, false);

        return true;
    }

    @Override
    protected boolean _setFromBytes(byte[] payload, int offset) {
        apn = Tools.getTerminatedStringFromBytes(payload, offset);
        // Decoding stops here before the later fields are touched, although apn has already been
        // overwritten.
        if (apn == null)
            return false;

        offset += APN_MAX_LENGTH + 1;
        serverAddress = Tools.getTerminatedStringFromBytes(payload, offset);
        if (serverAddress == null)
            return false;

        offset += SERVER_NAME_MAX_LENGTH + 1;
        port = Tools.getIntFromBytes(payload, offset, 2, false);
        offset += 2;

        // Unrecognized bytes become LinkMode.Unknown rather than failing the decode.
        linkMode = LinkMode.typeof(payload[offset++]);
        reconnectTimeoutMillis = Tools.getIntFromBytes(payload, offset, 2, false);

        return true;
    }
}
