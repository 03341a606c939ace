package com.belrarix.amm.protocol.configuration;

import com.belrarix.amm.common.Tools;
import com.belrarix.amm.protocol.AbstractCommandMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration messages carry a one-byte command code taken from ConfigurationCommand.
 */
public abstract class AbstractConfigurationMessage extends AbstractCommandMessage {
	private static final long serialVersionUID = 1L;
	private static Logger log = LoggerFactory.getLogger(AbstractConfigurationMessage.class);
	
	public AbstractConfigurationMessage() {
		
	}
	
	/**
	 * Constructs an AbstractConfigurationMessage.
	 * Prepares it to be set to bytes using {@link #setFromBytes(byte[], int)}.<BR>
	 * Is used as indication to other constructors than the default constructor.
	 * @param buffer
	 * @param offset
	 */
	public AbstractConfigurationMessage(byte[] buffer, int offset){
		setFromBytes(buffer, offset);
	}
	
	public abstract ConfigurationCommand configurationCommand();
	public abstract int lengthWOCommand();
	
	@Override
	public int command() {
		return configurationCommand().toInt();
	}

	@Override
	public int commandLength() {
		// configuration commands are 1 byte long: 
		return 1;
	}

	/**
	 * Picks the message class from the byte at offset and decodes into a new instance. Returns
	 * null for an unknown code, an IllegalArgumentException while decoding or a false result from
	 * setFromBytes.
	 */
	static public AbstractConfigurationMessage getFrombuffer(byte[] buffer, int offset){
		ConfigurationCommand cc;
		AbstractConfigurationMessage acm = null;
		
		cc = ConfigurationCommand.valueOf(buffer[offset]);
		if(cc != null){
			Class<? extends AbstractConfigurationMessage> cls = cc.getMessageClass();
			if(cls != null){
				try {
					// Every message class needs an accessible no-argument constructor for
					// newInstance.
					acm = cls.newInstance();
					if (!acm.setFromBytes(buffer, offset))
						acm = null;
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException x){
					acm = null;
					log.warn("Illegal parameters was passed to setFromBytes: buffer.len: "+
							(buffer == null ? 0 : buffer.length)
							+", offset: "+offset+",buffer: "+Tools.toHexString(buffer) );
				}
			}
		}
		return acm;
	}
}
