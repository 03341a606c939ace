/*
 * Holds a named script of steps together with its metadata (author, timestamp, build number), log
 * settings, substitute texts read from the XML and an optional step to run on failure. XStream
 * stores the name as an attribute and skips the runner, repository and log fields, so these must
 * be set again after loading. Once a substitute text repository is set, it is handed to every
 * stored step, to the on-failure step and to each step added later. Steps added before the
 * repository get it when setSubstituteTextRepos walks the list; steps added after get it in add.
 */
package com.belrarix.amm.client.scripting;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SequenceOfSteps implements Serializable {

	/** timestamp format: year-month-day hour:min:sec [time zone] */
	private static final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss [z]");

	@XStreamAsAttribute
	private String name;
	private String description;
	private String author;
	private String timestamp;
	private String toolBuildVersion;
	private boolean allowRunWithoutTransmitter;
	private SequenceLogSettings logSettings;
	private List<SubstituteText> substituteTexts;

	/**
	 * Stays null until add or setListOfSteps with a non-null list runs, so callers of
	 * getListOfSteps must handle null as well as empty.
	 */
	private List<ISequenceStep> steps = null;
	private ISequenceStep doOnFailureStep = null;
	@XStreamOmitField
	private ISequenceRunner sequenceRunner = null;
	@XStreamOmitField
	private ISubstituteTextRepos substituteTextRepos = null;
	
	@XStreamOmitField
	private String productionLogBasePath;
	/**
	 * @uml.property  name="logSetting"
	 */
	@XStreamOmitField
	private String logSetting;
	/**
	 * @uml.property  name="telegramLogFileName"
	 */
	@XStreamOmitField
	private String telegramLogFileName;
	

	
	public SequenceOfSteps() {
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Optional parts are skipped when null or empty, e.g. author "a", empty timestamp, build "12"
	 * gives "Seq (author: a;buildNo: 12)", and none of them gives "Seq ()"; a null name appears as
	 * "null".
	 */
	public String getNameExt() {
		StringBuilder res = new StringBuilder();
		res.append(name);
		res.append(" (");
		if ((author != null) && (!author.isEmpty())) {
			res.append("author: ");
			res.append(author);
			res.append(";");
		}
		if ((timestamp != null) && (!timestamp.isEmpty())) {
			res.append("timestamp: ");
			res.append(timestamp);
			res.append(";");
		}
		if ((toolBuildVersion != null) && (!toolBuildVersion.isEmpty())) {
			res.append("buildNo: ");
			res.append(toolBuildVersion);
		}
		res.append(")");
		return res.toString();
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Stamps the sequence with the JVM's user.name property and the current time in the format
	 * above.
	 */
	public void setAuthorAndTimestamp() {
		author = System.getProperty("user.name");
		timestamp = format.format(new Date());
	}

	public String getAuthor() {
		return author;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public String getToolBuildVersion() {
		return toolBuildVersion;
	}

	public void setToolBuildVersion(String toolBuildVersion) {
		this.toolBuildVersion = toolBuildVersion;
	}

	public ISequenceStep getDoOnFailureStep() {
		return doOnFailureStep;
	}

	public void setDoOnFailureStep(ISequenceStep doOnFailureStep) {
		this.doOnFailureStep = doOnFailureStep;
		// If no repository is set yet, setSubstituteTextRepos will pass it to this step later.
		if ((doOnFailureStep != null) && (substituteTextRepos != null)) {
			doOnFailureStep.setSubstituteTextRepos(substituteTextRepos);
		}
	}

	public SequenceLogSettings getLogSettings() {
		return logSettings;
	}

	public void setLogSettings(SequenceLogSettings logSettings) {
		this.logSettings = logSettings;
	}

	public boolean allowRunWithoutTransmitter() {
		return allowRunWithoutTransmitter;
	}

	public void setAllowRunWithoutTransmitter(boolean allowRunWithoutTransmitter) {
		this.allowRunWithoutTransmitter = allowRunWithoutTransmitter;
	}

	/*
	 * Note: These are the substitute texts found in the xml file. Not the once in the substitute text repository
	 */
	public List<SubstituteText> getSubstituteTexts() {
		return substituteTexts;
	}

	/*
	 * Note: These are the substitute texts found in the xml file. Not the once in the substitute text repository
	 */
	public void setSubstituteTexts(List<SubstituteText> substituteTexts) {
		this.substituteTexts = substituteTexts;
	}

	public List<ISequenceStep> getListOfSteps() {
		return steps;
	}

	/**
	 * Builds a new list rather than keeping the caller's, and goes through add so each step gets
	 * the repository; null entries are dropped, and a null argument clears the steps.
	 */
	public void setListOfSteps(List<ISequenceStep> stepsList) {
		if (stepsList == null) {
			steps = null;
		} else {
			steps = new ArrayList<ISequenceStep>(stepsList.size());
			addAll(stepsList);
		}
	}

	public void add(ISequenceStep step) {
		// The list is created even when the step is null, so add(null) turns a null list into an
		// empty one.
		if (steps == null) {
			steps = new ArrayList<ISequenceStep>();
		}
		if (step != null) {
			steps.add(step);
			if (substituteTextRepos != null) {
				step.setSubstituteTextRepos(substituteTextRepos);
			}
		}
	}

	/**
	 * The step is only passed to the runner, never stored in steps; the result is false when the
	 * step is null or no runner is set.
	 */
	public boolean appendDynamicStep(ISequenceStep step) {
		if (step != null) {
			if (substituteTextRepos != null) {
				step.setSubstituteTextRepos(substituteTextRepos);
			}
			if (sequenceRunner != null) {
				return sequenceRunner.appendDynamicStep(step);
			}
		}
		return false;
	}

	public void addAll(List<ISequenceStep> steps) {
		if (steps != null) {
			for (ISequenceStep step : steps) {
				add(step);
			}
		}
	}

	public void setSequenceRunner(ISequenceRunner sequenceRunner) {
		this.sequenceRunner = sequenceRunner;
	}

	public void setSubstituteTextRepos(ISubstituteTextRepos substituteTextRepos) {
		this.substituteTextRepos = substituteTextRepos;
		// Passing null only clears the field; steps keep the repository they were given earlier.
		if (substituteTextRepos != null) {
			substituteTextRepos.importSubstituteTexts(substituteTexts);
			if (steps != null) {
				for (ISequenceStep step : steps) {
					step.setSubstituteTextRepos(substituteTextRepos);
				}
			}
			if (doOnFailureStep != null) {
				doOnFailureStep.setSubstituteTextRepos(substituteTextRepos);
			}
		}
	}
	
	public ISubstituteTextRepos getSubstituteTextRepos() {
		return substituteTextRepos;
	}

}
