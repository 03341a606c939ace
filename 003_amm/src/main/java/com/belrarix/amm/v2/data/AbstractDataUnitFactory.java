package com.belrarix.amm.v2.data;

import com.belrarix.amm.v2.telegram.AMRTelegram;

/**
 *	Base class for data unit factories.
 *  A data unit factory can create data units from AMRTelegrams and
 *  vice versa. 
 */
public abstract class AbstractDataUnitFactory {

	public abstract AbstractDataUnit convertToDataUnit(byte[] data, int offset);
	
	public AbstractDataUnit convertToDataUnit(byte[] data) {
		return convertToDataUnit(data,  0);
	}

	public abstract byte[] convertFromDataUnit(AbstractDataUnit dataUnit);
		
	public AbstractDataUnit getDataUnitFromTelegram(AMRTelegram telegram) {
		AbstractDataUnit dataUnit = null;
		// Returns null for a null telegram or an empty data part. Otherwise parses from offset 0
		// of the telegram data.
		if(telegram != null && telegram.getDataLength() > 0)
			dataUnit = convertToDataUnit(telegram.getData());
		return dataUnit;
	}
}
