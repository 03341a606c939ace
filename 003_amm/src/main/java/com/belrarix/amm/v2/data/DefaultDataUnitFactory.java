/*
 * Decodes a packet into the matching AbstractDataUnit subclass and encodes a unit back into bytes.
 * convertToDataUnit reads the type code at pos, resolves it through DataType, creates the class by
 * reflection and lets the new instance parse the bytes from pos, type field included. An exception
 * while creating or filling the unit is logged and yields null.
 */
package com.belrarix.amm.v2.data;

import com.belrarix.amm.common.Tools;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DataUnitFactory that picks the data unit class from the data type in the bytes.
 */
public class DefaultDataUnitFactory extends AbstractDataUnitFactory {

	private static Logger log = LoggerFactory.getLogger(DefaultDataUnitFactory.class);
	
	@Override
	public AbstractDataUnit convertToDataUnit(byte[] packet, int pos) {
		
		AbstractDataUnit dataUnit = null;
		
		int dataType = Tools.getIntFromBytes(packet, pos, AbstractDataUnit.LENGTH_DATATYPE, true);
		DataType dt = DataType.getDataType(dataType);
		Class<? extends AbstractDataUnit> dataClass = dt.myClass();
		if (dataClass!=null) {
			try {
				dataUnit = dataClass.newInstance();
				// The unit is given every byte from pos to the end of the packet.
				int len = packet.length-pos;
				dataUnit.fillFromBytes(packet, pos, len);
			} catch  (InstantiationException e) {
				log.error("InstantiationException caught in convertToDataUnit: {}", e.getMessage());
				log.debug("Error converting data unit", e);
				dataUnit=null;
			} catch (IllegalAccessException e) {
				log.error("IllegalAccessException caught in convertToDataUnit: "
						+ e.getMessage());
				log.debug("Error converting data unit", e);
				dataUnit=null;
			} catch (Exception e) {
				log.warn("Error decoding data unit type: {}, from bytes : {} ", dataClass.getName(), Tools.toHexString(packet));
				dataUnit=null;
			}
		}
		return dataUnit;
	}

	@Override
	public byte[] convertFromDataUnit(AbstractDataUnit dataUnit) {
		byte[] packet = null;

		if (dataUnit != null) {
			packet = dataUnit.getBytes();
		}
		// Callers always get an array, which is empty when the unit is null or produced no bytes.
		if (packet==null)
			packet = new byte[0];
		return packet;
	}

}
