package com.valvobex.general;

import android.content.Context;
import android.content.res.AssetManager;

import com.valvobex.utils.ValvobexLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ValvobexProperties {
	public Properties properties;
		
	public static ValvobexProperties instance = new ValvobexProperties();

	public ValvobexProperties() {
		properties = new Properties();
	}
	
	/**
	 * Loads valvobex.properties from the app assets into the shared Properties object. A missing
	 * file is only logged, leaving the properties as they were.
	 */
	public void read(Context context) {
		// load the built-in properties from the assets
		AssetManager assets = context.getResources().getAssets();
		
		try (InputStream inputStream = assets.open("valvobex.properties")) {
			properties.load(inputStream);
		} catch (IOException e) {
			ValvobexLogger.d("Error loading properties: " + e);
		}
	}
}
