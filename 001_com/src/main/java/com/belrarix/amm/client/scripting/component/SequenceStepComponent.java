/*
 * Defines the base for scriptable step components and a static registry that builds them by name.
 * Constructing a component first runs the subclass's setupInputArgsMap to fill inputArgsMap with
 * defaults. It then splits the argument string into tokens and parses them with commons-cli, so
 * any options given override those defaults. The owner sets the filter, substitute text
 * repository, user interface, transmitter and telegram repository before runComponent. The
 * argument getters read inputArgsMap through substitute text expansion and fail while the
 * repository is missing. Static helpers list the registered names and build throw-away instances
 * to report default parameters and help text.
 */
package com.belrarix.amm.client.scripting.component;

import com.belrarix.amm.client.file.ExternalFileRepos;
import com.belrarix.amm.client.file.IExternalFileRepos;
import com.belrarix.amm.client.scripting.ISequenceStep;
import com.belrarix.amm.client.scripting.ISequenceStepUserInterface;
import com.belrarix.amm.client.scripting.ISubstituteTextRepos;
import com.belrarix.amm.client.scripting.SequenceException;
import com.belrarix.amm.client.scripting.SubstituteText;
import com.belrarix.amm.client.telegram.ITelegramRepository;
import com.belrarix.protocol.FilterEntry;
import com.belrarix.protocol.IProtocolPartTransmitter;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartFilter;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SequenceStepComponent contain parts of a process that can be combined in
 * different ways to execute different steps. Each SequenceStepComponent can
 * have input arguments that modifies its behavior when executed.
 *
 */
public abstract class SequenceStepComponent {

    public enum RunCondition {

        AfterInit, WaitingForTelegram, BeforeReceivedTelegramProcessing, EndOfStep;
    }
    private static Logger log = LoggerFactory.getLogger(SequenceStepComponent.class);

    private static int DEFAULT_USER_WAIT_TIME = 5000;

    /**
     * Maps the display name stored in SequenceStepComponentData.name to the component class;
     * getComponent instantiates it through a public constructor taking the argument string, so
     * every registered class needs one. Two entries take their key from the class's COMPONENT_NAME
     * constant.
     */
    private static final Map<String, Class<? extends SequenceStepComponent>> components
            = Collections.unmodifiableMap(new HashMap<String, Class<? extends SequenceStepComponent>>() {
                {
                    put("Prompt for IEEE Address", PromptForIeeeComponent.class);
                    put(SetInstallationCodeComponent.COMPONENT_NAME, SetInstallationCodeComponent.class);
                    put("Store Received Data in Substitute Text", StoreReceivedDataComponent.class);
                    put("Store User Data in Substitute Text", StoreUserDataComponent.class);
                    put("Clear Data in Substitute Texts", ClearStoredDataComponent.class);
                    put("Display User Message", DisplayUserMessage.class);
                    put("Random Telegram", RandomTelegramComponent.class);
                    put("Manipulate Value", ManipulateValueComponent.class);
                    put("Evaluate Received Data and Store in Substitute Text", EvaluateReceivedDataComponent.class);
                    put("Evaluate Substitute Data", EvaluateSubstituteDataComponent.class);
                    put("UDIN-44 interface", Udin44Component.class);
                    put("Calculator", CalculatorComponent.class);
                    put("UDP Telegram Proxy", UDPTelegramConnectionComponent.class);
                    put("Store System Data in Substitute Text", StoreSystemDataComponent.class);
                    put(ReadProductionDatabase.COMPONENT_NAME, ReadProductionDatabase.class);
                    put("Play Sound", PlaySoundComponent.class);
                    put("Echelon Key", EchelonKeyComponent.class);
                    put("Gateway Subscribe", GatewaySubscribeComponent.class);
                    put("Parallel script runner", ParallelScriptRunnerComponent.class);
                }
            });

    /**
     * These references start null and are set by the owner; the methods that use them check for
     * null and either throw or only log, depending on the method.
     */
    private ISubstituteTextRepos substituteTextRepos = null;
    private ProtocolPartFilter filter;
    private ISequenceStepUserInterface uiHandler = null;
    private ISequenceStep parentStep = null;

    protected IProtocolPartTransmitter transmitter = null;
    protected ITelegramRepository telegramRepos = null;

    /**
     * Keys are the option names a component accepts; values start as defaults, are overwritten by
     * parsed script options, and still hold unexpanded substitute IDs until read through
     * getArgText.
     */
    protected Map<String, String> inputArgsMap = new HashMap<>();

    public SequenceStepComponent(String inputArgs) throws SequenceException {
        // setupInputArgsMap runs inside this superclass constructor, before the subclass's own
        // field initializers, so implementations can rely only on static constants and
        // inputArgsMap. Parsing must follow it, because only keys already in the map become
        // accepted options.
        setupInputArgsMap();
        // A null or empty argument string skips parsing and leaves every default in place;
        // getDefaultParams relies on this.
        if (inputArgs != null && !inputArgs.isEmpty()) {
            parseOptions(inputArgs);
        }
        log.trace("Setup sequence step component [{}] with args {}", getComponentName(), inputArgsMap);
    }

    public void setTransmitter(IProtocolPartTransmitter transmitter) {
        this.transmitter = transmitter;
    }

    public void setTelegramRepos(ITelegramRepository telegramRepos) {
        this.telegramRepos = telegramRepos;
    }

    public abstract String getComponentName();

    /**
     * All necessery input arguments must be mapped with default values and will
     * be parsed by the parser and stored in inputArgsMap. Values will be
     * interpreted in runComponent()
     */
    protected abstract void setupInputArgsMap();

    protected abstract boolean dependsOnUserInput();

    public abstract void runComponent() throws SequenceException;

    /**
     * Get when and how often the component shall be run
     */
    public abstract RunCondition getRunCondition();

    /**
     * Must provide explanation of the component and how to use it
     */
    public abstract String getHelpText();

    //Getters and setters
    protected final ProtocolPartFilter getFilter() {
        return filter;
    }

    public final void setFilter(ProtocolPartFilter filter) {
        this.filter = filter;
    }

    protected final ISubstituteTextRepos getSubstituteTextRepos() {
        return substituteTextRepos;
    }

    public final void setSubstituteTextRepos(ISubstituteTextRepos substituteTextRepos) {
        this.substituteTextRepos = substituteTextRepos;
    }

    protected final IExternalFileRepos getExternalFileRepos() {
        // Fetches the repository from ExternalFileRepos.loadRepos on each call rather than keeping
        // it in a field.
        return ExternalFileRepos.loadRepos();
    }

    public final void setStepUserInterface(ISequenceStepUserInterface uiHandler) {
        this.uiHandler = uiHandler;
    }

    protected ISequenceStep getParentStep() {
        return parentStep;
    }

    public void setParentStep(ISequenceStep parentStep) {
        this.parentStep = parentStep;
    }

    /**
     * The time for the componen to run again
     */
    public int getEstimatedTimeAgain() {
        // Components that wait on the user report DEFAULT_USER_WAIT_TIME (5000); all others report
        // 10.
        if (dependsOnUserInput()) {
            return DEFAULT_USER_WAIT_TIME;
        }
        return 10;
    }

    private void parseOptions(String inputArgs) throws SequenceException {

        ArrayList<String> matchList = new ArrayList<>();
        // A token is a run of characters that are neither whitespace nor quotes, or a whole
        // "double" or 'single' quoted span, which keeps inner spaces; for example -outId "My Code"
        // -x 'a b' yields -outId, My Code, -x, a b.
        Pattern regex = Pattern.compile("[^\\s\"']+|\"([^\"]*)\"|'([^']*)'");
        Matcher regexMatcher = regex.matcher(inputArgs);
        while (regexMatcher.find()) {
            // Group 1 or 2 is set only for quoted matches, so the quotes are dropped and the inner
            // text becomes one token, even when it is empty.
            if (regexMatcher.group(1) != null) {
                // Add double-quoted string without the quotes
                matchList.add(regexMatcher.group(1));
            } else if (regexMatcher.group(2) != null) {
                // Add single-quoted string without the quotes
                matchList.add(regexMatcher.group(2));
            } else {
                // Add unquoted word
                matchList.add(regexMatcher.group());
            }
        }

        GnuParser parser = new GnuParser();
        try {
            Options options = new Options();
            // Each known key becomes an option with at most one optional value. A flag given
            // without a value is therefore accepted, and because its value is null it keeps its
            // default below. An option not in the map makes commons-cli throw a ParseException.
            for (String key : inputArgsMap.keySet()) {
                Option option = new Option(key, "");
                option.setOptionalArg(true);
                option.setArgs(1);
                options.addOption(option);
            }
            CommandLine line = ((CommandLineParser) parser).parse(options, matchList.toArray(new String[matchList.size()]));
            for (String key : inputArgsMap.keySet()) {
                if (line.hasOption(key)) {
                    String value = line.getOptionValue(key);
                    if (value != null) {
                        inputArgsMap.put(key, value);
                    }
                }
            }
        } catch (ParseException ex) {
            log.warn("Failed parsing options for component [" + getComponentName() + "] ", ex);
            throw new SequenceException("Could not parse options in component [" + getComponentName() + "]");
        }
    }

    /**
     * Reads the option text, optionally replaces it with the substitute it names, then parses an
     * int. A 0x prefix or isNotDecimal selects base 16 and removes every "0x" occurrence, so
     * "0x1A" gives 26 and "10" with isNotDecimal gives 16. Values beyond int range, such as
     * "FFFFFFFF" in base 16, throw NumberFormatException, which becomes a SequenceException.
     */
    protected int getArgValue(String argKey, boolean argIsSubstId, boolean isNotDecimal) throws SequenceException {
        String valueTxt = getArgText(argKey);
        if (argIsSubstId) {
            valueTxt = getSubstitute(valueTxt);
        }
        try {
            int radix = 10;
            if (isNotDecimal || valueTxt.startsWith("0x")) {
                radix = 16;
                valueTxt = valueTxt.replaceAll("0x", "");
            }
            int value = Integer.parseInt(valueTxt, radix);
            return value;
        } catch (NumberFormatException e) {
            log.warn("Failed converting to integer from string [" + valueTxt + "]: ", e);
            throw new SequenceException("Failed converting to integer from string [" + valueTxt + "] in component [" + getComponentName() + "]");
        }
    }

    protected boolean getArgBoolean(String argKey) throws SequenceException {
        String valueTxt = getArgText(argKey);
        // Any text other than "true", ignoring case, yields false; that includes empty text.
        return Boolean.parseBoolean(valueTxt);
    }

    protected String getArgText(String argKey) throws SequenceException {
        String valueTxt = inputArgsMap.get(argKey);
        // A missing key means the name was never put into inputArgsMap by setupInputArgsMap.
        if (valueTxt == null) {
            throw new SequenceException("Value txt is null for key [" + argKey + "] in component [" + getComponentName() + "]");
        }
        // The repository check comes before expansion, so every option read fails until
        // setSubstituteTextRepos has been called, even for values without substitute IDs.
        if (getSubstituteTextRepos() == null) {
            log.warn("Cannot run component [{}] when substitute text repos is null", getComponentName());
            throw new SequenceException("Failed running component [" + getComponentName() + "]");
        }
        return SubstituteText.substituteIdsWithTexts(valueTxt, getSubstituteTextRepos().getSubstituteTexts());
    }

    //Interface functionality for user interaction
    protected void showUserMessage(String msg) {
        // Without a user interface the message is only logged and the component carries on, unlike
        // getUserInput, which throws.
        if (uiHandler == null) {
            log.error("No ISequenceStepUserInterface has been set");
            return;
        }
        uiHandler.showUserMessage("", msg, false);
    }

    protected void showUserMessage(String title, String msg, ImageIcon imgIcon, int continueTimeout) {
        if (uiHandler == null) {
            log.error("No ISequenceStepUserInterface has been set");
            return;
        }
        uiHandler.showUserMessage(title, msg, imgIcon, continueTimeout);
    }
    
    protected String getUserInput(String msg, String initialSelectionValue) throws SequenceException {
        if (uiHandler == null) {
            log.error("No ISequenceStepUserInterface has been set");
            throw new SequenceException("No user interface set");
        }
        return uiHandler.getUserInput(msg, "", initialSelectionValue);
    }

    protected void setSubstitute(String subId, String text) throws SequenceException {
        if (getSubstituteTextRepos() == null) {
            log.warn("Cannot run component [{}] when substitute text repos is null", getComponentName());
            throw new SequenceException("Failed running component [" + getComponentName() + "]");
        }
        // Null text is rejected before the repository is touched; a false result from
        // editSubstituteText is reported as an unknown destination ID.
        if (text == null) {
            throw new SequenceException("Not allowed to set substitution id [" + subId + "] to null");
        } else if (!getSubstituteTextRepos().editSubstituteText(subId, text)) {
            throw new SequenceException("Substitution destination [" + subId + "] was not found");
        }
    }

    protected String getSubstitute(String subId) throws SequenceException {
        if (getSubstituteTextRepos() == null) {
            log.warn("Cannot run component [{}] when substitute text repos is null", getComponentName());
            throw new SequenceException("Failed running component [" + getComponentName() + "]");
        }
        String text = getSubstituteTextRepos().getSubstituteText(subId);
        // A null lookup result is treated as an unknown ID.
        if (text == null) {
            throw new SequenceException("Substitution ID [" + subId + "] could not be found in component [" + getComponentName() + "]");
        }
        return text;
    }

    /**
     * This function limits the current loaded filter by a field name filter.
     * The limited filter replaces the current filter.
     *
     * @param interpretedTextFilter Filter text for fields that shall be read
     * @throws SequenceException Thrown if the filter is invalid and cannot be
     * run
     */
    protected void limitExistingFilter(String interpretedTextFilter) throws SequenceException {
        if (getFilter() == null) {
            log.warn("Cannot run component [{}] when filter is null", getComponentName());
            throw new SequenceException("Failed running component [" + getComponentName() + "]");
        }

        if (!interpretedTextFilter.isEmpty() && !interpretedTextFilter.equals("n/a")) { //empty and "n/a" filters leave the filter unchanged

            ProtocolPartFilter limitedFilter = new ProtocolPartFilter("Limited Filter: " + interpretedTextFilter);
            FilterEntry filterEntry = limitedFilter.addInterpretedText(interpretedTextFilter, "");
            // A null entry means the text could not be parsed as a field filter.
            if (filterEntry == null) {
                throw new SequenceException("Invalid field filter [" + interpretedTextFilter + "]. Cannot run component [" + getComponentName() + "].");
            }

            try {
                // The new filter first runs against the protocol part the current filter matched,
                // then against the part its own entry matched. Only when both succeed does it
                // replace the current filter, so any failure leaves the old filter in place.
                if (!limitedFilter.runFilter(getFilter().getMatch())) {
                    log.info("No protocol part matches the filter: {}", interpretedTextFilter);
                    throw new SequenceException("No protocol part matches the filter [" + interpretedTextFilter + "]. Cannot run component [" + getComponentName() + "].");
                }
                if (!limitedFilter.runFilter(filterEntry.getMatchingProtocolPart())) {
                    log.error("Failed running filter again: {}", interpretedTextFilter);
                    throw new SequenceException("Failed running filter again: [" + interpretedTextFilter + "]. Cannot run component [" + getComponentName() + "].");
                }
                setFilter(limitedFilter);
            } catch (ProtocolPartException ex) {
                log.warn("Failed running filter [" + interpretedTextFilter + "] on protocol part", ex);
                throw new SequenceException("Failed running filter [" + interpretedTextFilter + "] on protocol part. Cannot run component [" + getComponentName() + "].");
            }
        }
    }

    //Static functions for loading components
    public static List<String> getComponentNames() {
        // Returns a sorted copy of the registry keys, so callers may change the list freely.
        ArrayList<String> list = new ArrayList<>(components.keySet());
        Collections.sort(list);
        return list;
    }

    public static boolean isValidComponentName(String name) {
        return components.containsKey(name);
    }

    public static SequenceStepComponent getComponent(SequenceStepComponentData data) throws SequenceException {
        if (data == null) {
            // Null data yields null rather than an exception; the static helpers below test for
            // that.
            return null;
        }
        Class<? extends SequenceStepComponent> component = components.get(data.name);
        if (component == null) {
            throw new SequenceException("Invalid component with name [" + data.name + "]");
        }
        try {
            // Any exception from the constructor, including a SequenceException from option
            // parsing, arrives wrapped in InvocationTargetException and is reported only as a load
            // failure, with its cause dropped.
            return component.getConstructor(String.class).newInstance(data.inputArgs);
        } catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            throw new SequenceException("Failed loading component with name [" + data.name + "]");
        }
    }

    /**
     * Builds a sample argument string from a fresh instance's defaults; data.inputArgs stays null,
     * so no parsing happens. Each entry becomes " -key value" in HashMap iteration order, for
     * example " -outId InstallationCode". An unknown name or a load failure yields empty text.
     */
    public static String getDefaultParams(String componentName) {
        StringBuilder res = new StringBuilder();
        SequenceStepComponentData data = new SequenceStepComponentData();
        data.name = componentName;
        try {
            SequenceStepComponent component = SequenceStepComponent.getComponent(data);
            if (component != null) {
                Set<Map.Entry<String, String>> args = component.inputArgsMap.entrySet();
                for (Map.Entry<String, String> entry : args) {
                    res.append(" -");
                    res.append(entry.getKey());
                    res.append(" ");
                    // A value such as My Code is written as "My Code", which the tokenizer in
                    // parseOptions reads back as a single token.
                    if (entry.getValue().contains(" ")) { //if value contains spaces, encapsulate valye in '"' so it will not be split out
                        res.append('"');
                        res.append(entry.getValue());
                        res.append('"');
                    } else {
                        res.append(entry.getValue());
                    }
                }
                return res.toString();
            }
        } catch (SequenceException ex) {
            //Do nothing
        }
        log.debug("Failed to get default params for component [{}]", componentName);
        return "";
    }

    public static String getHelpText(String componentName) {
        SequenceStepComponentData data = new SequenceStepComponentData();
        data.name = componentName;
        try {
            // As in getDefaultParams, a throw-away instance is built only to call its getHelpText;
            // failures give empty text.
            SequenceStepComponent component = SequenceStepComponent.getComponent(data);
            if (component != null) {
                return component.getHelpText();
            }
        } catch (SequenceException ex) {
            log.trace("Failed to get help text for component [" + componentName + "]", ex);
        }
        log.debug("Failed to get help text for component [{}]", componentName);
        return "";
    }
}
