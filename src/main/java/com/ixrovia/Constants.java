package com.ixrovia;

public class Constants {

	// Folder of the backend's scripts; the offer icons' paths are relative to it too.
	public static final String baseUrl = "http://topup-wallet.example/a/";
}
