/*
 * Holds an IPv4 socket endpoint (address, protocol byte and port) and maps it to and from the
 * shared 10-byte address slot as 4 address bytes, 1 protocol byte and 2 port bytes, leaving the
 * last 3 bytes alone. The setters recompute a cached hash after a change, and `_hashCode` returns
 * it. `setFromString` parses text forms, `getSocketAddress` builds a socket address, and
 * `toString` prints one.
 */
package com.belrarix.amm.v2.telegram;

import com.belrarix.amm.common.Tools;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * AMRTelegram-address for IP V4 (InetSocketAddress)
 * </p>
 * 
 */
public class IPv4AMRAddress extends AbstractAMRAddress {

    /**
     * Used only to log parse failures in setFromString at debug level.
     */
    private static Logger log = LoggerFactory.getLogger(IPv4AMRAddress.class);
    private InetAddress ipAddress;
    private IpProtocol ipProtocol = IpProtocol.UDP;
    private int port;

    /**
     * Enumeration of supported IP4-protocols
     * 
     */
    public enum IpProtocol {

        /**
         * Unknown's -1 is stored as byte 0xFF, which getIpProtocol also maps back to Unknown,
         * along with any byte other than 0x11 and 0x06.
         */
        Unknown(-1), UDP(0x11), TCP(0x06);

        private byte value;

        private IpProtocol(int val_) {
            this.value = (byte) val_;
        }

        public byte value() {
            return value;
        }

        public static IpProtocol getIpProtocol(byte value_) {
            IpProtocol res = Unknown;
            switch (value_) {
            case 0x11:
                res = UDP;
                break;
            case 0x06:
                res = TCP;
                break;
            }
            return res;
        }
    }

    /**
     * With a null address, UDP and port 0, the hash is (1000 + 17) * 17 = 17289, so it is never
     * left at 0.
     */
    public IPv4AMRAddress() {
        mkHashCode();
    }

    /**
     * @param ip
     */
    public void setAddress(byte[] ip) {
        // A wrong-length array throws UnknownHostException, which clears the address.
        try {
            this.ipAddress = Inet4Address.getByAddress(ip);
        } catch (UnknownHostException e) {
            this.ipAddress = null;
        }
        mkHashCode();
    }

    /**
     * @param ip
     */
    public void setAddress(String ip) {
        // A null host, as setFromString passes when the text has no host part, gives the loopback
        // address; a host name may need a lookup.
        try {
            this.ipAddress = Inet4Address.getByName(ip);
        } catch (UnknownHostException e) {
            this.ipAddress = null;
        }
        mkHashCode();
    }

    public IpProtocol getProtocol() {
        return ipProtocol;
    }

    public void setProtocol(IpProtocol protocol_) {
        this.ipProtocol = protocol_;
        mkHashCode();
    }

    /**
     * @param port_
     * @return true if valid port, otherwise false
     */
    public boolean setPort(int port_) {
        // The port is stored before the range check, so 0 or 70000 is kept and only reported by
        // the false return.
        this.port = port_;
        mkHashCode();
        return port <= 65535 && port > 0;
    }

    /**
     * @return port
     */
    public int getPort() {
        return port;
    }

    /**
     * @param ipAddress_
     */
    public void setIpAddress(Inet4Address ipAddress_) {
        this.ipAddress = ipAddress_;
        mkHashCode();
    }

    /**
     * @param ipAddress_
     */
    public void setIpAddress(byte[] ipAddress_) {
        this.setIpAddress(ipAddress_, 0);
    }

    /**
     * @param ipAddress_
     * @param pos_
     * @return true if valid address, otherwise false
     */
    public boolean setIpAddress(byte[] ipAddress_, int pos_) {
        boolean res = false;
        // Needs four bytes from pos_; otherwise nothing changes and false is returned.
        if (ipAddress_ != null && pos_ + 4 <= ipAddress_.length) {
            byte[] addr = new byte[4];
            System.arraycopy(ipAddress_, pos_, addr, 0, addr.length);
            res = true;
            try {
                this.ipAddress = Inet4Address.getByAddress(addr);
                mkHashCode();
                res = true;
            } catch (UnknownHostException e) {
                res = false;
            }
        }
        return res;
    }

    public InetAddress getIpAddress() {
        return ipAddress;
    }

    /**
     * @return A new InetSocketAddress-object corresponding with this
     *         IPv4-address
     */
    public InetSocketAddress getSocketAddress() {
        // InetSocketAddress rejects ports outside 0..65535 with IllegalArgumentException, and a
        // null address gives the wildcard address.
        InetSocketAddress res = new InetSocketAddress(ipAddress, port);
        return res;
    }

    /**
     * @see com.belrarix.amm.v2.telegram.AbstractAMRAddress#_populateFromBytes(byte[],
     *      int)
     */
    @Override
    protected boolean _populateFromBytes(byte[] buffer_, int pos_) {
        // The base class has already checked pos_ + 10 <= length, so reading the protocol at pos_
        // + 4 and the port at pos_ + 5 stays in bounds; the result is the port range check.
        boolean res = setIpAddress(buffer_, pos_);
        if (res) {
            pos_ += 4;
            ipProtocol = IpProtocol.getIpProtocol(buffer_[pos_++]);
            res = setPort(Tools.getIntFromBytes(buffer_, pos_, 2, true));
            mkHashCode();
        }
        return res;
    }

    /**
     * @see com.belrarix.amm.v2.telegram.AbstractAMRAddress#_insertBytes(byte[],
     *      int)
     */
    @Override
    protected byte[] _insertBytes(byte[] buffer_, int pos_) {
        // A null address is written as four zero bytes.
        byte[] ip = new byte[4];
        if (ipAddress != null) {
            ip = ipAddress.getAddress();
        }
        System.arraycopy(ip, 0, buffer_, pos_, 4);
        pos_ += 4;
        buffer_[pos_++] = ipProtocol.value();
        Tools.insertIntAsBytes(port, buffer_, pos_, 2, true);
        return buffer_;
    }

    protected void mkHashCode() {
        hashCode = 1000;
        if (ipAddress != null) {
            for (byte b : ipAddress.getAddress()) {
                hashCode += b;
                hashCode *= (b + 1);
            }
        }
        if (ipProtocol != null) {
            hashCode += ipProtocol.value();
            hashCode *= (ipProtocol.value());
        }
        if (port != 0) {
            hashCode += (hashCode / (port));
        }
    }

    private int hashCode;

    /**
     * @see com.belrarix.amm.v2.telegram.AbstractAMRAddress#_hashCode()
     */
    @Override
    protected int _hashCode() {
        // A stored 0 is taken as not yet computed, so a real hash of 0 is recomputed on each call.
        if (hashCode == 0) {
            mkHashCode();
        }
        return hashCode;
    }

    /**
     * @see com.belrarix.amm.v2.telegram.AbstractAMRAddress#getType()
     */
    @Override
    public AMRAddressType getType() {
        return AMRAddressType.IP_V_4_SOCKET_ADDRESS;
    }

    /**
     * @see com.belrarix.amm.v2.telegram.AbstractAMRAddress#toString()
     */
    @Override
    public String toString() {
        String res = (ipAddress != null ? ipAddress.toString() : "") + ":" + port;
        res = res.startsWith("/") ? res.substring(1) : res;
        return res;
    }

    /**
     * @see com.belrarix.amm.v2.telegram.AbstractAMRAddress#toHexStr()
     */
    @Override
    public String toHexStr() {
        return Tools.toHexString(this.getAsBytes(), "");
    }

    /**
     * @see com.belrarix.amm.v2.telegram.AbstractAMRAddress#setFromString(String)
     */
    @Override
    public boolean setFromString(String strVal_) {
        boolean res = false;
        if (strVal_ != null) {
            try {
                int p = -1;
                int cPos = strVal_.indexOf(':');
                String host = null;
                if (cPos > 0) {
                    p = Integer.parseInt(strVal_.substring(cPos + 1));
                    res = true;
                    host = strVal_.substring(0, cPos);
                } else if (cPos == 0) {
                    p = Integer.parseInt(strVal_.substring(1));
                    res = true;
                } else {
                    p = Integer.parseInt(strVal_);
                    res = true;
                }
                if (res) {
                    setAddress(host);
                    setPort(p);
                }
            }
            catch (Exception e) {
                log.debug(e.getMessage());
                res = false;
            }
        }
        return res;
    }
}
