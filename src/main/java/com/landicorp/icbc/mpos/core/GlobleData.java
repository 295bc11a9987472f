/*
 * A lazily created, synchronized singleton that holds no state.
 */
package com.landicorp.icbc.mpos.core;

public class GlobleData {
	private static GlobleData instance = null;
	private GlobleData() {
		
	}
	public static synchronized GlobleData getInstance() {
		if (instance == null) {
			instance = new GlobleData();
		}
		return instance;
	}
}
