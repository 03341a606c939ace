/*
 * Keeps named external files as a map from name to absolute path, stored as one object in the user
 * settings. loadRepos reads that object. getFile turns a stored path into a File, or null for an
 * unknown name. promptUserForFile lets the user pick the file, records it and saves the whole
 * object back with UserSettings.set.
 */
package com.belrarix.amm.client.file;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFileChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.belrarix.amm.client.settings.UserSettings;

/**
 * The external files, kept in the user settings: a name and the path of its file.
 */
public class ExternalFileRepos implements IExternalFileRepos {
	private static Logger log = LoggerFactory.getLogger(ExternalFileRepos.class);

	private Map<String, String> files = new HashMap<>();

	/**
	 * @return the repository as the user settings hold it
	 */
	public static IExternalFileRepos loadRepos() {
		ExternalFileRepos repos = UserSettings.get(ExternalFileRepos.class, true);
		// A null map from the settings is replaced so getFile and put never meet null.
		if (repos.files == null) {
			repos.files = new HashMap<>();
		}
		return repos;
	}

	@Override
	public File getFile(String name) {
		String path = files.get(name);
		return path == null ? null : new File(path);
	}

	@Override
	public boolean promptUserForFile(String name, boolean directory) {
		// Without a display no dialog can open, so nothing is stored.
		if (GraphicsEnvironment.isHeadless()) {
			log.warn("No display to ask for the file of [{}]", name);
			return false;
		}
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle("Select " + name);
		chooser.setFileSelectionMode(directory ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
		if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
			return false;
		}
		// A name already kept is overwritten with the new path.
		files.put(name, chooser.getSelectedFile().getAbsolutePath());
		return UserSettings.set(this);
	}
}
