package com.belrarix.amm.client;

import com.belrarix.amm.gateway.IGatewayProxy;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.protocol.IProtocolPartTransmitter;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.amm.gateway.GatewaySapId;

/**
 * Extends IProtocolPartTransmitter with telegram-level sending and source SAP handling.
 */
public interface ISmartAMMTelegramTransmitter extends IProtocolPartTransmitter {
    /**
     * Transmit the ZigBee application telegram and don't send data request.
     * The telegram has to specify source SAP and destination EUI64 address
     * and destination SAP. 
     *
     * @param tg The telegram to send. An Apdu ASDU is included or a frame completion table.
     * @return true if successful
     */
    public boolean transmit(SmartAMMTelegram tg);
    
    public IGatewayProxy getGatewayProxy();
    
    public void setDefaultSourceSapId(GatewaySapId sapId);
    
    public GatewaySapId getDefaultSourceSapId();
    
    /**
     * Can fail with ProtocolPartException, which callers must handle.
     */
    public void setupRoutingHeader(boolean useRoutingHeader, byte nwkRadius,
            byte routingHops) throws ProtocolPartException;
        
}
