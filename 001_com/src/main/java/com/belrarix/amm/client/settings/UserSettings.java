package com.belrarix.amm.client.settings;

import com.belrarix.amm.client.version.UpgradeAndVersionTool;

import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Singleton UserSettings. Reads and writes settings objects through a {@link SettingsEnhanced} store.
 * When requested, a non-release version of this software uses a separate "Internal" settings file,
 * so that the debug and the released version do not share their settings.
 *
 */
public class UserSettings {
    private static Logger log = LoggerFactory.getLogger(UserSettings.class);

    private SettingsEnhanced settings;

    private String userHome;

    /**
     * Holder class: the instance is created on the first call to instance(). Class initialisation
     * makes that creation happen only once, even with concurrent callers.
     */
    private static class Singleton {
        static UserSettings INSTANCE = new UserSettings();
    }
    private static UserSettings instance() {
        return Singleton.INSTANCE;
    }

    private String settingsFile = null;
    /**
     * The lock is reentrant. A thread holding the write lock can take it again (ensureLoadSettings
     * inside the public methods) and can also take the read lock (get inside get with autocreate).
     * A thread holding only the read lock must not ask for the write lock, because that request
     * blocks forever.
     */
    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();

    //Prevent instantiation
    private UserSettings() {
    }

    private static void getWriteLock() {
        instance().rwLock.writeLock().lock();
    }

    private static void releaseWriteLock() {
        instance().rwLock.writeLock().unlock();
    }

    private static void getReadLock() {
        instance().rwLock.readLock().lock();
    }

    private static void releaseReadLock() {
        instance().rwLock.readLock().unlock();
    }

    /**
     * Starts a thread that takes the write lock and ends without releasing it. The lock then stays
     * held, so every later lock request from any other thread blocks. Returns once running reads
     * and writes have finished. Must not be called from a thread that holds the lock, or the wait
     * never ends.
     */
    public static void shutdown() {
        Thread newThread = new Thread(new Runnable() {
            public void run() {
                log.debug("Shutting down UserSettings - waiting to take write lock before shutdown to prevent starting a write");
                getWriteLock();
            }
        }, "UserSettings shutdown thread");

        newThread.start();
        while (newThread.isAlive()) {
            log.debug("Waiting for UserSettings shutdown thread to finish");
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                // Interruption is only logged; the loop keeps waiting until the lock is taken.
                log.warn("Interrupted in UserSettings shutdown thread", ex);
            }
        }
    }

    public static void setSettingsFileName(String fileName, boolean renameInternalFile) {
        setSettingsFileName(null, fileName, renameInternalFile);
    }

    /**
     * With renameInternalFile on a non-release build, "user.xml" and "user" both become
     * "userInternal.xml"; otherwise "user" becomes "user.xml". Only the name changes: an already
     * loaded settings object stays in use until reloadSettings. A null fileName throws
     * NullPointerException.
     */
    public static void setSettingsFileName(String userHome, String fileName, boolean renameInternalFile) {
        getWriteLock();
        try { 
            instance().userHome = userHome;
            if (renameInternalFile && ! UpgradeAndVersionTool.getInstance().isReleaseVersion()) {
                if (fileName.endsWith(".xml")) {
                    fileName = fileName.substring(0, fileName.length() - ".xml".length());
                }
                fileName += "Internal";
            }
            if (!fileName.endsWith(".xml")) {
                fileName += ".xml";
            }
            instance().settingsFile = fileName;
            log.debug("User settings filename set to [{}]", fileName);
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * The file name is set under its own lock hold first. The overwrite then runs on the settings
     * object already loaded, or on one created from that name.
     */
    public static void setSettingsFileName(String userHome, String fileName, String overwriteSettings, boolean renameInternalFile) {
        setSettingsFileName(userHome, fileName, renameInternalFile);
        getWriteLock();
        try {
            //Overwrite existing incomplete settings with new from overwriteSettings
            if (overwriteSettings != null) {
                try {
                    ensureLoadSettings();
                    log.debug("Attempting to overwrite with settings from path: {}", overwriteSettings);
                    // Dropping the object on failure makes the next ensureLoadSettings build a new
                    // one from the file.
                    if (!instance().settings.overwriteSettings(overwriteSettings, false, false)) {
                        log.info("Failed to overwrite settings from path: {}", overwriteSettings);
                        //Already loaded a settings object, so it's same as if we failed to load.
                        instance().settings = null;
                    } else {
                        log.debug("Overwrite settings [{}] copied to settings", overwriteSettings);
                    }
                } catch (FileNotFoundException ex) {
                    log.error("Settings file not set: ", ex);
                }
            }
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Migrates only when no settings object exists yet and the file is missing or fails to load.
     * If an object already exists, even an empty one left by an earlier failed load, this returns
     * without migrating. A null legacySettings does nothing.
     */
    public static void migrateSettings(String legacySettings) {
        getWriteLock();
        try { 
            //No settings loaded. Try to migrate old settings
            if (legacySettings != null) {
                if (ensureLoadSettings()) {
                    return;
                }

                log.debug("Settings could not be loaded. Attempting to migrate legacy settings: {}", legacySettings);
                // After a false from ensureLoadSettings, the settings object exists but holds
                // nothing from the file, so the legacy data is written into it.
                if (!instance().settings.overwriteSettings(legacySettings, true, true)) {
                    log.info("Failed to migrate legacy settings");
                    //Already loaded a settings object, so it's same as if we failed to load.
                    instance().settings = null;
                } else {
                    log.debug("Legacy settings [{}] migrated to settings", legacySettings);
                }
            }
        } catch (FileNotFoundException ex) {
            log.error("Settings file not set: ", ex);
        } finally {
            releaseWriteLock();
        }
    }

    
    @SuppressWarnings("PMD")
    private static boolean ensureLoadSettings () throws FileNotFoundException{
        getWriteLock(); //loading may replace the settings object
        try {
            if (instance().settingsFile == null || instance().settingsFile.isEmpty()) {
                throw new FileNotFoundException("Cannot load settings when settings filename has not been set");
            }
            if (instance().settings != null) {
                return true;
            }
            instance().settings = new SettingsEnhanced(instance().settingsFile, instance().userHome, "usersettings");
            if (!instance().settings.doesSettingsExist()) {
                log.debug("No settings to load.");
                return false;
            }
            if (instance().settings.load()) {
                return true;
            }
            
            log.debug("No enhanced settings loaded. Loading legacy settings has been deprecated.");
                return false;
            
        } finally {
            releaseWriteLock();
        }
    }
    /**
     * Reload settings from disk
     * @return false if the settings filename has not been set
     */
    public static boolean reloadSettings () {
        // Clearing first forces ensureLoadSettings to build a fresh object from the file. Returns
        // true even when the file is missing or fails to load; only an unset file name gives
        // false.
        getWriteLock();
        try {
            instance().settings = null;
            try {
                ensureLoadSettings();
            } catch (FileNotFoundException ex) {
                log.error("Failed setting settings", ex);
                return false;
            }
        } finally {
            releaseWriteLock();
        }
        return true;
    }

    /**
     * Stores settings to file
     *
     * @param obj
     * @return true if settings was saved
     */
    public static boolean set(Object obj) {
        try {
            ensureLoadSettings();
        } catch (FileNotFoundException ex) {
            log.error("Failed setting settings", ex);
            return false;
        }
        getWriteLock();
        try {
            return instance().settings.save(obj);
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Reads a specific settings from the settings file
     *
     * @param <T>
     * @param classType
     * @return stored setting, or null if the settings filename has not been set
     */
    public static <T> T get(Class<? super T> classType) {
        try {
            ensureLoadSettings();
        } catch (FileNotFoundException ex) {
            log.error("Failed getting settings", ex);
            return null;
        }
        // Loading happens under the write lock before this point. The read lock lets concurrent
        // get calls run together while set, remove and reloads wait.
        getReadLock();
        try {
            @SuppressWarnings("unchecked")
            T storedSetting = (T) instance().settings.get(classType);
            return storedSetting;
        } finally {
            releaseReadLock();
        }
    }

    /**
     * Gets a specific settings from the settings file and creates it if no existing configuration
     * was found
     *
     * @param <T>
     * @param classType
     * @param autocreate
     * @return get setting
     */
    public static <T> T get(Class<? super T> classType, boolean autocreate) {
        // The write lock is held across the lookup and the create, so two threads cannot both
        // create and store a default for the same type.
        getWriteLock();
        try {
            T setting = get(classType);

            if (setting == null && autocreate) {
                // Try to create a new default object
                try {
                    // getConstructor finds only a public no-argument constructor. The new object
                    // is returned even if set fails to store it; any reflection failure returns
                    // null instead.
                    setting = (T) (classType.getConstructor()).newInstance();
                    set(setting);

                } catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | InvocationTargetException ex) {
                    log.error("Failed autocreating setting object: ", ex);
                    //Just return the null object
                }
            }
            return setting;
        } finally {
            releaseWriteLock();
        }
    }
    
    /**
     * Delete/clear a settings class
     * @param classType
     * @return settings deleted
     */
    public static boolean remove(Class classType) {
        try {
            ensureLoadSettings();
        } catch (FileNotFoundException ex) {
            log.error("Failed getting settings", ex);
            return false;
        }
        getWriteLock();
        try {
        return instance().settings.remove(classType);
        } finally {
            releaseWriteLock();
        }
    }
}
