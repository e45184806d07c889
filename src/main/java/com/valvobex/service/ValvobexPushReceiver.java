package com.valvobex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.utils.ValvobexLogger;

/**
 * Receives GCM's registration result (com.google.android.c2dm.intent.REGISTRATION, declared in
 * the manifest) and hands the registration id to the server as the user's device token.
 */
public class ValvobexPushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Intents that carry no registration id are ignored and nothing is sent.
		String regId = intent.getStringExtra("registration_id");
		if (regId != null) {
			ValvobexLogger.d("GCM registration id: " + regId);
			// No listener is given, so the server's answer is not waited for.
			new ValvobexProtocolWrapper(null).setDeviceToken(regId);
		}
	}
}
