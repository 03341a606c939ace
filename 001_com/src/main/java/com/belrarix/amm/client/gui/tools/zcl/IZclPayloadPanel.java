package com.belrarix.amm.client.gui.tools.zcl;

import com.belrarix.protocol.zigbee.resources.ManufacturerCode;
import com.belrarix.protocol.zigbee.zcl.resources.ZclClusterId;
import com.belrarix.protocol.zigbee.zcl.resources.ZclCommand;
import com.belrarix.protocol.zigbee.zcl.resources.ZclFrameControl;

/**
 * Implemented by ReadAttributesPanel, which keeps a single listener and rebuilds its attribute
 * choices in setZclParams.
 */
public interface IZclPayloadPanel
{
	/**
	 * attach a listener to panel event. 
	 * @param listener
	 */
	void setZclPayloadListener(IZclPayloadListener listener);
	
	/**
	 * set the header in order to properly configure the panel
	 */
	void setZclParams(ZclCommand zclCommand, ZclClusterId clusterId, ZclFrameControl.Direction direction, ManufacturerCode manufacturerCode);
}
