// Stand-in for Kiip's rewards SDK: a saved moment completes with a Poptart naming it; sessions
// carry no reward.
package me.kiip.sdk;

import android.app.Application;

public class Kiip {

	public interface Callback {
		void onFinished(Kiip kiip, Poptart poptart);
		void onFailed(Kiip kiip, Exception exception);
	}

	private static Kiip instance;

	public static Kiip init(Application app, String appKey, String appSecret) {
		return new Kiip();
	}

	public static void setInstance(Kiip kiip) {
		instance = kiip;
	}

	public static Kiip getInstance() {
		return instance;
	}

	public void startSession(Callback callback) {
		callback.onFinished(this, null);
	}

	public void endSession(Callback callback) {
		callback.onFinished(this, null);
	}

	public void saveMoment(String momentId, Callback callback) {
		callback.onFinished(this, new Poptart(momentId));
	}
}
