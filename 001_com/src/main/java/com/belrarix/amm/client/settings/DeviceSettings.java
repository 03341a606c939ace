package com.belrarix.amm.client.settings;

/**
 * One polled device in the list {@link PollDevices} keeps in the user settings.
 */
public class DeviceSettings {
}
