/*
 * A custom RelativeLayout that inflates a named layout, shows the current icon and an optional
 * count badge, and opens the Valvobex menu when its inner layout is tapped. Views and images are
 * found by resource name through ValvobexResources. setValvobex links the button and the Valvobex
 * instance in both directions.
 */
package com.valvobex;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexLogger;

public class ValvobexActivationButton extends RelativeLayout 
{
 
	private TextView badgeView;
 	private LayoutInflater inflater;
 	private Valvobex valvobex = null;
 	
 	/**
 	 * The layout named by resLayoutName must contain views with ids valvobexActivationLayout,
 	 * valvobexActivationBadge and valvobexIcon; resource ids are initialised before the first
 	 * lookup.
 	 */
 	public ValvobexActivationButton(final Context context, final AttributeSet attrs, final String resLayoutName)
 	{
 		super(context, attrs);
 		inflater = LayoutInflater.from(context);
 		ValvobexResources.instance.initResourceIds(context);
 		inflater.inflate(ValvobexResources.getResourceId(resLayoutName), this);
 		
 		badgeView = (TextView)findViewById(ValvobexResources.getResourceId("id/valvobexActivationBadge"));
 		
 		final int layoutId = ValvobexResources.getResourceId("id/valvobexActivationLayout");
 				
 		findViewById(layoutId).setOnClickListener(new OnClickListener()
 		{
			@Override
			public void onClick(View v) 
			{
				// Clicks before setValvobex is called only log an error.
				if (valvobex == null)
				{
					ValvobexLogger.e("You create a ValvobexActivationButton without" +
							" setting Valvobex");
				}
				else
				{
					valvobex.openMenu();
				}
			}
 		});
 		// Shows the icon at construction; setIcon runs this again when the chosen icon changes.
 		updateIcon();
 	}
 	
 	private void updateIcon()
 	{
 		// The returned name is resolved as a resource id, so it must be a name ValvobexResources
 		// knows.
 		final String iconStr = ValvobexDisplayUtils.getIcon();
 		
 		final int iconId = ValvobexResources.getResourceId("id/valvobexIcon");
 		final ImageView icon = (ImageView)findViewById(iconId);
 		icon.setImageResource(ValvobexResources.getResourceId(iconStr));
 	}
 	
 	private String getBadgeString(Integer badge)
 	{
 		String badgeStr;
		// Counts above 10 become a fixed label: 11 gives "10+", while 10 gives "10".
		if (badge > 10)
 		{
 			badgeStr = "10+";
 		}
 		else
 		{
 			badgeStr = "" + badge;
 		}
		
		return badgeStr;
 	}
 	
 	public void setBadge(Integer badge)
 	{
 		// Both null and zero hide the badge, so callers can clear it either way.
 		if (badge == null || badge == 0)
 		{
 			badgeView.setVisibility(View.GONE);
 		}
 		else
 		{
 			badgeView.setVisibility(View.VISIBLE);
 			badgeView.setText(getBadgeString(badge));
 			// Grey text with a white shadow of radius 1, offset 2 down.
 			badgeView.setTextColor(Color.rgb(102, 102, 102));
 			badgeView.setShadowLayer(1, 0, 2, Color.rgb(255, 255, 255));
 		}
 	}
 	
 	/**
 	 * Also hands this button to the panel, which only takes effect after Valvobex.init has created
 	 * it.
 	 */
 	public void setValvobex(Valvobex aValvobex)
 	{
 		valvobex = aValvobex;
 		valvobex.setActivationButton(this);
 	}
 	
 	public void setIcon()
 	{
 		updateIcon();
 	}
 }
