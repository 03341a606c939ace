/*
 * Defines a sequence step whose transmit telegram, receive filters, skip condition and instruction
 * image are kept as strings, and rebuilds live objects from them each time they are asked for. The
 * transmit telegram is stored as exported text; telegramToTransmit swaps substitute-text IDs back
 * to texts and re-imports it under the transmit class. Receive filters are newline-separated
 * interpreted texts that become one ProtocolPartFilter. Components are rebuilt from
 * componentDataList under a read/write lock. The image lives as base64 PNG and reaches the super
 * class through setupInstructionImage. The static helpers run setupInstructionImage or migrate on
 * every XMLSequenceStep of a sequence, including its do-on-failure step.
 */
package com.belrarix.amm.client.scripting;

import com.belrarix.amm.client.scripting.component.SequenceStepComponent;
import com.belrarix.amm.client.scripting.component.SequenceStepComponentData;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartContext;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartFilter;
import com.belrarix.protocol.ProtocolPartSerializer;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;
import com.belrarix.protocol.zigbee.zcl.ZclFrame;
import com.belrarix.protocol.zigbee.zcl.resources.ZclClusterId;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.teldaro.calc.Calculator;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class XMLSequenceStep extends SequenceStepBase implements Serializable {
	private static Logger log = LoggerFactory.getLogger(XMLSequenceStep.class);
	/**
	 * Default protocol part to use if not explicitly set
	 */
	private static Class<? extends IProtocolPart> defaultTransmitProtocolPartClass = SmartAMMTelegramProtocol.class;
	
	/**
	 * Expression text evaluated by getDoSkip; null or empty means the step is never skipped.
	 */
	private String doSkip;
	/**
	 * Stays null until set; telegramToTransmit then falls back to the default class and writes it
	 * back here.
	 */
	private Class<? extends IProtocolPart> transmitProtocolPartClass = null;
	// Transmit telegram constructor params, only used for telegram derivated from ZclFrame
	private Object[] transmitConstructorParams = null;
	/**
	 * Exported text form of the telegram, which may hold substitute-text IDs; empty means nothing
	 * is transmitted.
	 */
	private String telegramToTransmit = "";
	/**
	 * When null or empty, the wait timeout is 0 and approval data runs in doFinally instead of
	 * doAfterReceive.
	 */
	private String receiveFilters = "";			// Interpreted format
	// Read from old files for migrate only; null keeps them out of exported files.
	private String userApproveFields = null;
	/**
	 * migrate turns a non-empty message into one approval entry, then sets this back to null.
	 */
	private String userConfirmationMessage = null;
	/**
	 * Omitted from XStream, so it is only staging space that migrate fills and then hands to
	 * approvalDataGroup.
	 */
	@XStreamOmitField
	private List<XMLApprovalData> approvalDataList = null;
	private XMLApprovalDataGroup approvalDataGroup = null;
	// Component list
	private List<SequenceStepComponentData> componentDataList = null;
	/**
	 * Derived list built from componentDataList by refreshComponentsList; null means no components
	 * or a failed build.
	 */
	@XStreamOmitField
	private volatile List<SequenceStepComponent> components = null;
	/**
	 * Both locks come from one ReentrantReadWriteLock created in init and guard components and
	 * componentDataList.
	 */
	@XStreamOmitField
	private ReentrantReadWriteLock.ReadLock componentsReadLock;
	@XStreamOmitField
	private ReentrantReadWriteLock.WriteLock componentsWriteLock;
	// base 64 encoded instruction image
	private String base64InstructionImage;
	
	public XMLSequenceStep() {
		init();
	}
	
	public XMLSequenceStep(String name, String description) {
		super(name, description);
		init();
	}
	
	/**
	 * The class is set before the telegram because setTelegramToTransmit rejects a telegram whose
	 * class differs; a null telegram leaves the class null and the text empty.
	 */
	public XMLSequenceStep(String name, String description,
							  IProtocolPart txTelegram, String rxFilter,
							  int timeout, int delayMs) throws SequenceException {
		this(name, description);
		setReceiveFilters(rxFilter);
		if ( txTelegram != null ) setTransmitProtocolPartClass(txTelegram.getClass());
		setTelegramToTransmit(txTelegram);
		setTimeoutInterval(timeout);
		setStepDelayMillis(delayMs);
	}
	
	/**
	 * The locks must exist before refreshComponentsList runs, since it takes them; with no
	 * component data it returns at once.
	 */
	private void init() {
		ReentrantReadWriteLock componentsRwLock = new ReentrantReadWriteLock();
		componentsReadLock = componentsRwLock.readLock();
		componentsWriteLock = componentsRwLock.writeLock();
		setupInstructionImage();
		try {
			refreshComponentsList(true);
		} catch (SequenceException ex) {
			log.warn("Failed refreshing components list!");
		}
	}
	
	/**
	 * The class must equal transmitProtocolPartClass exactly, so a subclass is rejected, and if
	 * the class was never set every non-null telegram throws. Params are cleared first so
	 * deriveTransmitConstructorParams rebuilds them from this telegram.
	 */
	public void setTelegramToTransmit(IProtocolPart telegram) throws SequenceException {
		if ( telegram == null ) {
			telegramToTransmit = "";
			return;
		}
		if ( !telegram.getClass().equals(transmitProtocolPartClass) ) {
			log.error("telegram is of class [{}], should be [{}]. Cannot set telegram to transmit.",
					telegram.getClass(), transmitProtocolPartClass);
			throw new SequenceException("Invalid telegram class. Cannot set telegram to transmit.");
		}
		try {
			telegramToTransmit = ProtocolPartSerializer.exportToText(telegram);
		} catch (ProtocolPartException ex) {
			throw new SequenceException(ex);
		}
		transmitConstructorParams = null;
		deriveTransmitConstructorParams(telegram);
	}
	
	/**
	 * Example: a ZclFrame with a null cluster Id gives params {ZclClusterId.Unknown}; any other
	 * telegram gives null.
	 */
	private void deriveTransmitConstructorParams(IProtocolPart telegram) {
		// Only sets the params when none are stored. setTelegramToTransmit clears them first, so
		// a telegram with another cluster Id set later replaces them.
		if ( transmitConstructorParams != null ) return;
		// Anything that derivates from ZclFrame needs a cluster Id
		if ( telegram instanceof ZclFrame ) {
			ZclFrame frame = (ZclFrame)telegram;
			ZclClusterId clusterId = frame.getClusterId() != null ? frame.getClusterId() : ZclClusterId.Unknown;
			transmitConstructorParams = new Object[]{clusterId};
		} else {
			transmitConstructorParams = null;
		}
	}
	
	/**
	 * Editable means the stored text can be re-imported; the attempt can also set the default
	 * class and constructor params.
	 */
	public boolean isTransmitTelegramEditable() {
		// Check that the telegram can be imported from the existing text
		try {
			telegramToTransmit(); 
		} catch (SequenceException ex) {
			log.debug("Transmit telegram is not editable, possibly because of invalid substitution text");
			return false;
		}
		return true;
	}
	
	public Class<? extends IProtocolPart> getTransmitProtocolPartClass() {
		return transmitProtocolPartClass;
	}
	
	public void setTransmitProtocolPartClass(Class<? extends IProtocolPart> transmitProtocolPartClass) {
		this.transmitProtocolPartClass = transmitProtocolPartClass;
	}
	
	public String getReceiveFilters() {
		return receiveFilters;
	}
	
	public void setReceiveFilters(String receiveFilters) {
		this.receiveFilters = receiveFilters;
	}
	
	public XMLApprovalDataGroup getApprovalData() {
		return approvalDataGroup;
	}
	
	public void setApprovalData(XMLApprovalDataGroup approvalDataGroup) {
		this.approvalDataGroup = approvalDataGroup;
	}
	
	/**
	 * Hands out the stored list itself; the lock only covers reading the reference.
	 */
	public List<SequenceStepComponentData> getComponentDataList() {
		componentsReadLock.lock();
		try { return componentDataList;
		} finally { componentsReadLock.unlock(); }
	}
	
	/**
	 * An empty list is turned into null so that refreshComponentsList resets components to null.
	 */
	public void setComponentDataList(List<SequenceStepComponentData> componentDataList) throws SequenceException {
		if ( componentDataList != null && componentDataList.isEmpty() ) componentDataList = null;
		componentsWriteLock.lock();
		try { 
			this.componentDataList = componentDataList;
			refreshComponentsList(true);
		} finally { componentsWriteLock.unlock(); }
	}
	
	/**
	 * A null argument clears the data; otherwise it becomes a one-entry list.
	 */
	public void setComponentData(SequenceStepComponentData componentData) throws SequenceException {
		componentsWriteLock.lock();
		try { 
			if ( componentData == null ) {
				componentDataList = null;
			} else {
				componentDataList = new ArrayList<>(1);
				componentDataList.add(componentData);
			}
			refreshComponentsList(true);
		} finally { componentsWriteLock.unlock(); }
	}
	
	/**
	 * Checks under the read lock, releases it, then rebuilds under the write lock, because a read
	 * lock cannot be upgraded to a write lock. A caller already holding the write lock, such as
	 * setComponentDataList, can take both again since the locks are reentrant.
	 */
	private void refreshComponentsList(boolean reload) throws SequenceException {
		componentsReadLock.lock();
		try {
			// With reload false an existing list is kept; this is the lazy path used by
			// getStepComponentsToRun.
			if ( !reload && components != null ) return;
			// Nothing built and nothing to build, so the write lock is not needed.
			if ( components == null && (componentDataList == null || componentDataList.isEmpty()) ) return;
		} finally {
			componentsReadLock.unlock();
		}

		componentsWriteLock.lock();
		try {
			// Reset
			if ( componentDataList == null || componentDataList.isEmpty() ) {
				components = null;
				return;
			}
			// Refill that list, skipping nulls
			try {
				// Data entries whose component lookup returns null are dropped, so the list can be
				// shorter than componentDataList.
				components = new ArrayList<>(componentDataList.size());
				for ( SequenceStepComponentData componentData : componentDataList ) {
					SequenceStepComponent component = SequenceStepComponent.getComponent(componentData);
					if ( component != null ) components.add(component);
				}			
			} catch (SequenceException ex) {
				// A failed build leaves no half-filled list behind before the exception is
				// rethrown.
				components = null;
				throw ex;
			}
		} finally {
			componentsWriteLock.unlock();
		}
	}
	
	@Override
	public boolean setStepInstructionImage(ImageIcon imgIcon) {
		boolean res = true;
		Image image = null;
		if ( imgIcon != null ) image = imgIcon.getImage();

		if ( image == null ) base64InstructionImage = null;
		else if ( !(image instanceof BufferedImage ) ) {
			log.warn("Cannot encode image of class {}", image.getClass());
			res = false;
		} else {
			BufferedImage img = (BufferedImage)image;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				ImageIO.write(img, "png", baos);
				baos.flush();
				// Base64 output is ASCII, so the default charset does not change the text.
				base64InstructionImage = new String(Base64.encodeBase64(baos.toByteArray()));
			} catch (IOException ex) {
				log.warn("Failed encoding image: ", ex);
				res = false;
			} finally {
				try { baos.close(); } catch (IOException ex) { log.warn("Failed closing ByteArrayOutputStream: ", ex); }
			}
		}
		
		// Only pass the image on to the super class if encoding succeeded
		if ( res ) res = super.setStepInstructionImage(imgIcon);
		return res;
	}
	
	/**
	 * Rebuilds the super class image from the stored base64 PNG. Null or empty text clears it; on
	 * a read failure the super image is left unchanged.
	 */
	private void setupInstructionImage() {
		if ( base64InstructionImage == null || base64InstructionImage.isEmpty() ) {
			super.setStepInstructionImage(null);
		} else {
			byte[] bytes = Base64.decodeBase64(base64InstructionImage);
			try {
				BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
				super.setStepInstructionImage(new ImageIcon(image));
			} catch (IOException ex) {
				log.warn("Failed decoding Base 64 encoded instruction image: ", ex);
			}
		}
	}
	
	@Override
	protected int getWaitForTelegramTimeoutMillis() {
		if ( receiveFilters == null || receiveFilters.isEmpty() ) return 0;
		return super.getWaitForTelegramTimeoutMillis();
	}
	
	@Override
	protected List<SequenceStepComponent> getStepComponentsToRun() throws SequenceException {
		refreshComponentsList(false);
		componentsReadLock.lock();
		try { return components;
		} finally { componentsReadLock.unlock(); }
	}
	
	/**
	 * Replaces texts with text IDs in telegram to transmit and receive filters
	 */
	public void updateTextSubstitute(SubstituteText substitute) {
		telegramToTransmit = SubstituteText.substituteTextsWithId(telegramToTransmit, substitute);
		receiveFilters = SubstituteText.substituteTextsWithId(receiveFilters, substitute);
	}
	
	/**
	 * Replaces texts with text IDs in telegram to transmit and receive filters
	 */
	public void updateTextSubstitutes(List<SubstituteText> substitutes) {
		telegramToTransmit = SubstituteText.substituteTextsWithIds(telegramToTransmit, substitutes);
		receiveFilters = SubstituteText.substituteTextsWithIds(receiveFilters, substitutes);
	}
	
	/**
	 * Reverses the above process
	 */
	public void revertTextSubstitute(SubstituteText substitute) {
		telegramToTransmit = SubstituteText.substituteIdsWithText(telegramToTransmit, substitute);
		receiveFilters = SubstituteText.substituteIdsWithText(receiveFilters, substitute);
	}
	
	/**
	 * Migrate from old data
	 */
	public void migrate() {
		if ( userApproveFields != null && !userApproveFields.isEmpty() ) {
			if ( approvalDataList == null ) approvalDataList = new ArrayList<>();
			String[] fieldsToApprove = userApproveFields.split("\n");
			log.debug("Migrating userApproveFields in step {}: {}", getStepName(), Arrays.toString(fieldsToApprove));
			for (String field : fieldsToApprove) {
				approvalDataList.add(new XMLApprovalData("", "", field, ""));
			}
			userApproveFields = null;
		}
		if ( userConfirmationMessage != null && !userConfirmationMessage.isEmpty() ) {
			if ( approvalDataList == null ) approvalDataList = new ArrayList<>();
			log.debug("Migrating userConfirmationMessage in step {}: {}", getStepName(), userConfirmationMessage);
			approvalDataList.add(new XMLApprovalData(userConfirmationMessage, "", "", ""));
			userConfirmationMessage = null;
		}
		if ( approvalDataList != null ) {
			if ( approvalDataGroup == null ) approvalDataGroup = new XMLApprovalDataGroup();
			approvalDataGroup.setApprovalDataList(approvalDataList);
			approvalDataList = null;
		}
	}

	@Override
	public boolean getDoSkip() throws SequenceException {
		if ( doSkip==null || doSkip.isEmpty() ) return false;
		
		String cleanedDoSkip;
		if ( super.getSubstituteTextRepos() != null ) {
			cleanedDoSkip = SubstituteText.substituteIdsWithTexts(doSkip, super.getSubstituteTextRepos().getSubstituteTexts());
		} else {
			cleanedDoSkip = doSkip;
		}
		
		cleanedDoSkip = cleanedDoSkip.toLowerCase();
		log.trace("Parsing doSkip. Org text [{}], cleaned text [{}]", doSkip, cleanedDoSkip);
		
		if ( cleanedDoSkip.isEmpty() ) return false; // Yes, we do not skip if the cleaned text ends up empty
		
		try { return Calculator.getBooleanValue(Calculator.eval(cleanedDoSkip));
		} catch (NumberFormatException ex) { throw new SequenceException("Error in validating doSkip condition: [" + ex.getMessage() + "]"); }
	}

	@Override
	public IProtocolPart telegramToTransmit() throws SequenceException {
		if ( telegramToTransmit == null || telegramToTransmit.isEmpty() ) return null;

		// The default is written into the field, so later class checks in setTelegramToTransmit
		// compare against it.
		if ( transmitProtocolPartClass == null ) transmitProtocolPartClass = defaultTransmitProtocolPartClass;
		
		IProtocolPart telegram = null;
		
		String cleanedTelegramToTransmit;
		if ( getSubstituteTextRepos() != null ) {
			cleanedTelegramToTransmit = SubstituteText.substituteIdsWithTexts(telegramToTransmit, getSubstituteTextRepos().getSubstituteTexts());
		} else {
			cleanedTelegramToTransmit = telegramToTransmit;
		}
		
		ProtocolPartContext context = ProtocolPartContext.getGatewayContext(
				getTransmitterId(), System.currentTimeMillis(), transmitProtocolPartClass
		);
		telegram = ProtocolPartSerializer.importFromText(
				cleanedTelegramToTransmit,
				transmitProtocolPartClass,
				new Object[] {context, transmitConstructorParams}
		);
		if ( telegram == null ) throw new SequenceException("Failed to import telegram to transmit from text");
		
		try {
			// Converting to hex also serves as a check: a conversion failure fails the whole call,
			// not just the log line.
			log.trace("Telegram to transmit in step {}: {}", getStepName(), telegram.getToHexString() );
		} catch (ProtocolPartException ex) {
			log.warn("Failed to convert telegram to HEX", ex);
			throw new SequenceException("Failed to convert telegram to HEX. Error: [" + ex.getErrorCode() + "]");
		}
		// Fills the params only when none are stored, using the cluster Id of the telegram just
		// imported.
		deriveTransmitConstructorParams(telegram); 
		return telegram;
	}

	@Override
	public ProtocolPartFilter getReceiveFilter() throws SequenceException {
		if ( receiveFilters == null || receiveFilters.isEmpty() ) return null;
		
		// Substitute
		String[] interpretedTexts;
		if ( getSubstituteTextRepos() != null ) {
			String cleanedReceiveFilters = SubstituteText.substituteIdsWithTexts(
					receiveFilters, getSubstituteTextRepos().getSubstituteTexts());
			interpretedTexts = cleanedReceiveFilters.split("\n");
		} else {
			interpretedTexts = receiveFilters.split("\n");
		}
		
		// Add each interpreted texts. Everyone has to succeed, else error
		ProtocolPartFilter myFilter = new ProtocolPartFilter(getStepName() + " Filter");
		for ( String interpretedText : interpretedTexts ) {
			if ( myFilter.addInterpretedText(interpretedText, "") == null ) {
				throw new SequenceException("Invalid receive filter: " + interpretedText);
			}
		}
		return myFilter;
	}

	@Override
	public void doAfterReceive(ProtocolPartFilter filter, long timestamp, int telegramRowNo) throws SequenceException {
		// Run approval data
		if ( approvalDataGroup != null ) approvalDataGroup.runApprovalData(filter, telegramRowNo, this);
	}

	@Override
	public void doFinally() throws SequenceException {
		if ( approvalDataGroup != null && (receiveFilters==null || receiveFilters.isEmpty()) ) {
			// No receive filter configured, run approval data here 
			approvalDataGroup.runApprovalData(null, -1, this);
		}
	}
	
	/**
	 * Iterates through the steps and the do-on-failure step of the specified
	 * sequence of steps and calls setupInstructionImage on those that are XMLSequenceSteps
	 */
	public static void setupSteps(SequenceOfSteps sequenceOfSteps) {
		// A null step list returns before the do-on-failure step is looked at.
		if ( sequenceOfSteps.getListOfSteps() == null ) return;
		// Iterate and setup all instruction images
		for ( ISequenceStep step : sequenceOfSteps.getListOfSteps() ) {
			if ( step instanceof XMLSequenceStep ) {
				((XMLSequenceStep)step).setupInstructionImage();
			}
		}
		ISequenceStep doOnFailurestep = sequenceOfSteps.getDoOnFailureStep();
		if ( doOnFailurestep != null && doOnFailurestep instanceof XMLSequenceStep ) {
			((XMLSequenceStep)doOnFailurestep).setupInstructionImage();
		}
	}
	
	/**
	 * Walks the steps like setupSteps but calls migrate; a null step list also skips the
	 * do-on-failure step.
	 */
	public static void migrateSteps(SequenceOfSteps sequenceOfSteps) {
		if ( sequenceOfSteps.getListOfSteps() == null ) return;
		for ( ISequenceStep step : sequenceOfSteps.getListOfSteps() ) {
			if ( step instanceof XMLSequenceStep ) {
				((XMLSequenceStep)step).migrate();
			}
		}
		ISequenceStep doOnFailurestep = sequenceOfSteps.getDoOnFailureStep();
		if ( doOnFailurestep != null && doOnFailurestep instanceof XMLSequenceStep ) {
			((XMLSequenceStep)doOnFailurestep).migrate();
		}
	}
	
}
