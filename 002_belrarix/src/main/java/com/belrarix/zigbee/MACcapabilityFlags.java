/*
 * Decodes one MAC capability byte into six boolean flags read through getters.
 */
package com.belrarix.zigbee;

import com.belrarix.amm.common.IByteSerializable;

public class MACcapabilityFlags implements IByteSerializable
{
	private static final long serialVersionUID = 702551792609801L;

	private boolean alternatePanCoordinator = false;
	private boolean deviceType = false;
	private boolean powerSource = false;
	private boolean rxOnIdle = false;
	private boolean securityCapability = false;
	private boolean allocateAddress = false;
	
	public boolean getAlternatePanCoordinator() { return this.alternatePanCoordinator; }
	
	public boolean getDeviceType() { return this.deviceType; }
	
	public boolean getPowerSource() { return this.powerSource; }
	
	public boolean getRxOnIdle() { return this.rxOnIdle; }
	
	public boolean getSecurityCapability() { return this.securityCapability; }
	
	public boolean getAllocateAddress() { return this.allocateAddress; }
	
	/**
	 * setFromBytes always returns true, so this never returns null; a null array or a pos past its
	 * end throws instead.
	 */
	public static MACcapabilityFlags unmarshall(byte[] bytes, int pos)
	{
		MACcapabilityFlags macCapabilityFlags = new MACcapabilityFlags();
		
		return macCapabilityFlags.setFromBytes(bytes, pos) ? macCapabilityFlags : null;
	}
	
	@Override
	public int byteCount()
	{
		return 1;
	}
	
	@Override
	public boolean setFromBytes(byte[] bytes, int pos)
	{
		// Bits 0x10 and 0x20 are not read. Flags are only ever set, never cleared, so decoding a
		// second byte into the same instance keeps earlier true flags. For example, 0x8E sets
		// deviceType, powerSource, rxOnIdle and allocateAddress.
		if ((bytes[pos] & 0x01) > 0)
			this.alternatePanCoordinator = true;
		
		if ((bytes[pos] & 0x02) > 0)
			this.deviceType = true;
		
		if ((bytes[pos] & 0x04) > 0)
			this.powerSource = true;
		
		if ((bytes[pos] & 0x08) > 0)
			this.rxOnIdle = true;
		
		if ((bytes[pos] & 0x40) > 0)
			this.securityCapability = true;
		
		if ((bytes[pos] & 0x80) > 0)
			this.allocateAddress = true;
		
		return true;
	}
	
	@Override
	public boolean insertAsBytes(byte[] bytes, int pos)
	{
		// Serializing the flags is not supported
		return false;
	}
}
