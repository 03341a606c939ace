package com.belrarix.protocol.amm;

/**
 * The first version (0) of the transport: as {@link GenericTelegramTransportVer01} without
 * initiator, transaction id and metadata.
 */
public class GenericTelegramTransportVer00 extends GenericTelegramTransportVer01 {
	private static final long serialVersionUID = 1L;

	public GenericTelegramTransportVer00() {
		super("Generic Telegram Transport Ver00", 0);
	}
}
