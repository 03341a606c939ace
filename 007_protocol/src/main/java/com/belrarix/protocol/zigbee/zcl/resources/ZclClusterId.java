package com.belrarix.protocol.zigbee.zcl.resources;

import com.belrarix.protocol.zigbee.devutil.resources.BelrarixUtilityClusterId;

/**
 * The ZCL clusters of the Home Automation and Smart Energy profiles (ZigBee Cluster Library and
 * Smart Energy specification ids, as the 002 SEcluster has them), and the clusters of the Belrarix
 * utility profile that carry ZCL frames, which have the ids of {@link BelrarixUtilityClusterId}.
 * KamstrupMfgSpecific is a manufacturer specific cluster (0xFC00 to 0xFFFF); no reference for its
 * id is at hand, 0xFC00 stands in for it. None stands for the commands of all clusters.
 */
public enum ZclClusterId {
	Unknown(-1),
	None(-2),
	Basic(0x0000),
	Identify(0x0003),
	Groups(0x0004),
	OnOff(0x0006),
	Alarms(0x0009),
	Time(0x000A),
	OtaUpgrade(0x0019),
	Price(0x0700),
	DemandResponseAndLoadControl(0x0701),
	Metering(0x0702),
	Messaging(0x0703),
	SeTunneling(0x0704),
	PrePayment(0x0705),
	KamstrupMfgSpecific(0xFC00),
	BelrarixDebug(BelrarixUtilityClusterId.DebugCluster),
	BelrarixNetworkDiagnostics(BelrarixUtilityClusterId.NetworkDiagnosticsCluster);

	private final int value;
	/** The cluster of the Belrarix utility profile, or null for a ZCL profile cluster. */
	private final BelrarixUtilityClusterId utilityCluster;

	private ZclClusterId(int value) {
		this.value = value;
		this.utilityCluster = null;
	}

	private ZclClusterId(BelrarixUtilityClusterId utilityCluster) {
		this.value = utilityCluster.value();
		this.utilityCluster = utilityCluster;
	}

	public int value() {
		return value;
	}

	/**
	 * @return the cluster of the Home Automation or Smart Energy profile with the id, or Unknown
	 */
	public static ZclClusterId valueOf(int clusterId) {
		for (ZclClusterId id : values()) {
			if (id.value == clusterId && id.utilityCluster == null && clusterId >= 0) {
				return id;
			}
		}
		return Unknown;
	}

	/**
	 * @return the cluster of the Belrarix utility profile, or Unknown if that cluster carries no ZCL
	 *         frames
	 */
	public static ZclClusterId valueOf(BelrarixUtilityClusterId utilityCluster) {
		for (ZclClusterId id : values()) {
			if (id.utilityCluster != null && id.utilityCluster == utilityCluster) {
				return id;
			}
		}
		return Unknown;
	}

	/**
	 * @return whether this is a cluster, rather than Unknown or None
	 */
	public boolean isCluster() {
		return value >= 0;
	}
}
