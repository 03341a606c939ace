package com.belrarix.amm.common.util;

import com.belrarix.amm.common.Tools;

import java.text.ParseException;

/**
 * Contains static methods to read and parse input in different forms
 */
public class ToolUtils {

    /**
     * Selects which EUI prefixes parseEuiString accepts; All skips the prefix check.
     */
    public static enum AllowedEUIs {
        BelrarixEUI, BelrarixAndPrivate, Private, All
    };

    /**
     * Sixteen hex digits with whitespace allowed; the two listed addresses are rejected.
     */
    public static String parseEui64String(String input, AllowedEUIs allowedEUIs) throws ParseException {
        return parseEuiString(input, allowedEUIs, false, true, new String[]{"0000000000000000", "FFFFFFFFFFFFFFFF"});
    }

    public static String parseEuiString(String input, AllowedEUIs allowedEUI, boolean isEui48, boolean allowWhiteSpace, String[] illegalAddresses) throws ParseException {
        if (input == null || input.isEmpty()) {
            throw new ParseException("EUI input string is null or empty", 0);
        }
        // Upper-casing first lets the hex pattern, prefix checks and illegal-address list compare
        // in upper case only.
        input = input.toUpperCase();
        //Test if input is in decimal form before doing anything else
        try {
            // Only a decimal value inside the 0015BC range is turned into hex; other numbers stay
            // as digit strings and are then checked as hex. Parsing runs before whitespace is
            // stripped, so decimal input with spaces is treated as hex.
            long numericMac = Long.parseLong(input);
            if (numericMac >= Tools.get64bitIdAsLong("0015BC0000000000")
                    && numericMac <= Tools.get64bitIdAsLong("0015BCFFFFFFFFFF")) {
                input = Tools.get64bitIdAsString(numericMac);//Convert to hex
            }
        } catch (NumberFormatException ex) {
        } //Just continue
        if (allowWhiteSpace) {//If the input is copy pasted there is a high probability that that there is white space in the string.
            input = input.replaceAll("\\s", "");
        }
        int numHexChars = isEui48 ? 12 : 16;
        //Test if the input is a hexadecimal string of the expected length
        if (!input.matches("\\A[0-9A-F]{" + numHexChars + "}\\z")) {
            throw new ParseException("EUI input string is not a valid EUI: " + input, 0);
        }
        // A null allowedEUI throws NullPointerException here.
        switch (allowedEUI) {
            case BelrarixEUI:
                if (!input.startsWith("0015BC")) {
                    throw new ParseException("EUI input string is not a Belrarix EUI: " + input, 0);
                }
                break;
            case BelrarixAndPrivate:
                if (!(input.startsWith("0015BC") || input.startsWith("020000"))) {
                    throw new ParseException("EUI input string is not a Belrarix or private EUI: " + input, 0);
                }
                break;
            case Private:
                if (!input.startsWith("020000")) {
                    throw new ParseException("EUI input string is not a private EUI: " + input, 0);
                }
                break;
            case All:
                //Any EUI is accepted
                break;
            default:
                throw new ParseException("Unknown selection: " + allowedEUI.toString(), 0);
        }
        // Entries must be upper-case hex without whitespace to match.
        for (String ieee : illegalAddresses) {
            if (ieee.equals(input)) {
                throw new ParseException("EUI input string is an illegal address: " + input, 0);
            }
        }
        return input;
    }
}
