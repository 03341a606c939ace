/*
 * Adapts JMS delivery to an IGenericMessageListener. For each ObjectMessage, its command decides
 * whether the payload goes to message or, with the JMS correlation id, to statusUpdate. With no
 * listener set, every message is dropped. Non-object messages are logged and skipped, and a
 * JMSException is logged rather than thrown.
 */
package com.belrarix.amm.client;

import com.belrarix.amm.message.Command;
import com.belrarix.amm.message.MQTools;
import com.belrarix.amm.transport.GenericTelegramTransport;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericMessageRelay<T extends GenericTelegramTransport<?>> implements MessageListener {
	
	static private Logger log = LoggerFactory.getLogger(GenericMessageRelay.class);
		
	private IGenericMessageListener<T> messageListener;
	private String id;

	GenericMessageRelay() {
	}
	
	GenericMessageRelay(IGenericMessageListener<T> messageListener, String id) {
		setMessageListener(messageListener);
		this.id = id;
	}

	public void setMessageListener(IGenericMessageListener<T> messageListener) {
		this.messageListener = messageListener;
	}
	
	public String id() {
		return id;
	}
	
	public void id(String id) {
		this.id = id;
	}
	
	@Override
	public void onMessage(Message message) {
		if (messageListener == null) return;
		
		try {
			if (message instanceof ObjectMessage) {
				ObjectMessage objMsg = ObjectMessage.class.cast(message);				
				
				Command command = MQTools.getCommand(objMsg);

				Serializable obj = objMsg.getObject();
				
				// Commands other than these two are ignored.
				switch (command) {
					case TransmitTelegram: {
						T transport = objCast(obj);
						messageListener.message(transport);						
					}break;										
					case UpdateTelegramStatus: {
						T transport = objCast(obj);
						messageListener.statusUpdate(transport, message.getJMSCorrelationID());
					}break;
				}								
			} else {
				log.error("The received message was not a object message, but a " + message.getClass().getName());
				log.debug("Message Id: " + message.getJMSMessageID() + ", Reply To:" + message.getJMSReplyTo());
			}
		} catch (JMSException e) {
			log.warn("JMSException in onMessage()", e);
		}	
	}
	
	@SuppressWarnings("unchecked")
	T objCast(Object o) {
		T t = null;
		try {
			t = (T)o;			
		} catch (ClassCastException cce) {
			log.warn("Unsupported telegram transport type received: " + o);
		}
		
		return t;		
	}
}
