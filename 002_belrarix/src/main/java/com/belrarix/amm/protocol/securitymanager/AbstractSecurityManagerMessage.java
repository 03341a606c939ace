package com.belrarix.amm.protocol.securitymanager;

import com.belrarix.amm.common.Tools;
import com.belrarix.amm.protocol.AbstractCommandMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for security manager messages: a one-byte command code followed by a body whose size each
 * subclass reports.
 */
public abstract class AbstractSecurityManagerMessage extends AbstractCommandMessage {

	private static final long serialVersionUID = 1L;
	
	private static Logger log = LoggerFactory.getLogger(AbstractSecurityManagerMessage.class);

	public AbstractSecurityManagerMessage() {
		super();
	}

	public AbstractSecurityManagerMessage(byte[] buffer, int offset) {
		setFromBytes(buffer, offset);
	}

	@Override
	public abstract int lengthWOCommand();

	@Override
	public int command() {
		return securityManagerCommand().toInt();
	}

	@Override
	public int commandLength() {
		return 0x01;
	}

	public abstract SecurityManagerCommand securityManagerCommand();

	
	/**
	 * Parse any byte buffer and populate a security manager message from it.
	 * @param buffer The buffer.
	 * @param offset Offset in bytes into the buffer
	 * @return the message or null if the buffer didn't contain a recognised command.
	 */
	public static AbstractSecurityManagerMessage getFrombuffer(byte[] buffer, int offset) {
		AbstractSecurityManagerMessage msg = null;

		// The command is the byte at offset, so offset must index into buffer; an unrecognised
		// byte makes this method return null.
		SecurityManagerCommand messageCommand = SecurityManagerCommand.valueOf(buffer[offset]);

		if (messageCommand != null) {
			Class<? extends AbstractSecurityManagerMessage> msgClass = messageCommand.getMessageClass();
			if (msgClass != null) {
				try {
					// Each message class registered in SecurityManagerCommand needs a public
					// no-argument constructor.
					msg = msgClass.newInstance();
					if (!msg.setFromBytes(buffer, offset))
						msg = null;
					
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					// A message whose body fails to parse is discarded rather than returned half
					// populated.
					msg = null;
					log.warn("Illegal parameters was passed to setFromBytes: buffer.len: " + (buffer == null ? 0 : buffer.length) + ", offset: " + offset + ",buffer: " + Tools.toHexString(buffer));
				}
			}
		}
		return msg;
	}
}
