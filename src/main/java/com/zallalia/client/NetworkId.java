package com.zallalia.client;

/**
 * An SSID with its passphrase and flags for WEP or WPA.
 */
public class NetworkId {
	public String SSID = "";
	public String passphrase = "";
	public boolean wep = false;
	public boolean wpa = false;
}
