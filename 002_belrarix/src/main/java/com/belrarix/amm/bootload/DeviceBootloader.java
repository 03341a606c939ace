/*
 * Drives the firmware download of one device. startBootload sends an init message and records
 * where replies must come from. The device then sends data requests, which handleMessage answers
 * with slices of the manager's image, and a status message that sets the final state, after which
 * sendFlash starts flashing. Progress changes are queued to an ActiveQueue whose thread notifies
 * subscribers. For a finished device while the manager's autoFlash is on, that thread also removes
 * it from the manager and flashes it. Construction registers the object with the manager and the
 * device proxy, and kill undoes both.
 */
package com.belrarix.amm.bootload;

import com.belrarix.amm.bootload.msg.AbstractBootloadMessage;
import com.belrarix.amm.bootload.msg.BootloadData;
import com.belrarix.amm.bootload.msg.BootloadFlashStart;
import com.belrarix.amm.bootload.msg.BootloadInit;
import com.belrarix.amm.bootload.msg.BootloadRequestData;
import com.belrarix.amm.bootload.msg.BootloadStatus;
import com.belrarix.amm.common.ByteSerializer;
import com.belrarix.amm.common.Tools;
import com.belrarix.amm.common.queue.ActiveQueue;
import com.belrarix.amm.common.queue.IActiveQueueSubscriber;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.amm.transport.SmartAMMTransport;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.asdu.ASDUInFrame;
import com.belrarix.zigbee.device.IZigBeeDeviceProxy;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceBootloader {
	private static Logger log = LoggerFactory.getLogger(DeviceBootloader.class);
	
	private ActiveQueue<DeviceBootloader> progressUpdateQueue;
	private ActiveQueue<SmartAMMTransport> inboundQueue;
	private double currentProgressPercent;
	int progressPercent;
	/**
	 * Null until startBootload sends the init message; until then message() rejects everything.
	 */
	SmartAMMTransport initMessage;
	List<IProgressSubscriber> progressSubscribers;
	BootloadingManager manager;
	ByteSerializer serializer;

	private IZigBeeDeviceProxy zigBeeDeviceProxy;
	
	private BootloadingStatus status;

	/**
	 * Set by startBootload and acted on when a Success status arrives; independent of the
	 * manager's autoFlash, which the progress thread checks.
	 */
	private boolean autoFlash = false;
	private boolean eraseNVMemory;
	private boolean updateSecondaryMcu;
	private int startDelay;
	private boolean sendControlDirect;
	private boolean sendDataRspDirect;
	
	// System test variables
	private boolean systemTestButtonOff;	// Set when a system test has ended
	
	public DeviceBootloader(BootloadingManager bootloadManager, IZigBeeDeviceProxy zbdp,
			boolean eraseNVMemory, boolean updateSecondaryMcu, int startDelay,
			boolean sendControlDirect, boolean sendDataRspDirect) {
		this.manager = bootloadManager;
		this.zigBeeDeviceProxy = zbdp;
		this.eraseNVMemory = eraseNVMemory;
		this.updateSecondaryMcu = updateSecondaryMcu;
		this.startDelay = startDelay;
		this.sendControlDirect = sendControlDirect;
		this.sendDataRspDirect = sendDataRspDirect;
		this.manager.addBootloadDevice(this);
		this.serializer = new ByteSerializer();
		this.status = BootloadingStatus.Unknown;
		
		this.systemTestButtonOff = false;
		
		// The manager's subscribers follow every device it loads.
		this.progressSubscribers = new CopyOnWriteArrayList<DeviceBootloader.IProgressSubscriber>(manager.progressSubscribers);
		
		// Subscribers are notified on the queue's thread, one entry at a time under the queue's
		// lock.
		this.progressUpdateQueue=new ActiveQueue<DeviceBootloader>(new IActiveQueueSubscriber<DeviceBootloader>(){

			@Override
            public void elementFromQueue(DeviceBootloader entree){
				synchronized(progressUpdateQueue){
					for(IProgressSubscriber subscriber: progressSubscribers){
						subscriber.updateProgress(entree);
					}

					// isFinished is read when the entry is delivered. A device whose own autoFlash
					// already sent flash start is then in StartFlashSent and is not flashed again.
					if (entree.isFinished() && manager.autoFlash()) {
						manager.remove(entree);
						entree.sendFlash();
					}
				}
            }}, "Device bootloader ("+zbdp.getMacAddress()+") progress updater");
		
		this.inboundQueue = new ActiveQueue<SmartAMMTransport>(new IActiveQueueSubscriber<SmartAMMTransport>() {

			@Override
            public void elementFromQueue(SmartAMMTransport entree) {
            }
		}, "Device bootloader inbound queue");

		this.zigBeeDeviceProxy.setBootloader(this);
	}

	public EUI64Address getMacAddress() {
		return zigBeeDeviceProxy.getMacAddress();
	}

	public BootloadingManager getBootloadManager() {
		return manager;
	}

	public boolean getEraseNVMemory() {
		return eraseNVMemory;
	}

	public boolean getUpdateSecondaryMcu() {
		return updateSecondaryMcu;
	}

	public int getStartDelay() {
		return startDelay;
	}

	@Override
	public String toString() { 
		return String.valueOf(this.getMacAddress());
	}

	public synchronized boolean message(SmartAMMTransport msg){
		// Only accept messages from the host the init message was sent to
		boolean ok=this.initMessage!=null&&msg!=null&&this.initMessage.getRemoteHostId().equals(msg.getRemoteHostId());
		
		if(ok)
			log.debug("this.sapId = 0x" + Tools.toHexByte(this.initMessage.getTelegram().destinationSAP()) + "; msg.sapId = 0x" + Tools.toHexByte(msg.getTelegram().sourceSAP()));
		
		// The sender SAP must equal the SAP the init message was addressed to; accepted messages
		// are placed on inboundQueue.
		if(ok&&initMessage.getTelegram().destinationSAP() == msg.getTelegram().sourceSAP()) {
			return this.inboundQueue.add(msg);
		}
		else {
			log.debug("Bootloader got unknown message: "+msg+" | Sent: "+(this.initMessage==null||this.initMessage.getTelegram()==null?"NONE":this.initMessage.getTelegram()));
		}
		
		return false;
	}
	
	public void handleMessage(ASDUInFrame frame) {
		// Parsing starts at the payload buffer's current position.
		AbstractBootloadMessage btmsg = AbstractBootloadMessage.getFrombuffer(frame.getPayload().array(), frame.getPayload().position());
		if (btmsg == null) {
			log.warn("Got an unreadable bootloading message");
			return;
		}
		
		switch(btmsg.bootloadCommand()){
			case RequestData:
				BootloadRequestData rdmsg = BootloadRequestData.class.cast(btmsg);		
				
				// With no test active, the count is reset and the target made unreachable on every
				// request.
				if (manager.systemTestType() == BootloadingManager.SystemTestType.SYS_TEST_NONE) {
					manager.systemTestCounterTarget(Integer.MAX_VALUE);
				}
				else if (manager.systemTestType() == BootloadingManager.SystemTestType.SYS_TEST_SEQUENCE_ERROR) {
					if (manager.systemTestCounter() < manager.systemTestCounterTarget()) {
						// Moves the requested offset back by one chunk: offset 256 with length 64
						// is served from 192.
						rdmsg.setOffset(rdmsg.getOffset() - rdmsg.getLength());
						manager.systemTestCounterInc();
					}
					else {
						// Once the target is reached the test ends, systemTestButtonOff forces a
						// notification, and this request is served normally.
						manager.systemTestType(BootloadingManager.SystemTestType.SYS_TEST_NONE);
						systemTestButtonOff = true;
						updateProgress(progressPercent);
					}
				}
				else if (manager.systemTestType() == BootloadingManager.SystemTestType.SYS_TEST_DATA_DROPOUT) {
					if (manager.systemTestCounter() < manager.systemTestCounterTarget()) {
						// The counter is the manager's, so requests from all devices count toward
						// the target.
						manager.systemTestCounterInc();
						// Don't send...
						break;
					}
					else {
						manager.systemTestType(BootloadingManager.SystemTestType.SYS_TEST_NONE);
						systemTestButtonOff = true;
						updateProgress(progressPercent);
					}
				}
				else if (manager.systemTestType() == BootloadingManager.SystemTestType.SYS_TEST_DATA_INTERRUPT) {
					// Don't send anything while the test is active
					break;
				}

				// getFileSize is 0 while no image is loaded.
				if(manager.getFileSize()==0){
					log.error("Bootloader got data request, but no file was loaded!!. "+Tools.toString(rdmsg));
					this.status=BootloadingStatus.NoFileLoaded;
					
					updateProgress(-1);

					break;
				}

				BootloadData msg = new BootloadData();
				msg.setBypassIndirectCache(sendDataRspDirect);
				
				if(manager.populateDataMessage(rdmsg, msg)){
					// A late request must not move a finished or flashing device back to
					// Downloading.
					if (status != BootloadingStatus.Success && status != BootloadingStatus.StartFlashSent) {
						this.status=BootloadingStatus.Downloading;
					}
					// Example: offset 192 and 64 bytes in a 1008-byte file give about 25.4
					// percent.
					updateProgress(((double)(msg.getOffset()+msg.getDataLength()))*100.0/((double)manager.getFileSize()));

					zigBeeDeviceProxy.transmit(msg);
				}
				else {
					log.error("Bootloader got wrong data request parameters!!. "+Tools.toString(rdmsg));
					
					this.status=BootloadingStatus.InvalidRequest;
					
					updateProgress(-1);
				}
				
				break;
				
			case Status:
				// Inside this case, status names the received message; the field is reached
				// through this.status.
				BootloadStatus status = BootloadStatus.class.cast(btmsg);
				
				// Codes without a constant become Unknown; Success is set again below along with
				// the auto-flash check.
				this.status = BootloadingStatus.getFromBootloadStatusInfo(status.getStatus());
				
				switch (status.getStatus()) {
					case Success:
						this.status = BootloadingStatus.Success;
						if (autoFlash) {
							// sendFlash moves the status to StartFlashSent before the notification
							// below.
							sendFlash();
						}
						break;
						
					default:
						log.error("Bootloading error received: " + this.status);
						break;
				}
				
				updateProgress(-1);
				
				break;
			
			default:
				log.warn("Got a unexpected bootloading message! (Command: "+btmsg.bootloadCommand()+")");
		}
	}
	
	public boolean isFinished() {
		return status() == BootloadingStatus.Success;
	}
	
	public BootloadingStatus status(){
		return this.status;
	}
	
	public boolean addProgressSubscriber(IProgressSubscriber subscriber){
		return this.progressSubscribers.add(subscriber);
	}

	public boolean removeProgressSubscriber(IProgressSubscriber subscriber){
		return this.progressSubscribers.remove(subscriber);
	}

	public double getProgressPercent(){
		return this.currentProgressPercent;
	}

	// A negative percent only notifies subscribers without changing the stored progress
	private void updateProgress(double percent){
		
		// When systemTestButtonOff is set, the entry is queued regardless of subscribers or value,
		// and the stored progress is left unchanged. Otherwise a notification needs at least one
		// subscriber and a changed value: repeating 25.4 sends nothing, while -1 always differs
		// because the stored value is never negative.
		if (!systemTestButtonOff) {
			if(progressSubscribers.size()>0&&this.currentProgressPercent!=percent){
				if(percent>=0)
					this.currentProgressPercent=percent;
				
				this.progressUpdateQueue.add(this);
			}
		}
		else {
			this.progressUpdateQueue.add(this);
		}
	}
	
	public int getFileSize() {
		return manager.getFileSize();
	}

	/**
	 * Read by subscribers to see that a system test has ended; SystemTestButtonOffDone clears it
	 * so the normal notification rules resume.
	 */
	public boolean SystemTestButtonOff() {
		return systemTestButtonOff;
	}

	public void SystemTestButtonOffDone() {
		systemTestButtonOff = false;
	}

	public void startBootload(boolean autoFlash){
		this.autoFlash = autoFlash;
		
		// Without a MAC address nothing is sent, and the status stays as it was.
		if(zigBeeDeviceProxy!=null&&zigBeeDeviceProxy.getMacAddress()!=null){
			BootloadInit msg = new BootloadInit(0, 255, eraseNVMemory, updateSecondaryMcu, startDelay);
			msg.setBypassIndirectCache(sendControlDirect);
			
			zigBeeDeviceProxy.transmit(msg);
			
			// Kept for message(): the host is the device's gateway, the SAP the bootload SAP.
			SmartAMMTelegram telegram = new SmartAMMTelegram();
			telegram.destinationSAP(AbstractBootloadMessage.getBootloadSapId().intValue());
			telegram.payload(msg);
			initMessage = new SmartAMMTransport(zigBeeDeviceProxy.getGatewayProxy().getAddress().toString(false), telegram);
			
			status=BootloadingStatus.InitSent;
		}
		else{
			log.error("No MAC address specified for download device.");
		}
	}

	public void sendFlash(){
		BootloadFlashStart flashStartMessage= new BootloadFlashStart(true);
		flashStartMessage.setBypassIndirectCache(sendControlDirect);
		
		zigBeeDeviceProxy.transmit(flashStartMessage);
		
		// The status changes after the transmit call whatever it returns; the manager's
		// sendFlash(true) resends to devices in this state.
		status = BootloadingStatus.StartFlashSent;

		updateProgress(-1);
	}
	
	public IZigBeeDeviceProxy getZigBeeDeviceProxy(){
		return zigBeeDeviceProxy;
	}
	
	public void kill() {
		// Undoes both registrations made by the constructor.
		this.manager.remove(this);
		this.zigBeeDeviceProxy.setBootloader(null);
	}
	
	/**
	 * Called on the progress queue's thread of each device it subscribes to.
	 */
	public interface IProgressSubscriber {

		void updateProgress(DeviceBootloader db);
	}

}
