package com.belrarix.amm.client.scripting;

import com.belrarix.amm.client.scripting.component.SequenceStepComponentData;
import com.belrarix.amm.client.settings.SequenceSettings;
import com.belrarix.amm.client.settings.UserSettings;
import com.belrarix.amm.client.version.IVersionManager;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.converters.reflection.ReflectionConverter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XMLSequenceSerializer {

	private static Logger log = LoggerFactory.getLogger(XMLSequenceSerializer.class);
	
	public static final String BASE_PATH_SUBSTITUTE_ID = "BASE_PATH";
	
	private static XMLSequenceSerializer singleton = null;
	private static IVersionManager versionManager = null;
	
	private static ISequenceStepUserInterface uiHandler = null;
	
	private XStream xstream;
	
	private XMLSequenceSerializer() {
		setupXstream();
	}
	
	public static void setVersionManager(IVersionManager manager) {
		versionManager = manager;
	}

	private static XMLSequenceSerializer getSingleton() {
		if(singleton == null) {
			singleton = new XMLSequenceSerializer();
		}
		
		return singleton;
	}
	
	/**
	 * Set handler for communicating with the user interface
	 * @param uiHandler
	 */
	public static void setStepUserInterface(ISequenceStepUserInterface uiHandler) {
		XMLSequenceSerializer.uiHandler = uiHandler;
	}

	public static SequenceOfSteps importFromXML(String filePath, ISubstituteTextRepos substituteTextRepos, boolean doVersionTest) throws XMLSequenceSerializeException {
		return getSingleton().importXML(filePath, substituteTextRepos, doVersionTest, true);
	}
	
	public static SequenceOfSteps importFromXML(String filePath, ISubstituteTextRepos substituteTextRepos, boolean doVersionTest, boolean userInitiated) throws XMLSequenceSerializeException {
		return getSingleton().importXML(filePath, substituteTextRepos, doVersionTest, userInitiated);
	}
	
	public static void exportToXML(SequenceOfSteps steps, String filePath) throws XMLSequenceSerializeException {
		getSingleton().exportXML(steps, filePath);
	}
	
	private SequenceOfSteps importXML(String filePath, ISubstituteTextRepos substituteTextRepos, boolean doVersionTest, boolean userInitiated) throws XMLSequenceSerializeException {
		
		//Retrieve the last selected file if no filePath is provided
		if(filePath == null) {
			log.debug("File path is not set. Retrieving last selected file");
			File lastSelectedFile = getLastSelectedFile();
			if(lastSelectedFile == null) {
				log.info("No last selected XML file set. Cannot import");
				throw new XMLSequenceSerializeException("No last selected XML file set. Cannot import");
			}
			//Get filePath of last selected file
			filePath = lastSelectedFile.getAbsolutePath();
		}
		
		if(filePath.isEmpty()) {
			log.warn("Cannot import from empty filepath");
			throw new XMLSequenceSerializeException("Cannot import from empty filepath");
		}
		
		if(!filePath.toLowerCase().endsWith(".xml")) {
			log.debug("Attempting to import a non-XML file: {}", filePath);
			throw new XMLSequenceSerializeException("Cannot import from a non-XML file");
		}
		
		File xmlFile = new File(filePath);
		
		//If file was manually selected, store path as last selected file path
		if(userInitiated) {
			setLastSelectedFile(xmlFile);
		}
		
		FileReader fileReader = null;
		
		//Retrieve SequenceOfSteps from XML
		log.debug("Importing sequence data from XML file: {}", filePath);
		
		SequenceOfSteps stepsData = null;
		
		try {
			fileReader = new FileReader(filePath);
		} catch(FileNotFoundException e) {
			log.warn("FileNotFoundException when trying to load in XML script from file [" + xmlFile.getName() + "]", e);
			throw new XMLSequenceSerializeException("Cannot import [" + xmlFile.getName() + "] - file not found");
		}
		
		try {
			stepsData = (SequenceOfSteps) xstream.fromXML(fileReader);
		} catch(Exception e) {
			//Catch XStream exception etc that may occur when there are compatibility issues with the file version
			log.error("Failed importing XML sequence", e);
			throw new XMLSequenceSerializeException("Failed importing XML sequence");
		} finally {
			try {
				fileReader.close();
			} catch(IOException e) {
				log.error("Failed to close XML file", e);
			}
		}
		
		//Make sure the build number of the imported script is compatible with the main tool's build number
		if(doVersionTest) {
			if(!validateToolBuildNo(stepsData.getToolBuildVersion())) {
				//Abort
				log.debug("Aborting import of XML file");
				throw new XMLSequenceSerializeException("Build number validation failed");
			}
		}
		
		//Migrate step data if file is an older version
		XMLSequenceStep.migrateSteps(stepsData);
		
		//Setup steps
		XMLSequenceStep.setupSteps(stepsData);
		
		//Populate substituteText repositories for looking up substitute texts in script
		if(substituteTextRepos == null) {
			substituteTextRepos = new SubstituteTextManager();
		}
		
		//Add base path substitute to manager
		addBasePathSubstituteText(substituteTextRepos, xmlFile);
		
		//Add repos to stepsData
		stepsData.setSubstituteTextRepos(substituteTextRepos);
		
		return stepsData;
	}
	
	private void exportXML(SequenceOfSteps steps, String filePath) throws XMLSequenceSerializeException {
		
		if(filePath.isEmpty()) {
			log.warn("Cannot export from empty filepath");
			throw new XMLSequenceSerializeException("Cannot export from empty filepath");
		}
		
		if(!filePath.toLowerCase().endsWith(".xml")) {
			log.trace("Appending .xml to export file");
			filePath = filePath + ".xml";
		}
		
		//Keep track of last selected XML file path
		setLastSelectedFile(new File(filePath));
		
		//Update export data
		steps.setAuthorAndTimestamp();
		if(versionManager != null) {
			steps.setToolBuildVersion(versionManager.getVersion(IVersionManager.VersionDataType.BuildNo, IVersionManager.VersionObject.MainTool));
		}
		
		//Update substituteTexts
		if(steps.getSubstituteTextRepos() != null) {
			List<SubstituteText> substituteTexts = steps.getSubstituteTextRepos().getSubstituteTexts();
			//Remove base path substitute
			removeBasePathSubstituteText(substituteTexts);
			steps.setSubstituteTexts(substituteTexts);
		}
		
		//File handling
		log.debug("Exporting sequence data to XML");
		FileWriter fileWriter = null;

		try {
			fileWriter = new FileWriter(filePath);
			xstream.toXML(steps, fileWriter);
		}catch (IOException ex) {
			log.error("Failed to export to XML", ex);
			throw new XMLSequenceSerializeException("Failed exporting XML sequence");
		} finally {
			try {
				if(fileWriter != null) {
					fileWriter.close();
				}
			} catch (IOException e) {
				log.error("Failed to close XML file", e);
			}
		}
	}

	public class XMLSequenceSerializeException extends Exception {

		private XMLSequenceSerializeException(String message) {
			super(message);
		}
	}
	
	/**
	 * Creates and adds a base path substitutetext to point at the path where the XML file is contained
	 * @param substituteTextRepos Repository of substitute texts
	 * @param xmlFile The XML file to add a substitute text to point to the path which it is located in
	 * @return True if the substitute could be added, false otherwise
	 */
	private boolean addBasePathSubstituteText(ISubstituteTextRepos substituteTextRepos, File xmlFile) {
		List<SubstituteText> basePath = new ArrayList<SubstituteText>();
		basePath.add(new SubstituteText(BASE_PATH_SUBSTITUTE_ID, xmlFile.getParent()));
		return substituteTextRepos.importSubstituteTexts(basePath);
	}
	
	/**
	 * Removes the base path substitutetext from the given substitute text collection
	 * @param substituteTexts
	 * @return True if text was found, false otherwise
	 */
	private boolean removeBasePathSubstituteText(List<SubstituteText> substituteTexts) {
		for(Iterator<SubstituteText> i = substituteTexts.iterator(); i.hasNext(); ) {
			if(i.next().getId().equals(BASE_PATH_SUBSTITUTE_ID)) {
				i.remove();
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Verify that the build number in the imported script is lower than or equal to the version number of the tool 
	 * @param buildNo
	 * @return False if script version is higher than current tool build number, otherwise true
	 */
	private boolean validateToolBuildNo(String buildNo) {
		if((versionManager == null) || (buildNo == null) || (buildNo.isEmpty()) || (buildNo.equals("n/a"))) {
			log.debug("Cannot validate invalid build no");
			return true;
		}
		
		String myBuildNo = versionManager.getVersion(IVersionManager.VersionDataType.BuildNo, IVersionManager.VersionObject.MainTool);
		if(myBuildNo.equals("n/a")) {
			log.debug("Cannot derive current tool build no");
			//Allow import
			return true;
		} else {
			try {
				//Then try to parse the numbers
				int buildNoInt = Integer.parseInt(buildNo);
				int myBuildNoInt = Integer.parseInt(myBuildNo);
				log.trace("Build number of imported script is {} compared with tool build number {}", buildNo, myBuildNo);
				if(buildNoInt <= myBuildNoInt) {
					return true;
				} else {
					//Request user confirmation
					boolean result = getUserConfirmation("Possible compliance problem:" +
							"\n" +
							"Tool build number of the script you are importing is " + buildNo + "\n" +
							"Your current tool build number is " + myBuildNo + "\n" +
							"Do you wish to continue?", "Script Version Check");
					if(result) {
						log.debug("User chose to continue script import despite possible version compliance problems");
						return true;
					} else {
						log.debug("User chose to cancel script import due to possible version compliance problems");
						return false;
					}
				}
			} catch(Exception e) {
				//Allow further processing on error
				log.warn("Failed parsing build number: ", e);
				return true;	
			}
		}
	}

	public static File getLastSelectedFile() {
		SequenceSettings settings = UserSettings.get(SequenceSettings.class);
		if(settings != null) {
			return settings.getLastSelectedXMLFile();
		}
		return null;
	}

	public static void setLastSelectedFile(File lastSelectedFile) {
		SequenceSettings settings = UserSettings.get(SequenceSettings.class);
		if(settings == null) {
			settings = new SequenceSettings();
		}
		settings.setLastSelectedXMLFile(lastSelectedFile);
		log.debug("Last selected XML file set to: {}", lastSelectedFile.getAbsolutePath());
		UserSettings.set(settings);
	}

	private void setupXstream() {

		//Support annotation detection
		xstream = new XStream();
		// Default security refuses every class that is not allowed; a script holds the project's
		// own types beside the standard ones that default security allows.
		XStream.setupDefaultSecurity(xstream);
		xstream.allowTypesByWildcard(new String[]{"com.belrarix.**"});
		xstream.autodetectAnnotations(true);

		//Use a String converter for the step objects
		xstream.registerConverter(new StepTextConverter());
		xstream.registerConverter(getXmlSequenceStepConverter(xstream));

		xstream.alias("XMLSequenceOfSteps", SequenceOfSteps.class);
		xstream.addImplicitCollection(SequenceOfSteps.class, "steps", "step", XMLSequenceStep.class);
		xstream.addImplicitCollection(SequenceOfSteps.class, "substituteTexts", "substituteText", SubstituteText.class);
		xstream.addImplicitCollection(XMLSequenceStep.class, "approvalDataList", "approvalData", XMLApprovalData.class);
		xstream.addImplicitCollection(XMLSequenceStep.class, "componentDataList", "componentData", SequenceStepComponentData.class);
		//For approvalDataGroup support
		xstream.addImplicitCollection(XMLApprovalDataGroup.class, "approvalDataList", "approvalData", XMLApprovalData.class);
		xstream.addImplicitCollection(XMLApprovalDataGroup.class, "approvalDataGroupList", "approvalDataGroup", XMLApprovalDataGroup.class);

		//Add alias for onFailure step
		xstream.alias("doOnFailureStep", ISequenceStep.class, XMLSequenceStep.class);
	}

	private Converter getXmlSequenceStepConverter(XStream xstream) {
		return new ReflectionConverter(xstream.getMapper(), new PureJavaReflectionProvider()) {
			public boolean canConvert(Class type) {
				return type == XMLSequenceStep.class;
			}
		};
	}
	
	protected final boolean getUserConfirmation(String msg, String title) throws SequenceException {
		if(uiHandler == null) {
			log.error("No ISequenceStepUserInterface has been set");
			throw new SequenceException("No user interface set");
		}
		
		//Request confirmation of user
		return uiHandler.getUserConfirmation(msg, title);
	}
}
