/*
 * Maps one-byte command codes to named constants and formats them for display. The lookup table is
 * built lazily on the first call to `getAMRCommand` and returns null for any unlisted code. Both
 * `toString` helpers go through that lookup, and they print `UNKNOWN` when it fails.
 */
package com.belrarix.amm.v2.telegram;

import com.belrarix.amm.common.Tools;

import java.util.HashMap;

public enum AMRCommand {
    UNKNOWN(0x00),
    REQUEST_EVENT_LOG(0x01),
    REQUEST_CLEAR_EVENT_LOG(0x02),
    REQUEST_CHANGES_INTERVAL(0x10),
    REQUEST_EVENT_AND_METER_LOG_STATUS(0x11),
    REQUEST_METER_LOGS_DATES(0x12),
    REQUEST_METER_LOG(0x13),
    REPORT_METER_VALUES(0x14),
    REQUEST_CLEAR_FLASH_PAGES(0x30),
    GATEWAY_PROTOCOL_ERROR(0x40),
    DEVICE_ALARM(0x50),
    CALIBRATION_HANDLING(0x51),
    REQUEST_SERVER_SETUP(0x60),
    REQUEST_SERVER_SETUP_COMPLETE(0x61),
    REQUEST_SYSTEM_COMMANDS(0x62),
    START_AND_GET_BOOT_FOR_Z_METER(0x65),
    START_AND_GET_BOOT_FOR_COORDINATOR(0x66),
    START_AND_GET_BOOT_FOR_GATEWAY(0x67),
    BOOTLOADING_ENDED(0x68),
    TESTTOOL_FLASH_READ_WRITE(0x69),
    ZCOORDINATOR_MESSAGES(0x7a);

    private byte value;
    private static HashMap<Byte, AMRCommand> knownValues = null;

    AMRCommand(int value) {
        this.value = (byte) value;
    }

    public byte value() {
        return value;
    }

    /**
     * Builds the table on first use. Every code here is below 0x80, so the byte keys match the
     * plain byte values passed in.
     */
    public static AMRCommand getAMRCommand(byte amr_command) {
        if (knownValues == null) {
            knownValues = new HashMap<Byte, AMRCommand>();
            for (AMRCommand _v : AMRCommand.values()) {
                knownValues.put(_v.value(), _v);
            }
        }

        return knownValues.get(amr_command);
    }

    /**
     * Null becomes `UNKNOWN`, so the text always has the form "(0x" + the hex of one byte from
     * Tools + ") " + the constant name, using code 0x13 with `REQUEST_METER_LOG`, for example.
     */
    public static String toString(AMRCommand action) {
        if (action == null) {
            action = AMRCommand.UNKNOWN;
        }
        return "(0x" + Tools.toHexString(Tools.intToBytes(action.value(), 1, true)) + ") " + action.name();
    }

    public static String toString(Integer action) {
        // `byteValue` keeps only the low 8 bits, so 0x113 is looked up as 0x13. A null Integer
        // throws `NullPointerException` here.
        return toString(AMRCommand.getAMRCommand(action.byteValue()));
    }
}
