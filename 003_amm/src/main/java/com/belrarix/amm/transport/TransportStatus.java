package com.belrarix.amm.transport;

/**
 * Each constant carries a fixed error flag. Send, Transmission, Transmitted, Delivered, GotReply
 * and Received are the only non-error states.
 */
public enum TransportStatus {
    /**
     * Send is assigned to telegram transports that have not yet been processed by the manager. Typically indicates that
     * the telegram was assigned to the send queue.
     */
    Send(false),
    
    /**
     * The telegram transport is currently being sent.
     */
    Transmission(false),
    
    /**
     * The telegram transport was successfully sent to the networking hardware.
     */
    Transmitted(false),
    
    /**
     * Broadcasted telegrams use this status indicate that the telegram has also been acknowledged by the receiver. Other
     * telegrams may use send delivery status updates as well, should a sending entity require this.
     */
    Delivered(false),
    
    /**
     * The destination host has responded with a reply to a request or ping.
     */
    GotReply(false),
    
    /**
     * Indicates that the telegram used an invalid destination address.
     */
    InvalidDestination(true),
    
    /**
     * The destination host was not found in the table of known hosts.
     */
    DestinationNotFound(true),
    
    /**
     * An error was encountered during transmission.
     */
    TransmissionError(true),
    
    /**
     * There are too many outstanding telegrams in the transmit queue.
     */
    TooManyOutstandingTelegrams(true),
    
    /**
     * The telegram transport timed out during sending or waiting for acknowledgement of a request or ping.
     */
    DeliveryTimeout(true),
    
    /**
     * Returned when a telegram was received by the DAI network connection.
     */
    Received(false),
    
    /**
     * Basically any irrecoverable error within the DAI network connection.
     */
    UnknownError(true),
    
    /**
     * Returned by a DAI Network Connection when a telegram was sent to a destination type incompatible with the current transport implementation.
     */
    InvalidDestinationType(true);
    
    private boolean error;
    
    private TransportStatus(boolean error) {
    	this.error = error;
    }
    
    /**
     * True for every failure state, from InvalidDestination to InvalidDestinationType, but never
     * for Received.
     */
    public boolean isError() {
    	return this.error;
    }
}
