package com.valvobex.general;

import android.content.Context;

/**
 * Resolves the SDK's resources by name ("layout/x", "id/y", "string/z", "drawable/w") in the host
 * app's package, so the SDK needs no R class of its own. Unknown names give 0.
 */
public class ValvobexResources {
	/**
	 * One shared instance; the static getResourceId reads its context.
	 */
	public static ValvobexResources instance = new ValvobexResources();

	private Context context;

	/**
	 * Safe to call from every view and screen: only the application context is kept.
	 */
	public void initResourceIds(Context aContext) {
		context = aContext.getApplicationContext();
	}

	public static int getResourceId(String typeAndName) {
		Context c = instance.context;
		// Before initResourceIds, every name resolves to 0.
		if (c == null) {
			return 0;
		}
		// The type is part of the name, so no type argument is passed; the lookup is in the host
		// app's package.
		return c.getResources().getIdentifier(typeAndName, null, c.getPackageName());
	}
}
