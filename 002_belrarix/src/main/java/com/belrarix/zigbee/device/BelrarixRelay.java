package com.belrarix.zigbee.device;

import com.belrarix.zigbee.asdu.ASDUInFrame;

/**
 * The Class BelrarixRelay is a proxy for a Belrarix relay.
 */
public class BelrarixRelay extends ZigBeeDeviceProxy {

    /* (non-Javadoc)
     * @see com.belrarix.zigbee.device.ZigBeeDeviceProxy#receive(com.belrarix.zigbee.asdu.ASDUInFrame)
     */
    @Override
    public void receive(ASDUInFrame frame) {
    	
    	// Adds no relay-specific handling, so frames get exactly the base proxy behaviour.
    	super.receive(frame);

    }

}
