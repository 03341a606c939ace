package com.belrarix.protocol.zigbee.devutil.resources;

/**
 * The clusters of the Belrarix utility profile (0xC0C9). BootloadCluster (0x0001) and
 * BackendAccessCluster (0x0004) have the ids 002's ZigBeeDeviceProxy and ZigBeeInterPANModemProxy
 * send on; the other ids have no byte reference.
 */
public enum BelrarixUtilityClusterId {
	BootloadCluster(0x0001),
	DebugCluster(0x0002),
	SoftwareNameAndVersion(0x0003),
	BackendAccessCluster(0x0004),
	NetworkDiagnosticsCluster(0x0005),
	Unknown(-1);

	private final int value;

	private BelrarixUtilityClusterId(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}

	/**
	 * @return the cluster with the id, or Unknown
	 */
	public static BelrarixUtilityClusterId valueOf(int clusterId) {
		for (BelrarixUtilityClusterId id : values()) {
			if (id.value == clusterId) {
				return id;
			}
		}
		return Unknown;
	}
}
