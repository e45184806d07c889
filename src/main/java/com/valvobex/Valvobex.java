/*
 * Wraps one host Activity and forwards its lifecycle and UI requests to the menu panel, the
 * background agent and, when usable, the Kiip reward plugin. The host calls init, which creates
 * the panel, and setEventHandler before onStart. onStart starts the agent and the panel, registers
 * the panel as a banner observer, adds the handler to the shared ValvobexController and opens a
 * Kiip session. onStop stops the agent and the panel, removes the handler and ends the session.
 * Until init has run, most panel calls are skipped, but openMenu, closeMenu and onBackPressed need
 * the panel to exist.
 */
package com.valvobex;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexHelper;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.panel.ValvobexPanel;
import com.valvobex.plugins.kiip.ValvobexKiipPlugin;
import com.valvobex.plugins.kiip.ValvobexKiipPluginChecker;
import com.valvobex.service.ValvobexAgent;
import com.valvobex.twitter.ValvobexTwitterAgent;
import com.valvobex.utils.ValvobexLogger;

@SuppressWarnings("deprecation")
public class Valvobex
{
	private Activity activity;
	private ValvobexEventHandler eventHandler;
	private ValvobexPanel panel;
	private ValvobexAgent valvobexAgent;
    /**
     * Stays null when the plugin checker rejects the plugin; every use in this class checks for
     * null first.
     */
    private ValvobexKiipPlugin kiipPlugin;
    
    public Valvobex(Activity anActivity)
    {
    	valvobexAgent = new ValvobexAgent();
    	activity = anActivity;
    	if (ValvobexKiipPluginChecker.isValid())
    	{
    		 kiipPlugin = new ValvobexKiipPlugin();
    	}
    }
		
	public void onStart()
	{
		valvobexAgent.start(activity);
		
		if (panel != null)
		{
			panel.onStart();
			valvobexAgent.registerBannerObserver(panel);
		}
		
		// Adds whatever handler is set at this moment, so a handler set after onStart is only
		// added at the next onStart.
		ValvobexController.instance.addEventHandler(eventHandler);
		if (kiipPlugin != null)
		{
			kiipPlugin.startSession();
		}
	}
	
	public void onStop() 
	{
		valvobexAgent.stop();
		
		if (panel != null)
		{
			panel.onStop();
		}
		
		ValvobexController.instance.removeEventHandler(eventHandler);
		if (kiipPlugin != null)
		{
			kiipPlugin.endSession();
		}
	}
		
    public void setLogLevel(ValvobexLogger.ValvobexLogLevel aLogLevel)
	{
		ValvobexLogger.setLogLevel(aLogLevel);
	}

    public static void setDebugMode(boolean value)
    {
    	ValvobexHelper.setDebugMode(value);
    }
    
    public void sendFeed(String message, String descImageUrl, String descText, String descSubText, 
    		String actionVerb, String actionId)
	{
		ValvobexHelper.sendFeed(message, descImageUrl, descText, descSubText, actionVerb, actionId);
	}
    
    /**
     * Unlike init(), this also initialises the Kiip plugin with the saved state; the panel is
     * built the same way in both.
     */
    public void init(Bundle savedInstanceState)
	{
    	ValvobexHelper.init(activity);
		
		panel = new ValvobexPanel(activity, this);
		
		if (kiipPlugin != null)
		{
			kiipPlugin.init(activity, savedInstanceState);
		}
	}
    
    public void init()
	{
    	ValvobexHelper.init(activity);
		
		panel = new ValvobexPanel(activity, this);
	}
    
    /**
     * Requires init to have run: unlike the setters below, these three calls do not check for a
     * null panel.
     */
    public void closeMenu()
    {
    	panel.closeMenu();
    }
    
    public void openMenu()
    {
    	panel.openMenu();
    }
    
    public boolean onBackPressed()
    {
    	return panel.onBackPressed();
    }
    
	/*
	 * Observer methods
	 */
	public void setEventHandler(ValvobexEventHandler handler)
	{
		eventHandler = handler;
	}
	
	public void setActivationButton(ValvobexActivationButton valvobexActivationButton)
	{
		if (panel != null)
		{
			panel.setActivationButton(valvobexActivationButton);
		}
	}
	
	public void setIcon(ValvobexIcon icon)
	{
		// The choice is stored in the shared controller before the panel refreshes, since the
		// panel's setIcon takes no argument.
		ValvobexController.instance.setIcon(icon);
		if (panel != null)
		{
			panel.setIcon();
		}
	}
	
	public void pauseSwipe()
	{
		if (panel != null)
		{
			panel.pauseSwipe();
		}
	}
	
	public void resumeSwipe()
	{
		if (panel != null)
		{
			panel.resumeSwipe();
		}
	}
	
	/**
	 * Application-wide setup, separate from the per-Activity constructor; it does anything only
	 * when the checker accepts the plugin.
	 */
	public static void initApp(Application app)
	{
		if (ValvobexKiipPluginChecker.isValid())
    	{
			ValvobexKiipPlugin.initApp(app);
    	}
	}
	
	public void saveMoment(String moment)
	{
		if (kiipPlugin != null)
		{
			kiipPlugin.saveMoment(moment);
		}
		else if (ValvobexPreferences.instance.applicationData != null && 
		         ValvobexPreferences.instance.applicationData.kiipEnabled)
		{
			ValvobexLogger.e("Failed saving moment to reward system, " +
					        "did you add the plugin's jar?");
		}
	}
	
	public void setPopInAdsEnabled(boolean value)
	{
		if (panel != null)
		{
			panel.setBannerEnabled(value);
		}
	}
	
	public void showPopInAdNow()
	{
		if (panel != null)
		{
			panel.showBanner();
		}
	}
	
	public void setTwitterCredentials(String key, String secret)
	{
		ValvobexTwitterAgent.instance.setCredentials(key, secret);
	}
	
	public enum ValvobexIcon
	{
		THREE_DOTS_IN_CIRCLE, THREE_LINES, THREE_DOTS, PERSON
	}
}
