/*
 * Numbered bootload states, looked up by code from device status reports; the codes from 240 to
 * 244 are assigned by DeviceBootloader itself.
 */
package com.belrarix.amm.bootload;

import com.belrarix.amm.bootload.msg.BootloadStatusInfo;

import java.util.HashMap;

public enum BootloadingStatus {
	 Success(0),
     WrongMagicNumber(1),
     CRCError(2),
     InitNotReceived(3),
     TooManyDataRetransmissions(4),
     FlashingNotAllowed(5),
     FlashWriteError(6),
     OtaAborted(7),
     AllocFail(8),
     FlashLockFailed(9),
     NoDataTimeout(10),
     InvalidSectors(11),
     
     NoFileLoaded(240),
     InvalidRequest(241),
     StartFlashSent(242),
     InitSent(243),
     Downloading(244),
     
     Unknown(255);
	
	int val;
	static private HashMap<Integer, BootloadingStatus> map;
	
	BootloadingStatus(int val){
		this.val = val;
	}
	
	public String getDescription(){
		return this.toString();
	}
	
	public static BootloadingStatus getFromBootloadStatusInfo(BootloadStatusInfo info){
		BootloadingStatus bs = BootloadingStatus.valueOf(info.toInt());
		
		// A code with no constant, such as 12, becomes Unknown.
		if(bs == null)
			bs = BootloadingStatus.Unknown;
		
		return bs;
	}
	
    /**
     * Synchronization keeps two threads from building the map at once; the map is keyed by the
     * numeric code.
     */
    private static synchronized BootloadingStatus valueOf(int i) {
		// The lookup map is built on first use, under the class lock.
		if (map == null) {
			map = new HashMap<Integer, BootloadingStatus>();
	        for (BootloadingStatus x : BootloadingStatus.values()) {
	            map.put(x.val, x);
	        }
		}
	    return map.get(i);
    }
}
