/*
 * Commands carried as their enum names in a JMS message's type by MQTools, so renaming a constant
 * changes what goes on the wire.
 */
package com.belrarix.amm.message;

import java.io.Serializable;

public enum Command implements Serializable {
	Unknown,
	Ping,
	PingReply,
	RemoteHostMonitoringRequest,
	RemoteHostMonitoringReply,
	RemoteHostStatus,
	RemoteHostStatusRequest,
	HostSubscriptionRequest,
	HostSubscriptionReply,
	HostListRequest,
	HostListReply,
	TransmitTelegram,
	UpdateTelegramStatus,
	TransmitAndSubscribe,
	AddRemoteHostRequest,
	AddRemoteHostReply;
}
