package com.belrarix.protocol.test;

import java.nio.charset.StandardCharsets;

import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.zigbee.devutil.resources.BelrarixUtilityClusterId;
import com.belrarix.protocol.zigbee.modem.genericdata.GenericDataOutMessage;
import com.belrarix.zigbee.asdu.ProfileIDs;

/**
 * Answers a generic data out on the software name and version cluster of the Belrarix utility
 * profile with the name and version of the simulating software as ASCII text, the title and
 * version of this package's manifest ("n/a" without one); for a failure response with no data.
 * The project has no byte reference for the cluster's data; text alone is the plainest layout.
 */
public class SwNameAndVersionResponseSimulator extends AbstractResponseSimulator {

	public SwNameAndVersionResponseSimulator(SimulatorState state, IProtocolPart response) {
		super(state, response);
	}

	@Override
	protected IProtocolPart respond(IProtocolPart request, boolean success) {
		if (!(request instanceof GenericDataOutMessage) || ((GenericDataOutMessage) request).getProfileId() != ProfileIDs.BelrarixUtility
				|| ((GenericDataOutMessage) request).getClusterId() != BelrarixUtilityClusterId.SoftwareNameAndVersion.value()) {
			return null;
		}
		Package own = getClass().getPackage();
		String name = own.getImplementationTitle() == null ? getClass().getSimpleName() : own.getImplementationTitle();
		String version = own.getImplementationVersion() == null ? "n/a" : own.getImplementationVersion();
		return DefaultProtocolPart.raw(success ? (name + " " + version).getBytes(StandardCharsets.US_ASCII) : new byte[0]);
	}
}
