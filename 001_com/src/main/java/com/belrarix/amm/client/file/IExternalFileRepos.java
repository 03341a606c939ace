package com.belrarix.amm.client.file;

import java.io.File;

/**
 * Files a script names by a name of its own, such as a production database file, kept where the
 * user put them.
 */
public interface IExternalFileRepos {

	/**
	 * @return the file kept under the name, or null
	 */
	public File getFile(String name);

	/**
	 * Asks the user for the file of the name and keeps it.
	 * @param directory true for a folder, false for a file
	 * @return whether the user chose one
	 */
	public boolean promptUserForFile(String name, boolean directory);
}
