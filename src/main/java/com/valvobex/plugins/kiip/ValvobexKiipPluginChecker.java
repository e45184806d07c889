package com.valvobex.plugins.kiip;

public class ValvobexKiipPluginChecker {

	/**
	 * Whether the reward system's classes can be loaded.
	 */
	public static boolean isValid() {
		// Looked up by name, so the app runs without the reward SDK and this just returns false.
		try {
			Class.forName("me.kiip.sdk.Kiip");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
}
