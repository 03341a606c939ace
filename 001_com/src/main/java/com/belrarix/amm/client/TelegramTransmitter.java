/*
 * Adapts an IProtocolPartTransmitter to the GenericTransmissionRepeater base class. The
 * constructor stores the transmitter and installs an IGenericTransmitter that reports each send as
 * a boolean instead of an exception.
 */
package com.belrarix.amm.client;

import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.IProtocolPartTransmitter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelegramTransmitter extends GenericTransmissionRepeater<IProtocolPart> {

    private IProtocolPartTransmitter transmitter;
    private static Logger log = LoggerFactory.getLogger(TelegramTransmitter.class);

    public TelegramTransmitter(IProtocolPartTransmitter mt) {
        transmitter = mt;
        setTransmitter(new IGenericTransmitter<IProtocolPart>() {
            @Override
            public boolean transmit(IProtocolPart obj) {
                boolean res = false;
                try {
                    transmitter.transmit(obj);
                    res = true;
                } catch (Exception e) {
                    log.warn("Transmit error occurred", e);
                }
                return res;
            }
        });
    }

    @Override
    public boolean transmit(IProtocolPart obj, int repetitionCount, int repetitionIntervalMillis) {
        // Adds no behaviour of its own; the part and both repetition arguments go unchanged to the
        // base class.
        return super.transmit(obj, repetitionCount, repetitionIntervalMillis); 
    }
}
