/*
 * Adapts an IGatewayProxy to the IProtocolPartTransmitter contract. transmit(IProtocolPart)
 * accepts only SmartAMMTelegramProtocol parts, unwraps their SmartAMMTelegram and hands it to the
 * proxy, turning a false result into a ProtocolPartException. The proxy is either passed in or
 * built from an EUI64 id string against the ServerConnectionWrapper singleton. close() unregisters
 * it from that same singleton and drops it, after which transmit(IProtocolPart) throws and the
 * transmitter id is "". The address, SAP and acknowledgement setters only take effect when the
 * proxy is a concrete GatewayProxy.
 */
package com.belrarix.amm.client;

import com.belrarix.amm.client.serverAPI.ServerConnectionWrapper;
import com.belrarix.amm.gateway.GatewayProxy;
import com.belrarix.amm.gateway.IGatewayProxy;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.amm.transport.address.AbstractNetworkAddress;
import com.belrarix.amm.transport.address.TelephoneNumber;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.IProtocolPartTransmitter;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;
import com.belrarix.amm.gateway.GatewaySapId;
import com.belrarix.protocol.amm.resources.ConnectionAddressFormat;
import com.belrarix.zigbee.EUI64Address;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GatewayProxyProtocolPartWrapper implements IProtocolPartTransmitter{

   private static final Logger log = LoggerFactory.getLogger(GatewayProxyProtocolPartWrapper.class);
    /**
     * Null after close() or after a failed id parse; every public method must cope with that.
     */
    private IGatewayProxy gw;

    private GatewayProxyProtocolPartWrapper() {
    }

    public GatewayProxyProtocolPartWrapper(IGatewayProxy gw) {
        this.gw = gw;
    }

    /**
     * The id is read in the form GatewayProxy writes into its transports, toString(false). When
     * EUI64Address.unmarshall returns null, gw stays null. transmit(IProtocolPart) then throws,
     * and getTransmitterId returns "".
     */
    public GatewayProxyProtocolPartWrapper(String remoteHostId){
        EUI64Address addr = EUI64Address.unmarshall(remoteHostId, false);
        if (addr != null){
            gw = new GatewayProxy(ServerConnectionWrapper.getInstance(), addr);
        }
    }

    /**
     * Only the Phonenumber format is handled. It returns true only when the number validates and
     * the proxy is a GatewayProxy; every other case logs and returns false, so callers can detect
     * that nothing changed.
     */
    public boolean setConnectionAddress(ConnectionAddressFormat addressFormat, String address){

        if (addressFormat == ConnectionAddressFormat.Phonenumber) {
            if (TelephoneNumber.validate(address)) {
                TelephoneNumber number = new TelephoneNumber(address, true);
                if (gw instanceof GatewayProxy) {
                    ((GatewayProxy)gw).setNetworkAddress((AbstractNetworkAddress) number);
                    return true;
                }
            }
            log.debug("Failed setting phone number {} as connection address", address);
        } else
            log.trace( "Setting conneciton address only implemented for Phonenumber");
        return false;
    }

    /**
     * With any other IGatewayProxy implementation the call is silently ignored.
     */
    public void setDefaultSourceSapId(GatewaySapId defaultSourceSapId) {
        if (gw instanceof GatewayProxy)
                ((GatewayProxy)gw).setDefaultSourceSapId(defaultSourceSapId.valueInt());
    }


    @Override
    public void transmit(IProtocolPart protocolPart) throws ProtocolPartException {
        
         // The proxy is checked first, so a closed wrapper reports "IGatewayProxy is null" even
         // when the part itself is also invalid.
         if (gw == null)
            throw new ProtocolPartException(ProtocolPartException.ErrorCode.TRANSMIT_FAILURE,"IGatewayProxy is null");

        if (protocolPart == null)
            throw new ProtocolPartException(ProtocolPartException.ErrorCode.TRANSMIT_FAILURE,"protocolPart is null");
        
        // Any other IProtocolPart type is rejected, with its class named in the message.
        if (protocolPart instanceof SmartAMMTelegramProtocol == false)
            throw new ProtocolPartException(ProtocolPartException.ErrorCode.TRANSMIT_FAILURE,"Cannot transmit protocolPart of class " + protocolPart.getClass());

        SmartAMMTelegramProtocol telegram = (SmartAMMTelegramProtocol) protocolPart;
        SmartAMMTelegram tg = telegram.getSmartAMMTelegram();
        
        // The boolean result of the telegram overload is turned into an exception, because this
        // interface method has no return value.
        if (!transmit(tg)) {
            throw new ProtocolPartException(ProtocolPartException.ErrorCode.TRANSMIT_FAILURE,
                "Failed transmitting telegram: " + tg.toString());
        }
    }

    /**
     * Transmit the ZigBee application telegram and don't send data request.
     * The telegram has to specify source SAP and destination EUI64 address
     * and destination SAP. 
     *
     * @param tg The telegram to send. An Apdu ASDU is included or a frame completion table.
     * @return true if successful
     */
    public boolean transmit(SmartAMMTelegram tg) {
        return gw.transmit(tg);
    }
    
    /**
     * IProtocolPartTransmitter implementation
     * @return The address of the gateway this transmitter is representing, "" if none.
     */
    @Override
    public String getTransmitterId() {
        // Lets toString() and window titles work after close() without dereferencing a null proxy.
        if (gw == null)
            return "";
        return gw.getAddress().toString(false);
    }
    
    public IGatewayProxy getGatewayProxy() {
        return gw;
    }
    
    /**
     * Returns whether the flag was actually applied, which is false when the wrapper is closed or
     * the proxy is not a GatewayProxy.
     */
    public boolean setAlwaysRequestAck(boolean alwaysRequestAck) {
        boolean res = false;
        if ((gw != null) && (gw instanceof GatewayProxy)) {
            ((GatewayProxy)gw).setAlwaysRequestAck(alwaysRequestAck);
            res = true;
        }
        return res;
    }            
    
    @Override
    public String toString() {
        // Shows the gateway address, so lists and titles that print the wrapper display the id.
        return getTransmitterId();
    }
    
    /**
     * When not connected to any server anymore for gateway
     */
    public void close() {
        // A second call does nothing, because the proxy is nulled on the first call.
        if (gw != null)
        {
            log.debug("Killing gateway proxy for {} by removing it as transport listener", gw.getAddress());
            // The listener is removed before closing, so the proxy gets no further transport
            // callbacks while it is shutting down.
            ServerConnectionWrapper.getInstance().removeTransportListener(gw);
            gw.close();
            gw = null;            
        }
    }

    @Override
    public void transmit(IProtocolPart protocolPartToTransmit, IProtocolPart context) throws ProtocolPartException {
        // Unlike the other transmit paths, this always throws an unchecked
        // UnsupportedOperationException rather than a ProtocolPartException.
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
