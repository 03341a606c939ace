/*
 * Decodes the two-byte body of a permit-joining management message: the first byte goes into a new
 * duration-info object and the second becomes a boolean flag. Encoding writes nothing and returns
 * false.
 */
package com.belrarix.zigbee.zdp;

import com.belrarix.amm.common.IByteSerializable;
import com.belrarix.zigbee.trustcenter.TrustCenterJoinPermitDurationInfo;

public class ZDPMgmtPermitJoining implements IByteSerializable {
	@Override
	public int byteCount() {
		return 2;
	}

	@Override
	public boolean setFromBytes(byte[] buff, int idx) {
		this.durationInfo = new TrustCenterJoinPermitDurationInfo();
		// There is no bounds check, so buff must hold two bytes from idx; otherwise an
		// ArrayIndexOutOfBoundsException is thrown.
		this.durationInfo.setFromByte(buff[idx++]);
		this.tcPolicyChange = false;
		// Only exactly 1 sets the flag; 0 and every other value leave it false.
		if (buff[idx++] == 1) {
			this.tcPolicyChange = true;
		}
		return true;
	}

	@Override
	public boolean insertAsBytes(byte[] buff, int idx) {
		return false;
	}

	public TrustCenterJoinPermitDurationInfo getDurationInfo() {
		return durationInfo;
	}

	public void setDurationInfo(TrustCenterJoinPermitDurationInfo durationInfo) {
		this.durationInfo = durationInfo;
	}

	public boolean isTcPolicyChange() {
		return tcPolicyChange;
	}

	public void setTcPolicyChange(boolean tcPolicyChange) {
		this.tcPolicyChange = tcPolicyChange;
	}

	private static final long serialVersionUID = 4963104322142060007L;

	private TrustCenterJoinPermitDurationInfo durationInfo;
	private boolean    tcPolicyChange;
}
