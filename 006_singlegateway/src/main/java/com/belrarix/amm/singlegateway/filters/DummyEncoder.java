/*
 * ProtocolEncoder for a filter chain that is only meant to decode: encode writes nothing to the
 * output and only logs a warning for each object passed to it, and dispose has nothing to release.
 */
package com.belrarix.amm.singlegateway.filters;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DummyEncoder implements ProtocolEncoder {
	private static Logger log = LoggerFactory.getLogger(DummyEncoder.class);

	@Override
	public void dispose(IoSession session) throws Exception {
		
	}

	@Override
	public void encode(IoSession ses, Object obj, ProtocolEncoderOutput out) throws Exception {

		log.warn("This encoder should not be used for transmitting");
	}

}
