/*
 * Runs one ZigBee tunnel to a single node. openTunnel records the node's address, endpoints and
 * protocol, then starts an OpenTunnelStep on its own thread that sends RequestTunnel and stores
 * the tunnel id from a successful RequestTunnelResponse. Step results reach
 * notifyStepStatusChange, which moves to the Swing event thread. After a successful open, the
 * transmitter registers itself as the manager's temporary transmitter and starts two listener
 * steps that watch for the node ending the tunnel. While the tunnel is open, transmit wraps each
 * part in TransferData inside a ZCL frame, a GenericDataOut message and a telegram, and sends it
 * on the main transmitter.
 */
package com.belrarix.amm.client.tunneling;

import com.belrarix.amm.client.ITransmitterManager;
import com.belrarix.amm.client.scripting.ISequenceStep;
import com.belrarix.amm.client.scripting.SequenceException;
import com.belrarix.amm.client.scripting.SequenceStepBase;
import com.belrarix.amm.common.Tools;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.IProtocolPartTransmitter;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartFilter;
import com.belrarix.protocol.ProtocolPartTools;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;
import com.belrarix.protocol.zigbee.modem.AbstractZigBeeModemMessage;
import com.belrarix.protocol.zigbee.modem.genericdata.GenericDataInMessage;
import com.belrarix.protocol.zigbee.modem.genericdata.GenericDataOutMessage;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.asdu.ProfileIDs;
import com.belrarix.zigbee.asdu.TxOptions;
import com.belrarix.protocol.zigbee.zcl.AbstractZclData;
import com.belrarix.protocol.zigbee.zcl.ZclFrame;
import com.belrarix.protocol.zigbee.zcl.resources.ZclFrameControl;
import com.belrarix.protocol.zigbee.zcl.tunneling.CloseTunnel;
import com.belrarix.protocol.zigbee.zcl.tunneling.RequestTunnel;
import com.belrarix.protocol.zigbee.zcl.tunneling.RequestTunnelResponse;
import com.belrarix.protocol.zigbee.zcl.tunneling.TransferData;
import com.belrarix.protocol.zigbee.zcl.tunneling.TransferDataError;
import com.belrarix.protocol.zigbee.zcl.tunneling.TunnelClosureNotification;
import com.belrarix.protocol.zigbee.zcl.tunneling.resources.TransferDataStatus;
import com.belrarix.protocol.zigbee.zcl.tunneling.resources.TunnelStatus;
import com.belrarix.protocol.zigbee.zcl.tunneling.resources.TunnelingProtocolId;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps protocol parts into <code>TransferData</code> protocol part.
 *
 */
public class TunnelingTransmitter implements IProtocolPartTransmitter, ISequenceStep.StepStatusChangeListener {
	private static final Logger log = LoggerFactory.getLogger(TunnelingTransmitter.class);

	private ITransmitterManager transmitterManager;
	private ITunnelListener tunnelListener;
	private TunnelingProtocolId protocolId;
	
	public enum CloseReason {
		RequestedClose,
		Timeout,
		NoOpenTunnel
	}
	
	/**
	 * -1 means no tunnel is open. It is set from the RequestTunnelResponse, and the close step and
	 * both listener steps reset it to -1 in doFinally.
	 */
	private int tunnelId = -1;
	/**
	 * ZCL transaction sequence number, post-incremented for each frame that getTelegram builds:
	 * the first frame carries 10 and the next carries 11.
	 */
	private int transactionSeqNo = 10;
	private byte srcEndpoint;
	private byte destEndpoint;
	private EUI64Address eui;
	private ProfileIDs profileId;
	
    /**
     * Held so stopToolCloseListeners can abort the listeners and notifyStepStatusChange can tell,
     * by identity, which listener finished.
     */
    private TunnelTimeoutListenerStep timeoutListener;
    private NoOpenTunnelListenerStep noOpenTunnelListener;
	/**
	 * Blocks re-entry into closeTunnel until the close step reports its outcome or the no-tunnel
	 * path clears the flag.
	 */
	private boolean isClosing = false;
    
	public TunnelingTransmitter(ITransmitterManager transmitterManager, ITunnelListener tunnelListener) {
		this.transmitterManager = transmitterManager;
		this.tunnelListener = tunnelListener;
	}

	/**
	 * Open a tunnel from <code>srcEndPoint</code> to <code>destEndPoint</code> on node with <code>eui</code> for a given protocol
	 * @param eui the eui address of the node to tunnel to
	 * @param profileId the profile id of the node to tunnel to
	 * @param srcEndPoint the source end point of the tunnel
	 * @param destEndPoint the destination end point of the tunnel
	 * @param protocolId the tunneling protocol of the tunnel
	 */
	public void openTunnel(EUI64Address eui, ProfileIDs profileId, byte srcEndPoint,byte destEndPoint, TunnelingProtocolId protocolId) {
		// A second open while a tunnel id is held is refused and reported as a failed open; the
		// existing tunnel is not replaced.
		if (tunnelId != -1) {
			log.info("Trying to open an already opened tunnel");
			if (tunnelListener!=null) tunnelListener.tunnelOpenStatus(false);
			return;
		}
		
		// The steps' receive filters call eui.toString(), and the telegrams carry protocolId, so
		// both must be set before any step starts.
		if ((eui==null) || (protocolId==null)) {
			log.info("Trying to open a tunnel with null eui or protocolId");
			if (tunnelListener!=null) tunnelListener.tunnelOpenStatus(false);
			return;
		}
		this.eui = eui;
		this.profileId = profileId;
		this.srcEndpoint = srcEndPoint;
		this.destEndpoint = destEndPoint;
		this.protocolId = protocolId;
		
		// This is a static call, so the decode protocol chosen here is not limited to this
		// transmitter instance.
		TransferData.setDefaultDecodeProtocol(protocolId);
		
		OpenTunnelStep openStep = new OpenTunnelStep();
		openStep.setTransmitter(transmitterManager.getMainTransmitter());
		openStep.setStepStatusChangeListener(this);
		// The step runs on its own thread, so openTunnel returns before the tunnel is open; the
		// result arrives later through notifyStepStatusChange.
		new Thread(openStep).start();

		// Aborts listeners left over from an earlier tunnel; new ones start only after the open
		// step reports Done.
		stopToolCloseListeners();
	}
	
	/**
	 * Close the currently open tunnel
	 */
	public void closeTunnel() {
		if (isClosing) {
			return;
		}
		isClosing  = true;
		// The temporary-transmitter registration is reverted before the tunnel id is checked, so
		// it is undone even when no tunnel is open.
		removeAsTempTransmitter();

		// With no tunnel, the close is reported as failed with NoOpenTunnel, and isClosing is
		// cleared so a later close can run.
		if (tunnelId==-1) {
			log.info("Trying to close an already closed tunnel");
			if (tunnelListener!=null) {
				tunnelListener.tunnelCloseStatus(false,CloseReason.NoOpenTunnel);
			}
			isClosing = false;
			return;
		}
		// CloseTunnelStep copies tunnelId when it is constructed, so the CloseTunnel command
		// carries the id held at this moment.
		CloseTunnelStep closeStep = new CloseTunnelStep();
		// The listeners are aborted before CloseTunnel is sent. Aborted listeners report Aborted,
		// which notifyStepStatusChange ignores for them, so only the close step reports the
		// outcome.
		stopToolCloseListeners();
		closeStep.setTransmitter(transmitterManager.getMainTransmitter());
		closeStep.setStepStatusChangeListener(this);
		new Thread(closeStep).start();
	}

	/**
	 * Called on the event thread after a successful open. Each listener runs on its own thread
	 * with a timeout interval of -1, and its filter uses the tunnel id held at that time.
	 */
	private void startToolCloseListeners() {
		timeoutListener = new TunnelTimeoutListenerStep();
		timeoutListener.setStepStatusChangeListener(this);
		new Thread(timeoutListener).start();
		
		noOpenTunnelListener = new NoOpenTunnelListenerStep();
		noOpenTunnelListener.setStepStatusChangeListener(this);
		new Thread(noOpenTunnelListener).start();
	}
	
	/**
	 * Aborts and clears each listener that is present; calling it with no listeners does nothing.
	 */
	private void stopToolCloseListeners() {
		if (timeoutListener!=null) {
			timeoutListener.abort();
			timeoutListener = null;
		}
		if (noOpenTunnelListener!=null) {
			noOpenTunnelListener.abort();
			noOpenTunnelListener = null;
		}
	}

	/**
	 * Wrap it with a transfer data block etc.
	 */
	@Override
	public void transmit(IProtocolPart protocolPart) throws ProtocolPartException {
		// With no main transmitter nothing is sent and a TRANSMIT_FAILURE is thrown.
		if (transmitterManager.getMainTransmitter()!=null) {
			SmartAMMTelegramProtocol tg = getTunneledData(protocolPart);
			transmitterManager.getMainTransmitter().transmit(tg);
		} else {
			log.warn("No SmartAMMTelegramTransmitter set");
			throw new ProtocolPartException(ProtocolPartException.ErrorCode.TRANSMIT_FAILURE, "Cannot transmit - no SmartAMMTelegramTransmitter set");
		}
	}
	
	/**
	 * Wrap it with a transfer data block etc.
	 */
	@Override
	public void transmit(IProtocolPart protocolPartToTransmit,IProtocolPart context) throws ProtocolPartException {
		// The context is ignored; the part is tunneled exactly as in the single-argument transmit.
		this.transmit(protocolPartToTransmit);
	}

	@Override
	public String getTransmitterId() {
		// The id is the target node's EUI string, and it stays empty until openTunnel accepts an
		// eui.
		if (eui != null) {
			return eui.toString();
		} else {
			log.warn("No eui set");			
			return "";
		}
	}


	/**
	 * Close must be called before dropping the reference to properly clean up transmitter 
	 */
	public void close() {
		// Calls closeTunnel only while a tunnel id is held, so dropping an unused transmitter
		// produces no NoOpenTunnel report.
		if (tunnelId==-1) {
			log.trace("No tunnel to close");
			return;
		}
		closeTunnel();
	}
	
	/**
	 * Sends the RequestTunnel telegram and waits for a RequestTunnelResponse whose source address
	 * is the target EUI.
	 */
	private class OpenTunnelStep extends SequenceStepBase {

		private OpenTunnelStep() {
			super("Open [" + protocolId + "] Tunnel ]", "Send Request Tunnel to [" + eui + "]");
		}
		
		@Override
		protected IProtocolPart telegramToTransmit() throws SequenceException {
			try {
				return getRequestTunnel();
			} catch (ProtocolPartException ex) {
				log.debug("Faild to getRequestTunnel telegram: ", ex);
				throw new SequenceException(ex);
			}
		}

		@Override
		protected ProtocolPartFilter getReceiveFilter() {
			ProtocolPartFilter myFilter = new ProtocolPartFilter("Request Tunnel Response");
			myFilter.addFieldValueToFilter(GenericDataInMessage.FieldId.SOURCE_ADDRESS, eui.toString(), ProtocolPartTools.ValueType.MSB);
			myFilter.addProtocolPartClassToFilter(RequestTunnelResponse.class);
			return myFilter;
		}

		@Override
		protected void doAfterReceive(ProtocolPartFilter filter, long timestamp, int telegramRowNo) throws SequenceException {
			try {
				RequestTunnelResponse response = filter.getProtocolPart(RequestTunnelResponse.class);
				// Any status other than Success ends the step with an exception, so tunnelId stays
				// -1.
				if (!response.getTunnelStatus().equals(TunnelStatus.Success)) { 
					throw new SequenceException("Tunnel was not properly opened");
				}
				tunnelId = response.getTunnelId();
				log.debug("Setting tunnel id to {}",tunnelId);
			} catch (ProtocolPartException ex) {
				log.warn("Failed to retrieve request tunnel response:",ex);
				throw new SequenceException(ex);
			}
		}
	}
	
	
	private class CloseTunnelStep extends SequenceStepBase {
		/**
		 * Taken when closeTunnel creates the step, so a listener resetting tunnelId later does not
		 * change the id that is sent.
		 */
		private final int closingTunnelId = tunnelId;

		private CloseTunnelStep() {
			super("Close Tunnel with id [" + tunnelId + "] ]", "Send Close Tunnel to [" + eui + "]");
		}
		
		@Override
		protected IProtocolPart telegramToTransmit() throws SequenceException {
			try {
				return getCloseTunnel(closingTunnelId);
			} catch (ProtocolPartException ex) {
				throw new SequenceException(ex);
			}
		}

		@Override
		protected ProtocolPartFilter getReceiveFilter() {
			return null;
		}
		
		@Override
		protected void doFinally() {
			// Clears the tunnel id when the step finishes, which lets openTunnel accept a new
			// tunnel.
			tunnelId = -1;
		}
	}
	
	/**
	 * Waits for a TunnelClosureNotification from the node for this tunnel id. When it matches, the
	 * close is reported with reason Timeout.
	 */
	private class TunnelTimeoutListenerStep extends SequenceStepBase {
		private TunnelTimeoutListenerStep() {
			super("Tunnel timeout listener]", "Detects when [" + eui + "] sends a tunnel closure notification");
			setTimeoutInterval(-1);
		}
		
		@Override
		protected IProtocolPart telegramToTransmit() throws SequenceException {
			return null;
		}

		@Override
		protected ProtocolPartFilter getReceiveFilter() {
			ProtocolPartFilter myFilter = new ProtocolPartFilter("Tunnel Closure Listener");
			myFilter.addFieldValueToFilter(GenericDataInMessage.FieldId.SOURCE_ADDRESS, eui.toString(), ProtocolPartTools.ValueType.MSB);
			myFilter.addProtocolPartClassToFilter(TunnelClosureNotification.class);
			// The tunnel id is matched as a 2-byte value made from tunnelId when the filter is
			// built.
			myFilter.addFieldValueToFilter(CloseTunnel.FieldId.TUNNEL_ID, Tools.intToBytes(tunnelId, 2, false));
			return myFilter;
		}
		
		@Override
		protected void doFinally() {
			tunnelId = -1;
		}
	}
	
	/**
	 * Waits for a TransferDataError from the node that carries this tunnel id and the NoSuchTunnel
	 * status. When it matches, the close is reported with reason NoOpenTunnel.
	 */
	private class NoOpenTunnelListenerStep extends SequenceStepBase {
		private NoOpenTunnelListenerStep() {
			super("No Open Tunnel listener]", "Detects when [" + eui + "] sends a TransferDataError with NoSuchTunnel error code");
			setTimeoutInterval(-1);
		}
		
		@Override
		protected IProtocolPart telegramToTransmit() throws SequenceException {
			return null;
		}

		@Override
		protected ProtocolPartFilter getReceiveFilter() {
			ProtocolPartFilter myFilter = new ProtocolPartFilter("No Open Tunnel Listener");
			myFilter.addFieldValueToFilter(GenericDataInMessage.FieldId.SOURCE_ADDRESS, eui.toString(), ProtocolPartTools.ValueType.MSB);
			myFilter.addProtocolPartClassToFilter(TransferDataError.class);
			myFilter.addFieldValueToFilter(TransferDataError.FieldId.TUNNEL_ID, Tools.intToBytes(tunnelId, 2, false));
			myFilter.addFieldValueToFilter(TransferDataError.FieldId.TRANSFER_DATA_STATUS, TransferDataStatus.NoSuchTunnel.value());
			return myFilter;
		}
		
		@Override
		protected void doFinally() {
			tunnelId = -1;
		}
	}


	/**
	 * Called when a tunneling step has completed
	 */
	@Override
	public void notifyStepStatusChange(final ISequenceStep step, final ISequenceStep.StepStatus status, final SequenceException exception) {
		log.trace("Received single step status [{}] from step [{}]",status,(step!=null)?step.getStepName():null);
		// All handling runs later on the Swing event thread, so listener callbacks and changes to
		// the listener fields happen on that thread, not on the step threads.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				switch (status) {
				case Done:
					// After an open, the transmitter registers as the temporary transmitter, the
					// tunnel listener is told the open succeeded, and only then do the close
					// listeners start.
					if (step instanceof OpenTunnelStep) {
						setAsTempTransmitter();
						if (tunnelListener!=null) tunnelListener.tunnelOpenStatus(true);
						
						startToolCloseListeners();
					}
					if (step instanceof CloseTunnelStep) {
						if (tunnelListener!=null) tunnelListener.tunnelCloseStatus(true,CloseReason.RequestedClose);
						isClosing = false;
					}
					// Matched by identity against the current fields. A listener already aborted
					// and cleared by stopToolCloseListeners no longer matches.
					if ((step==timeoutListener) || (step==noOpenTunnelListener)) {
						removeAsTempTransmitter();
						if (tunnelListener!=null) tunnelListener.tunnelCloseStatus(true, (step==timeoutListener)?CloseReason.Timeout:CloseReason.NoOpenTunnel);
						
						// The finished listener's field is cleared first, so
						// stopToolCloseListeners then aborts only the other listener.
						if (step==timeoutListener) {
							timeoutListener = null;
						} else {
							noOpenTunnelListener = null;
						}
						stopToolCloseListeners();
					}
					break;
				// Only the open and close steps are handled here; failures of the listener steps
				// produce no callback.
				case Failed:
				case TimedOut:
				case Aborted:
					if ((step instanceof OpenTunnelStep) && (tunnelListener!=null)) tunnelListener.tunnelOpenStatus(false);
					if ((step instanceof CloseTunnelStep)) {
						if (tunnelListener!=null) tunnelListener.tunnelCloseStatus(false,CloseReason.RequestedClose);
						isClosing = false;
					}
	
				}
			}
		});
		
	}

	
    /**
	 * Get meaningful string describing this transmitter
	 * @return a string describing this transmitter
	 */
    public String toString() {
    	// Example result: "<main transmitter> => <eui>", or the EUI alone when no main transmitter
    	// is set.
    	if (transmitterManager.getMainTransmitter()!=null) {
    		return transmitterManager.getMainTransmitter().toString()+" => "+getTransmitterId();
    	}
    	else {
    		return getTransmitterId();
    	}
    }
	
	/**
	 * ZigBee modem messages are first wrapped in a SmartAMM telegram, so TransferData receives a
	 * telegram. A GenericDataOut part thus becomes telegram, TransferData, ZCL frame,
	 * GenericDataOut and an outer telegram.
	 */
	private SmartAMMTelegramProtocol getTunneledData(IProtocolPart data) throws ProtocolPartException {
		if (data==null) {
			throw new ProtocolPartException(ProtocolPartException.ErrorCode.TRANSMIT_FAILURE, "Cannot tunnel null data");
		} else if (data instanceof AbstractZigBeeModemMessage) {
			SmartAMMTelegramProtocol tg = new SmartAMMTelegramProtocol(true);
			tg.setSmartAMMPayload(data);
			data = tg;
		}
		TransferData transferData = new TransferData(ZclFrameControl.Direction.client2server);
		transferData.setTunnelId(tunnelId);		
		transferData.setDecodeProtocolId(protocolId);
		
		// setTunneledData reports by its return value whether it accepted the data; false becomes
		// a TRANSMIT_FAILURE naming the data's class.
		if (!transferData.setTunneledData(data)) {
			throw new ProtocolPartException(ProtocolPartException.ErrorCode.TRANSMIT_FAILURE, "Cannot tunnel data of protocol ["+data.getClass()+"]");
		}
		return getTelegram(transferData);
	}
	
	private SmartAMMTelegramProtocol getRequestTunnel() throws ProtocolPartException {
		RequestTunnel req = new RequestTunnel();
		req.setProtocolId(protocolId);
		req.setIsFlowControlSupported(false);
		// The request asks for no flow control and sets the maximum incoming transfer size to 80.
		req.setMaxIncomingTransferSize(80);
		return getTelegram(req);
	}

	private SmartAMMTelegramProtocol getCloseTunnel(int closingTunnelId) throws ProtocolPartException {
		CloseTunnel req = new CloseTunnel();
		req.setTunnelId(closingTunnelId);
		return getTelegram(req);
	}
	
	private SmartAMMTelegramProtocol getTelegram(AbstractZclData zclData) throws ProtocolPartException {

		ZclFrame zclFrame = new ZclFrame();
		if (zclData!=null)
			zclFrame.setPayload(zclData);
		// Every telegram built here, including open and close requests, uses up one sequence
		// number.
		zclFrame.setTransactionSeqNo(transactionSeqNo++);
		zclFrame.setDisableDefaultResponse(true);
		
		GenericDataOutMessage dataOut = new GenericDataOutMessage();
		dataOut.setIsGenericDataOutDirect(false);
		dataOut.setDestinationEUIAddress(eui);
		dataOut.setProfileId(profileId);
		dataOut.setDestinationEndPoint(destEndpoint);
		dataOut.setSourceEndPoint(srcEndpoint);
				
		TxOptions options = new TxOptions();
		options.setApsAck(true);
		// Security is enabled only when the profile is SmartEnergy; APS acknowledgement is
		// requested for every profile.
		options.setSecEnabled(profileId==ProfileIDs.SmartEnergy);
		dataOut.setTxOptions(options);
		
		dataOut.setZclPayload(zclFrame);		
		
		SmartAMMTelegramProtocol tg = new SmartAMMTelegramProtocol(true);
		tg.setSmartAMMPayload(dataOut);
		return tg;
	}

	private void setAsTempTransmitter() {		
		if (transmitterManager!=null) {
			transmitterManager.setTempTransmitter(this);
		}
	}

	private void removeAsTempTransmitter() {
		if (transmitterManager!=null) {
			transmitterManager.revertTempTransmitter(this);
		}
	}

	public interface ITunnelListener {
		void tunnelOpenStatus(boolean status);
		void tunnelCloseStatus(boolean status, CloseReason reason);
	}
}
