/*
 * Plain data holder with public fields for MySQL login details.
 */
package com.belrarix.amm.client.gui.tools;

/**
 * Holds mySQL connection settings
 */
public class mySQLSettings {
    public String pass;
    public String username;
    public String ServerAddress;
    public int Port;
}
