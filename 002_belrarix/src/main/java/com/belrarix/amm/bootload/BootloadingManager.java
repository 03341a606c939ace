/*
 * Holds a firmware image and the list of device bootloaders that download it, plus shared settings
 * for auto-flash and system-test fault injection. setFile checks the file layout and keeps the
 * header and image in fileArray. Each DeviceBootloader calls populateDataMessage for every data
 * request, which also counts retransmissions across all devices. Each DeviceBootloader copies
 * progressSubscribers when it is constructed, so subscribers added afterwards only reach devices
 * created later. sendFlash walks the device list while progress threads may remove entries, which
 * the copy-on-write list allows.
 */
package com.belrarix.amm.bootload;

import com.belrarix.amm.bootload.msg.BootloadData;
import com.belrarix.amm.bootload.msg.BootloadRequestData;
import com.belrarix.amm.common.Tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BootloadingManager {

	private List<DeviceBootloader> bootloaders;
	private boolean autoFlash;
	/**
	 * Package-private so DeviceBootloader can copy it at construction.
	 */
	List<DeviceBootloader.IProgressSubscriber> progressSubscribers;
	private SystemTestType systemTestType;
	private int systemTestCounter;
	/**
	 * DeviceBootloader compares the counter against this target to decide how many data requests a
	 * system test alters.
	 */
	private int systemTestCounterTarget;
	private String version = "--.--.--";
	private int retransmissions;
	/**
	 * Starts at -1 so the first request, even at offset 0, is not counted as a retransmission.
	 */
	private long latestOffset;
	private boolean includeVersion = true;
	
	/**
	 * Holds the 8 header bytes followed by the image, without the version bytes; null until
	 * setFile reaches its reading step.
	 */
	byte[] fileArray;
	
	public enum FileStatus {
		Ok,
		NotFound,
		SizeError,
		CRCError,
		OtherError,
		ReadingError
	}
	
    public enum SystemTestType {
        SYS_TEST_NONE,
        SYS_TEST_SEQUENCE_ERROR,
        SYS_TEST_DATA_DROPOUT,
        SYS_TEST_DATA_INTERRUPT
    }
	
	public BootloadingManager(){
		bootloaders = new CopyOnWriteArrayList<DeviceBootloader>();
		progressSubscribers = new ArrayList<DeviceBootloader.IProgressSubscriber>();
		this.systemTestType = SystemTestType.SYS_TEST_NONE;
		this.systemTestCounter = 0;
		this.systemTestCounterTarget = 1;
		latestOffset = -1;
		retransmissions = 0;
	}
	
	public void removeDevices(){
		bootloaders.clear();
	}
	
	public boolean addBootloadDevice(DeviceBootloader db){
		if(this.bootloaders.contains(db))
			return false;
		
		return this.bootloaders.add(db);
	}
	
	/**
	 * The list is cleared first; on a duplicate the loop returns false and keeps the devices added
	 * before it.
	 */
	public boolean setDevices(Collection<DeviceBootloader> devices){
		
		bootloaders.clear();

		for(DeviceBootloader device:devices){
			if(bootloaders.contains(device))
				return false;
		
			if(!bootloaders.add(device))
				return false;
		}
	
		return true;
	}
	
	public FileStatus setFile(File file){
		// The status is advanced before each step, so an exception leaves the status of the step
		// that failed: OtherError while opening or reading the header, ReadingError while reading
		// the image.
		FileStatus status = FileStatus.NotFound;
		
		if(file.exists()){
			RandomAccessFile raf = null;
			
            try {
            	status = FileStatus.OtherError;
            	raf = new RandomAccessFile(file,"r");
            	long fileLength = raf.length();
            	
            	int verLength = 0;
            	if (includeVersion) {
            		verLength = 3;
            		byte[] ver = new byte[verLength];
            		raf.read(ver);
            		System.out.println("Ver:   0x" + Tools.toHexString(ver, 0, 1) + ", "
            				+ "0x" + Tools.toHexString(ver, 1, 1) + ", "
            				+ "0x" + Tools.toHexString(ver, 2, 1));
            		version = Tools.toHexString(ver, 0, 1) + "."
            				+ Tools.toHexString(ver, 1, 1) + "."
            				+ Tools.toHexString(ver, 2, 1);
            	}
            	
            	// Header: 4 bytes length, 2 bytes magic number, 2 bytes CRC16
            	byte[] blHeader = new byte[8];
            	raf.read(blHeader);
                
            	int len = Tools.getIntFromBytes(blHeader, 0, 4, true);
            	
            	System.out.println("File:  " + file.getAbsoluteFile());
            	System.out.println("Len:   " + len + " (0x" + Tools.toHexString(blHeader, 0, 4) + ")");
            	System.out.println("Magic: " + Tools.getIntFromBytes(blHeader, 4, 2, true) + " (0x" + Tools.toHexString(blHeader, 4, 2) + ")");
            	System.out.println("CRC16: " + Tools.getIntFromBytes(blHeader, 6, 2, true) + " (0x" + Tools.toHexString(blHeader, 6, 2) + ")");
            	
            	// The length field counts only the image bytes. Example: with the version included
            	// and len 1000, the file must be 1011 bytes, and fileArray becomes 1008 bytes.
            	if (len + verLength + 8 != raf.length()) {
            		status = FileStatus.SizeError;
            	}
            	else {
            		status = FileStatus.ReadingError;
                	
            		// Holds the header and the image, without the version bytes
            		this.fileArray = new byte[(int)(fileLength - verLength)];
            		System.arraycopy(blHeader, 0, this.fileArray, 0, blHeader.length);
            		
	                // Reading exactly len bytes from index 8 fills the array, since its length is
	                // len plus 8.
	                raf.readFully(this.fileArray,8,len);
	                status = FileStatus.Ok;
            	}
            } catch (FileNotFoundException e) {
	            e.printStackTrace();
            } catch (IOException e) {
	            e.printStackTrace();
            } finally {
            	if (raf != null) {
            		try {
            			raf.close();
            		} catch (IOException e) {
            			e.printStackTrace();
            		}
            	}
            }
		}
	
		return status;
	}
	
	public int getFileSize() {
		// The size includes the 8 header bytes, so request offsets and progress percentages are
		// measured against header and image together.
		return this.fileArray == null ? 0 : this.fileArray.length;
	}
	
	public String getVersion() {
		return this.version;
	}
	
	/**
	 * Tells devices to leave the downloading state by sending flashing start.
	 * Only devices that have been successfully updated are flashed.
	 */
	public void sendFlash(){
		sendFlash(false);
	}
	
	/**
	 * Tells devices to leave the downloading state by sending flashing start.
	 * Only devices that have been successfully updated are flashed.
	 * 
	 * @param forceFlash Also resend flash start to devices it was already sent to
	 */
	public void sendFlash(boolean forceFlash){
		// Each device's sendFlash sets StartFlashSent, so a later call without forceFlash skips
		// devices already flashed.
		for(DeviceBootloader db:this.bootloaders){
			if(db.status() == BootloadingStatus.Success ||
			   (forceFlash && db.status() == BootloadingStatus.StartFlashSent))
				db.sendFlash();
		}
	}
	
	public void autoFlash(boolean autoFlash){
		this.autoFlash = autoFlash;
	}
	
	public boolean autoFlash(){
		return this.autoFlash;
	}
	
	public void systemTestType(SystemTestType systemTestType){
		this.systemTestType = systemTestType;
	}
	
	public SystemTestType systemTestType(){
		return this.systemTestType;
	}
	
	public void systemTestCounterTarget(int target){
		// Setting a target restarts the count.
		this.systemTestCounter = 0;
		this.systemTestCounterTarget = target;
	}
	
	public int systemTestCounterTarget(){
		return this.systemTestCounterTarget;
	}
	
	public int systemTestCounter(){
		return this.systemTestCounter;
	}

	public int systemTestCounterInc(){
		// Returns the count from before the increment.
		return this.systemTestCounter++;
	}
	
	public int getRetransmissions() {
		return this.retransmissions;
	}
	
	public void setIncludeVersionInFile(boolean includeVer) {
		this.includeVersion = includeVer;
	}
	
	boolean populateDataMessage(BootloadRequestData request, BootloadData msg){
		boolean ok = request != null && msg != null && fileArray != null
				&& request.getOffset() >= 0 && request.getLength() >= 0 && request.getOffset() < fileArray.length;
		
		if(ok){
			// The lock covers the shared latestOffset and retransmissions, which requests from
			// different devices update.
			synchronized (fileArray) {
				byte[] buffer = new byte[(int)Math.min(request.getLength(), fileArray.length - request.getOffset())];
				System.arraycopy(fileArray, (int)request.getOffset(), buffer, 0, buffer.length);
				msg.setOffset(request.getOffset());
				msg.setData(buffer);
				ok = true;
				
				// Any request at or below the previous offset counts, whichever device sent it:
				// requests at 0, 64 and 64 count one retransmission.
				if (request.getOffset() <= latestOffset) {
					retransmissions += 1;
				}
				latestOffset = request.getOffset();
			}
		}
		
		return ok;
	}
	
	public boolean addProgressSubscriber(DeviceBootloader.IProgressSubscriber subscriber) {
		if (subscriber == null) return false;
		
		return this.progressSubscribers.add(subscriber);
	}
	
	public boolean removeProgressSubscriber(DeviceBootloader.IProgressSubscriber subscriber) {
		if (subscriber == null) return false;
		
		return this.progressSubscribers.remove(subscriber);
	}
	
	public boolean remove(DeviceBootloader db) {
		// Also called by the progress thread of a device that is auto-flashed.
		return this.bootloaders.remove(db);
	}
	

}
