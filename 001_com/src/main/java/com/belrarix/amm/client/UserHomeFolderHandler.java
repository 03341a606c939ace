/*
 * Resolves a folder under the user.home system property, creating it if absent, and returns it as
 * a File; the default name is USER_HOME_FOLDER.
 */
package com.belrarix.amm.client;

import com.belrarix.amm.common.Tools;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A utility class to handle the application user home folder
 */
public class UserHomeFolderHandler {

    private static Logger log = LoggerFactory.getLogger(UserHomeFolderHandler.class);

    public static final String USER_HOME_FOLDER = ".smartammutil";

    public static File getDefaultUserHomeFolder() {
        return getUserHomeFolder(USER_HOME_FOLDER);
    }

    /**
     * Returns null when user.home is null or empty. Otherwise it returns the File whether or not
     * mkdirs succeeded.
     */
    public static File getUserHomeFolder(String userHomeFolderName) {

        String userHome = System.getProperty("user.home");
        File fldr = null;
        if (!Tools.isNullOrEmpty(userHome)) {
            String fldrName;
            // Avoids a doubled separator when user.home already ends in one: "/home/u/" and
            // "/home/u" both give "/home/u/.smartammutil".
            if (userHome.endsWith(File.separator)) {
                fldrName = userHome + userHomeFolderName;
            } else {
                fldrName = userHome + File.separator + userHomeFolderName;
            }
            fldr = new File(fldrName);
            // mkdirs also creates any missing parent folders.
            if (!fldr.exists() && fldr.mkdirs()) {
                log.info("Creating folder user home folder: " + fldrName);
            } else {
                log.debug("User home folder already exists: " + fldrName);
            }
        }
        log.debug("User home folder set to : " + userHomeFolderName);

        return fldr;
    }
}
