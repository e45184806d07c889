// Stand-in for StartApp's splash settings (an ad service); no splash is shown.
package com.startapp.android.publish.splash;

public class SplashConfig {

	public static enum Theme {
		SKY
	}

	/**
	 * These setters ignore their values here.
	 */
	public SplashConfig setTheme(Theme theme) {
		return this;
	}

	public SplashConfig setLogo(int resId) {
		return this;
	}

	public SplashConfig setAppName(String appName) {
		return this;
	}
}
