/*
 * Callback a payload panel calls with its wrapped records after each change.
 */
package com.belrarix.amm.client.gui.tools.zcl;

import com.belrarix.protocol.zigbee.zcl.IZclData;

public interface IZclPayloadListener
{
	public void zclPayloadUpdated(IZclData data);
}
