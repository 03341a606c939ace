/*
 * Drives a relay and input board over a serial port as one sequence step. The constructor builds a
 * Uart from the Udin44ComponentSettings kept in UserSettings and fixes the run condition from the
 * runCondition argument. Each run opens the port and checks the device identifier. It optionally
 * compares one reed input with an expected value, optionally toggles one relay a set number of
 * times, and finally makes sure all relays report off. Every failure path closes the port before
 * throwing, and a successful run closes it at the end.
 */
package com.belrarix.amm.client.scripting.component;

import com.belrarix.amm.client.scripting.SequenceException;
import com.belrarix.amm.client.settings.UserSettings;
import com.belrarix.amm.client.uart.Uart;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Udin44Component extends SequenceStepComponent {

    private static Logger log = LoggerFactory.getLogger(Udin44Component.class);

    /**
     * Handed to the Uart as its transmit terminator; the command strings built below carry no line
     * ending of their own.
     */
    private static final String TX_TERMINATOR = "\r";

    private static final String TURN_OFF_DELAY = "turnOffDelay";
    private static final String TURN_ON_DELAY = "turnOnDelay";
    private static final String NUMBER_OF_TOGGLES = "numberOfToggles";
    private static final String TOGGLE_RELAY_NUMBER = "toggleRelayNumber";
    private static final String REED_INPUT_NUMBER = "reedInputNumber";
    private static final String REED_INPUT_VALUE = "reedInputValue";
    private static final String RUN_CONDITION = "runCondition";

    protected static final String COMPONENT_NAME = "UDIN-44 interface";
    protected static final String NAME_AND_VERSION = "Audon UDIN-44 V1.0";
    private Uart uart = null;
    private RunCondition runCondition;

    public Udin44Component(String inputArgs) throws SequenceException {
        super(inputArgs);
        // With no stored settings, a default Udin44ComponentSettings is registered through
        // UserSettings.set before the constructor throws.
        Udin44ComponentSettings settings = UserSettings.get(Udin44ComponentSettings.class);
        if (settings == null) {
            UserSettings.set(new Udin44ComponentSettings());
            log.debug("UserSettings not set!");
            throw new SequenceException("No Uart settings for UDIN-44", false);
        }
        uart = new Uart(settings.port, settings.baudRate,
                settings.dataBits, settings.stopBits, settings.parity,
                settings.flowControl);
        uart.setTxTerminator(TX_TERMINATOR);
        try {
            // Read from the map itself: no substitute repository exists yet at construction. An
            // unknown name leaves runCondition null, and the check below then falls back to
            // WaitingForTelegram.
            runCondition = RunCondition.valueOf(inputArgsMap.get(RUN_CONDITION));
        } catch (IllegalArgumentException ex) {
            log.debug("Failed getting runcondition");
        }
        if (runCondition == null) {
            runCondition = RunCondition.WaitingForTelegram;
        }
    }

    @Override
    protected void setupInputArgsMap() {
        // -1 in the relay and input numbers lies outside the 0 to 4 range that runComponent acts
        // on, so by default neither the input check nor the toggling happens. The delays and
        // toggle count are read only when a relay is toggled.
        inputArgsMap.put(TOGGLE_RELAY_NUMBER, "-1");
        inputArgsMap.put(NUMBER_OF_TOGGLES, "0");
        inputArgsMap.put(TURN_OFF_DELAY, "Delay in ms");
        inputArgsMap.put(TURN_ON_DELAY, "Delay in ms");
        inputArgsMap.put(REED_INPUT_NUMBER, "-1");
        inputArgsMap.put(REED_INPUT_VALUE, "-1");
        inputArgsMap.put(RUN_CONDITION, "WaitingForTelegram");
    }

    @Override
    public String getComponentName() {
        return COMPONENT_NAME;
    }

    @Override
    protected boolean dependsOnUserInput() {
        return false;
    }

    @Override
    public void runComponent() throws SequenceException {
        if (uart == null) {
            throw new SequenceException("No Uart settings for UDIN-44", false);
        }
        // The port is closed on every failure below, even when open itself failed.
        if (!uart.open()) {
            uart.close();
            throw new SequenceException("Uart connection could not be opened.", false);
        }
        if (!uart.isConnected()) {
            log.debug("Uart is not connected.");
            uart.close();
            throw new SequenceException("Uart connection lost.", false);
        }
        // The identifier reply must equal NAME_AND_VERSION exactly. Any other reply ends the run
        // before any input or relay command is sent.
        String identifier = getIdentifier();
        if (!NAME_AND_VERSION.equals(identifier)) {
            log.debug("Name and version number is incorrect. "
                    + "Got [{}], expected [{}]",
                    identifier, NAME_AND_VERSION);
            uart.close();
            throw new SequenceException("Device not properly connected.", false);
        }

        log.debug("Connection established with UDIN-44");

        String inputNumber = this.getArgText(REED_INPUT_NUMBER);
        String inputValue = this.getArgText(REED_INPUT_VALUE);
        int inputInt;
        try {
            // A non-numeric reedInputNumber closes the port, and the NumberFormatException is
            // rethrown unchanged.
            inputInt = Integer.parseInt(inputNumber);
        } catch (NumberFormatException ex) {
            uart.close();
            throw ex;
        }
        // Example: reedInputNumber 2 with reedInputValue 1 sends "i2", and the step fails unless
        // the reply is exactly "1".
        if (inputInt > -1 && inputInt < 5) {
            if (!getInputStatus(inputNumber).equals(inputValue)) {
                log.debug("Input {} status is not {}.", inputNumber, inputValue);
                uart.close();
                throw new SequenceException("External Power not connected.", false);
            }
        }
        try {
            // The catch below closes the port for any exception in this block and rethrows it.
            // That includes the SequenceException thrown for an interrupted toggle.
            int toggleRelayNumber = getArgValue(TOGGLE_RELAY_NUMBER, false, false);
            if (toggleRelayNumber > -1 && toggleRelayNumber < 5) {
                if (!toggleRelay(toggleRelayNumber)) {
                    // The uart fails every reply while the interrupt flag is set, so it is
                    // cleared while the relays are switched off and set again afterwards.
                    Thread.interrupted();
                    try {
                        turnOffAllRelay();
                    } finally {
                        Thread.currentThread().interrupt();
                    }
                    throw new SequenceException("Relay toggling interrupted.", false);
                }
            }
        } catch (Exception ex) {
            uart.close();
            throw ex;
        }
        // Runs after toggling and also when no relay was toggled, so each successful run ends with
        // the relay status checked.
        if (!turnOffAllRelay()) {
            uart.close();
            throw new SequenceException("Could not turn off all relays.", false);
        }
        uart.close();
    }

    @Override
    public RunCondition getRunCondition() {
        //The runCondition is resolved once, when the object is constructed
        return runCondition;
    }

    /**
     * Joins the names of all RunCondition values with "|", with separators only between names, for
     * getHelpText.
     */
    private String getValidRunConditions() {
        StringBuilder sb = new StringBuilder();
        for (RunCondition runCondition : RunCondition.values()) {
            if (sb.length() > 0) {
                sb.append("|");
            }
            sb.append(runCondition.toString());
        }
        return sb.toString();
    }

    @Override
    public String getHelpText() {
        //Custom implementation since run condition needs inspecting
        StringBuilder sb = new StringBuilder();
        // Writes one line per argument as key [default]. For runCondition, the default is replaced
        // by the list of valid names.
        for (String key : this.inputArgsMap.keySet()) {
            String defaultValue = this.inputArgsMap.get(key);
            if (key.equalsIgnoreCase(RUN_CONDITION)) {
                defaultValue = getValidRunConditions();
            }
            sb.append(key);
            sb.append(" [");
            sb.append(defaultValue);
            sb.append("]");
            sb.append(System.lineSeparator());
        }
        return sb.toString();
    }

    /**
     * Command letters sent to the board. Commands taking a number get it appended, as in "n2" or
     * "s0".
     */
    public enum FUNC {

        GET_NAME_AND_VERSION("?"),
        SET_RELAY_ON("n"),
        SET_RELAY_OFF("f"),
        GET_RELAY_STATUS("s"),
        GET_INPUT_STATUS("i"),
        ALL("0"),
        UNKNOWN("");
        String funcStr;
        static HashMap<String, FUNC> map;

        private FUNC(String funcStr) {
            this.funcStr = funcStr;
        }
    }

    public String getIdentifier() {
        return uart.sendRspCommand(FUNC.GET_NAME_AND_VERSION.funcStr);
    }

    public String getInputStatus(String inputNumber) {
        return uart.sendRspCommand(FUNC.GET_INPUT_STATUS.funcStr + inputNumber);
    }

    /**
     * Each toggle sends the on command, waits turnOffDelay ms, sends the off command and, except
     * after the last toggle, waits turnOnDelay ms. Example: relay 2, three toggles and delays 100
     * and 200 send n2 and f2 three times over 3*100 + 2*200 = 700 ms of sleeps. Zero toggles send
     * nothing and return true. An interrupt returns false with the interrupt flag set again.
     */
    public boolean toggleRelay(int toogleRelayNumber) throws SequenceException {
        try {
            int turnOffDelay = getArgValue(TURN_OFF_DELAY, false, false);
            int turnOnDelay = getArgValue(TURN_ON_DELAY, false, false);
            int numberOfToggles = getArgValue(NUMBER_OF_TOGGLES, false, false);
            for (int i = 0; i < numberOfToggles; i++) {
                uart.sendCommand(FUNC.SET_RELAY_ON.funcStr + toogleRelayNumber);
                Thread.sleep(turnOffDelay);
                uart.sendCommand(FUNC.SET_RELAY_OFF.funcStr + toogleRelayNumber);
                if (i < numberOfToggles - 1) {
                    Thread.sleep(turnOnDelay);
                }
            }
            return true;
        } catch (InterruptedException ex) {
            log.debug("Movement sequence interrupted", ex);
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Queries all relays with "s0". Any reply other than "0" sends "f0" and queries again, and
     * only a second non-"0" reply gives false.
     */
    private boolean turnOffAllRelay() {
        if (!uart.sendRspCommand(FUNC.GET_RELAY_STATUS.funcStr + FUNC.ALL.funcStr).equals("0")) {
            uart.sendCommand(FUNC.SET_RELAY_OFF.funcStr + FUNC.ALL.funcStr);
            if (!uart.sendRspCommand(FUNC.GET_RELAY_STATUS.funcStr + FUNC.ALL.funcStr).equals("0")) {
                return false;
            }
        }
        return true;
    }

}
