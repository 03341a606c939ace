/*
 * Derives an installation code in one of four ways, chosen by the installationCodeType option, and
 * stores its hex text in the substitute named by outId. The input comes from the inputText option
 * or, when that is empty, from a user prompt. Spaces are removed before the selected derivation
 * runs. Each derivation builds hex text with Tools and ChecksumUtility. Bad input or an empty
 * result ends in a SequenceException.
 */
package com.belrarix.amm.client.scripting.component;

import com.belrarix.amm.client.scripting.SequenceException;
import com.belrarix.amm.common.ChecksumUtility;
import com.belrarix.amm.common.Tools;
import com.belrarix.amm.crypto.MMOHashGenerator;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetInstallationCodeComponent extends SequenceStepComponent {

    private static enum InstallationCodeType {

        MeterNumber, RandomKey, InstallString, AppendCRC
    }

    private static Logger log = LoggerFactory.getLogger(SetInstallationCodeComponent.class);
    private static final String INPUT_TEXT = "inputText";
    private static final String OUT_ID = "outId";
    private static final String INSTALLATION_CODE_TYPE = "installationCodeType";
    protected static final String COMPONENT_NAME = "Set Installation Code";

    public SetInstallationCodeComponent(String inputArgs) throws SequenceException {
        super(inputArgs);
    }

    @Override
    public String getComponentName() {
        return COMPONENT_NAME;
    }

    @Override
    protected void setupInputArgsMap() {
        inputArgsMap.put(INPUT_TEXT, "");
        inputArgsMap.put(OUT_ID, "InstallationCode");
        inputArgsMap.put(INSTALLATION_CODE_TYPE, "MeterNumber");
    }

    @Override
    public String getHelpText() {
        return "Will derive the installation code based on input from [" + INPUT_TEXT
                + "]\nand store it in [" + OUT_ID
                + "].\nIf [" + INPUT_TEXT + "] is blank, user is prompted for input"
                + "\nThe type of installation code is set in [" + INSTALLATION_CODE_TYPE
                + "]\nand can either be " + java.util.Arrays.toString(InstallationCodeType.values())
                + ".\n";
    }

    @Override
    protected boolean dependsOnUserInput() {
        return true;
    }

    @Override
    public void runComponent() throws SequenceException {

        String inputValue = getArgText(INPUT_TEXT);
        String codeTypeText = getArgText(INSTALLATION_CODE_TYPE);
        InstallationCodeType codeType;
        try {
            // valueOf needs the exact, case-sensitive constant name such as "RandomKey"; anything
            // else is reported as an invalid type.
            codeType = InstallationCodeType.valueOf(codeTypeText);
        } catch (IllegalArgumentException e) {
            throw new SequenceException("Invalid installation code type [" 
                    + codeTypeText + "] in component [" + getComponentName() + "]");
        }

        if (inputValue.isEmpty()) {
            String promptText;
            if (codeType == InstallationCodeType.AppendCRC) {
                promptText = "Insert the the installation code (in HEX) without the CRC:";
            } else {
                promptText = "Insert the " + codeType
                        + " to derive the installation code from:";
            }
            inputValue = getUserInput(promptText, "");
        }

        // Both a null and an empty reply from the prompt end the step here.
        if (inputValue == null || inputValue.isEmpty()) {
            throw new SequenceException("User input value is null", true);
        }

        // Only space characters are removed here; the later trim for install strings can still
        // strip other leading or trailing whitespace.
        inputValue = inputValue.replaceAll(" ", "");

        String installationCode = null;
        // No default branch is needed, because every InstallationCodeType constant has a case.
        switch (codeType) {
            case MeterNumber:
                installationCode = calcFromMeterNumber(inputValue);
                break;
            case RandomKey:
                installationCode = calcFromRandomKey(inputValue);
                break;
            case InstallString:
                installationCode = calcFromInstallString(inputValue);
                break;
            case AppendCRC:
                installationCode = appendCRC(inputValue);
        }

        if (installationCode != null && !installationCode.isEmpty()) {
            // The raw outId value is used instead of getArgText, so substitute IDs inside it are
            // not expanded; setSubstitute throws if no substitute with that name exists.
            setSubstitute(inputArgsMap.get(OUT_ID), installationCode);
        } else {
            throw new SequenceException("Failed deriving installation code from ["
                    + inputValue + "] in component [" + getComponentName() + "]");
        }
    }

    @Override
    public SequenceStepComponent.RunCondition getRunCondition() {
        return RunCondition.AfterInit;
    }

    private String calcFromMeterNumber(String inputValue) throws SequenceException {
        try {
            // Long.parseLong accepts a leading sign and rejects non-digits and values beyond the
            // long range; those failures become a SequenceException.
            long meterNo = Long.parseLong(inputValue);
            return Tools.toHexString(ChecksumUtility.meterNumberToInstallationCode(meterNo));
        } catch (NumberFormatException e) {
            throw new SequenceException("Invalid meter number [" 
                    + inputValue + "] in component [" + getComponentName() + "]");
        }
    }

    private String calcFromRandomKey(String inputValue) throws SequenceException {
        byte[] randomKey = Tools.hexStringToByteArray(inputValue);
        // A null result marks text that Tools could not decode as hex.
        if (randomKey == null) {
            throw new SequenceException("Invalid random key ["
                    + inputValue + "] in component [" + getComponentName() + "]");
        }
        byte[] mmoHash = MMOHashGenerator.generate(randomKey);
        // Only the first 8 bytes of the hash are kept before the CRC is added.
        byte[] installationCode = java.util.Arrays.copyOfRange(mmoHash, 0, 8);

        return Tools.toHexString(ChecksumUtility.appendCrc16(installationCode));
    }

    private String calcFromInstallString(String inputValue) throws SequenceException {
        String installString = inputValue.trim();
        // Longer strings keep their last 16 characters; a 20-character string, for example, drops
        // its first four.
        if (installString.length() > 16) {
            installString = installString.substring(installString.length() - 16, installString.length());
        }
        // getBytes uses the platform default charset; copyOf then pads with zero bytes or
        // truncates to exactly 16 bytes, so "AB" becomes 0x41 0x42 followed by 14 zero bytes.
        byte[] installBytes = installString.getBytes();
        installBytes = java.util.Arrays.copyOf(installBytes, 16);

        return Tools.toHexString(ChecksumUtility.appendCrc16(installBytes));
    }

    private String appendCRC(String inputValue) throws SequenceException {
        byte[] installationCode = Tools.hexStringToByteArray(inputValue);
        // Inputs shorter than 4 bytes are rejected before the last two bytes are split off.
        if (installationCode == null || installationCode.length < 4) {
            throw new SequenceException("Invalid installation code [" 
                    + inputValue + "] in component [" + getComponentName() + "]");
        }
        // Recomputes the CRC over all but the last two bytes; if that reproduces the input, the
        // input already ends with its CRC. For a 10-byte input, the first 8 bytes plus their CRC
        // are compared with all 10 bytes. A match returns the input unchanged; otherwise a CRC
        // over all 10 bytes is appended.
        byte[] tempInstallationCode = java.util.Arrays.copyOfRange(installationCode, 0, installationCode.length - 2);
        tempInstallationCode = ChecksumUtility.appendCrc16(tempInstallationCode);
        if (java.util.Arrays.equals(installationCode, tempInstallationCode)) {
            log.debug("CRC was already appended to installation code: " + inputValue);
            return Tools.toHexString(installationCode);
        } else {
            return Tools.toHexString(ChecksumUtility.appendCrc16(installationCode));
        }
    }
}
