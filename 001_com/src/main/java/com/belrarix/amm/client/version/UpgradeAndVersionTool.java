package com.belrarix.amm.client.version;

import com.belrarix.amm.client.logging.ToolUserUtil;
import com.belrarix.amm.client.settings.UserSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradeAndVersionTool implements IVersionManager {

	private static Logger log = LoggerFactory.getLogger(UpgradeAndVersionTool.class);

	static private UpgradeAndVersionTool singleton = null;

	private UpgradeAndVersionTool() {
		readResolve();
	}

	private UpgradeAndVersionTool readResolve() {
		//Version fields has not been read as these are static
		//Read upgrade tool fields
		if ((toolRepository == null) || (toolRepository.endsWith("null"))) {
			enableUpgradeCheck = !isReleaseVersion();
			toolRepository = dpSmartAMMToolRepository + toolName;		
		}
		return this;
	}

	static public UpgradeAndVersionTool getInstance() {
		if (singleton == null) {
			singleton = new UpgradeAndVersionTool();
		}
		return singleton;
	}

	private boolean enableUpgradeCheck = true;
	private String toolRepository = null;
	private static final String dpSmartAMMToolRepository = "//fileserver.example/tools-share/Tools/";

	private static String toolName = null;

	private static String pid = null;

	/**
	 * Set the Main tool name. It is only necessary to set it once.
	 * @param toolName Main tool name
	 */
	static public void setToolName(String toolName) {
		UpgradeAndVersionTool.toolName = toolName;
		log.info("\n\n -----  Starting " + toolName + " ---- ");
	}

	/**
	 * Read system variables to check OS
	 * @return <code>true</code> when Windows OS is running on the tool. <code>false</code> if other OS
	 */
	public static boolean isWindows() {
		String os = System.getProperty("os.name").toLowerCase();
		return os.contains("win");
	}

	/**
	 * Read system variables to check OS
	 * @return <code>true</code> when MacOS is running on the tool. <code>false</code> if other OS
	 */
	public static boolean isMac() {
		String os = System.getProperty("os.name").toLowerCase();
		return os.contains("mac");
	}

	/**
	 * Read system variables to check OS
	 * @return <code>true</code> when Unix/Linux is running on the tool. <code>false</code> if other OS
	 */
	public static boolean isUnix() {
		String os = System.getProperty("os.name").toLowerCase();
		return (os.contains("unix") || os.contains("linux"));
	}

	/**
	 * 
	 * @return <code>true</code> if upgrade checking is currently enabled. <code>false</code> if it is disabled.
	 */
	public boolean isUpgradeCheckEnabled() {
		if (!isWindows()) enableUpgradeCheck = false;
		return enableUpgradeCheck;
	}

	/**
	 * Enable/Disable checking for upgrade of tool (use CAREfully if not in Windows)
	 * @param enableUpgradeCheck <code>true</code> if should be enabled. <code>false</code> if should be disabled.
	 */
	public void setEnableUpgradeCheck(boolean enableUpgradeCheck) {
		this.enableUpgradeCheck = enableUpgradeCheck;
	}

	/**
	 * 
	 * @return <code>true</code> if this is an official release version of current tool. <code>false</code> if not.
	 */
	public final boolean isReleaseVersion() {
		String isReleaseText = getVersion(VersionDataType.IsRelease, VersionObject.MainTool);
		boolean isRelease = isReleaseText.equals("Release");
		return isRelease;
	}

	private static String getName(VersionObject versionOf) {
		String res = null;
		switch (versionOf) {
		case MainTool:
			res = toolName;
			break;
		case Smi:
			res = "smi";
			break;
		case CommonDP:
			res = "common_dp";
			break;
		case ProtocolLib:
			res = "protocollib";
			break;
		case SingleGateway:
			res = "SingleGateway";
			break;
		case RadiocraftsMbus:
			res = "radiocraftsMbus";
			break;
		case ProdDB:
			res = "prodDB";
			break;
		default:
		}
		return res;
	}

	private String getFromImplVersion(VersionDataType type, String implVersion) {
		if (implVersion == null) {
			return null;
		} else if (implVersion.isEmpty()) {
			return null;
		}

		String res = null;

		String[] versionSplit = implVersion.split("b");

		//Version part comes before "b", build no after it
		switch (type) {
		case Version:
			if (versionSplit.length == 2) {
				res = versionSplit[0].replace("-", "");
			} else {
				res = "";
			}
			break;
		case BuildNo:
			res = versionSplit[versionSplit.length - 1];
			break;
		default:
		}

		return res;
	}

	static public String getProcessId() {
		return getProcessId("<PID Unknown>");
	}

	static private String getProcessId(String fallback) {
		if (pid != null) return pid;

		//JVM name is normally "<pid>@<host>"
		final String jvmName = ManagementFactory.getRuntimeMXBean().getName();
		final int index = jvmName.indexOf('@');

		if (index < 1) {
			// part before '@' empty (index = 0) / '@' not found (index = -1)
			return fallback;
		}

		try {
			pid = Long.toString(Long.parseLong(jvmName.substring(0, index)));
			return pid;
		} catch (NumberFormatException e) {
			// ignore
		}

		pid = fallback;
		return fallback;
	}

	private static VersionObject[] libVersionObjects = null;

	public void setLibVersionObjects(VersionObject... objects) {
		libVersionObjects = objects;
	}

	public VersionObject[] getLibVersionObjects() {
		return libVersionObjects;
	}

	public void writeVersionToLog() {
		log.info("User name and host: {}", ToolUserUtil.getHost());
		log.info("Tool Versions:" +getVersionInfo());
		log.info("Running using Java version: {}", getJavaVersion());
		log.info("Tool PID: {}", getProcessId());
	}

	/**
	 * Get information about version of tool and used libraries
	 * @return String with versioning info
	 */
	public String getVersionInfo() {
		if (libVersionObjects == null) {
			log.error("Lib version objects not set!!");
			return "";
		}

		StringBuilder builder = new StringBuilder();
		builder.append("\n");
		appendVersionInfo(builder, VersionObject.MainTool);

		for (VersionObject object : libVersionObjects) {
			builder.append("\n");
			appendVersionInfo(builder, object);
		}
		return builder.toString();
	}

	public void appendVersionInfo(StringBuilder builder, VersionObject object) {
		builder.append(getVersionText(VersionDataText.Name, object));
		builder.append("\n\t Version: ");
		builder.append(getVersionText(VersionDataText.Version, object));
		builder.append("\n\t Build Date and Author: ");
		builder.append(getVersionText(VersionDataText.BuildDateAuthor, object));
	}


	public static String getJavaVersion() {
		return System.getProperty("java.version") + " (Arch: " + System.getProperty("os.arch") + ")";
	}

	@Override
	public String getVersionText(VersionDataText txtType, VersionObject versionOf) {
		StringBuilder builder = new StringBuilder();

		switch (txtType) {
		case Name:
			if ((versionOf == VersionObject.MainTool) && (toolName != null)) {
				builder.append(toolName);
			} else {
				builder.append(versionOf.toString());
			}
			break;
		case Version:
			String version = getVersion(VersionDataType.Version, versionOf);
			if (!version.isEmpty()) {
				builder.append(version);
				builder.append(" ");
			}
			builder.append("Revision: ");
			builder.append(getVersion(VersionDataType.BuildNo, versionOf));
			if (versionOf == VersionObject.MainTool) {
				builder.append((!isReleaseVersion())?(" - Non-Release Internal Version"):(""));
			}
			break;
		case BuildDateAuthor:
			builder.append("Build Date: ");
			builder.append(getVersion(VersionDataType.BuildDate, versionOf));	
			builder.append("  Build By: ");
			builder.append(getVersion(VersionDataType.Author, versionOf));
			break;
		default:
			builder.append(NotSupported);
		}
		return builder.toString();
	}

	/**
	 * Get separate version data from different manifests/files
	 * @return the requested version data, or {@link #NotSupported} if not available
	 */
	@Override
	public String getVersion(VersionDataType type, VersionObject versionOf) {
		String res = NotSupported;
		String implName = getName(versionOf);
		if (implName == null) { return res; }

		Enumeration<URL> resources = null;
		try {
			resources = getClass().getClassLoader().getResources("META-INF/MANIFEST.MF");
		} catch (IOException ex) {
			log.warn("Failed loading manifest: ", ex);
			return res;
		}

		while (resources.hasMoreElements()) {
			try {
				URL element = resources.nextElement();
				try (InputStream stream = element.openStream()) {
					Manifest manifest = new Manifest(stream);
					//Check if the name is for the tool
					if (!implName.equals(getFromManifest(VersionDataType.Name, manifest))) continue;
					res = getFromManifest(type, manifest);
				}
			} catch (IOException ex) {
				log.warn("Could not read manifest: ", ex);
			}
		}

		return res;
	}

	private String getFromManifest(VersionDataType type, Manifest manifest) {
		String res = NotSupported;
		if (manifest == null) return res;

		Attributes attr = manifest.getMainAttributes();
		switch (type) {
		case Version:
		case BuildNo:
			res = getFromImplVersion(type, attr.getValue("Implementation-Version"));
			break;
		case BuildDate:
			res = attr.getValue("Built-Date");
			break;
		case Author:
			res = attr.getValue("Built-By");
			break;
		case Vendor:
			res = attr.getValue("Implementation-Vendor");
			break;
		case Name:
			res = attr.getValue("Implementation-Name");
			break;
		case IsRelease:
			res = attr.getValue("Content-Type");
			break;
		default:
			log.warn("Cannot get from Manifest: {}", type);
		}
		if (res == null) {
			res = NotSupported;
			//Name is looked up in every manifest - dont spam log file with output for this
			if (type != VersionDataType.Name) log.debug("Failed to get {} from manifest", type);
		}
		return res;
	}

	public void checkUpgradeTool() throws IOException {
		checkUpgradeTool(!isReleaseVersion());
	}

	/**
	 * Checks for a tool upgrade when the user's settings enable it; the upgrade settings are stored
	 * in the user settings either way.
	 */
	public static void checkUpgrade() {
		UpgradeAndVersionTool upgradeSettings = UserSettings.get(UpgradeAndVersionTool.class);
		//Store settings independent of upgrade status
		if (upgradeSettings == null) {
			upgradeSettings = UpgradeAndVersionTool.getInstance();
			UserSettings.set(upgradeSettings);
		}
		if (upgradeSettings.isUpgradeCheckEnabled()) {
			try {
				UpgradeAndVersionTool.getInstance().checkUpgradeTool();
			} catch (IOException e) {
				log.warn("Failed checking upgrade: " + e);
				// Shown as a dialog also when the tool runs without its GUI.
				JOptionPane.showMessageDialog(null, "Failed to perform auto-upgrade:\n" + e.toString());
			}
		} else {
			log.debug("Auto upgrade check not enabled");
		}
	}

	/**
	 * Checks for new tool to be installed. In such case, and if the user confirms, the new
	 * installer is launched and then current tool is shut down.
	 * @param buildNoBased <code>true</code> to check for build number changes. <code>false</code> to check for 
	 * version changes to see if update is necessary
	 * @throws IOException when failed to launch the new installer
	 */
	private void checkUpgradeTool(boolean buildNoBased) throws IOException {
		if (buildNoBased) {
			log.info("Checking for tool upgrade based on build number - for internal non-release version");
		} else {
			log.info("Checking for tool upgrade based on version number - for official release version");
		}

		//Get current tool version
		VersionNumber currentVersionNo = new VersionNumber(buildNoBased);
		if (currentVersionNo.isInvalid()) {
			log.warn("Could not derive current tool version number! Failed check for auto upgrade");
			return;
		}

		//Get name of newest upgrade tool in repository
		File newToolInstaller = getNewestToolInstaller(buildNoBased);
		if (newToolInstaller == null) return;
		log.debug("Newest tool installer is: " + newToolInstaller.getName());

		//Get newest installer version
		VersionNumber newToolVersionNo = new VersionNumber(newToolInstaller, buildNoBased);
		if (newToolVersionNo.isInvalid()) {
			log.warn("Could not derive newest tool installer version number! Failed check for auto upgrade");
			return;
		}
		log.debug("Newest tool installer version number is: {}", newToolVersionNo);

		//Check version
		if (newToolVersionNo.compareTo(currentVersionNo)>0) {
			//There was new version - confirm if tool should be shutdown
			if (JOptionPane.showConfirmDialog(null, "A new tool installer is available (new tool version: " + newToolVersionNo + " vs. current tool version: " + currentVersionNo + ")\n Do you wish to upgrade? (will require tool restart)", "Upgrade Tool?", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				//Yes was selected
				log.info("Upgrading from tool version " + currentVersionNo + " to tool version " + newToolVersionNo + ". Running installer.");
				new ProcessBuilder("java", "-jar", newToolInstaller.getPath()).start();
				log.info("Shutting down... \n\n");
				System.exit(0);
			} else {
				//No was selected
				log.debug("User chose not to uprgade from tool version " + currentVersionNo + " to tool version " + newToolVersionNo + "");
			}
		} else {
			log.debug("Newest tool installer {} is not newer than current tool {}", newToolVersionNo, currentVersionNo);	
		}
	}

	private File getNewestToolInstaller(boolean buildNoBased) {
		if ((toolRepository == null) || (toolRepository.isEmpty())) {
			log.debug("No tool repository set - cannot fint newest installer");
			return null;
		}

		File repos = new File(toolRepository);

		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if ((name.contains(toolName)) && name.contains("Installer.jar")) {
					if (name.contains(" r")) {
						return buildNoBased;
					} else {
						return !buildNoBased;
					}
				} else {
					return false;
				} 
			}

		};

		File[] fileList = repos.listFiles(filter);
		if ((fileList != null) && (fileList.length > 0)) {
			Arrays.sort(fileList, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					return new VersionNumber(a, buildNoBased).compareTo(new VersionNumber(b, buildNoBased));
				}
			});
		} else {
			return null;
		}

		return fileList[fileList.length-1];
	}

	public static void copyFile(File sourceFile, File destFile) throws IOException {
		if (!destFile.exists()) {
			destFile.createNewFile();
		}

		FileChannel source = null;
		FileChannel destination = null;

		try {
			source = new FileInputStream(sourceFile).getChannel();
			destination = new FileOutputStream(destFile).getChannel();
			destination.transferFrom(source, 0, source.size());
		}
		finally {
			if(source != null) {
				source.close();
			}
			if(destination != null) {
				destination.close();
			}
		}
	}

	private static int NotSet = -1;
	private class VersionNumber implements Comparable<VersionNumber>{
		private int major, minor, build;

		private VersionNumber(boolean buildNoBased) {
			this(getVersion(buildNoBased?VersionDataType.BuildNo:VersionDataType.Version, VersionObject.MainTool), buildNoBased);
		}
		private VersionNumber(String txt, boolean buildNoBased) {
			if (buildNoBased) {
				setFromBuildNo(txt);
			} else {
				setFromVersionNo(txt);
			}
		}

		private VersionNumber(File file, boolean buildNoBased) {
			setFromFile(file, buildNoBased);
		}

		private void setFromVersionNo(String versionNoTxt) {
			clear();

			String[] versionNoParts = versionNoTxt.trim().split("\\.");

			try {
				if (versionNoParts.length == 2) {
					major = Integer.parseInt(versionNoParts[0].trim());
					minor = Integer.parseInt(versionNoParts[1].trim());
				} else if (versionNoParts.length == 3) {
					major = Integer.parseInt(versionNoParts[0].trim());
					minor = Integer.parseInt(versionNoParts[1].trim());
					build = Integer.parseInt(versionNoParts[2].trim());		
				}
			} catch (Exception e) {
			}
		}

		private void setFromBuildNo(String buildNoTxt) {
			clear();

			try {
				build = Integer.parseInt(buildNoTxt.replaceAll("r", "").trim());
			} catch (Exception e) {
			}
		}


		private void setFromFile(File file, boolean buildNoBased) {
			String[] filenameParts = file.getName().split(" ");

			for (String filenamePart: filenameParts) {
				if ((!buildNoBased && filenamePart.contains(".")) || (buildNoBased && filenamePart.startsWith("r"))) {
					//version/build no part of filename
					if (buildNoBased) {
						setFromBuildNo(filenamePart);
					} else {
						setFromVersionNo(filenamePart);
					}
					return;
				} 
			}
			//If no found for some reason
			clear();
		}

		private void clear() {
			major = NotSet;
			minor = NotSet;
			build = NotSet;			
		}

		private boolean isInvalid() {
			return (major == NotSet && (minor == NotSet) && (build == NotSet));
		}

		/*
		 * Compare on most significant part not equal. Version or build must have same format.
		 */
		@Override
		public int compareTo(VersionNumber o) {
			if (o == null) return 1;

			if (major != NotSet && (major != o.major)) {
				return (major - o.major);
			} else if (minor != NotSet && (minor != o.minor)) {
				return (minor - o.minor);
			} else if (build != NotSet) {
				return (build - o.build);
			} else {
				return NotSet;
			}
		}

		@Override
		public String toString() {
			if ((major == NotSet) && (minor == NotSet)) {
				if (build == NotSet) {
					return "Invalid";
				} else {
					return "build " + build;
				}
			} else if (build == NotSet) {
				return major + "." + minor;
			} else {
				return major + "." + minor + "." + build;
			}
		}

	}
}
