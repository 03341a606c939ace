/*
 * Lists cluster identifiers as enum values and resolves an integer identifier back to its value
 * through a map built on first use.
 */
package com.belrarix.zigbee.asdu;

import java.util.HashMap;
import java.util.Map;

public enum HAcluster {
    /**
     * Fallback that getByValue returns for any identifier not listed here.
     */
    Unknown(-1),
    Basic(0x0000),
    PowerConfiguration(0x0001),
    DeviceTemperatureConfiguration(0x0002),
    Identify(0x0003),
    Groups(0x0004),
    /**
     * 0x005 is simply the value 5, the same as 0x0005.
     */
    Scenes(0x005),
    OnOff(0x0006),
    OnOffSwitchConfiguration(0x0007),
    LevelControl(0x0008),
    Alarms(0x0009),
    BinaryInput(0x000F),
    IluminanceMeasurement(0x0400),
    IluminanceLevelSensing(0x0401),
    TemperatureMeasurement(0x0402),
    PressureMeasurement(0x0403),
    FlowMeasurement(0x0404),
    RelativeHumidityMeasurement(0x0405),
    OccupancySensing(0x0406),
    LightingColorControl(0x0300),
    PumpConfigurationAndControl(0x0200),
    Thermostat(0x0201),
    FanControl(0x0202),
    ThermostatUserInterfaceConfiguration(0x0204),
    ShadeConfiguration(0x0100),
    DoorLock(0x0101),
    WindowCovering(0x0102),
    IAS_ACE(0x0501),
    IAS_Zone(0x500),
    IAS_WD(0x502),
    Meter(0x0702);

    private int value;
    private static Map<Integer, HAcluster> valueMap = null;

    private HAcluster(int i) {
        value = i;
    }

    /**
     * Synchronized so that the lazy map is built only once even when first calls happen
     * concurrently; after that it is only read. Example: getByValue(0x0402) gives
     * TemperatureMeasurement, while getByValue(0x0010) gives Unknown.
     */
    public static synchronized HAcluster getByValue(int i) {
        if (valueMap == null) {
            valueMap = new HashMap<>();
            for (HAcluster v : values())
                valueMap.put(v.value, v);
        }
        HAcluster s = valueMap.get(i);
        return s != null ? s : Unknown;
    }

    public int value() {
        return value;
    }
}
