/*
 * A like button view that shows whether the signed-in user likes an object, shows its like count
 * and toggles the like on tap. setLikeObject must be called first. It reads the cached liked state
 * from user preferences and fetches the count. A failed fetch retries after 1 s if the request
 * could not be sent and after 3 s on a server error. While a request is pending, the view is
 * disabled and a progress indicator replaces the count. displayLikes restores both through the
 * handler. A successful toggle updates the count and the cached state locally rather than fetching
 * them again.
 */
package com.valvobex;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexLikeObject;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;

public class ValvobexLikeButton extends RelativeLayout 
{
	/**
	 * Bound to the looper of the thread that builds the view; view updates from network callbacks
	 * are posted through it.
	 */
	protected Handler handler = new Handler();
	protected boolean isLike;
	
	private LayoutInflater inflater;
	private Valvobex valvobex;
	private String objectId;
	private ValvobexLikeObjectType objectType;
	private String objectDesc;
	private int numLikes;
	/**
	 * Callbacks for like and unlike; success flips the cached state instead of re-reading the
	 * server count, a failure shows the count unchanged.
	 */
	private ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(new ValvobexEventListener(){
		
		@Override
		public void onError()
		{
			displayLikes();
		}
		
		@Override
		public void onDone()
		{
			// Example: with isLike false and numLikes 4, a successful like sets isLike true, saves
			// it and shows 5. When Kiip liking is enabled, the moment "like-" plus objectId is
			// also saved.
			isLike = !isLike;
			ValvobexPreferences.instance.userInfo.setObjectLiked(getContext(), objectId, isLike);
			if (isLike)
			{
				if (isKiipEnabled())
				{
					valvobex.saveMoment("like-" + objectId);
				}
				numLikes++;
				
			}
			else
			{
				numLikes--;
			}
			displayLikes();
		}
	});

	protected void displayLikes()
	{
		// Posting lets onDone and onError call this from any thread while the views are still
		// touched on the handler's thread.
		handler.post(new Runnable()
		{
			@Override
			public void run() 
			{
				updateLikeImage();
				TextView likeNumText = (TextView)findViewById(ValvobexResources.getResourceId("id/valvobexLikeNumber"));
				likeNumText.setText("" + numLikes);
				// Re-enables the view that the click handler or getLikes disabled.
				ValvobexLikeButton.this.setEnabled(true);
				setProgressVisibility(false);
			}
		});
	}

	public ValvobexLikeButton(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		inflater = LayoutInflater.from(getContext());
		ValvobexResources.instance.initResourceIds(getContext());
		inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_like_button"), this);
		setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) 
			{
				// Anonymous users get a sign-in prompt instead, and nothing is sent.
				if (ValvobexPreferences.instance.user == null || ValvobexPreferences.instance.user.isAnonymous())
				{
					ValvobexDisplayUtils.displaySignInDialog((Activity) getContext(), getContext().getString(ValvobexResources.getResourceId("string/valvobex_text_sign_in_action_like")));
					return;
				}
				// Stays disabled until the request answers, so further taps cannot send a second
				// toggle in the meantime.
				ValvobexLikeButton.this.setEnabled(false);
				setProgressVisibility(true);
				
				if (isLike)
				{
					protocolWrapper.unlike(objectId);
				}
				else
				{
					protocolWrapper.like(objectId, objectType, objectDesc);	
				}
			}
		});
	}

	public void setLikeObject(Valvobex valvobex, String objectId)
	{
		// Type and description stay null; they are only sent with like requests.
		setLikeObject(valvobex, objectId, null, null);
	}
	
	public void setLikeObject(Valvobex valvobex, String objectId, ValvobexLikeObjectType objectType,
							  String objectDesc) 
	{
		this.objectId = objectId;
		this.objectType = objectType;
		this.objectDesc = objectDesc;
		this.valvobex = valvobex;
		// The liked state comes from local preferences; only the count is fetched from the server.
		isLike = ValvobexPreferences.instance.userInfo.getObjectLiked(objectId);
		getLikes();
	}

	private void getLikes() 
	{
		this.setEnabled(false);
		setProgressVisibility(true);
		// A new wrapper for each fetch, separate from the toggle wrapper, with its own listener
		// for count results.
		ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(new ValvobexEventListener()
		{
			@Override
			public void gotLikes(final ValvobexLikeObject likeObject) 
			{
				handler.post(new Runnable()
				{
					@Override
					public void run() 
					{
						numLikes = likeObject.numLikes;
						displayLikes();
					}
				});
			}

			@Override
			public void onError() 
			{
				retry(3000);
			}
		});
		
		// A false return means the request was not issued, so a shorter retry is scheduled. Each
		// retry calls getLikes again, which disables the view and shows progress anew.
		if (!protocolWrapper.getLikes(objectId))
		{
			retry(1000);
		}
		// The image is set from the cached state at once, while the count is still loading.
		updateLikeImage();		
	}
	
	private void updateLikeImage()
	{
		ImageView likeImage = (ImageView)findViewById(ValvobexResources.getResourceId("id/valvobexLikeImage"));
		
		if (isLike)
		{
			likeImage.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_like_on"));	
		}
		else
		{
			likeImage.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_like_off"));	
		}
	}


	private void retry(int milliseconds)
	{
		handler.postDelayed(new Runnable() 
		{
			@Override
			public void run() 
			{
				getLikes();
			}

		}, milliseconds);
	}
	
	private void setProgressVisibility(boolean visible)
	{
		if (visible)
		{
			findViewById(ValvobexResources.getResourceId("id/valvobexLikeNumber")).setVisibility(View.GONE);
			findViewById(ValvobexResources.getResourceId("id/valvobexLikeProgress")).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(ValvobexResources.getResourceId("id/valvobexLikeNumber")).setVisibility(View.VISIBLE);
			findViewById(ValvobexResources.getResourceId("id/valvobexLikeProgress")).setVisibility(View.GONE);
		}
	}
	
	private boolean isKiipEnabled()
	{
		// A like earns a Kiip moment only when Kiip is enabled, Kiip data exists and its like flag
		// is set. applicationData itself must be non-null for this check to run.
		return ValvobexPreferences.instance.applicationData.kiipEnabled &&
		       ValvobexPreferences.instance.applicationData.kiipData != null &&
		       ValvobexPreferences.instance.applicationData.kiipData.like;
	}
	public enum ValvobexLikeObjectType
	{
		NONE, IMAGE, VIDEO, POST, TOPIC, COMMENT, OTHER
	}
}
