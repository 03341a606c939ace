/*
 * Serves one Zigbee OTA upgrade image as a step in a scripted sequence, answering devices' Query
 * Next Image, Image Block and Upgrade End requests. doInit reads the whole OTA file into memory,
 * parses its header and appends the image type and version to the step name. startStep then
 * registers three receive filters and starts the timeout timer. Each matching telegram reaches
 * doProcessFilterFeedback, which picks a handler by which filter matched and returns jobs that
 * transmit the ZCL reply and set the next step status. With a specific IEEE address only that
 * device is served and the step ends Done or Failed; without one it keeps answering any device.
 */
package com.belrarix.amm.client.scripting.otaupgrade;

import com.belrarix.amm.client.scripting.ExtendedSequenceStepBase;
import com.belrarix.amm.client.scripting.ISequenceStep;
import com.belrarix.amm.client.scripting.SequenceException;
import com.belrarix.amm.client.scripting.SequenceStepCommon;
import com.belrarix.amm.common.ByteSerializer;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartFilter;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;
import com.belrarix.protocol.zigbee.modem.genericdata.GenericDataInMessage;
import com.belrarix.protocol.zigbee.modem.genericdata.GenericDataOutMessage;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.asdu.ProfileIDs;
import com.belrarix.zigbee.asdu.TxOptions;
import com.belrarix.protocol.zigbee.resources.ZigBeeTime;
import com.belrarix.protocol.zigbee.zcl.DefaultResponse;
import com.belrarix.protocol.zigbee.zcl.IZclData;
import com.belrarix.protocol.zigbee.zcl.ZclFrame;
import com.belrarix.protocol.zigbee.zcl.otaupgrade.ImageBlockRequest;
import com.belrarix.protocol.zigbee.zcl.otaupgrade.ImageBlockResponse;
import com.belrarix.protocol.zigbee.zcl.otaupgrade.OtaFile;
import com.belrarix.protocol.zigbee.zcl.otaupgrade.QueryNextImageRequest;
import com.belrarix.protocol.zigbee.zcl.otaupgrade.QueryNextImageResponse;
import com.belrarix.protocol.zigbee.zcl.otaupgrade.UpgradeEndRequest;
import com.belrarix.protocol.zigbee.zcl.otaupgrade.UpgradeEndResponse;
import com.belrarix.protocol.zigbee.zcl.resources.ZclCommand;
import com.belrarix.protocol.zigbee.zcl.resources.ZclStatus;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZigbeeOtaUpgradeServerStep extends ExtendedSequenceStepBase {
private static Logger log= LoggerFactory.getLogger(ExtendedSequenceStepBase.class);
	
	/**
	 * 20*60 = 1200, passed to setTimeoutInterval. The timer is restarted after every answered
	 * request, so it limits the silence between two device requests rather than the whole
	 * transfer.
	 */
	private static final int defaultTimeoutInterval = 20*60;
	private static final int defaultUpgradeDelay = 0;
	private static final int defaultInitialDataDelay = 0;
	/**
	 * Upper bound on image bytes per Image Block Response; the smaller of this and the device's
	 * requested maximum is used.
	 */
	private static final int defaultMaxDataSize = 56;
	
	private String filePath;
	/**
	 * Null means any device may be served; the step then never ends as Done or Failed from device
	 * replies.
	 */
	private EUI64Address specificIEEE;
	
	/**
	 * Whole OTA file contents; image blocks are sliced from this array by getImageBlock.
	 */
	@XStreamOmitField private byte[] otaData;
	@XStreamOmitField private OtaFile otaFileHeader;
	/**
	 * Seconds from now, written as the upgrade time in the Upgrade End Response.
	 */
	@XStreamOmitField private int upgradeDelay = defaultUpgradeDelay;
	/**
	 * Seconds a device is told to wait before its first block (file offset 0); used once, then
	 * zeroed.
	 */
	@XStreamOmitField private int initialDataDelay = defaultInitialDataDelay;
	/**
	 * When set, a matching successful Upgrade End Request is answered with an Abort default
	 * response instead of an Upgrade End Response.
	 */
	@XStreamOmitField private boolean abortUpgrade = false;
	/**
	 * When set, block requests past offset 0 are answered with Abort status.
	 */
	@XStreamOmitField private boolean abortDownload = false;
	@XStreamOmitField private int maxDataSize = defaultMaxDataSize;
	@XStreamOmitField private ProtocolPartFilter queryNextImageFilter;
	@XStreamOmitField private ProtocolPartFilter imageBlockFilter;
	@XStreamOmitField private ProtocolPartFilter upgradeEndFilter;
	
	/**
	 * Transfer start time in milliseconds, the base for the remaining-time and rate estimates.
	 */
	@XStreamOmitField private long startTime;
	/**
	 * Offset of the last block served, or the file length once Upgrade End arrives; 0 means no
	 * progress to estimate from.
	 */
	@XStreamOmitField private int lastFileOffset;
	/**
	 * Captured once from the name given to super, before doInit appends image details, so each
	 * doInit rebuilds the name from this base instead of stacking suffixes.
	 */
	@XStreamOmitField private String startName = getStepName();
	
	public ZigbeeOtaUpgradeServerStep(String filePath, EUI64Address specificIEEE) {
		// The step name includes the device address only when one device is targeted.
		super(specificIEEE != null ? "OTA Upgrade Server for device ["+specificIEEE+"]" : "OTA Upgrade Server" , "");
		this.filePath = filePath;
		this.specificIEEE = specificIEEE;
		setTimeoutInterval(defaultTimeoutInterval);
	}
	
	/**
	 * Sets custom upgrade delay
	 * @param upgradeDelay
	 */
	public void setUpgradeDelay(int upgradeDelay) {
		// Stored for the Upgrade End Response; a later call before Upgrade End replaces the value.
		log.debug("Upgrade delay set to [{}] sec in step [{}]", upgradeDelay, this.getStepName());
		this.upgradeDelay = upgradeDelay;
	}
	
	/**
	 * Sets custom initial block delay
	 * @param initialDataDelay
	 */
	public void setInitialDataDelay(int initialDataDelay) {
		// Takes effect only if set before the device's first block request at offset 0.
		log.debug("Initial data delay set to [{}] sec in step [{}]", initialDataDelay, this.getStepName());
		this.initialDataDelay = initialDataDelay;
	}
	
	/**
	 * Sets abort upgrade flag
	 * @param abortUpgrade
	 */
	public void setAbortUpgrade(boolean abortUpgrade) {
		// Read only when a successful Upgrade End Request arrives, so it can be set at any time
		// during the download.
		log.debug("Abort Upgrade in [{}] set to "+abortUpgrade, this.getStepName());
		this.abortUpgrade = abortUpgrade;
	}
	
	/**
	 * Sets abort download flag
	 * @param abortDownload
	 */
	public void setAbortDownload(boolean abortDownload) {
		// Checked on each block request, so setting it mid-transfer aborts on the next block after
		// offset 0.
		log.debug("Abort Download in [{}] set to "+abortDownload, this.getStepName());
		this.abortDownload = abortDownload;
	}
	
	/**
	 * Sets custom max data size
	 */
	public void setMaxDataSize(int maxDataSize) {
		// Acts as a cap only; a device asking for fewer bytes still gets its own smaller size.
		log.debug("Max data size set to [{}] in step [{}]", maxDataSize, this.getStepName());
		this.maxDataSize = maxDataSize;
	}
	
	@Override
	protected void doInit() throws SequenceException {
		// Loads the entire file in one read; an unreadable file becomes a SequenceException
		// carrying the path.
		File otaFile = new File(filePath);
		// Cleared first so a failed load cannot leave data from an earlier run behind.
		otaData = null;
		try (RandomAccessFile fileIn = new RandomAccessFile(otaFile,"r")) {
			int fileLen = (int) fileIn.length();
			otaData = new byte[fileLen];
			fileIn.readFully(otaData, 0, fileLen);
			fileIn.close();
		}
		catch (IOException ex) {
			log.info("Could not load OTA file: ["+filePath+"]",ex);
			throw new SequenceException("Could not load OTA file:\n ["+filePath+"]");
		}
		// The header is parsed from the start of the loaded bytes; a null result is treated as an
		// invalid file.
		otaFileHeader = ByteSerializer.unmarshall(otaData, 0, OtaFile.class);
		if (otaFileHeader == null) { // invalid file
			throw new SequenceException("Invalid OTA File");
		}
		// Block contents are always served from otaData, not from this header object.
		otaFileHeader.clearUpgradeImageData();
		
		// Builds a name such as "OTA Upgrade Server - [type text ; version]" from startName.
		StringBuilder name = new StringBuilder();
		name.append(startName);
		name.append(" - [");
		name.append(otaFileHeader.getImageTypeText());
		name.append(" ; ");
		name.append(otaFileHeader.getFileVersion());
		name.append("]");
		setStepName(name.toString());
		// Progress counters reset here, so estimates start fresh on every init.
		startTime = System.currentTimeMillis();
		lastFileOffset = 0;
	}

	@Override
	protected void startStep() {
		// New filter objects are created each start; doProcessFilterFeedback compares against
		// these exact references.
		registerFilters();
		restartTimeoutTimer(getTimeoutInterval());
	}

	@Override
	protected Runnable doProcessFilterFeedback(SequenceStepCommon.MatchingFilterFeedback filterFeedback) throws SequenceException {
		log.trace("Received a match for filter [{}]", filterFeedback.getFilter().getFilterName());
		// While paused, matches get no reply and the timeout timer is not restarted.
		if (getStepStatus() == ISequenceStep.StepStatus.Paused) {
			log.debug("Step [{}] paused. Ignoring received telegrams", this.getStepName());
			return null;			
		}
		TransmitJob responseJob = null;
		// Handlers may set Done or Failed on this job; it is always returned alongside the reply.
		ChangeStepStatusJob scheduleStatusChange = new ChangeStepStatusJob();
		try {
			IZclData responseData = null;
			// Dispatch uses reference equality against the three registered filters.
			if (filterFeedback.getFilter() == queryNextImageFilter) {
				responseData = getQueryNextImageResponse(filterFeedback.getFilter().getProtocolPart(QueryNextImageRequest.class), scheduleStatusChange);
			}
			else if (filterFeedback.getFilter() == imageBlockFilter) {
				responseData = getImageBlockResponse(filterFeedback.getFilter().getProtocolPart(ImageBlockRequest.class));
			}
			else if (filterFeedback.getFilter() == upgradeEndFilter) {
				responseData = getUpgradeEndResponse(filterFeedback.getFilter().getProtocolPart(UpgradeEndRequest.class), scheduleStatusChange);
			}
			// Every handler returns a non-null reply, so null here means the filter was none of
			// the three.
			if (responseData == null) {
				throw new SequenceException("Could not generate response for telegram ["+filterFeedback.getTelegramRowNo()+"]");
			}
			
			// success - reset timeout
			restartTimeoutTimer(getTimeoutInterval());
			// generate response - use incoming transactionSequenceNumber as base
			ZclFrame zclFrame = filterFeedback.getFilter().getProtocolPart(ZclFrame.class);
			// The reply reuses the request's transaction sequence number so the device can match
			// it to its request.
			int reqTransactionSeqNo = zclFrame.getTransactionSeqNo();
			// create response job
			responseJob = getResponseJob(filterFeedback.getFilter().getProtocolPart(GenericDataInMessage.class), responseData, reqTransactionSeqNo);

		}
		catch (ProtocolPartException ex) {
			// Protocol decoding or encoding errors become a SequenceException naming the filter.
			log.warn("Failed generating response for telegram received with ["+filterFeedback.getFilter().getFilterName()+"]", ex);
			throw new SequenceException("Failed response for["+filterFeedback.getFilter().getFilterName()+"]:"+ex.getMessage());
		}
		// Reply transmission is queued before the status change.
		MultipleJobsHandler jobs = new MultipleJobsHandler();
		jobs.add(responseJob);
		jobs.add(scheduleStatusChange);
		// Without a Done or Failed outcome the step goes back to waiting for the next telegram.
		if (!scheduleStatusChange.hasStatus()) {
			// no status change has been scheduled - we are still waiting for more fun
			scheduleStatusChange.setStatus(ISequenceStep.StepStatus.WaitingForTelegram);
		}
		return jobs;
	}

	@Override
	public int getEstimatedTimeAgain() {
		// this has some meaning only if we operate on one single device
		if (specificIEEE == null || lastFileOffset <= 0) return getWaitForTelegramTimeoutMillis();
		else {
			// Scales elapsed time by remaining over sent bytes, in milliseconds; e.g. 10,000 ms
			// elapsed, offset 20,000 of 100,000 bytes gives 10000*80000/20000 = 40,000 ms.
			return (int) ((System.currentTimeMillis() - startTime) * (otaData.length - lastFileOffset) / lastFileOffset);
		}
	}

	@Override
	public String getEstimatedTimeAgainDescription() {
		// this has some meaning only if we operate on one single device
		if (specificIEEE == null) return "";
		else {
			// Text is produced only while waiting for telegrams; in other states it is empty.
			StringBuilder res = new StringBuilder();
			if (getStepStatus() == ISequenceStep.StepStatus.WaitingForTelegram) {
				// Bytes per second from offset over elapsed time; e.g. 20,000 bytes in 10,000 ms
				// gives 2,000.
				int transferrate = (int) (lastFileOffset * 1000 / (System.currentTimeMillis() - startTime));
				res.append(getEstimatedTimeAgain() / 1000);
				res.append(" seconds remaining - transfer rate: ");
				res.append(transferrate);
				res.append(" bytes/sec");
			}
			return res.toString();
		}
	}

	private void registerFilters() {
		// register filters
		queryNextImageFilter = new ProtocolPartFilter("Query Next Image Filter");
		queryNextImageFilter.addProtocolPartClassToFilter(QueryNextImageRequest.class);
		imageBlockFilter = new ProtocolPartFilter("Image Block Filter");
		imageBlockFilter.addProtocolPartClassToFilter(ImageBlockRequest.class);
		upgradeEndFilter = new ProtocolPartFilter("Upgrade End Filter");
		upgradeEndFilter.addProtocolPartClassToFilter(UpgradeEndRequest.class);
		// Restricts all three filters to telegrams whose source address is the targeted device.
		if (specificIEEE != null) {
			queryNextImageFilter.addFieldValueToFilter(GenericDataInMessage.FieldId.SOURCE_ADDRESS, specificIEEE.toByteArray(false));
			imageBlockFilter.addFieldValueToFilter(GenericDataInMessage.FieldId.SOURCE_ADDRESS, specificIEEE.toByteArray(false));
			upgradeEndFilter.addFieldValueToFilter(GenericDataInMessage.FieldId.SOURCE_ADDRESS, specificIEEE.toByteArray(false));
		}
		registerReceiveFilter(queryNextImageFilter);
		registerReceiveFilter(imageBlockFilter);
		registerReceiveFilter(upgradeEndFilter);
	}
	
	private QueryNextImageResponse getQueryNextImageResponse(QueryNextImageRequest request, ChangeStepStatusJob scheduleStatusChange) {
		QueryNextImageResponse response = null;
		// Manufacturer code or image type differing from the file header means this server has no
		// image for the requester.
		if (request.getOTAManufacturerCodeInt().intValue() != otaFileHeader.getManufacturerCodeInt().intValue() || request.getImageTypeInt().intValue() != otaFileHeader.getImageTypeInt().intValue()) { // invalid
			response = getInvalidQueryNextImageResponse(request, scheduleStatusChange);
		}
		else {
			log.debug("Received request for updating device with Image Type [{}], Manufacturer Code [{}] and Current File Version [" +
					request.getCurrentFileVersion() + "]", request.getImageTypeText(), request.getOTAManufacturerCode());
			// Only an identical version is refused; any other current version, older or newer, is
			// offered this file.
			if (request.getCurrentFileVersionInt() == otaFileHeader.getFileVersionInt()) { // current file version = upgrade file version..invalid
				response = getInvalidQueryNextImageResponse(request, scheduleStatusChange);
			}
			else {
				log.debug("Sending success QueryNextImageResponse");
				response = new QueryNextImageResponse();
				response.setStatus(ZclStatus.Success);
				response.setOTAManufacturerCode(otaFileHeader.getManufacturerCode());
				response.setImageType(otaFileHeader.getImageTypeInt());
				response.setFileVersionInt(otaFileHeader.getFileVersionInt());
				// Total image size tells the device how many bytes it will request in blocks.
				response.setImageSize(otaFileHeader.getTotalImageSize());				
				setStepDescription("Valid QueryNextImageRequest processed");
			}
		}
		return response;
	}
	
	private QueryNextImageResponse getInvalidQueryNextImageResponse(QueryNextImageRequest request, ChangeStepStatusJob scheduleStatusChange) {
		log.debug("Request for Image Type [{}] and Manufacturer Code [{}] and Current File Version [" +
				request.getCurrentFileVersion() + "] does not match step [" + getStepName() + "]. " +
				"Responding with NoImageAvailable", request.getImageTypeText(), request.getOTAManufacturerCode());
		QueryNextImageResponse response = new QueryNextImageResponse();
		response.setStatus(ZclStatus.NoImageAvailable);
		setStepDescription("Invalid QueryNextImageRequest processed");
		// Only in single-device mode does a mismatch fail the step; otherwise other devices may
		// still match.
		if (specificIEEE != null) {
			// single device - set exception for status change
			scheduleStatusChange.setStatus(ISequenceStep.StepStatus.Failed);
			scheduleStatusChange.setSequenceException(new SequenceException("Image mismatch. Device "+
					specificIEEE+ " is requesting image with "+
					"Image Type ["+request.getImageTypeText()+"], Manufacturer Code ["+
					request.getOTAManufacturerCode()+"] and Current File Version [" + request.getCurrentFileVersion() + "]"));
		}
		return response;
	}
	
	private ImageBlockResponse getImageBlockResponse(ImageBlockRequest request) throws SequenceException {
		ImageBlockResponse imgBlockRsp = new ImageBlockResponse();
		// sanity check - same image version we had at QueryNextImageResponse
		if (request.getOTAManufacturerCodeInt().intValue() != otaFileHeader.getManufacturerCodeInt().intValue() || 
				request.getImageTypeInt().intValue() != otaFileHeader.getImageTypeInt().intValue() || 
				request.getFileVersionInt() != otaFileHeader.getFileVersionInt()) {
			log.warn("Received invalid Image Block Request. Image Type [{}], Manufacturer Code [{}] or File Version ["+
					request.getFileVersion()+"] does not match step [" + getStepName() + "].", 
					request.getImageTypeText(), request.getOTAManufacturerCode());
			throw new SequenceException("Got invalid Image Block Request. Image Type ["+request.getImageTypeText()+
					"],  Manufacturer Code ["+request.getOTAManufacturerCode()+
					"] and File Version ["+request.getFileVersion()+"]");
		}
		log.debug("Received Image Block Request. Sending response with next block");
		
		// The first request for offset 0 gets WaitForData with a request time initialDataDelay
		// seconds ahead; the device's repeat request then receives data because the delay is
		// zeroed.
		if (request.getFileOffset() == 0 && initialDataDelay > 0) {
			imgBlockRsp.setStatus(ZclStatus.WaitForData);
			imgBlockRsp.setCurrentTime(new Date());
			ZigBeeTime requestTime = new ZigBeeTime();
			requestTime.setToOffsetFromNow(initialDataDelay);
			imgBlockRsp.setRequestTime(requestTime);
			imgBlockRsp.setBlockRequestDelay(0);
			setStepDescription("ImageBlockRequest for file offset ["+request.getFileOffset()+"] offset delayed with ["+initialDataDelay+"] secs");
			initialDataDelay = 0; // reset for next time
		}
		else if (abortDownload && request.getFileOffset() > 0) {
			imgBlockRsp.setStatus(ZclStatus.Abort);
			setStepDescription("ImageBlockRequest for file offset ["+request.getFileOffset()+"] aborted");
		}
		else {
			imgBlockRsp.setStatus(ZclStatus.Success);
			imgBlockRsp.setOTAManufacturerCode(otaFileHeader.getManufacturerCode());
			imgBlockRsp.setImageType(otaFileHeader.getImageTypeInt());
			imgBlockRsp.setFileVersionInt(otaFileHeader.getFileVersionInt());
			// Records the start of the block being sent, not its end, for the progress estimate.
			lastFileOffset = request.getFileOffset();
			imgBlockRsp.setFileOffset(lastFileOffset);
			int dataSize = request.getMaxDataSize();
			// E.g. the device asks for 64 bytes with the cap at 56, so 56 are sent.
			if (dataSize > maxDataSize) dataSize = maxDataSize;
			imgBlockRsp.setImageData(getImageBlock(lastFileOffset, dataSize));
			setStepDescription("ImageBlockRequest for file offset ["+lastFileOffset+"] processed");
		}
		
		return imgBlockRsp;
	}
	
	private IZclData getUpgradeEndResponse(UpgradeEndRequest request, ChangeStepStatusJob scheduleStatusChange) throws SequenceException {
		IZclData response = null;
		// we assume file transfer is complete...
		lastFileOffset = otaData.length;
		// sanity check
		if (request.getStatus() != ZclStatus.Success) {
			DefaultResponse defaultRsp = new DefaultResponse();
			defaultRsp.setStatus(ZclStatus.Success); // yes, success
			defaultRsp.setPayloadCommand(ZclCommand.UpgradeEndRequest);
			if (specificIEEE != null) {
				// single device - set exception for status change
				scheduleStatusChange.setStatus(ISequenceStep.StepStatus.Failed);
				scheduleStatusChange.setSequenceException(new SequenceException("Upgrade of device "+
						specificIEEE+ " failed with status ["+request.getStatus()+"]"));
			}
			response = defaultRsp;
			setStepDescription("UpgradeEndRequest for with status ["+request.getStatus()+"] received");
		}
		else if (request.getOTAManufacturerCodeInt().intValue() != otaFileHeader.getManufacturerCodeInt().intValue() || 
				request.getImageTypeInt().intValue() != otaFileHeader.getImageTypeInt().intValue() || 
				request.getFileVersionInt() != otaFileHeader.getFileVersionInt()) {
			log.warn("Received invalid Upgrade End Request. Image Type [{}], Manufacturer Code [{}] or File Version ["+
					request.getFileVersion()+"] does not match step [" + getStepName() + "].", 
					request.getImageTypeText(), request.getOTAManufacturerCode());
			throw new SequenceException("Got invalid Upgrade End Request. Image Type ["+request.getImageTypeText()+
					"],  Manufacturer Code ["+request.getOTAManufacturerCode()+
					"] and File Version ["+request.getFileVersion()+"]");
		}
		else if (!abortUpgrade) {
			log.debug("Received Upgrade End Request. Sending Upgrade End Response");
			
			UpgradeEndResponse upgradeEndRsp = new UpgradeEndResponse();
			upgradeEndRsp.setOTAManufacturerCode(otaFileHeader.getManufacturerCode());
			upgradeEndRsp.setImageType(otaFileHeader.getImageTypeInt());
			upgradeEndRsp.setFileVersionInt(otaFileHeader.getFileVersionInt());
			upgradeEndRsp.setCurrentTime(new Date());
			// Upgrade time is upgradeDelay seconds from now, so 0 asks the device to upgrade at
			// once.
			ZigBeeTime upgradeTime = new ZigBeeTime();
			upgradeTime.setToOffsetFromNow(upgradeDelay);
			upgradeEndRsp.setUpgradeTime(upgradeTime);
			if (specificIEEE != null) {
				// single device
				// tell them we are done!
				log.debug("Image transfer complete. Has told device ["+specificIEEE+"] to upgrade to version ["+
						request.getFileVersion()+"]!");
				setStepDescription("Image version ["+request.getFileVersion()+"] successfully transfered. Device ["+specificIEEE+
						"] will initiate upgrade");
				// A single targeted device completing the exchange ends the step successfully.
				scheduleStatusChange.setStatus(ISequenceStep.StepStatus.Done);
			}
			response = upgradeEndRsp;
			if (specificIEEE == null) setStepDescription("UpgradeEndRequest processed");
		}
		else {
			log.debug("Received Upgrade End Request. Sending abort (user enforced)");
			
			// User-enforced abort is sent as a Default Response with Abort status for the Upgrade
			// End command.
			DefaultResponse defaultRsp = new DefaultResponse();
			defaultRsp.setStatus(ZclStatus.Abort);
			defaultRsp.setPayloadCommand(ZclCommand.UpgradeEndRequest);
			if (specificIEEE != null) {
				// single device
				// tell them we are done!
				log.debug("Image transfer complete. Has told device ["+specificIEEE+
						"] has told to abort upgrade!");
				setStepDescription("Image version ["+request.getFileVersion()+"] successfully transfered. Device ["+specificIEEE+
						"] will abort (user enforced)");
				// The step still counts as Done because the transfer itself finished.
				scheduleStatusChange.setStatus(ISequenceStep.StepStatus.Done);
			}
			response = defaultRsp;
			if (specificIEEE == null) setStepDescription("UpgradeEndRequest processed");
		}		
		return response;
	}
	
	private TransmitJob getResponseJob(GenericDataInMessage dataIn, IZclData zclData, int transactionNumber) throws ProtocolPartException {
		ZclFrame zclFrame = new ZclFrame();
		// No default response is requested from the device for these replies.
		zclFrame.setDisableDefaultResponse(true);
		zclFrame.setPayload(zclData);
		zclFrame.setTransactionSeqNo(transactionNumber++);
		TxOptions options = new TxOptions();
		// APS acknowledgement is requested for every reply except Image Block Responses.
		options.setApsAck(false == (zclData instanceof ImageBlockResponse)); // Image Block Response is not acked
		// Security is enabled only when the incoming telegram used the Smart Energy profile.
		options.setSecEnabled(dataIn.getProfileId()==ProfileIDs.SmartEnergy);
		// The outgoing message is derived from the incoming one, so the reply goes back to the
		// requester.
		GenericDataOutMessage dataOut = GenericDataOutMessage.generateResponse(dataIn, options);
		dataOut.setIsGenericDataOutDirect(true);
		dataOut.setZclPayload(zclFrame);
		SmartAMMTelegramProtocol tg = new SmartAMMTelegramProtocol(true);
		tg.setSmartAMMPayload(dataOut);
		TransmitJob transmitJob = new TransmitJob(tg);
		return transmitJob;
	}

	private byte[] getImageBlock(int fileOffset, int maxSize) {
		// An offset at or past the end yields an empty block instead of failing.
		if (otaData.length <= fileOffset) return new byte[0]; // already done - end of file...
		byte[] imageBlock;
		// Near the end only the remaining bytes are copied; e.g. length 1000, offset 980, max 56
		// gives a 20-byte block.
		if (otaData.length < fileOffset+maxSize) imageBlock = new byte[otaData.length-fileOffset]; // this is the last block
		else imageBlock = new byte[maxSize];
		System.arraycopy(otaData, fileOffset, imageBlock, 0, imageBlock.length);
		return imageBlock;
	}

}
