/*
 * Lists the message commands: Unknown, then request and reply pairs for ping, host monitoring,
 * subscription and host listing.
 */
package com.belrarix.amm.message;

import java.io.Serializable;

public enum Command implements Serializable {
    Unknown,
    Ping, PingReply,
    RemoteHostMonitoringRequest, RemoteHostMonitoringReply,
    RemoteHostStatus,
    HostSubscriptionRequest, HostSubscriptionReply,
    HostListRequest, HostListReply,
    TransmitTelegram, UpdateTelegramStatus, TransmitAndSubscribe,
}
