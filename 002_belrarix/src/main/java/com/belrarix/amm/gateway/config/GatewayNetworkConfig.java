/*
 * Holds a gateway's IPv4 settings and converts them to and from a fixed 17-byte body. The body is
 * a DHCP flag byte, then the IP address, default gateway, DNS server and subnet mask at four bytes
 * each. Encoding writes nothing if any address is unset. Decoding rebuilds each address from its
 * four bytes and returns false instead of throwing. The base class adds the type byte, so a full
 * item takes 18 bytes.
 */
package com.belrarix.amm.gateway.config;

import java.net.Inet4Address;

public class GatewayNetworkConfig extends AbstractConfigurationItem {
    private static final long serialVersionUID = 2234710072321510948L;
    /**
     * One flag byte plus four addresses of four bytes each: 1 + 16 = 17.
     */
    public static final int LENGTH = (17);

    private boolean dhcpEnabled;
    private Inet4Address ipAddress;
    private Inet4Address subnetMask;
    private Inet4Address defaultGateway;
    private Inet4Address dnsServer;

    @Override
    public GatewayConfigType getType() {
        return GatewayConfigType.NETWORK_CONFIG;
    }

    @Override
    protected int _byteCount() {
        return LENGTH;
    }

    public Inet4Address getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(Inet4Address ipAddress) {
        this.ipAddress = ipAddress;
    }

    public Inet4Address getDefaultGateway() {
        return defaultGateway;
    }

    public void setDefaultGateway(Inet4Address defaultGateway) {
        this.defaultGateway = defaultGateway;
    }

    public Inet4Address getDnsServer() {
        return dnsServer;
    }

    public void setDnsServer(Inet4Address dnsServer) {
        this.dnsServer = dnsServer;
    }

    public Inet4Address getSubnetMask() {
        return subnetMask;
    }

    public void setSubnetMask(Inet4Address subnetMask) {
        this.subnetMask = subnetMask;
    }

    public boolean isDhcpEnabled() {
        return dhcpEnabled;
    }

    public void setDhcpEnabled(boolean dhcpEnabled) {
        this.dhcpEnabled = dhcpEnabled;
    }


    @Override
    protected boolean _insertAsBytes(byte[] payload, int offset) {
        // This check runs before any byte is written, so a false return leaves the payload
        // untouched.
        if ((ipAddress == null) || (subnetMask == null) || (dnsServer == null) || (defaultGateway == null))
            return false;

        payload[offset++] = dhcpEnabled ? (byte) 0x01 : (byte) 0x00;    // DHCP enabled flag

        // The wire order is IP, gateway, DNS, then subnet mask, and _setFromBytes reads in exactly
        // this order.
        System.arraycopy(ipAddress.getAddress(), 0, payload, offset, 4);
        offset += 4;

        System.arraycopy(defaultGateway.getAddress(), 0, payload, offset, 4);
        offset += 4;

        System.arraycopy(dnsServer.getAddress(), 0, payload, offset, 4);
        offset += 4;

        System.arraycopy(subnetMask.getAddress(), 0, payload, offset, 4);

        return true;
    }

    @Override
    protected boolean _setFromBytes(byte[] payload, int offset) {
        try {
            // Any positive byte counts as enabled; because bytes are signed, values 0x80 to 0xFF
            // read as disabled.
            dhcpEnabled = payload[offset++] > 0;
            // One buffer is reused for all four addresses.
            byte[] bytes = new byte[4];
            System.arraycopy(payload, offset, bytes, 0, 4);
            offset += 4;
            // A four-byte array yields an Inet4Address, so the cast holds.
            ipAddress = (Inet4Address) Inet4Address.getByAddress(bytes);


            System.arraycopy(payload, offset, bytes, 0, 4);
            offset += 4;
            defaultGateway = (Inet4Address) Inet4Address.getByAddress(bytes);


            System.arraycopy(payload, offset, bytes, 0, 4);
            offset += 4;
            dnsServer = (Inet4Address) Inet4Address.getByAddress(bytes);


            System.arraycopy(payload, offset, bytes, 0, 4);
            offset += 4;
            subnetMask = (Inet4Address) Inet4Address.getByAddress(bytes);


        } catch (Exception e) {
            // A payload too short for the 16 address bytes throws from arraycopy and ends here,
            // but fields read before the failure keep their new values.
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
