/*
 * Builds the rows of a list panel, one per enabled feature in the shared application data. Each
 * row is either a feature entry or a horizontal strip of app ads. A feature entry gets a title, an
 * icon and, for most built-in features, a count badge read from that feature's controller. The
 * title comes from bundled string resources when overrideStrings is set, otherwise from the
 * server's feature name. The ad strip stores its scroll offset in xAppAdScroll when scrolling
 * stops, then tells the panel through appAdsScrollEnded; the panel can read that offset back with
 * getAppAdScrollX.
 */
package com.valvobex.panel;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvobex.api.ValvobexAppAd;
import com.valvobex.api.ValvobexApplicationData;
import com.valvobex.controller.ValvobexAppAdsController;
import com.valvobex.controller.ValvobexChatroomController;
import com.valvobex.controller.ValvobexFeedController;
import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.controller.ValvobexInboxController;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexHorizontalScrollView;

public class ValvobexPanelAdapter extends BaseAdapter
{
	private LayoutInflater 	inflater;
	/**
	 * Horizontal offset of the app ads strip, written each time its scrolling stops; it stays 0
	 * until the first stop.
	 */
	protected int			xAppAdScroll;
	
	/**
	 * Holds the holder of the row being bound right now; it is replaced on every getView call, so
	 * it is only valid during that call.
	 */
	private ViewHolder viewHolder;
	private Activity activity;
	private ValvobexPanel panel;
	
	public ValvobexPanelAdapter(ValvobexPanel panel, Activity activity)
	{
		this.inflater		= LayoutInflater.from(activity);
		ValvobexDisplayUtils.getUpdateListListener(activity, this);
		this.activity = activity;
		this.panel = panel;
	}

	@Override
	public int	getCount()
	{
		// One row per enabled feature; getView reads the same list by position, so the count and
		// the bound rows stay in step.
		return ValvobexPreferences.instance.applicationData.enabledFeatures.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Rows carry no item object; getView looks up the feature list directly by position.
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		// Every row reports id 0, so rows have no stable ids.
		return 0;
	}

	/**
	 * Caches a row's child views once per inflated row; it is stored as the row's tag, so a
	 * recycled row skips every findViewById lookup.
	 */
	private static class ViewHolder
	{
       public TextView itemText;
       public ImageView iconImage;
       public TextView badgeView;
       public TextView appsName;
       public ViewGroup featureParent;
       public ViewGroup appsParent;
       public ViewGroup appsLayout;
       public ValvobexHorizontalScrollView appsScroll;
    }
	
	@Override
	public View	getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = this.inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_panel_item"), null);

			this.viewHolder = new ViewHolder();

			this.viewHolder.featureParent = (ViewGroup) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexPanelFeatureParent"));
			this.viewHolder.appsParent = (ViewGroup) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexPanelAppsParent"));
			this.viewHolder.appsName = (TextView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexPanelAppsName"));
			this.viewHolder.appsScroll = (ValvobexHorizontalScrollView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexPanelApps"));
			this.viewHolder.appsLayout = (ViewGroup) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexPanelAppsLayout"));

			this.viewHolder.itemText = (TextView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexPanelItemText"));
			this.viewHolder.iconImage = (ImageView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexPanelItemIcon"));
			this.viewHolder.badgeView = (TextView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexPanelItemBadge"));
			
			convertView.setTag(this.viewHolder);
		}
		else
		{
			// A recycled row always carries the holder set as its tag when it was first inflated.
			this.viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// If the feature list has shrunk below this position, the view is returned as it is,
		// unbound.
		if (position < ValvobexPreferences.instance.applicationData.enabledFeatures.size())
		{
			ValvobexApplicationData.ValvobexFeature feature = ValvobexPreferences.instance.applicationData.enabledFeatures.get(position);
			boolean isSpecialBadge = false;

			// Visibility is reset on every bind because a recycled row may last have been an ad
			// strip or a hidden row.
			this.viewHolder.featureParent.setVisibility(View.VISIBLE);
			this.viewHolder.appsParent.setVisibility(View.GONE);
			
			// Built-in features are matched by id. An id that matches none of these branches sets
			// no title or icon; only the badge styling and the final visibility apply to it.
			if (!feature.custom)
			{
				if ((feature.id != null) && (feature.id.equals("feed")))
				{
					String title = getFeatureTitle("string/valvobex_text_activity_tab_title", feature.name);
					this.viewHolder.itemText.setText(title);
					this.viewHolder.iconImage.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_activity_icon"));
					int badge = ValvobexFeedController.instance.getNewMessagesNumber();
					// A zero count hides the badge; any other count is shown through
					// getBadgeString, for example 25 shows as "10+".
					if (badge == 0)
					{
						this.viewHolder.badgeView.setVisibility(View.GONE);
					}
					else
					{
						String badgeStr = this.getBadgeString(badge);
						this.viewHolder.badgeView.setVisibility(View.VISIBLE);
						this.viewHolder.badgeView.setText("" + badgeStr);
					}
				}
				else if ((feature.id != null) && (feature.id.equals("inbox")))
				{
					String title = getFeatureTitle("string/valvobex_text_messages_tab_title", feature.name);
					this.viewHolder.itemText.setText(title);
					this.viewHolder.iconImage.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_messages_icon"));
					int badge = ValvobexInboxController.instance.getNewChatsNumber();
					if (badge == 0)
					{
						this.viewHolder.badgeView.setVisibility(View.GONE);
					}
					else
					{
						String badgeStr = this.getBadgeString(badge);
						this.viewHolder.badgeView.setVisibility(View.VISIBLE);
						this.viewHolder.badgeView.setText("" + badgeStr);
					}
					// Only the inbox row switches to the alternate badge style applied below.
					isSpecialBadge = true;
				}
				else if ((feature.id != null) && (feature.id.equals("blog")))
				{
					String title = getFeatureTitle("string/valvobex_text_blog_tab_title", feature.name);
					this.viewHolder.itemText.setText(title);
					this.viewHolder.iconImage.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_blog_icon"));
					int badge = ValvobexChatroomController.instance.getNewTopicsNumber();
					if (badge == 0)
					{
						this.viewHolder.badgeView.setVisibility(View.GONE);
					}
					else
					{
						String badgeStr = this.getBadgeString(badge);
						this.viewHolder.badgeView.setVisibility(View.VISIBLE);
						this.viewHolder.badgeView.setText("" + badgeStr);
					}
				}
				else if ((feature.id != null) && (feature.id.equals("invite")))
				{
					String title = getFeatureTitle("string/valvobex_text_find_and_invite_friends_tab_title", feature.name);
					this.viewHolder.itemText.setText(title);
					this.viewHolder.iconImage.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_invite_icon"));
					int badge = ValvobexFriendsController.instance.getUnfollowedUsersNumber();
					if (badge == 0)
					{
						this.viewHolder.badgeView.setVisibility(View.GONE);
					}
					else
					{
						String badgeStr = this.getBadgeString(badge);
						this.viewHolder.badgeView.setVisibility(View.VISIBLE);
						this.viewHolder.badgeView.setText("" + badgeStr);
					}
				}
				else if ((feature.id != null) && (feature.id.equals("feedback")))
				{
					String title = getFeatureTitle("string/valvobex_text_feedback_tab_title", feature.name);
					this.viewHolder.itemText.setText(title);
					this.viewHolder.iconImage.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_feedback_icon"));
					// Feedback has no counter, so its badge is always hidden.
					this.viewHolder.badgeView.setVisibility(View.GONE);
				}
				else if ((feature.id != null) && (feature.id.equals("radar")))
				{
					String title = getFeatureTitle("string/valvobex_text_radar_tab_title", feature.name);
					this.viewHolder.itemText.setText(title);
					this.viewHolder.iconImage.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_radar_icon"));
					int badge = ValvobexFriendsController.instance.getNearByUsersNumber();
					if (badge == 0)
					{
						this.viewHolder.badgeView.setVisibility(View.GONE);
					}
					else
					{
						String badgeStr = this.getBadgeString(badge);
						this.viewHolder.badgeView.setVisibility(View.VISIBLE);
						this.viewHolder.badgeView.setText("" + badgeStr);
					}
				}
				else if ((feature.id != null) && (feature.id.equals("apps")))
				{
					String title = getFeatureTitle("string/valvobex_text_more_apps_tab_title", feature.name);
					this.viewHolder.itemText.setText(title);
					this.viewHolder.appsName.setText(title);
					// The ad strip swaps the feature layout out and shows the apps layout in its
					// place.
					this.viewHolder.featureParent.setVisibility(View.GONE);
					this.viewHolder.appsParent.setVisibility(View.VISIBLE);

					// Add all app ads
					this.viewHolder.appsLayout.removeAllViewsInLayout();
					// Holds the ad list's monitor while reading it, so code that locks the same
					// list cannot change it during the loop.
					synchronized (ValvobexAppAdsController.instance.appAds)
					{
						if (ValvobexAppAdsController.instance.appAds.size() == 0)
						{
							// Hide item if empty
							this.viewHolder.appsParent.setVisibility(View.GONE);
							// The whole row is hidden but still counted by getCount; returning
							// here skips the badge styling and the scroll callbacks.
							convertView.setVisibility(View.GONE);
							return (convertView);
						}
						
						for (ValvobexAppAd appAd : ValvobexAppAdsController.instance.appAds)
						{
							ValvobexAppAdItem appAdItem = new ValvobexAppAdItem(this.activity);
							appAdItem.setAppAd(appAd);
							this.viewHolder.appsLayout.addView(appAdItem);
						}
					}
					
					// The listener reads this row's own scroll view.
					final ValvobexHorizontalScrollView appsScroll = this.viewHolder.appsScroll;
					this.viewHolder.appsScroll.setListener(new ValvobexHorizontalScrollView.ValvobexHorizontalScrollViewListener()
					{
						@Override
						public void onScrollStopped()
						{
							// The offset is stored before the panel is notified, so the panel
							// reads the new value through getAppAdScrollX.
							xAppAdScroll = appsScroll.getScrollX();
							panel.appAdsScrollEnded();
						}
					});				
					// The ads in view when the strip is shown count as after a scroll, once laid out.
					this.viewHolder.appsScroll.post(new Runnable()
					{
						@Override
						public void run()
						{
							panel.appAdsScrollEnded();
						}
					});
				}
				
				// Every built-in row gets one of two badge styles: dark grey text with a white
				// shadow for the inbox, light grey text with a black shadow for the rest.
				if (isSpecialBadge)
				{
					this.viewHolder.badgeView.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_badge_2"));
					this.viewHolder.badgeView.setPadding(0, 0, 0, 0);
					this.viewHolder.badgeView.setTextColor(Color.rgb(102, 102, 102));
					this.viewHolder.badgeView.setShadowLayer(1.0f, 0.0f, 2.0f, Color.rgb(255, 255, 255));
				}
				else
				{
					this.viewHolder.badgeView.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_badge"));
					this.viewHolder.badgeView.setPadding(0, 0, 0, 0);
					this.viewHolder.badgeView.setTextColor(Color.rgb(204, 204, 204));
					this.viewHolder.badgeView.setShadowLayer(1.0f, 0.0f, 2.0f, Color.rgb(0, 0, 0));
				}
			}
			else	// If custom feature, apply data from server
			{
				// For example, a custom id "news" with overrideStrings set looks up
				// string/valvobex_text_news_tab_title. getIdentifier returns 0 when no such string
				// exists, and then the server name is kept.
				String title = feature.name;
				
				if (ValvobexPreferences.instance.applicationData.overrideStrings)
				{
					int resId = activity.getResources().getIdentifier(String.format("string/valvobex_text_%s_tab_title", feature.id), null, activity.getPackageName());
					if (resId != 0)
					{
						title = activity.getString(resId);
					}
				}
				
				this.viewHolder.itemText.setText(title);
				this.viewHolder.badgeView.setVisibility(View.GONE);
				// Custom features take their icon from the name the server sent and never show a
				// badge.
				this.viewHolder.iconImage.setImageResource(ValvobexDisplayUtils.getIconFromName(feature.icon));
			}

			// Restores visibility on a recycled row that was hidden as an empty ad strip.
			convertView.setVisibility(View.VISIBLE);
		}

		return (convertView);
	}
	
	/**
	 * With overrideStrings set, the bundled string under key replaces the server title; otherwise
	 * the server title is used unchanged.
	 */
	private String getFeatureTitle(String key, String defaultServerTitle){
		return ValvobexPreferences.instance.applicationData.overrideStrings ? activity.getString(ValvobexResources.getResourceId(key)) : defaultServerTitle;
	}
	
	/**
	 * Counts above 10 are capped for display: 10 gives "10", 11 gives "10+".
	 */
	private String getBadgeString(Integer badge){
		String badgeStr = null;
		if (badge > 10) {
			badgeStr = "10+";
		}else{
			badgeStr = "" + badge;
		}
		return badgeStr;
	}
	
	/**
	 * Returns the offset stored when the ad strip last stopped scrolling, or 0 before any stop.
	 */
	public int getAppAdScrollX()
	{
		return (this.xAppAdScroll);
	}
}
