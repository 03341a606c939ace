package com.belrarix.protocol.zigbee.zcl.resources;

/**
 * The parts of the frame control byte of a ZCL frame (ZigBee Cluster Library, as the 002
 * ZclHeader reads it): bits 0-1 the frame type, bit 2 manufacturer specific, bit 3 the direction,
 * bit 4 disable default response.
 */
public final class ZclFrameControl {

	/** Bits 0-1: whether the command is one of all clusters or one of the frame's cluster. */
	public enum FrameType {
		ProfileWide(0x00),
		ClusterSpecific(0x01);

		private final int value;

		private FrameType(int value) {
			this.value = value;
		}

		public int value() {
			return value;
		}
	}

	/** Bit 3: who sends the frame; None stands for a command sent either way. */
	public enum Direction {
		client2server(0x00),
		server2client(0x01),
		None(-1);

		private final int value;

		private Direction(int value) {
			this.value = value;
		}

		public int value() {
			return value;
		}

		/**
		 * @return the other direction; None for None
		 */
		public Direction opposite() {
			return this == client2server ? server2client : this == server2client ? client2server : None;
		}
	}

	private ZclFrameControl() {
	}
}
