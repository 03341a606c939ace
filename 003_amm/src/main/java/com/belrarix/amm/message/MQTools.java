/*
 * Static helpers that put a Command, an originator id and a correlation id onto JMS messages and
 * read the first two back. Setters report failure through a false return or a log entry instead of
 * throwing.
 */
package com.belrarix.amm.message;

import java.util.concurrent.atomic.AtomicLong;

import javax.jms.JMSException;
import javax.jms.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MQTools {
	private static Logger log = LoggerFactory.getLogger(MQTools.class);
	/**
	 * Seeded with the time at class load and only incremented, so ids from one process are
	 * distinct and rising.
	 */
	private static AtomicLong correlationId = new AtomicLong(System.currentTimeMillis());

	/**
	 * 
	 * @param command
	 * @param message
	 * @return
	 */
	public static boolean setCommand(Command command, Message message) {
		if (command == null || message == null)
			return false;
		boolean ok = false;
		try {
			message.setJMSType(command.toString());
			ok = true;
		} catch (JMSException e) {
			log.error("An JMSException occured while setting the type of message", e);
		}
		return ok;
	}
	
	public static Command getCommand(Message message) {
		Command command = Command.Unknown;
		
		try {
			final String jmsType = message.getJMSType();
			// valueOf throws on an unmatched name, which is caught below, so any unknown type
			// leaves the result Unknown.
			if (jmsType != null && Command.valueOf(jmsType) != null) {
				command = Command.valueOf(jmsType);
			}
		} catch (Exception e) {
			log.error("A(n) " + e.getClass().getName() + " occured while getting the message command", e);
		}
		return command;
	}
	
	public static String getOriginatorId(Message message) {
		try {
			return message.getStringProperty("OriginatorId");
		} catch (JMSException e) {
			// A read failure returns null, the same as an absent property.
			return null;
		}
	}
	
	public static boolean setOriginatorId(Message message, String id) {
		if (message == null || id == null)
			return false;
		boolean success = false;
		try {
			message.setStringProperty("OriginatorId", id);
			success = true;
		} catch (JMSException e) {
		}
		return success;
	}
	
	public static void setNextCorrelationId(Message message) {
		try {
			if (message != null)
				message.setJMSCorrelationID(nextCorrelationId());
		} catch (JMSException e) {
			log.error("An JMSException occured while setting a correlation id!", e);
		}
	}
	
	
	public static String nextCorrelationId() {
		return Long.toString(correlationId.incrementAndGet());
	}
}
