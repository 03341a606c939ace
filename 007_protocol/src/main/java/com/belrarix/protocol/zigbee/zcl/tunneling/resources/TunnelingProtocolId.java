package com.belrarix.protocol.zigbee.zcl.tunneling.resources;

/**
 * The protocols a tunnel carries (Smart Energy specification, tunneling cluster). SmartAMM, the
 * SmartAMM telegrams the tunneling transmitter wraps, has no reference: it takes 200, the first id
 * the specification leaves to manufacturers.
 */
public enum TunnelingProtocolId {
	DLMS_COSEM(0),
	IEC_61107(1),
	ANSI_C12(2),
	M_BUS(3),
	SML(4),
	ClimateTalk(5),
	SmartAMM(200);

	private final int value;

	private TunnelingProtocolId(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}
}
