/*
 * Wraps the Kiip rewards SDK. The static initApp reads the reward key and secret from the
 * properties file, registers the Kiip instance and sets the shared initialized flag. init then
 * attaches, or recovers after recreation, a headless fragment in a FragmentActivity. startSession,
 * endSession and saveMoment call Kiip, and the poptarts it returns are shown through that
 * fragment. Every public method first checks ValvobexKiipPluginChecker, and every instance method
 * also requires a successful initApp call, so initApp must run before the others.
 */
package com.valvobex.plugins.kiip;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.valvobex.general.ValvobexProperties;
import com.valvobex.utils.ValvobexLogger;

import java.util.LinkedList;

import me.kiip.sdk.Kiip;
import me.kiip.sdk.KiipFragmentCompat;
import me.kiip.sdk.Poptart;

public class ValvobexKiipPlugin
{
	/**
	 * Lets the fragment be found again by tag after the activity is recreated.
	 */
	private static final String		VALVOBEX_KIIP_TAG = "valvobex_kiip_fragment_tag";
	
	/**
	 * Static, so it is shared by all instances; only initApp sets it, and only after both
	 * credentials are found.
	 */
	private static boolean 			initialized = false;
	/**
	 * Set only by init, and only for a FragmentActivity; saveMoment does nothing while it is null.
	 */
	private FragmentActivity 		activity;
	/**
	 * Poptart callbacks show rewards only while this is non-null.
	 */
	private KiipFragmentCompat 		mKiipFragment;
	
	/**
	 * Init
	 * 
	 * @param activity
	 * @param savedInstanceState
	 */
	public void init(Activity activity, Bundle savedInstanceState)
	{
		if (!ValvobexKiipPluginChecker.isValid())
		{
			return;
		}
		
		// init does nothing until initApp has succeeded.
		if(!initialized){
			return;
		}
		
		// Requires a FragmentActivity because the Kiip fragment is added through the support
		// fragment manager.
		if(activity instanceof FragmentActivity){
			this.activity = (FragmentActivity)activity;
		}else{
			ValvobexLogger.e("You should extend the FragmentActivity in order to work with the reward system");
			return;
		}
	    // On restore, the fragment manager re-creates the fragment added earlier, so it is looked
	    // up by tag rather than added a second time; the lookup can return null.
	    if (savedInstanceState != null) 
	    {
	    	this.mKiipFragment = (KiipFragmentCompat) ((FragmentActivity)activity).getSupportFragmentManager().findFragmentByTag(VALVOBEX_KIIP_TAG);	      
	    }
	    else
	    {
	    	this.mKiipFragment = new KiipFragmentCompat();
	        ((FragmentActivity)activity).getSupportFragmentManager().beginTransaction().add(mKiipFragment, VALVOBEX_KIIP_TAG).commit();
	    }
	}
	
	/**
	 * Start Session
	 */
	public void startSession()
	{
		if (!ValvobexKiipPluginChecker.isValid())
		{
			return;
		}
		
		if(!initialized){
			return;
		}
		// Any Throwable from the SDK, including from getInstance, is logged instead of reaching
		// the caller.
		try
		{
			Kiip.getInstance().startSession(new Kiip.Callback()
			{
			    public void onFailed(Kiip manager, Exception exception)
			    {
			    	ValvobexLogger.e("Failed to start session", exception);
			    }
			    
			    public void onFinished(Kiip manager, Poptart poptart)
			    {
			        if (mKiipFragment != null)
			        {
			        	mKiipFragment.showPoptart(poptart);
			        }
			    }
			});
		}
		catch(Throwable e)
		{
			// Failed initializing - probably no Application class was set for the app
			ValvobexLogger.e("Failed starting reward system session, did you set an Application class for your app?", e);
		}
	}
	
	/**
	 * End Session
	 */
	public void endSession()
	{
		if (!ValvobexKiipPluginChecker.isValid())
		{
			return;
		}
		
		if(!initialized){
			return;
		}
		try
		{
			Kiip.getInstance().endSession(new Kiip.Callback()
		            {
				public void onFailed(Kiip manager, Exception exception)
				{
					ValvobexLogger.e("Failed to end session", exception);
				}
				public void onFinished(Kiip manager, Poptart poptart)
				{
				// Do nothing
				}
				});
		}
		catch(Throwable e)
		{
			// Failed initializing - probably no Application class was set for the app
			ValvobexLogger.e("Failed ending reward system session, did you set an Application class for your app?", e);
		}
	}
	
	/**
	 * Save Moment
	 * 
	 * @param momentId
	 */
	public void saveMoment(final String momentId)
	{
		// Both conditions share one log message and one early return.
		if (!ValvobexKiipPluginChecker.isValid() || !initialized)
		{
			ValvobexLogger.e("Failed saving moment to reward system, did you add the plugin's jar?");
			return;
		}
		
		if(activity!=null){
			// The Kiip call and its poptart display are posted to the UI thread of the activity
			// stored by init.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					try
					{
						Kiip.getInstance().saveMoment(momentId, new Kiip.Callback()
				        {
				            public void onFailed(Kiip manager, Exception exception)
				            {
				            	ValvobexLogger.e("Failed to save moment", exception);
				            }
				 
				            public void onFinished(Kiip manager, Poptart poptart)
				            {
				                if (mKiipFragment != null)
				                {
				                	mKiipFragment.showPoptart(poptart);
				                }
				            }
				        });
					}
					catch(Throwable e)
					{
						// Failed initializing - probably no Application class was set for the app
						ValvobexLogger.e("Failed saving moment to reward system, did you set an Application class for your app?", e);
					}
				}
			});
		}
	}
	
	/**
	 * Init Kiip for the application
	 * 
	 * @param app
	 */
	@SuppressWarnings("unchecked")
	public static void initApp(Application app)
	{
		if (!ValvobexKiipPluginChecker.isValid())
		{
			return;
		}
		
		// Load properties
		ValvobexProperties.instance.read(app);
		String rewardAppToken = (String) ValvobexProperties.instance.properties.get("rewards.app.key");
		String rewardAppSecret = (String) ValvobexProperties.instance.properties.get("rewards.app.secret");
		
		// If either credential is missing, initialized stays false, so every instance method stays
		// a no-op.
		if ((rewardAppToken == null) || (rewardAppSecret == null))
		{
			ValvobexLogger.e("rewards.app.key or rewards.app.secret not set in assets/valvobex.properties file");
			return;
		}
		initialized = true;
		// The raw LinkedList type is why this method suppresses unchecked warnings.
		KiipFragmentCompat.setDefaultQueue(new LinkedList());
		// Registers the instance that the other methods reach through Kiip.getInstance.
		Kiip.setInstance(Kiip.init(app, rewardAppToken, rewardAppSecret));
	}
}
