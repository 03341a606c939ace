package com.belrarix.amm.client.settings;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Points UserSettings at a settings file of a test folder, written in the tool's settings layout
 * with the given items: a class name, then the XML of its fields.
 */
public final class TestUserSettings {
	private static final String STAMP = "<saveTimestamp>2020-01-01 00:00:00.0 UTC</saveTimestamp>";

	private TestUserSettings() {
	}

	public static void use(File folder, String... classAndFields) throws IOException {
		File file = new File(folder, "settings.xml");
		if (classAndFields.length > 0) {
			StringBuilder xml = new StringBuilder("<usersettings>");
			for (int i = 0; i < classAndFields.length; i += 2) {
				xml.append("<setting>" + STAMP + "<itemObj class=\"" + classAndFields[i] + "\">" + classAndFields[i + 1] + "</itemObj></setting>");
			}
			Files.write(file.toPath(), (xml + STAMP + "</usersettings>").getBytes(StandardCharsets.UTF_8));
		}
		UserSettings.setSettingsFileName(null, file.getAbsolutePath(), false);
		UserSettings.reloadSettings();
	}
}
