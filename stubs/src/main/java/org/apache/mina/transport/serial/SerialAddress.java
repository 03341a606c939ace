/*
 * Stand-in for the serial port address of MINA's serial transport (mina-transport-serial), which
 * no package registry serves. It holds what the project's code passes: the port name and its line
 * settings, used by the stand-in SerialConnector to open the port through nrjavaserial.
 */
package org.apache.mina.transport.serial;

import java.net.SocketAddress;

/**
 * A serial port and its line settings.
 */
public class SerialAddress extends SocketAddress {
	private static final long serialVersionUID = 1L;

	/** Data bits per character. */
	public enum DataBits {
		DATABITS_8(8);

		final int bits;

		private DataBits(int bits) {
			this.bits = bits;
		}
	}

	/** Stop bits per character. */
	public enum StopBits {
		BITS_1(1), BITS_2(2);

		final int bits;

		private StopBits(int bits) {
			this.bits = bits;
		}
	}

	/** The parity bit. */
	public enum Parity {
		NONE, EVEN
	}

	/** Flow control. */
	public enum FlowControl {
		NONE
	}

	private final String name;
	private final int bauds;
	private final DataBits dataBits;
	private final StopBits stopBits;
	private final Parity parity;
	private final FlowControl flowControl;

	public SerialAddress(String name, int bauds, DataBits dataBits, StopBits stopBits, Parity parity, FlowControl flowControl) {
		this.name = name;
		this.bauds = bauds;
		this.dataBits = dataBits;
		this.stopBits = stopBits;
		this.parity = parity;
		this.flowControl = flowControl;
	}

	public String getName() {
		return name;
	}

	public int getBauds() {
		return bauds;
	}

	public DataBits getDataBits() {
		return dataBits;
	}

	public StopBits getStopBits() {
		return stopBits;
	}

	public Parity getParity() {
		return parity;
	}

	public FlowControl getFlowControl() {
		return flowControl;
	}

	@Override
	public String toString() {
		return name + " " + bauds + " " + dataBits + " " + stopBits + " " + parity + " " + flowControl;
	}
}
