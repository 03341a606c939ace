package com.belrarix.amm.crypto;

import com.belrarix.amm.common.ByteSerializer;
import com.belrarix.amm.common.Tools;
import com.belrarix.amm.telegram.AuxHeaderType;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.amm.telegram.security.KeyNegotiationAKEP2Confirm;
import com.belrarix.amm.telegram.security.KeyNegotiationAKEP2Request;
import com.belrarix.amm.telegram.security.KeyNegotiationAKEP2Response;
import com.belrarix.amm.telegram.security.SecurityControlCommand;
import com.belrarix.amm.telegram.security.SecurityControlData;
import com.belrarix.amm.telegram.security.SecurityMessageCommand;
import com.belrarix.amm.telegram.security.SecurityMessageData;
import com.belrarix.amm.transport.AbstractTelegramEncapsulation;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>This class takes care of the following:
 * - Management of crypto sessions (Frame counters, nonces, keys, ID's, AES128 engine initialization) </p>
 * - Encryption and decryption of SmartAMM telegrams. </p>
 * 
 * <p>Note that SmartAMM Telegrams are authenticated and encryption is realized with AES CCM* </p>
 * Two different keys can be applied:
 * - Pre-shared key (PSK). Is used during key negotiation, before a crypto session exists.</p>
 * - Crypto key. Is used for encrypting traffic when a valid crypto session exists.
 * 
 * <p><b> Crypto session init </b></p>
 * 	- Set crypto info = cryptoMan.setCryptoInfo(cryptoInfo) </p>
 * 	- Start key negotiation process = cryptoMan.startKeyNegotiation() </p>
 * 	- Process key negotiation telegrams = cryptoMan.processKeyNegotiationTelegram(telegram) </p>
 */
public class TelegramCryptoManager {
	private Logger log = LoggerFactory.getLogger(TelegramCryptoManager.class);
	private static final boolean LOG_KEYS = true;
	// Constants
	public static final int KEY_LENGTH = 16;
	public static final int ID_LENGTH = 8;
	public static final int NONCE_LENGTH = 13;
	public static long FRAME_COUNT_LIMIT = 4294967295L;
	public static final byte[] DEFAULT_SERVER_ID = {0,0,0,0,0,0,0,0};
	//
	private AESCCMEncryption cryptoEngine;
	private AESCCMEncryption pskCryptoEngine = new AESCCMEncryption();
	private DeviceCryptoInfo cryptoInfo;
	private boolean serverSide;
	private boolean validCryptoSession;
	private byte[] gwId, serverId;
	private long incomingFrameCnt;
	private AtomicLong outgoingFrameCnt;
	private AtomicInteger transactionSeqNo;
	// Random data for key negotiation
	private byte[] randomDataA;
	private byte[] randomDataB;
	
	/**
	 * Creates a new server side TelegramCryptoManager from crypto info.
	 * 
	 * @param cryptoInfo DeviceCryptoInfo parsed from the started NFC telegram
	 */
	public TelegramCryptoManager(DeviceCryptoInfo cryptoInfo){
		this(-1, -1, true);
		setCryptoInfo(cryptoInfo);
	}
	
	/**
	 * Used on a device side to create a new TelegramCryptoManager.
	 * 
	 * @param psk byte array specifying the Pre Shared Key (PSK). May be null
	 * @param gatewayId Gateway ID this device is sending telegrams to in HEX format (DSN)
	 */
	public TelegramCryptoManager(byte[] psk, String gatewayId){
		this(psk, null, DEFAULT_SERVER_ID.clone());
		setGwId(gatewayId);
	}
	
	/**
	 * Creates a crypto manager that is not on the server side.
	 * 
	 * @param psk byte array specifying the Pre Shared Key (PSK). May be null
	 * @param gwId byte array specifying the gateway ID in bytes (MSB first). Must be 8 bytes
	 * @param serverId byte array specifying a custom server ID or serial number. Must be 8 bytes
	 */
	public TelegramCryptoManager(byte[] psk, byte[] gwId, byte[] serverId){
		this(psk, null, gwId, serverId, -1, -1, false);
	}
	
	/**
	 * Same as the constructor below but with the default server ID and serverSide = true.
	 * 
	 * @param cryptoKey byte array specifying the crypto key. May be null
	 * @param gwId byte array specifying the gateway ID (MSB first). Must be 8 bytes. May be null
	 */
	protected TelegramCryptoManager(byte[] cryptoKey, byte[] gwId){
		this(null, cryptoKey, gwId, DEFAULT_SERVER_ID.clone(), -1, -1, true);
	}	
	
	/**
	 * Same as the constructor below but with null pre shared key.
	 * 
	 * @param cryptoKey byte array specifying the crypto key. May be null
	 * @param gwId byte array specifying the gateway ID (MSB first). Must be 8 bytes. May be null
	 * @param serverId byte array specifying a custom server ID or serial number. Must be 8 bytes
	 * @param serverSide true if this crypto manager is utilized on the server side in the comms
	 */
	protected TelegramCryptoManager(byte[] cryptoKey, byte[] gwId, byte[] serverId, boolean serverSide){
		this(null, cryptoKey, gwId, serverId, -1, -1, serverSide);
	}
	
	/**
	 * Used to create a new TelegramCryptoManager from a cloned existing one.
	 * 
	 * @param psk byte array specifying the Pre Shared Key (PSK). May be null
	 * @param cryptoKey byte array specifying the crypto key. May be null
	 * @param gwId byte array specifying the gateway ID (MSB first). Must be 8 bytes. May be null
	 * @param serverId byte array specifying a custom server ID or serial number. Must be 8 bytes
	 * @param incomingFrameCount long value specifying the incoming frame counter. Use negative to disable
	 * @param outgoingFrameCount long value specifying the outgoing frame counter. Use negative to disable
	 * @param serverSide true if this crypto manager is utilized on the server side in the comms
	 */
	protected TelegramCryptoManager(byte[] psk, byte[] cryptoKey, byte[] gwId, byte[] serverId, 
			long incomingFrameCount, long outgoingFrameCount, boolean serverSide){
		this(incomingFrameCount, outgoingFrameCount, serverSide);
		setGwId(gwId);
		setServerId(serverId);
		if(!setPreSharedKey(psk)) throw new IllegalArgumentException();
		if(!setKey(cryptoKey)) throw new IllegalArgumentException();
		validCryptoSession = cryptoEngine.isInitialized();
	}
	
	/**
	 * Init of common crypto manager settings
	 * 
	 * @param incomingFrameCount
	 * @param outgoingFrameCount
	 * @param serverSide
	 */
	private TelegramCryptoManager(long incomingFrameCount, long outgoingFrameCount, boolean serverSide){
		cryptoEngine = new AESCCMEncryption();
		validCryptoSession = false;
		setIncomingFrameCnt(incomingFrameCount);
		setOutgoingFrameCnt(outgoingFrameCount);
		setTransactionSeqNo(-1);
		this.serverSide = serverSide;
	}
	
	/**
	 * Creates a new instance of the crypto manager with crypto session data pre-set.
	 */
	@Override
	public TelegramCryptoManager clone(){
		log.debug("Cloning cryptoMan");
		TelegramCryptoManager clonedTelegramCryptoManager = new TelegramCryptoManager(pskCryptoEngine.getKey(), cryptoEngine.getKey(), gwId, serverId, getIncomingFrameCnt(), getOutgoingFrameCnt(), serverSide);
		clonedTelegramCryptoManager.setTransactionSeqNo(transactionSeqNo.get());
		clonedTelegramCryptoManager.cryptoInfo = cryptoInfo;
		clonedTelegramCryptoManager.setPreSharedKey(pskCryptoEngine.getKey(), pskCryptoEngine.getKeyPriority());
		return clonedTelegramCryptoManager;
	}
	
	/**
	 * Check if there is a crypto session existing
	 * 
	 * @return true if the session is valid and cryptoEngine has been properly initialized
	 */
	public boolean hasValidCryptoSession(){
		return validCryptoSession && cryptoEngine.isInitialized();
	}
	
	/**
	 * 
	 * @return true if the first priority PSK is set
	 */
	public boolean isFirstPriorityPSK(){
		return pskCryptoEngine.isFirstPriorityKey();
	}
	
	/**
	 * Clears the current crypto session by clearing keys, setting as invalid and setting frame cnt's to unused state
	 */
	public void clearCryptoSession(){
		setKey(null);
		setCryptoSessionAsInvalid();
		setIncomingFrameCnt(-1);
		setOutgoingFrameCnt(-1);
	}
	
	/**
	 * Sets the current crypto session as valid
	 * 
	 * @return true if the crypto session was set as valid
	 */
	public boolean setCryptoSessionAsValid(){
		if(!cryptoEngine.isInitialized()) return false;
		validCryptoSession = true;
		return true;
	}
	
	/**
	 * Sets the current crypto session as invalid
	 */
	public void setCryptoSessionAsInvalid(){
		validCryptoSession = false;
	}
	
	/**
	 * @return current incomingFrameCnt. Negative value if not used
	 */
	public long getIncomingFrameCnt() {
		return incomingFrameCnt;
	}

	/**
	 * Sets current incomingFrameCnt. Use negative value to disable
	 * 
	 * @param incomingFrameCnt
	 */
	public void setIncomingFrameCnt(long incomingFrameCnt) {
		this.incomingFrameCnt = incomingFrameCnt;
	}

	/**
	 * @return current outgoingFrameCnt. Negative value if not used
	 */
	public long getOutgoingFrameCnt() {
		return outgoingFrameCnt.get();
	}
	
	/**
	 * @return next outgoingFrameCnt for increment before usage
	 */
	private long nextOutgoingFrameCnt() {
		return outgoingFrameCnt.incrementAndGet();
	}

	/**
	 * Sets current outgoingFrameCnt
	 * 
	 * @param outgoingFrameCnt
	 */
	public void setOutgoingFrameCnt(long outgoingFrameCnt) {
		this.outgoingFrameCnt = new AtomicLong(outgoingFrameCnt);
	}

	/**
	 * Set limit for used frame counter. If reached, telegram encryption and decryption will fail.
	 * A value above MAX_UNSIGNED_INT can be used to avoid limit.
	 * 
	 * @param limit
	 */
	public static void setFrameCounterLimit(long limit){
		FRAME_COUNT_LIMIT = limit;
	}
	
	/**
	 * Sets crypto key to enable telegram encryption/decryption. Use null for no encryption
	 * 
	 * @param key byte array specifying the key, null for no encryption
	 * 
	 * @return false if key could not be set
	 */
	public boolean setKey(byte[] key){
		if(key != null && key.length != KEY_LENGTH){
			log.warn("Cannot set key with length " + key.length);
			return false;
		}
		if(key != null) log.debug("Setting crypto key"); 
		else log.trace("Clearing crypto key");
		cryptoEngine.init(key);
		return true;
	}
	
	/**
	 * Sets pre shared key (PSK) for IDENTIFY telegram encryption/decryption. Use null for no encryption
	 * 
	 * @param psk byte array specifying the key, null for no encryption
	 * 
	 * @return false if key could not be set
	 */
	public boolean setPreSharedKey(byte[] psk){
		return setPreSharedKey(psk, 1);
	}
	
	/**
	 * Sets pre shared key (PSK) for IDENTIFY telegram encryption/decryption.</p>
	 * Use null for no encryption. 
	 * 
	 * @param psk byte array specifying the key, null for no encryption
	 * @param priority priority of this PSK
	 * 
	 * @return false if key could not be set
	 */
	private boolean setPreSharedKey(byte[] psk, int priority){
		if(psk != null && psk.length != KEY_LENGTH){
			log.warn("Cannot set PSK with length " + psk.length);
			return false;
		}
		if( psk != null) log.debug("Setting priority " + priority + " PSK");
		else log.debug("Clearing PSK");
		if(pskCryptoEngine.isInitialized() && !Arrays.equals(pskCryptoEngine.getKey(), psk)){
			log.debug("PSK has changed - clearing crypto session");
			clearCryptoSession();
		}
		pskCryptoEngine.init(psk, priority);
		return true;
	}
	
	/**
	 * Sets Gateway ID to be used in telegram encryption/decryption.</p>
	 * Use null for no encryption
	 * 
	 * @param gwIdHex string specifying the ID in HEX format
	 * 
	 * @return false if ID could not be set
	 */
	private boolean setGwId(String gwIdHex) {
		return setGwId(Tools.hexStringToReversedByteArray(gwIdHex));
	}
	
	
	/**
	 * Sets Gateway ID to be used in telegram encryption/decryption.</p>
	 * Use null for no encryption
	 * 
	 * @param gwId byte array specifying the ID (MSB first), null for no encryption
	 * 
	 * @return false if ID could not be set
	 */
	private boolean setGwId(byte[] gwId) {
		if(gwId != null && gwId.length != ID_LENGTH){
			log.warn("Cannot set Gateway ID with length " + gwId.length);
			return false;
		}
		if(gwId != null){
			log.debug("Setting Gateway ID: " + Tools.toHexString(gwId));
			log = LoggerFactory.getLogger("CryptoMan-" + Tools.toReversedHexString(gwId));
		}
		else log.debug("Clearing Gateway ID");
		this.gwId = gwId;
		return true;
	}
	
	/**
	 * Sets Server ID to be used in telegram encryption/decryption
	 * 
	 * @param serverId byte array specifying the server ID, null for no encryption
	 * 
	 * @return false if ID could not be set
	 */
	private boolean setServerId(byte[] serverId) {
		if(serverId != null && serverId.length != ID_LENGTH){
			log.warn("Cannot set Server ID with length " + serverId.length);
			return false;
		}
		if(serverId != null) log.debug("Setting Server ID: " + Tools.toHexString(serverId));
		else log.debug("Clearing Server ID");
		this.serverId = serverId;
		return true;
	}

	/**
	 * @return next transactionSeqNo for increment before usage
	 */
	private int nextTransactionSeqNo() {
		return (transactionSeqNo.incrementAndGet() % 256); 
	}
	
	/**
	 * @return current transactionSeqNo
	 */
	private int currentTransactionSeqNo() {
		return (transactionSeqNo.get() % 256); 
	}

	/**
	 * Sets current transactionSeqNo
	 * 
	 * @param transactionSeqNo
	 */
	public void setTransactionSeqNo(int transactionSeqNo) {
		this.transactionSeqNo = new AtomicInteger(transactionSeqNo);
	}
	
	/**
	 * Sets crypto info which is read from e.g. NFC chip
	 * 
	 * @param cryptoInfo DeviceCryptoInfo object retreived from telegram
	 * 
	 * @return false if crypto info could not be set
	 */
	public boolean setCryptoInfo(DeviceCryptoInfo cryptoInfo){
		if(cryptoInfo == null) {
			log.error("Cannot set null DeviceCryptoInfo");
			return false;
		}
		log.debug("Setting cryptoInfo");
		setGwId(cryptoInfo.getId());
		this.cryptoInfo = cryptoInfo;
		return setPreSharedKeyFromCryptoInfo(1);
	}
	
	/**
	 * Retrieves PSK info from a cryptoInfo with a given priority and sets it as currently used PSK
	 * 
	 * @param priority integer specifying the priority level from 1 to n
	 * 
	 * @return true if the PSK was set as the currently used
	 */
	private boolean setPreSharedKeyFromCryptoInfo(int priority) {
		PreSharedKeyInfo psk = getPreSharedKeyFromCryptoInfo(priority);
		if( psk == null ) log.warn("Failed getting priority " + priority + " PSK from crypto info");
		return (psk != null) && setPreSharedKey(psk.getKey(), priority);
	}
	
	/**
	 * Retrieves PSK info from a cryptoInfo with a given priority
	 * 
	 * @param priority integer specifying the priority level from 1 to n
	 * 
	 * @return PreSharedKeyInfo object or null if it does not exist
	 */
	private PreSharedKeyInfo getPreSharedKeyFromCryptoInfo(int priority) {
		if(cryptoInfo == null){
			log.warn("Cannot get PSK from null crypto info");
			return null;
		}
		int pskIndex = priority-1;
		List<PreSharedKeyInfo> pskList = cryptoInfo.getPskList();
		if(pskList == null || pskList.isEmpty() || pskIndex < 0 || pskList.size() <= pskIndex){
			log.warn("Crypto info does not contain a PSK with priority " + priority);
			return null;
		}
		return pskList.get(pskIndex);
	}
	
	/**
	 * Encrypts the SmartAMM telegram depending on the TelegramType.</p>
	 * Encryption is based on frame counter and ID.</p>
	 * 
	 * @param telegram SmartAMMTelegram for encryption
	 * @param id byte array specifying the ID (MSB first)
	 * 
	 * @return CryptoResult specifying the result
	 */
	protected CryptoResult encryptTelegram(SmartAMMTelegram telegram, byte[] id){
		if(telegram == null){
			log.error("Cannot encrypt null telegram");
			return CryptoResult.MalformedTelegram_Error;
		}
		int tgNo = telegram.getTelegramNumber();
		/*
		 *  Control telegrams are sent without security.
		 *  Without a valid crypto session, Id and ACK telegrams are sent without security and all others fail.
		 *  Message telegrams are encrypted, other telegrams are authenticated.
		 */
		if(telegram.type() == SmartAMMTelegram.TelegramType.Control) return CryptoResult.NoSecurity_Success;
		
		if( !hasValidCryptoSession() ){	// if crypto has not been initialized
			if( telegram.type() == SmartAMMTelegram.TelegramType.Id || 
					telegram.type() == SmartAMMTelegram.TelegramType.Ack ) return CryptoResult.NoSecurity_Success;
			else return CryptoResult.NoKey_Error;
		}
		
		if(id == null || !cryptoEngine.isInitialized()){
			log.warn("Cannot encrypt telegram #" + tgNo + ". cryptoEngine init status is " + "{} and id is [{}]", cryptoEngine.isInitialized(), Tools.toHexString(id));
			return CryptoResult.NoKey_Error;
		}
		
		AuxHeaderType encType = AuxHeaderType.AES128Authentication;
		if(telegram.type() == SmartAMMTelegram.TelegramType.Message) encType = AuxHeaderType.AES128Encryption;
		
		long frameCnt = nextOutgoingFrameCnt();
		// Check frame counter below limit
		if(frameCnt >= FRAME_COUNT_LIMIT){
			log.warn( "Frame counter above limit " + FRAME_COUNT_LIMIT + " for telegram #" + tgNo + ": {}", frameCnt);
			return CryptoResult.InvalidFrameCnt_Error;
		}
		
		// Add aux header
		if( !telegram.addEncryptionHeader(encType, frameCnt) ){
			log.error("Failed adding encryption header of type {} to telegram #{}", encType, tgNo);
			return CryptoResult.MalformedTelegram_Error;
		}
		
		// Get initial offset for authentication, and the nonce data
		int authDataOffset;
		if(encType == AuxHeaderType.AES128Encryption ) authDataOffset = telegram.getHeaderLength() + telegram.auxHeadersLength();
		else authDataOffset = telegram.getLength() - telegram.auxTrailersLength();
		byte[] nonceData = telegram.getEncryptionFrameCounterBytes();
		
		// Calculate nonce
		byte[] nonce = cryptoEngine.calculateNonce(id, nonceData, NONCE_LENGTH);
		
		// Get bytes for encipherment
		byte[] dataToEncrypt = telegram.getBytes(AbstractTelegramEncapsulation.EncryptionSerializationReq.ForEncryption);
		
		log.trace("TG " + telegram.type() + " #{} for encryption: {}", tgNo, Tools.toHexString(dataToEncrypt));
		
		// Encrypt data
		byte[] encryptedData = cryptoEngine.encrypt(dataToEncrypt, authDataOffset, nonce, encType.getTrailerLength());
		
		log.trace("TG " + telegram.type() + " #{} encrypted: {}", tgNo, Tools.toHexString(encryptedData));
		
		if(encryptedData == null || encryptedData.length != dataToEncrypt.length){
			log.warn("Failed encrypting telegram #{}", tgNo);
			return CryptoResult.Encryption_Error;
		}
		
		// Update telegram with payload and MAC
		telegram.setEncryptedPayload(encryptedData, encryptedData.length - telegram.payloadLength() - encType.getTrailerLength(), telegram.payloadLength());
		telegram.setEncryptionMAC(encryptedData, encryptedData.length - encType.getTrailerLength(), encType.getTrailerLength());
		
		if(encType.equals(AuxHeaderType.AES128Encryption)) return CryptoResult.Encryption_Success;
		else return CryptoResult.Authentication_Success;
	}
	
	/**
	 * Wrapping of the above</p>
	 * Uses correct ID depending on server or gateway side
	 * 
	 * @param telegram SmartAMMTelegram for encryption
	 */
	public CryptoResult encryptTelegram(SmartAMMTelegram telegram){
		if(serverSide) return encryptTelegram(telegram, serverId);
		else return encryptTelegram(telegram, gwId);
	}
	
	/**
	 * Decrypts the SmartAMM telegram depending on the AuxHeaderType.</p>
	 * Encryption is based on frame counter and ID.</p>
	 * 
	 * @param telegram SmartAMMTelegram for decryption
	 * @param id byte array specifying the ID (MSB first)
	 * 
	 * @return CryptoResult specifying the result
	 */
	protected CryptoResult decryptTelegram(SmartAMMTelegram telegram, byte[] id){
		if(telegram == null){
			log.error("Cannot decrypt null telegram");
			return CryptoResult.MalformedTelegram_Error;
		}
		int tgNo = telegram.getTelegramNumber();

		/*
		 * Decryption authentication scheme supported: AES128Authentication, AES128Encryption and Unknown (= no security)
		 */
		AuxHeaderType encType = telegram.getEncryptionHeaderType(false);
		if(encType == AuxHeaderType.AES128Encryption_Decrypted){
			log.error("Cannot decrypt telegram #{}. Type " + encType + " is not supported for decryption.", tgNo);
			return CryptoResult.MalformedTelegram_Error;
		}
		
		/*
		 * Control telegrams must have no security.
		 * Without security, only Id and ACK telegrams are accepted, and only when no valid crypto session exists.
		 */
		if(telegram.type() == SmartAMMTelegram.TelegramType.Control){
			return ( encType.equals(AuxHeaderType.Unknown) ? CryptoResult.NoSecurity_Success : CryptoResult.Decryption_Error);
		}
		
		if(encType.equals(AuxHeaderType.Unknown)){
			CryptoResult result;
			switch( telegram.type() ){
			case Id: case Ack:
				result = (hasValidCryptoSession() ? CryptoResult.NoSecurity_Error : CryptoResult.NoSecurity_Success); 
				break;
			default:
				result = CryptoResult.NoSecurity_Error;
			}
			return result;
		}

		if(id == null || !cryptoEngine.isInitialized()){
			// Authenticated Id and ACK telegrams are ignored until key negotiation has set up the crypto engine
			if(encType.equals(AuxHeaderType.AES128Authentication) && (telegram.type() == SmartAMMTelegram.TelegramType.Id || telegram.type() == SmartAMMTelegram.TelegramType.Ack) ) {
				log.debug("Cannot authenticate {} telegram #" + tgNo + " because crypto engine has not been initialized. Key negotiation is needed", telegram.type());
				return CryptoResult.Authentication_IgnoreError;
			}
			else {
				log.warn("Cannot decrypt telegram #" + tgNo + ". cryptoEngine init status is " + "{} and id is [{}]", cryptoEngine.isInitialized(), Tools.toHexString(id));
				return CryptoResult.NoKey_Error;
			}
		}
		
		// Check frame counter above previous
		if(telegram.getEncryptionFrameCounter() <= incomingFrameCnt){
			log.warn("Invalid frame counter for telegram #" + tgNo + ". Expected above {}, but got {}", incomingFrameCnt,telegram.getEncryptionFrameCounter());
			return CryptoResult.InvalidFrameCnt_Error;
		}
		
		// Get initial offset for authentication, and the nonce data
		int authDataOffset;
		if(encType == AuxHeaderType.AES128Encryption ) authDataOffset = telegram.getHeaderLength() + telegram.auxHeadersLength();
		else authDataOffset = telegram.getLength() - telegram.auxTrailersLength();
		byte[] nonceData = telegram.getEncryptionFrameCounterBytes();
		
		// Calculate nonce
		byte[] nonce = cryptoEngine.calculateNonce(id, nonceData, NONCE_LENGTH);
		
		// Get bytes not already decrypted for decipherment
		byte[] dataToDecrypt = telegram.getBytes(AbstractTelegramEncapsulation.EncryptionSerializationReq.NotDecrypted);
		
		log.trace("TG #{} for decryption with type " + encType + ": {}", tgNo, Tools.toHexString(dataToDecrypt));
		
		// Decrypt data
		byte[] decryptedData = cryptoEngine.decrypt(dataToDecrypt, authDataOffset, nonce, encType.getTrailerLength());
		
		log.trace("TG #{} decrypted with type " + encType + ": {}", tgNo, Tools.toHexString(decryptedData));
		
		if(decryptedData == null || decryptedData.length != dataToDecrypt.length){
			if(encType.equals(AuxHeaderType.AES128Encryption)) {
				return CryptoResult.Decryption_Error;
			}
			else{
				// Failed authentication of Id and ACK telegrams is ignored while no valid crypto session exists
				if( !hasValidCryptoSession() && (telegram.type() == SmartAMMTelegram.TelegramType.Id || telegram.type() == SmartAMMTelegram.TelegramType.Ack) ){
					return CryptoResult.Authentication_IgnoreError;
				}
				else {
					return CryptoResult.Authentication_Error;
				}
			}
		}
		
		// On success, register frame counter for validation of next and check against frame counter limit
		incomingFrameCnt = telegram.getEncryptionFrameCounter();
		if(incomingFrameCnt >= FRAME_COUNT_LIMIT){
			log.warn( "Frame counter above limit " + FRAME_COUNT_LIMIT + " for telegram #" + tgNo + ": {}", incomingFrameCnt);
			return CryptoResult.InvalidFrameCnt_Error;
		}
		
		// Update telegram with decrypted payload
		telegram.payload(decryptedData, decryptedData.length - telegram.payloadLength() - encType.getTrailerLength(), telegram.payloadLength());
	
		if(encType.equals(AuxHeaderType.AES128Encryption)) return CryptoResult.Decryption_Success;
		else return CryptoResult.Authentication_Success;
	}
	
	/**
	 * Wrapping of the above</p>
	 * Uses correct ID depending on server or gateway side
	 * 
	 * @param telegram SmartAMMTelegram for decryption
	 */
	public CryptoResult decryptTelegram(SmartAMMTelegram telegram){
		if(serverSide) return decryptTelegram(telegram, gwId);
		else return decryptTelegram(telegram, serverId);
	}
	
	/**
	 * Starts the key negotiation procedure from an initiating side</p>
	 * Procedure may be cancelled at any time be setting crypto info again to start over
	 *
	 * @return SmartAMM telegram to be sent out
	 */
	public SmartAMMTelegram startKeyNegotiation(){
		// Use 1st priority PSK if possible
		if( !pskCryptoEngine.isFirstPriorityKey() ){
			log.debug("Switch to 1st priority PSK before starting key negotiaiton");
			setPreSharedKeyFromCryptoInfo(1);
		}
		
		// Transaction seq no for this key negotiation process is set by the initiating side
		return generateSecurityControlData( SecurityControlCommand.KeyNegotiationAKEP2Request).getAsSmartAMMTelegram(serverSide);
	}
	
	/**
	 * Processes SmartAMM telegrams received during key negotiation.</p>
	 * Telegrams are based on the AKEP2 protocol.</p>
	 * 
	 * @param telegram SmartAMMTelegram containing SecurityControlData for key negotiation
	 * 
	 * @return KeyNegotiationResult specifying the result of processing the telegram
	 */
	public KeyNegotiationResult processKeyNegotiationTelegram(SmartAMMTelegram telegram){
		if( !pskCryptoEngine.isInitialized() ){
			// PSK crypto engine must be initialized to process incoming data
			log.error("Cannot process key negotiation when pskCryptoEngine is not initialized with a PSK");
			return new KeyNegotiationResult(CryptoResult.KeyNegotiation_Error, null);
		}
		
		int tgNo = telegram.getTelegramNumber();
		
		// Validate telegram
		if( telegram.type() != SmartAMMTelegram.TelegramType.Control || 
				( telegram.sourceSAP() != SecurityControlData.GATEWAY_SAP_ID && 
				  telegram.destinationSAP() != SecurityControlData.GATEWAY_SAP_ID)){
			log.debug("Cannot process telegram #{} of type {} with SAP IDs 0x" + Tools.toHexByte(telegram.sourceSAP()) + "->0x" + Tools.toHexByte(telegram.destinationSAP()), telegram.getTelegramNumber(), telegram.type());
			return new KeyNegotiationResult(CryptoResult.KeyNegotiation_Ignore, null);
		}
		
		SecurityControlData controlData = ByteSerializer.unmarshall(telegram.payload(), 0, SecurityControlData.class);
		if( controlData == null ){
			log.warn("Cannot process telegram #{} with invalid controlData", tgNo);
			return new KeyNegotiationResult(CryptoResult.KeyNegotiation_Error, null);
		}
		
		SmartAMMTelegram responseSAMMTg = null;
		
		KeyNegotiationResult result;
		
		switch(controlData.getCommand()){
		case KeyNegotiationAKEP2Request:
			if( processAKEP2Request(controlData, tgNo) ){
				responseSAMMTg = generateSecurityControlData(SecurityControlCommand.KeyNegotiationAKEP2Response).getAsSmartAMMTelegram(serverSide);
				result = new KeyNegotiationResult( (responseSAMMTg != null ? CryptoResult.KeyNegotiation_Success : CryptoResult.KeyNegotiation_Error), responseSAMMTg );
			}
			else {
				result = new KeyNegotiationResult(CryptoResult.KeyNegotiation_Error, null);
			}
			break;
		case KeyNegotiationAKEP2Response:
			if( processAKEP2Response(controlData, tgNo) ){
				generateAndChangeKey();
				responseSAMMTg = generateSecurityControlData(SecurityControlCommand.KeyNegotiationAKEP2Confirm).getAsSmartAMMTelegram(serverSide);
				result = new KeyNegotiationResult( (responseSAMMTg != null ? CryptoResult.KeyNegotiation_Done : CryptoResult.KeyNegotiation_Error), responseSAMMTg );
			}
			else {
				result = new KeyNegotiationResult(CryptoResult.KeyNegotiation_Error, null);
			}
			break;
		case KeyNegotiationAKEP2Confirm:
			if( processAKEP2Confirm(controlData, tgNo) ){
				generateAndChangeKey();
				result = new KeyNegotiationResult(CryptoResult.KeyNegotiation_Done, null);
			}
			else {
				result = new KeyNegotiationResult(CryptoResult.KeyNegotiation_Error, null);
			}
			break;
		default:
			log.debug("Cannot process telegram #{} with controlData command {}", tgNo, controlData.getCommand());
			result = new KeyNegotiationResult(CryptoResult.KeyNegotiation_Ignore, null);
		}
		return result;
	}
	
	/**
	 * Generates SecurityControlData for a given command.</p>
	 * If the generation of a complete command object fails, a less complete object is created
	 * 
	 * @param command of the security control data
	 * 
	 * @return SecurityControlData
	 */
	private SecurityControlData generateSecurityControlData(SecurityControlCommand command){
		SecurityControlData controlData = new SecurityControlData(command);
		
		switch(command){
		case KeyNegotiationAKEP2Request:
			controlData.setTransactionSeqNo( nextTransactionSeqNo() );
			KeyNegotiationAKEP2Request request = new KeyNegotiationAKEP2Request();
			randomDataA = getRandomBytes();
			request.setRandomDataA(randomDataA);
			controlData.setAKEP2Request(request);
			break;
		case KeyNegotiationAKEP2Response:
			KeyNegotiationAKEP2Response response = new KeyNegotiationAKEP2Response();
			// A response reuses the transaction seq no received with the request
			controlData.setTransactionSeqNo( currentTransactionSeqNo() );
			response.setRandomDataA(randomDataA);
			randomDataB = getRandomBytes();
			response.setRandomDataB(randomDataB);
			response.setIdA(serverId);
			response.setIdB(gwId);
			response.setHash(new byte[TelegramCryptoManager.KEY_LENGTH]);	// placeholder to get length before valid value is generated
			byte[] serializedResponse = ByteSerializer.marshall(response);
			if(serializedResponse.length > 0){
				byte[] encryptedResponse = pskCryptoEngine.encrypt(serializedResponse, serializedResponse.length - KEY_LENGTH, new byte[TelegramCryptoManager.NONCE_LENGTH], KEY_LENGTH); 
				controlData.setAKEP2Response( ByteSerializer.unmarshall(encryptedResponse, 0, KeyNegotiationAKEP2Response.class ) );
			}
			else {
				log.error("Failed generating KeyNegotiationAKEP2Response");
			}
			break;
		case KeyNegotiationAKEP2Confirm:
			KeyNegotiationAKEP2Confirm confirm = new KeyNegotiationAKEP2Confirm();
			controlData.setTransactionSeqNo( currentTransactionSeqNo() );
			confirm.setIdA(serverId);
			confirm.setRandomDataB(randomDataB);
			confirm.setHash(new byte[TelegramCryptoManager.KEY_LENGTH]);	// placeholder to get length before valid value is generated
			byte[] serializedConfirm = ByteSerializer.marshall(confirm);
			if(serializedConfirm.length > 0){
				byte[] encryptedConfirm = pskCryptoEngine.encrypt(serializedConfirm, serializedConfirm.length - KEY_LENGTH, new byte[TelegramCryptoManager.NONCE_LENGTH], KEY_LENGTH); 
				controlData.setAKEP2Confirm( ByteSerializer.unmarshall(encryptedConfirm, 0, KeyNegotiationAKEP2Confirm.class ) );
			}
			else {
				log.error("Failed generating KeyNegotiationAKEP2Confirm");
			}
			break;
		default:
			break;
		}
		return controlData;
	}
	
	/**
	 * @param controlData
	 * @param tgNo
	 * @return false if processing of security control data fails
	 */
	private boolean processAKEP2Request(SecurityControlData controlData, int tgNo){
		if(serverSide){
			log.warn("Telegram #{}: Cannot process AKEP2 Request on server side", tgNo); 
			return false;
		}
		
		// Validate request
		KeyNegotiationAKEP2Request request = controlData.getAKEP2Request();
		if(request == null){
			log.error("AKEP2 request in telegram #{} is null.", tgNo); 
			return false;
		}
		
		// Set transaction seq no for matching of responses
		setTransactionSeqNo(controlData.getTransactionSeqNo());
		
		// Store random data
		randomDataA = request.getRandomDataA();
		
		return true;
	}
	
	/**
	 * @param controlData
	 * @param tgNo
	 * @return false if processing of security control data fails
	 */
	private boolean processAKEP2Response(SecurityControlData controlData, int tgNo){
		if(!serverSide){
			log.warn("Telegram #{}: Cannot process AKEP2 Response on gateway side", tgNo); 
			return false;
		}

		// require matching transaction sequence numbers
		if(controlData.getTransactionSeqNo() != currentTransactionSeqNo()) {
			log.warn("Telegram #{} AKEP2 Response has invalid transaction seq no {}. Expected " + currentTransactionSeqNo(), tgNo, controlData.getTransactionSeqNo());
			return false;
		}
		
		// Validate AKEP2Response
		KeyNegotiationAKEP2Response incomingResponse = controlData.getAKEP2Response();
		if(incomingResponse == null){
			log.error("AKEP2 response in telegram #{} is null.", tgNo); 
			return false;
		}
		
		// Validate random data A
		if( !Arrays.equals(incomingResponse.getRandomDataA(), randomDataA) ){
			log.warn("AKEP2 response in telegram #{} is invalid. Expected random data A [{}], but got [" + Tools.toHexString(incomingResponse.getRandomDataA()) + "]", tgNo, Tools.toHexString(randomDataA));
			return false;
		}
		
		// Verify GW ID if set
		if(gwId != null && !Arrays.equals(gwId, incomingResponse.getIdB())){
			log.warn("AKEP2 Response for telegram #{}. GW Id [{}] does not match expected [" + Tools.toHexString(gwId) + "]", tgNo, Tools.toHexString(incomingResponse.getIdB()));
			return false;
		}
		
		byte[] serializedResponse = ByteSerializer.marshall(incomingResponse);
		if(serializedResponse.length == 0){
			log.warn("Failed deriving AKEP2 response from telegram #{}", tgNo);
			return false;
		}
		
		// Check hash and iterate through PSK list if needed
		int pskLevel = pskCryptoEngine.getKeyPriority();
		byte[] plainText = pskCryptoEngine.decrypt(serializedResponse, serializedResponse.length - KEY_LENGTH, new byte[TelegramCryptoManager.NONCE_LENGTH], KEY_LENGTH);
		while(plainText == null){
			log.debug("Failed validating AKEP2 response for telegram #{} with priority " + pskLevel + " PSK. Attempting to shift to next priority PSK", tgNo);
			pskLevel++;
			if(!setPreSharedKeyFromCryptoInfo(pskLevel)){
				log.warn("Could not validate hash in AKEP2 Response for telegram #{}. No " + "priority " + pskLevel + " PSK exists", tgNo);
				return false;
			}
			plainText = pskCryptoEngine.decrypt(serializedResponse, serializedResponse.length - KEY_LENGTH, new byte[TelegramCryptoManager.NONCE_LENGTH], KEY_LENGTH);
		}
		
		// Use server ID from response
		setServerId(incomingResponse.getIdA());

		// If GW ID is unknown, use response ID
		if(gwId == null) setGwId(incomingResponse.getIdB());
		
		// Store random data
		randomDataB = incomingResponse.getRandomDataB();
	
		return true;
	}
	
	/**
	 * @param controlData
	 * @param tgNo
	 * @return false if processing of security control data fails
	 */
	private boolean processAKEP2Confirm(SecurityControlData controlData, int tgNo){
		if(serverSide){
			log.warn("Telegram #{}: Cannot process AKEP2 Confirm on server side", tgNo); 
			return false;
		}
		
		// require matching transaction sequence numbers here
		if(controlData.getTransactionSeqNo() != currentTransactionSeqNo()) {
			log.warn("Telegram #{} AKEP2 Confirm has invalid transaction seq no {}. Expected " + currentTransactionSeqNo(), tgNo, controlData.getTransactionSeqNo());
			return false;
		}
		// Validate AKEP2Confirm
		KeyNegotiationAKEP2Confirm confirm = controlData.getAKEP2Confirm();
		if(confirm == null){
			log.error("AKEP2 confirm in telegram #{} is null.", tgNo); 
			return false;
		}
		
		// Validate random data B
		if( !Arrays.equals(confirm.getRandomDataB(), randomDataB) ){
			log.warn("AKEP2 confirm in telegram #{} is invalid. Expected random data B [{}], but got [" + Tools.toHexString(confirm.getRandomDataB()) + "]", tgNo, Tools.toHexString(randomDataB));
			return false;
		}
		
		// Validate ID A
		if( !Arrays.equals(confirm.getIdA(), serverId) ){
			log.warn("AKEP2 confirm in telegram #{} is invalid. Expected server id (Id A) [{}], but got [" + Tools.toHexString(confirm.getIdA()) + "]", tgNo, Tools.toHexString(serverId));
			return false;
		}
		
		// Check hash
		byte[] serializedConfirm = ByteSerializer.marshall(confirm);
		if( serializedConfirm == null ){
			log.warn("Failed deriving AKEP2 confirm from telegram #{}", tgNo);
			return false;
		}
		
		byte[] plainText = pskCryptoEngine.decrypt(serializedConfirm, serializedConfirm.length - KEY_LENGTH, new byte[TelegramCryptoManager.NONCE_LENGTH], KEY_LENGTH);
		if(plainText == null){
			log.warn("Could not validate hash in AKEP2 Confirm for telegram #{}", tgNo);
			return false;
		}
		return true;
	}
	
	/**
	 * Generates a new temporary crypto key based on key data exchanged during key negotiation and the PSK
	 * 
	 * @return false if key generation fails (eg PSK has not been set)
	 */
	private boolean generateAndChangeKey(){
		if( !pskCryptoEngine.isInitialized() ) {
			return false;
		}
		// Derive the new key from random data B and the hash of the PSK
		byte[] pskHash = MMOHashGenerator.generate( pskCryptoEngine.getKey() );
		setKey( MMOHashGenerator.generate(randomDataB, pskHash) );
		
		// Reset all frame counts
		setIncomingFrameCnt(-1);
		setOutgoingFrameCnt(-1);
		return true;
	}
	
	/**
	 * @return 16 bytes of random data
	 */
	private byte[] getRandomBytes(){
		SecureRandom random = new SecureRandom();
		byte[] bytes = new byte[KEY_LENGTH];
		random.nextBytes(bytes);
		return bytes;
	}
	
	/**
	 * Starts the change PSK procedure from an initiating side</p>
	 * Procedure may be cancelled at any time be setting crypto info again to start over
	 * Note that the first priority PSK cannot be changed
	 * PSK priority is always moved upwards before sending change message
	 *
	 * @return SmartAMM telegram to be sent out
	 */
	public SmartAMMTelegram startPskUpdate(){
		if(pskCryptoEngine.isFirstPriorityKey()){
			log.error("Cannot update 1st priority PSK");
			return null;
		}
		
		int pskLevel = pskCryptoEngine.getKeyPriority()-1;	// Update PSK 1 priority upwards
		PreSharedKeyInfo pskInfo = getPreSharedKeyFromCryptoInfo(pskLevel);
		if(pskInfo == null){ 
			log.error("Could not get priority " + pskLevel + " PSK");
			return null;
		}

		SecurityMessageData messageData = null;
		switch( pskInfo.getType() ){
		case Initial:
			messageData = new SecurityMessageData(SecurityMessageCommand.DefaultPSKRequest, nextTransactionSeqNo());
			break;
		case Alternative:
			messageData = new SecurityMessageData(SecurityMessageCommand.AlternativeDefaultPSKRequest, nextTransactionSeqNo());
			break;
		case Custom:
			messageData = new SecurityMessageData(SecurityMessageCommand.ChangePSKRequest, nextTransactionSeqNo());
			messageData.setPreSharedKey(pskInfo.getKey());
			break;
		default:
			log.error("Invalid pskType " + pskInfo.getType() );
			break;
		}
		
		if(messageData != null) return messageData.getAsSmartAMMTelegram(serverSide);
		else return null;
	}
	
	/**
	 * Processes SmartAMM telegrams received during change of PSK process.</p>
	 * If any part of the process fails, no key will be changed</p>
	 * 
	 * @param telegram SmartAMMTelegram containing SecurityMessageData
	 * 
	 * @return PskUpdateResult containing CryptoResult and response telegram
	 */
	public PskUpdateResult processPskUpdateMessage(SmartAMMTelegram telegram){
		int tgNo = telegram.getTelegramNumber();
		// Validate telegram
		if( telegram.type() != SmartAMMTelegram.TelegramType.Message || 
				( telegram.sourceSAP() != SecurityControlData.GATEWAY_SAP_ID && 
				  telegram.destinationSAP() != SecurityControlData.GATEWAY_SAP_ID)){
			return new PskUpdateResult(CryptoResult.PskUpdate_Ignore, null);
		}
		
		// Validate messageData
		SecurityMessageData messageData = ByteSerializer.unmarshall(telegram.payload(), 0, SecurityMessageData.class);
		if( messageData == null ){
			log.warn("Cannot process telegram #{} with invalid messageData", tgNo);
			return new PskUpdateResult(CryptoResult.PskUpdate_Error, null);
		}
		
		PskUpdateResult result;
		
		switch( messageData.getCommand() ){
		case DefaultPSKRequest: case AlternativeDefaultPSKRequest: case ChangePSKRequest:
			if(serverSide){
				log.warn("Telegram #{}: Cannot process {} on server side", tgNo, messageData.getCommand());
				result = new PskUpdateResult(CryptoResult.PskUpdate_Error, null);
				break;
			}
			
			// Create response
			SecurityMessageData responseData = new SecurityMessageData( messageData.getCommand().getResponseCommand(), messageData.getTransactionSeqNo() );
			if( messageData.getCommand() == SecurityMessageCommand.ChangePSKRequest ){
				log.debug("Updating PSK based on ChangePSKRequest");
				setPreSharedKey( messageData.getPreSharedKey() );
			}
			else {
				log.warn("Message " + messageData.getCommand() + " not currently supported on gateway side - just faking a change by sending a postive response");
			}
			result = new PskUpdateResult(CryptoResult.PskUpdate_Done, responseData.getAsSmartAMMTelegram(serverSide));
			break;
		case DefaultPSKResponse: case AlternativeDefaultPSKResponse: case ChangePSKResponse:
			if(!serverSide){
				log.warn("Telegram #{}: Cannot process {} on gateway side", tgNo, messageData.getCommand());
				result = new PskUpdateResult(CryptoResult.PskUpdate_Error, null);
				break;
			}
			// require matching transaction sequence numbers
			if(messageData.getTransactionSeqNo() != currentTransactionSeqNo()) {
				log.warn("Telegram #{} has invalid transaction seq no {}. Expected " + currentTransactionSeqNo(), tgNo, messageData.getTransactionSeqNo());
				result = new PskUpdateResult(CryptoResult.PskUpdate_Error, null);
				break;
			}
			
			// No response is generated for a PSK update response
			result = new PskUpdateResult(CryptoResult.PskUpdate_Done, null);
			break;
		default:
			log.debug("Cannot process telegram #{} with message data command {}", tgNo, messageData.getCommand());
			result = new PskUpdateResult(CryptoResult.PskUpdate_Ignore, null);
		}
		return result;
	}
	
	/**
	 * Used to bundle return data from processing telegrams with crypto functionality for change of PSK
	 * Contains resulting CryptoResult and the created response SmartAMM telegram
	 * Response is null if no telegram is to be sent
	 */
	public class PskUpdateResult {
		public CryptoResult cryptoResult;
		public SmartAMMTelegram response;
		
		private PskUpdateResult(CryptoResult cryptoResult, SmartAMMTelegram response) {
			this.cryptoResult = cryptoResult;
			this.response = response;
		}
	}
	
	/**
	 * Used to bundle return data from processing telegrams with crypto functionality for key negotiation
	 * Contains resulting CryptoResult and the created response SmartAMM telegram
	 * Response is null if no telegram is to be sent
	 */
	public class KeyNegotiationResult {
		public CryptoResult cryptoResult;
		public SmartAMMTelegram response;
		
		private KeyNegotiationResult(CryptoResult cryptoResult, SmartAMMTelegram response) {
			this.cryptoResult = cryptoResult;
			this.response = response;
		}
	}
	
}
