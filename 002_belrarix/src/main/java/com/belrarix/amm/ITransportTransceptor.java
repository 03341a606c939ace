/*
 * Joins receiver registration and transport sending in one type.
 */
package com.belrarix.amm;

public interface ITransportTransceptor extends ITransportReceptor,ITransportTransmitter {
	
}
