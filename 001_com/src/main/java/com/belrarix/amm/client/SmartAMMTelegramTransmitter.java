/*
 * Sends protocol parts and telegrams either through a GatewayProxyProtocolPartWrapper, in ActiveMQ
 * server connection mode, or otherwise through the shared ServerConnectionWrapper, with each part
 * carried in a GenericTelegramTransportVer01 addressed to a remote host id; the constructor picks
 * the route from the mode in force at that moment. Before dispatch, ZigBee modem messages are
 * wrapped in a SmartAMM telegram, and SmartAMM telegrams get a default source SAP, an optional
 * version-4 routing envelope and an optional ACK request bit. The transmit variant that takes a
 * context builds replies to a received telegram by nesting ZCL data in a ZclFrame, then a
 * GenericDataOutMessage, then a SmartAMM telegram addressed back to the sender. Routing, ACK and
 * default-response settings are held in fields and shape later transmits, and the transmit methods
 * are synchronized on the instance.
 */
package com.belrarix.amm.client;

import com.belrarix.amm.client.serverAPI.IGenericServerProxy;
import com.belrarix.amm.client.serverAPI.ServerConnectionWrapper;
import com.belrarix.amm.common.Tools;
import com.belrarix.amm.gateway.IGatewayProxy;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartTools;
import com.belrarix.protocol.amm.GenericTelegramTransportVer01;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;
import com.belrarix.amm.gateway.GatewaySapId;
import com.belrarix.protocol.amm.gateway.resources.SmartAMMOptions;
import com.belrarix.protocol.amm.resources.ConnectionAddressFormat;
import com.belrarix.protocol.echelon.MEPAppLayer;
import com.belrarix.protocol.zigbee.modem.AbstractZigBeeModemMessage;
import com.belrarix.protocol.zigbee.modem.genericdata.GenericDataInMessage;
import com.belrarix.protocol.zigbee.modem.genericdata.GenericDataOutMessage;
import com.belrarix.zigbee.asdu.ProfileIDs;
import com.belrarix.zigbee.asdu.TxOptions;
import com.belrarix.protocol.zigbee.zcl.IZclData;
import com.belrarix.protocol.zigbee.zcl.ZclFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper class that implements the ISmartAMMTelegramTransmitter interface.
 * 
 */
public class SmartAMMTelegramTransmitter implements ISmartAMMTelegramTransmitter{

    private static final Logger log = LoggerFactory.getLogger(SmartAMMTelegramTransmitter.class);

    /**
     * Non-null only in ActiveMQ mode; when set, it takes precedence over myServerProxy in every
     * dispatch and query below.
     */
    private GatewayProxyProtocolPartWrapper myGwProxyWrapper = null;
    /**
     * Set only by the String constructor outside ActiveMQ mode, so at most one of the two routes
     * is ever non-null.
     */
    private IGenericServerProxy myServerProxy = null;
    /**
     * Changed only when the server-proxy route is active; in ActiveMQ mode the wrapper keeps its
     * own ACK setting and this stays false.
     */
    private boolean alwaysReqAck = false;
    /**
     * Used by transmit to replace a source SAP that is zero or InternalGenericSapId.
     */
    private GatewaySapId defaultSourceSapId = GatewaySapId.IpSysAdmin;
    /**
     * Used as the transport address and the transmitter id on the server-proxy route; stays empty
     * in ActiveMQ mode.
     */
    private String remoteHostId = "";
    /**
     * When true, every SmartAMMTelegramProtocol sent through transmit is nested in an envelope
     * built from the two SAP bytes below.
     */
    private boolean applyRoutingHeader = false;
    private byte routingDestSapId;
    private byte routingSrcSapId;
    /**
     * Copied into ZclFrames that the context-taking transmit builds from IZclData; frames passed
     * in ready-made keep their own bit.
     */
    private boolean disableDefaultResponse = false;
    

    /**
     * Constructor setting the gateway proxy to transmit via.
     *
     * @param gw IGatewayProxy
     */
    public SmartAMMTelegramTransmitter(IGatewayProxy gw) {
        // In any other mode both routes stay null, so a later transmit throws "Proxy not set" and
        // the boolean variants return false or "".
        if (ServerConnectionWrapper.getInstance().getServerConnectionMode() == ServerConnectionWrapper.ServerConnectionMode.ActiveMQ) {
            myGwProxyWrapper = new GatewayProxyProtocolPartWrapper(gw);
        }
        else{
            log.error("Cannot instantiate SmartAMMTelegramTransmitter with GatewayProxy when in connection mode: {}.", ServerConnectionWrapper.getInstance().getServerConnectionMode());
        }
    }

    /**
     * Constructor setting the remote connection id to transmit to.
     * 
     * @param remoteHostId String identifying the target host where the transmission is to route
     */
    public SmartAMMTelegramTransmitter(String remoteHostId) {
        if (ServerConnectionWrapper.getInstance().getServerConnectionMode() == ServerConnectionWrapper.ServerConnectionMode.ActiveMQ) {
            myGwProxyWrapper = new GatewayProxyProtocolPartWrapper(remoteHostId);
        }
        else{
            // The server route uses the shared singleton connection, so closing this transmitter
            // leaves it open.
            myServerProxy = ServerConnectionWrapper.getInstance();
            this.remoteHostId = remoteHostId; 
        }
    }

    /**
     * Set the connection address of the wrapped gateway proxy.
     * Only supported in ActiveMQ mode.
     *
     * @return true if the connection address was set.
     */
    public boolean setConnectionAddress(ConnectionAddressFormat addressFormat, String address) {
        // Returns false on the server route and also after the gateway constructor ran outside
        // ActiveMQ mode.
        if (myGwProxyWrapper != null) {
            return myGwProxyWrapper.setConnectionAddress(addressFormat, address);
        }
        log.trace("Setting connection address only supported in ActiveMQ mode");
        return false;
    }

    @Override
    public void setDefaultSourceSapId(GatewaySapId defaultSourceSapId) {
        this.defaultSourceSapId = defaultSourceSapId;
        // The field is still set locally because transmit applies it to SmartAMM telegrams on both
        // routes.
        if (myGwProxyWrapper != null) {
            myGwProxyWrapper.setDefaultSourceSapId(defaultSourceSapId);
        }
        log.debug("Default Source SAP id set to {}", defaultSourceSapId);
    }

    @Override
    public GatewaySapId getDefaultSourceSapId() {
        return defaultSourceSapId;
    }
    
    @Override
    public void setupRoutingHeader(boolean enable, byte destSap, byte srcSap){
        // Takes effect from the next transmit; disabling keeps the SAP bytes, which are ignored
        // until routing is re-enabled.
        applyRoutingHeader = enable;
        routingDestSapId = destSap;
        routingSrcSapId = srcSap;
        log.debug("SmartAMM routing {} with destSap " + Tools.toHexByte(destSap) + " and srcSap " + Tools.toHexByte(srcSap), enable ? "enabled": "disabled");
    }

    private void transmitToSocketAPI(IProtocolPart tg) throws ProtocolPartException {
        GenericTelegramTransportVer01 transport = new GenericTelegramTransportVer01(remoteHostId, tg);
        // A false result from the server connection becomes a TRANSMIT_FAILURE carrying the
        // telegram as hex.
        if (!myServerProxy.transmit(transport))
        {
            throw new ProtocolPartException(ProtocolPartException.ErrorCode.TRANSMIT_FAILURE, "Failed transmitting telegram: " + tg.getToHexString());
        }
    }
    
    /**
     * Transmit protocol part using the gateway proxy.
     *
     * @param protocolPart IProtocolPart object
     * @see IProtocolPart
     * @throws ProtocolPartException
     */
    @Override
    public synchronized void transmit(IProtocolPart protocolPart) throws ProtocolPartException {
        // Wrap ZigBee modem calls in a SmartAMM telegram
        if (protocolPart instanceof AbstractZigBeeModemMessage) {
            SmartAMMTelegramProtocol tg = new SmartAMMTelegramProtocol(true);
            // Marking the source as InternalGenericSapId makes the next block replace it with
            // defaultSourceSapId, or with routingSrcSapId when routing is on.
            tg.setSourceSAP(GatewaySapId.InternalGenericSapId);
            tg.setSmartAMMPayload(protocolPart);
            protocolPart = tg;
        }
        
        if (protocolPart instanceof SmartAMMTelegramProtocol) {
            SmartAMMTelegramProtocol tg = (SmartAMMTelegramProtocol) protocolPart;
            // Replace an unset or internal source SAP with the default source SAP
            if (tg.getSourceSAPbyte() == 0 || tg.getSourceSAP() == GatewaySapId.InternalGenericSapId) {
                tg.setSourceSAP(defaultSourceSapId);
            }
            
            if (applyRoutingHeader) {
                // This overrides the default source SAP just applied, so with routing enabled the
                // inner telegram always carries routingSrcSapId.
                tg.setSourceSAP(routingSrcSapId);

                // Construct parent transport
                SmartAMMTelegramProtocol routingTg = new SmartAMMTelegramProtocol(true);
                // Both the envelope and the inner telegram are set to version 4 before embedding.
                routingTg.setVersion(4);
                tg.setVersion(4);
                routingTg.setDestSAP(routingDestSapId);
                routingTg.setSourceSAP(routingSrcSapId);
                // On failure nothing is sent, but the inner telegram's source SAP and version have
                // already been changed.
                if (!routingTg.setSmartAMMPayload(tg)) {
                    throw new ProtocolPartException(ProtocolPartException.ErrorCode.TRANSMIT_FAILURE, "Could not set routing header");
                }
                // From here on the ACK step and the dispatch act on the envelope, so the ACK bit
                // lands on the outer telegram.
                tg = routingTg;
            }

            if (alwaysReqAck) {
                SmartAMMOptions options = tg.getOptions();
                options.setBitFieldValue(SmartAMMOptions.BitFieldId.ACK_REQUEST, true);
                // A failed options update is only logged; the telegram is still sent without the
                // ACK request.
                if (!tg.setOptions(options)){
                    log.error("Failed setting Ack Request in SmartAMM options");
                }
            }
            protocolPart = tg;
        }
        // The wrapper receives the part as given, including null; only the server route below
        // checks for null.
        if (myGwProxyWrapper != null) {
            myGwProxyWrapper.transmit(protocolPart);
        }
        else if (myServerProxy != null) {
            if (protocolPart == null){
                throw new ProtocolPartException(ProtocolPartException.ErrorCode.TRANSMIT_FAILURE, "protocolPart is null");
            }
            else if (protocolPart instanceof SmartAMMTelegramProtocol || protocolPart instanceof IProtocolPart) {
                // Every non-null part reaches this call, since all parts are IProtocolPart.
                transmitToSocketAPI(protocolPart);
            }
            else {
                throw new ProtocolPartException(ProtocolPartException.ErrorCode.TRANSMIT_FAILURE, "Cannot transmit protocolPart of class " + protocolPart.getClass());
            }
        }
        else {
            // Reached when the gateway constructor ran outside ActiveMQ mode and neither route was
            // set.
            log.error("Proxy not set.. Cannot instantiate SmartAMMTelegramTransmitter properly");
            throw new ProtocolPartException(ProtocolPartException.ErrorCode.TRANSMIT_FAILURE, "Proxy not set. Cannot transmit");
        }
    }

    /**
     * Transmit telegram using the gateway proxy.
     *
     * @param tg SmartAMMTelegram object
     * @return true if telegram sent successfully
     * @see SmartAMMTelegram
     */
    @Override
    public synchronized boolean transmit(SmartAMMTelegram tg) {
        // The wrapper route hands the telegram over unchanged, so the SAP, routing and ACK
        // handling of transmit(IProtocolPart) is not applied; the server route below converts it
        // and goes through that method.
        if (myGwProxyWrapper != null) {
            return myGwProxyWrapper.transmit(tg);
        }
        else {
            if (tg == null) {
                log.warn("Cannot transmit null telegram");
                return false;
            }
            try {
                // The nested synchronized call re-enters the monitor this thread already holds,
                // which Java permits.
                transmit(new SmartAMMTelegramProtocol(tg));
                return true;
            } catch (ProtocolPartException ex) {
                log.warn("Failed transmitting telegram: ", ex);
                return false;
            }
        }
    }

    /**
     * Ensure that the transmitted telegrams always request an ACK from the
     * recipient.
     *
     * @param alwaysRequestAck true means that an ACK request bit is always set
     * in the telegram before it is transmitted
     * @return true if successful
     */
    public boolean setAlwaysRequestAck(boolean alwaysRequestAck) {
        // In ActiveMQ mode the setting is delegated and the wrapper's result returned; the local
        // flag is left unchanged.
        if (myGwProxyWrapper != null) {
            return myGwProxyWrapper.setAlwaysRequestAck(alwaysRequestAck);
        }
        else if (myServerProxy != null){
            alwaysReqAck = alwaysRequestAck;
            return true;
        }
        else{
            log.error("Proxy not set. Cannot setAlwaysRequestAck");
        }
        return false;
    }

    /**
     * Get the id of the transmitter
     * 
     * @return String identification of the transmitter
     */
    @Override
    public String getTransmitterId() {
        // toString relies on this, so a transmitter with neither route prints as an empty string.
        if (myGwProxyWrapper != null) {
            return myGwProxyWrapper.getTransmitterId();
        }
        else if (myServerProxy != null){
            return remoteHostId;
        }
        else{
            log.error("Proxy not set. Cannot getTransmitterId");
        }
        return "";
    }

    /**
     * Get transmitter proxy
     * @return IGatewayProxy implementation, the proxy used by the transmitter
     */
    @Override
    public IGatewayProxy getGatewayProxy() {
        // Always null on the server-proxy route, since no gateway proxy exists there.
        if (myGwProxyWrapper != null) {
            return myGwProxyWrapper.getGatewayProxy();
        }
        return null;
    }

    @Override
    public String toString() {
        return getTransmitterId();
    }

    /**
     * Close the wrapped gateway proxy, if any.
     */
    public void close() {
        // Only the wrapper is closed; the shared server connection is not touched.
        if (myGwProxyWrapper != null) {
            myGwProxyWrapper.close();
        }
    }

    public void disableZclDefaultResponse(boolean disableDefaultResponse) {
        this.disableDefaultResponse = disableDefaultResponse;
    }

    /**
     * Send a protocol part using the gateway proxy setup for this wrapper object.
     * The supplied context may be used to construct the resulting protocol part.
     * 
     * @param protocolPartToTransmit
     * @param context
     * @throws ProtocolPartException
     */
    @Override
    public synchronized void transmit(IProtocolPart protocolPartToTransmit, IProtocolPart context) throws ProtocolPartException {
        // Kept so the final error message names the caller's type even after the part has been
        // rewrapped below.
        IProtocolPart protocolPartToTransmitOrg = protocolPartToTransmit;

        if (protocolPartToTransmit == null){
            throw new ProtocolPartException(ProtocolPartException.ErrorCode.TRANSMIT_FAILURE, "protocolPart is null");
        }
        else if (protocolPartToTransmit instanceof SmartAMMTelegramProtocol || protocolPartToTransmit instanceof MEPAppLayer) {
            // Sent as given with the context ignored; SmartAMM telegrams still get the default
            // SAP, routing and ACK handling of transmit(IProtocolPart).
            transmit(protocolPartToTransmit);
        }
        else if (context != null && context instanceof SmartAMMTelegramProtocol) {
            // Convert to/wrap in other protocol part types
            SmartAMMTelegramProtocol smartAmmContext = (SmartAMMTelegramProtocol) context;
            
            // Construct ZclFrame if argument is a IZclData
            if (protocolPartToTransmit instanceof IZclData){
                // Get ZclFrame from context
                ZclFrame zclFrameContext = ProtocolPartTools.getFirstProtocolPartMatchingClassType(context, ZclFrame.class);
                // A ZclFrame must be found somewhere inside the context, because its cluster id
                // and sequence number are reused.
                if (zclFrameContext == null){
                    throw new ProtocolPartException(ProtocolPartException.ErrorCode.TRANSMIT_FAILURE, "Cannot transmit AbstractZclData because context does not contain a ZclFrame");
                }
                // Assemble ZclFrame object and continue
                ZclFrame zclFrame = new ZclFrame();
                // Copying the cluster id and transaction sequence number from the received frame
                // ties this reply to that request.
                zclFrame.setClusterId(zclFrameContext.getClusterId());
                zclFrame.setPayload((IZclData) protocolPartToTransmit);
                zclFrame.setTransactionSeqNo(zclFrameContext.getTransactionSeqNo());
                // This replaces whatever default-response bit the context frame carried with the
                // value set by disableZclDefaultResponse.
                zclFrame.setDisableDefaultResponse(disableDefaultResponse); // Overwrite DisableDefaultResponse bit, Default is false 
                protocolPartToTransmit = zclFrame;
            }

            // Wrap ZclFrame in a GenericDataOutMessage addressed back to the context's sender
            if (protocolPartToTransmit instanceof ZclFrame){
                // The incoming GenericDataIn supplies the address, profile, endpoints and cluster
                // for the reply.
                GenericDataInMessage dataInContext = ProtocolPartTools.getFirstProtocolPartMatchingClassType(context, GenericDataInMessage.class);
                if (dataInContext == null){
                    throw new ProtocolPartException(ProtocolPartException.ErrorCode.TRANSMIT_FAILURE, "Cannot transmit ZclFrame because context does not contain a GenericDataIn");
                }
                
                GenericDataOutMessage dataOut = new GenericDataOutMessage();
                dataOut.setIsGenericDataOutDirect(true);
                // The reply goes back to the sender's EUI, with endpoints swapped: a request from
                // endpoint 1 to endpoint 10 is answered from 10 to 1.
                dataOut.setDestinationEUIAddress(dataInContext.getSourceEUIAddress());
                dataOut.setProfileId(dataInContext.getProfileId());
                dataOut.setDestinationEndPoint(dataInContext.getSourceEndPoint());
                dataOut.setSourceEndPoint(dataInContext.getDestinationEndPoint());
                TxOptions txOptions = new TxOptions();
                // APS acknowledgement is always requested; security is enabled only when the
                // profile is SmartEnergy.
                txOptions.setApsAck(true);
                txOptions.setSecEnabled(dataOut.getProfileId() == ProfileIDs.SmartEnergy);
                dataOut.setTxOptions(txOptions);
                dataOut.setClusterId(dataInContext.getClusterId());
                dataOut.setZclPayload((ZclFrame) protocolPartToTransmit);
                protocolPartToTransmit = dataOut;
            }
            
            // Wrap GenericDataOutMessage in a SmartAMMTelegramProtocol and send
            if (protocolPartToTransmit instanceof GenericDataOutMessage){
                SmartAMMTelegramProtocol tg = new SmartAMMTelegramProtocol(true);
                // SAPs are swapped in the same way, so the reply's destination SAP is the
                // context's source SAP; transmit then substitutes the default source SAP only if
                // the swapped value is zero or internal.
                tg.setDestSAP(smartAmmContext.getSourceSAP());
                tg.setSourceSAP(smartAmmContext.getDestSAP());
                tg.setSmartAMMPayload(protocolPartToTransmit);
                transmit( tg);
            }
            else{
                // Reached when the input was none of IZclData, ZclFrame or GenericDataOutMessage.
                throw new ProtocolPartException(ProtocolPartException.ErrorCode.TRANSMIT_FAILURE, "Cannot transmit protocolPart of " + protocolPartToTransmitOrg.getClass());
            }
        }
        else{
            throw new ProtocolPartException(ProtocolPartException.ErrorCode.TRANSMIT_FAILURE, "Cannot transmit protocolPart of class " + protocolPartToTransmit.getClass() + " because context is null or invalid (must be SmartAMMTelegramProtocol)");
        }
    }
}
