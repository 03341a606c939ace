package com.belrarix.amm.v2.data;

import com.belrarix.amm.common.Tools;

import java.util.HashMap;
import java.util.LinkedHashMap;

/*
	Field:	 	LSB			MSB
	          	D0 ... D7	
		byte 0:	Status				  				  
		 						  				  
 		
		Status = 0x00: Success
		Status = 0x01: TFTP transfer could not start    
		Status = 0x02: Flash error: Not able to handle boot file.
		Status = 0x03: Flash error: Can not read boot file.
		Status = 0x04: Boot file not loaded; the meter number doesn't match
		Status = 0x05: TFC error: Wrong file name or file size 0    
		Status = 0x06: Error during communication with Z meter   
		Status = 0x07: CRC error at OTA to Z meter 
		Status = 0x08: BDM error: Not able to init BDM
		Status = 0x09: BDM error: Not able to erase Coordinator flash
		Status = 0x0a: BDM error: Not able to flash program Coordinator  
		Status = 0x0b: BDM error: Flash adr received from server is invalid
		Status = 0x0c: GW error: Boot not ready 		

 */
public class BootloadSetupEnded extends AbstractDataUnit {
	private int status;
	
	@Override
	protected int _getDataTypeInt() {
		return DataType.BOOTLOAD_SETUP_ENDED.value();
	}
	@Override
	protected int getLengthWOType() {
		// The body is a single status byte.
		return 1;
	}
	
	@Override
	public LinkedHashMap<String, Object> getValues() {
		LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();
		values.put("Status", BootLoadStatus.toString(getStatus()));
		return values;
	}
	
	@Override
	protected int insertBytesWOType(byte[] data, int offset) {		
		// Only the low 8 bits of the status are written.
		data[offset++] = (byte)getStatus();
		return offset;
	}
	
	@Override
	public int fillFromBytesWOType(byte[] data, int offset, int maxlength) {		
		// Read as unsigned, so the status is 0-255.
		setStatus(Tools.uByteToInt(data[offset++]));
		return offset;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public static enum BootLoadStatus {
		SUCCES(0), 
		TFTP_TRANSFER_COULD_NOT_START(1), 
		FLASH_ERROR_NOT_ABLE_TO_HANLDE_BOOT_FILE(2), 
		FLASH_ERROR_CAN_NOT_READ_BOOT_FILE(3), 
		BOOT_FILE_NOT_LOADED_NO_METER_NR_MATCH(4),
		TFC_ERROR_WRONG_FILE_NAME_OR_FILE_SIZE_NULL(5),
		ERROR_DURING_COMMUNICATION_WITH_Z_METER(6),
		CRC_ERROR_AT_OTA_TO_Z_METER(7),
		BDM_ERROR_NOT_ABLE_TO_INIT_BDM(8),
		BDM_ERROR_NOT_ABLE_TO_ERASE_COORDINATOR_FLASH(9),
		BDM_ERROR_NOT_ABLE_TO_FLASH_PROGRAM_COORDINATOR(10),
		BDM_ERROR_FLASH_ADR_RECEIVED_FROM_SERVER_IS_INVALID(11),
		GW_ERROR_BOOT_NOT_READY(12),
		/**
		 * 1000 lies outside the byte range, so it never collides with a received code.
		 */
		UNKNOWN(1000);

		private int value;
		private BootLoadStatus(int value) {
			this.value = value;
		}
		public int value() {
			return value;
		}
		
		/**
		 * Filled once by the static block below. Every constant is mapped, including UNKNOWN.
		 */
		private static HashMap<Integer, BootLoadStatus> knownCodes = new HashMap<Integer, BootLoadStatus>();
		
		static
		{   
			for(BootLoadStatus status : values()) {
	            knownCodes.put(status.value, status);
	        }
	    }
		
		public static BootLoadStatus getBootLoadStatus(Integer code)
	    {
	    	// Any unmapped code, null included, yields UNKNOWN rather than null.
	    	BootLoadStatus result = knownCodes.get(code);
			if (result == null) {
				result = BootLoadStatus.UNKNOWN;
			}
	        return result;
	    }
		
		@Override
		public String toString() {
			// Includes the numeric value, so use name() where only the constant name is wanted.
			return this.name() + "(" + value + ")";
		}
		
		public static String toString(int value) {
			// Keeps the raw code in the text. For example, 13 gives "UNKNOWN(13)" and 2 gives
			// "FLASH_ERROR_NOT_ABLE_TO_HANLDE_BOOT_FILE(2)".
			return BootLoadStatus.getBootLoadStatus(value).name() + "(" + value + ")";
		}
	}



}
