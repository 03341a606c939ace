/*
 * Plain holder of three public strings: server address, user name and pass.
 */
package com.belrarix.amm.client.production;

public class MySQLSettings {
	public String ServerAddress;
	public String username;
	public String pass;
}
