package com.belrarix.amm.client.gui.tools;

import javax.swing.InputVerifier;

public class Verifier {
    
    /**
     * Verifies a hex string of exactly numBytes bytes
     * @param numBytes
     * @return 
     */
    public static InputVerifier hexVerify(int numBytes) {
        // For example, numBytes 2 gives "[A-Fa-f0-9]{4}", which means exactly four hex digits.
        return new RegExVerifier("[A-Fa-f0-9]{" + numBytes*2 + "}");
    }

    public static InputVerifier hexVerify() {
        // Accepts any even number of hex digits, including an empty string.
        return new RegExVerifier("([A-Fa-f0-9]{2})*");
    }
    
}
