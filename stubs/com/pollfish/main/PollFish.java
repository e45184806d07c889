// Stand-in for Pollfish's survey SDK (an ad service): shows no survey.
package com.pollfish.main;

import android.app.Activity;

import com.pollfish.constants.Position;

public class PollFish {

	/**
	 * Empty here. Pollfish initialises its survey SDK.
	 */
	public static void customInit(Activity activity, String apiKey, Position position, int indicatorPadding) {
	}
}
