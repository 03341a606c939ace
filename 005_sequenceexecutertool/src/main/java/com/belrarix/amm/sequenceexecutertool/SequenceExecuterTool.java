/*
 * Command-line entry point that runs a stored XML step sequence either in a Swing window or on the
 * console. main records version data, parses the options into static fields and points
 * UserSettings at a settings file. It exits early on help, a parse error, an overwrite run or
 * missing sequence settings, and otherwise runs an instance. run loads the sequence, makes sure
 * gateway settings exist and enables the protocol session store and its garbage collector. It then
 * hands the sequence, which may be null, to the view or to the console, and console mode ends the
 * process.
 */
package com.belrarix.amm.sequenceexecutertool;

import com.belrarix.amm.client.protocol.ProtocolSessionReposGarbageCollector;
import com.belrarix.amm.client.scripting.ConsoleSequenceHandler;
import com.belrarix.amm.client.scripting.ISequenceStepUserInterface;
import com.belrarix.amm.client.scripting.SequenceException;
import com.belrarix.amm.client.scripting.SequenceOfSteps;
import com.belrarix.amm.client.scripting.SubstituteTextManager;
import com.belrarix.amm.client.scripting.XMLSequenceSerializer;
import com.belrarix.amm.client.scripting.gui.PopUpStepUserInterface;
import com.belrarix.amm.client.settings.SequenceSettings;
import com.belrarix.amm.client.settings.UserSettings;
import com.belrarix.amm.client.version.IVersionManager;
import com.belrarix.amm.client.version.UpgradeAndVersionTool;
import com.belrarix.protocol.ProtocolPartSessionRepos;

import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SequenceExecuterTool implements Runnable {
	/**
	 * Used when no toolSettingsPath is given; that default file is passed with true, while a
	 * custom path is passed with false.
	 */
	private final static String defaultSettingsFileName = "sequenceExecutorSettings.xml";
    private static Logger log = LoggerFactory.getLogger(SequenceExecuterTool.class);
    /**
     * These static fields are filled by parseOptions before main or run reads them.
     */
    private static boolean guiEnabled = true;
	private static String xmlScriptFile = null;
	private static String settingsFilePath = null;
	private static String overwriteSettingsFilePath = null;

	public static void main(String[] args) {
		UpgradeAndVersionTool.setToolName("Sequence Executer Tool");
		UpgradeAndVersionTool.getInstance().setLibVersionObjects(new IVersionManager.VersionObject[] {
				IVersionManager.VersionObject.Smi, IVersionManager.VersionObject.ProtocolLib, IVersionManager.VersionObject.SingleGateway});
		// Stops on help or on a parse error, before any settings file is chosen.
		if (!parseOptions(args, initOptions())) {
			return;
		}
		if (settingsFilePath == null) {
			UserSettings.setSettingsFileName(null, defaultSettingsFileName, overwriteSettingsFilePath, true);
		} else {
			UserSettings.setSettingsFileName(null, settingsFilePath, overwriteSettingsFilePath, false);
		}
		// An overwrite run only applies the given file and then ends; no sequence is run.
		if (overwriteSettingsFilePath != null) {
			log.info("Settings overwritten with file [{}]. Exiting tool", overwriteSettingsFilePath);
			return;
		}
		UpgradeAndVersionTool.checkUpgrade();
		UpgradeAndVersionTool.getInstance().writeVersionToLog();
		SequenceSettings settings = UserSettings.get(SequenceSettings.class);
		// On a first run, an empty SequenceSettings is stored but the tool still stops, so the
		// next run finds it and continues.
		if (settings == null) {
			UserSettings.set(new SequenceSettings());
			System.out.println("No settings set. Aborting Sequence Executer Tool");
			return;
		} 
		// The XMLscript option replaces the last selected file in the settings, and run then reads
		// it from there.
		if (xmlScriptFile != null) {
			settings.setLastSelectedXMLFile(new File(xmlScriptFile));
		}
		SequenceExecuterTool sq = new SequenceExecuterTool();
		sq.run();
	}
	
	/**
	 * Shows a modal dialog in GUI mode. In console mode the text is printed only when a console is
	 * attached, and otherwise only a warning is logged.
	 */
	private static void showDialog(String text) {
		if (guiEnabled) {
			JOptionPane.showMessageDialog(null, text);
		} else {
	        if (System.console() == null) {
	            log.warn("Cannot get user confirmation in command line mode. No console set");
	        } else {
				System.out.println(text);
	        }
		}
	}

	/**
	 * Returns false on help, which prints usage and version info, or on a parse error. Each of the
	 * other options is read on its own and only when present.
	 */
	private static boolean parseOptions(String[] args, Options options) {
		boolean allOk = true;
		CommandLineParser parser=new GnuParser();		
		try {
			CommandLine line = parser.parse(options, args);
			if (line.hasOption("help")) {
				log.debug("Parse options: Printing help");
				HelpFormatter hf = new HelpFormatter();
				hf.printHelp(UpgradeAndVersionTool.getInstance().getVersionText(IVersionManager.VersionDataText.Name, IVersionManager.VersionObject.MainTool), options);
				System.out.println(UpgradeAndVersionTool.getInstance().getVersionInfo());
				allOk = false;				
			} else {
				if (line.hasOption("enableGUI")) {
					// Boolean.valueOf gives true only for "true" in any case, so "yes" or "1"
					// turns the GUI off.
					setEnableGUI(Boolean.valueOf(line.getOptionValue("enableGUI")));
					log.debug("Parse options: enableGUI set to {}", guiEnabled);
				}
				if (line.hasOption("XMLscript")) {
					xmlScriptFile = line.getOptionValue("XMLscript");
					log.debug("Parse options: xmlScriptFile set to {}", xmlScriptFile);
				}
				if (line.hasOption("toolSettingsPath")) {
					settingsFilePath = line.getOptionValue("toolSettingsPath");
					log.debug("Parse options: toolSettingsPath set to {}", settingsFilePath);
				}
				if (line.hasOption("overwriteSettingsPath")) {
					overwriteSettingsFilePath = line.getOptionValue("overwriteSettingsPath");
					log.debug("Parse options: overwriteSettingsPath set to {}", overwriteSettingsFilePath);
				}
			}
		} catch (ParseException e) {
			log.error("Parsing failed.  Reason: " + e.getMessage());
			System.err.println("Parsing failed.  Reason: " + e.getMessage());
			allOk = false;
		}
		return allOk;
	}
	
	/**
	 * OptionBuilder keeps static state, so each group of with/has calls must be followed by its
	 * own create. The help option is built with new, so it does not consume the enableGUI settings
	 * queued before it.
	 */
	private static Options initOptions() {
		Option help;
		Option enableGUI;
		Option xmlScript;
		Option toolSettings;
		Option overwriteSettings;
		OptionBuilder.withArgName("enableGUI");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Enable the GUI (default: yes)");
		help = new Option("help", "print this message");
		enableGUI = OptionBuilder.create("enableGUI");
		OptionBuilder.withArgName("XMLscript");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Overwrite the XML script specified in the settings");
		xmlScript = OptionBuilder.create("XMLscript");
		OptionBuilder.withArgName("toolSettingsPath");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("File path for tool settings to applied instead of default settings");
		toolSettings = OptionBuilder.create("toolSettingsPath");
		OptionBuilder.withArgName("overwriteSettingsPath");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("File path for tool settings which will overwrite the default settings");
		overwriteSettings = OptionBuilder.create("overwriteSettingsPath");
		Options options=new Options();
		options.addOption(help);
		options.addOption(enableGUI);
		options.addOption(xmlScript);
		options.addOption(toolSettings);
		options.addOption(overwriteSettings);
		return options;
	}
	
	private static void setEnableGUI(Boolean enable) {
		guiEnabled = enable;
		log.debug("Input arg Enable GUI was set to:" + enable.toString());
	}	

	/**
	 * Returns null when setting the step user interface fails, when no file is set, or when the
	 * import throws. The import error is also shown through showDialog.
	 */
	private SequenceOfSteps autoLoadXML(SequenceSettings sequSettings) {
		ISequenceStepUserInterface userInterface;
		String xmlFilePath = null;
		SequenceOfSteps seqSteps = null;
		SubstituteTextManager textRepos = new SubstituteTextManager();
		XMLSequenceSerializer.setVersionManager(UpgradeAndVersionTool.getInstance());
		try {
			if (guiEnabled) {
				userInterface = new PopUpStepUserInterface();
			} else {
		        userInterface = new ConsoleSequenceHandler();
			}
			XMLSequenceSerializer.setStepUserInterface(userInterface);
		} catch (SequenceException e) {
			log.warn("Failed setting step user interface", e);
			return seqSteps;
		}
		if (sequSettings.getLastSelectedXMLFile() != null) {
			xmlFilePath = sequSettings.getLastSelectedXMLFile().getPath();
			
			try {
				seqSteps = XMLSequenceSerializer.importFromXML(xmlFilePath, textRepos, true);
			} catch (XMLSequenceSerializer.XMLSequenceSerializeException e) {
				log.warn("Import of XML script failed: ", e);
				showDialog("Import of script failed: " + e.getMessage());
			} 
		} else {
			log.warn("Import of XML script failed!");
		}
		return seqSteps;
	}
		
	/**
	 * Acts only when no gateway settings are stored: migrated legacy values are used if found,
	 * otherwise defaults. Settings that already exist are left untouched.
	 */
	private void initGatewaySettings() {
		log.debug("Loading in Gateway settings for initialization");
		if (UserSettings.get(GatewayConnectionSettings.class) == null) {
			GatewayConnectionSettings newSettings = new GatewayConnectionSettings();
			if (!newSettings.migrateLegacyGatewayConnectionSettings()) {
				newSettings.setDefaultSettings();
				log.debug("Using default settings for gateway");
			} else {
				log.debug("Gateway settings successfully migrated from legacy settings");				
			}
			UserSettings.set(newSettings);			
		}
	}

	@Override
	public void run() {
		SequenceOfSteps seqSteps = null;
		SequenceSettings sequenceSettings = UserSettings.get(SequenceSettings.class);
		// A missing or failed script does not stop the run; the view or console still receives a
		// null sequence.
		if (sequenceSettings == null || sequenceSettings.getLastSelectedXMLFile() == null) {
			log.warn("No XML script set. Cannot continue");
		} else {
			seqSteps = autoLoadXML(sequenceSettings);
			if (seqSteps == null) {
				log.warn("Load of sequence failed. Cannot continue");
			}
		}
		initGatewaySettings();
		log.debug("Enabling ProtocolPartSessionRepos and setting up garbage collector");
		// Enabled before the view or console is created, so the sequence runs with the store
		// already active.
		ProtocolPartSessionRepos.enableRepos();
		ProtocolSessionReposGarbageCollector.start();
		if (guiEnabled) {
			try {
				UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
			} catch (UnsupportedLookAndFeelException | ClassNotFoundException | InstantiationException | IllegalAccessException e1) {
				// Fallback to default look and feel
			}
			SequenceExecuterToolView seqExecView = new SequenceExecuterToolView();
			seqExecView.setSequence(seqSteps);
			seqExecView.setVisible(true);			
		} else {
			// Exits with 0 after console.run returns and with -1 on a SequenceException.
			// System.exit ends the JVM, so nothing runs after it in console mode.
			int exitStatus = 0;
			try {
				SequenceExecuterToolConsole console = new SequenceExecuterToolConsole();
				console.setSequence(seqSteps);
				console.run();
			} catch (SequenceException e) {
				log.error("Failed to start up console tool: ", e);
				exitStatus = -1;	
			}
			System.exit(exitStatus);
		}
	}
}
