/*
 * Turns users, counts, distances and colors into display text and images for the Valvobex screens,
 * and builds its dialogs and clickable text spans. Most name helpers go through getDisplayName,
 * which uses the signed-in user from ValvobexPreferences when given null. The image helpers read
 * the ValvobexImageRepository cache first. On a miss they ask the repository to fetch in the
 * background, and completion is reported on the fetch thread, so getUpdateListListener moves the
 * list refresh onto the UI thread.
 */
package com.valvobex.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvobex.Valvobex;
import com.valvobex.api.ValvobexApplicationData;
import com.valvobex.api.ValvobexSocialNetworkUser;
import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexController;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.profile.ValvobexProfileBridge;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;

import java.util.List;

/**
 * This utility class manages display operations in the Valvobex UI
 */
public class ValvobexDisplayUtils {
	
	/**
	 * Clickable span that paints its text in one fixed color and passes taps to a no-argument
	 * listener; a null listener makes taps do nothing.
	 */
	public static class ClickSpan extends ClickableSpan {

	    private OnClickListener mListener;
	    private int mColor;

	    public ClickSpan(int color, OnClickListener listener) {
	        mColor = color;
	        mListener = listener;
	    }

	    public void onClick(View widget) {
	        if (mListener != null) mListener.onClick();
	    }

	    /**
	     * Only the color is set and super is not called, so the text is drawn without the
	     * underline that ClickableSpan adds by default.
	     */
	    public void updateDrawState(TextPaint ds) {
	        ds.setColor(mColor);
	    }

	    public static interface OnClickListener {
	        public void onClick();
	    }
	}
	
	/**
	 * The repository calls onImageFetched on the image fetch thread, and an adapter must be
	 * notified on the UI thread, so the refresh is posted through runOnUiThread.
	 */
	public static ValvobexImageRepositoryListener getUpdateListListener(final Activity activity, final BaseAdapter list) {
		return new ValvobexImageRepositoryListener() {
			@Override
			public void onImageFetched() {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						list.notifyDataSetChanged();
					}
				});
			}
		};
	}
	
	/**
	 * Gets the name to display for a Valvobex User
	 * 
	 * @param user Valvobex user
	 * @return name to display
	 */
	public static String getDisplayName(ValvobexUser user) {
		String displayName = "";
		// A null user means the signed-in user stored in ValvobexPreferences; if that is also null
		// the result is the empty string.
		if (user == null) {
			user = ValvobexPreferences.instance.user;
		}
		// System users keep their full first name, plus the last name when it is set; everyone
		// else gets a shortened form with at most one initial.
		if (user != null && user.isSystem()) {
			if (user.lastName == null || user.lastName.equals("")) {
				displayName = user.firstName;
			} else {
				displayName = user.firstName + " " + user.lastName;
			}
		} else if (user != null) {
			if (user.lastName == null || user.lastName.equals("")) {
				displayName = user.firstName;
				if (displayName != null) {
					// With no last name, firstName may hold the whole name; a single word with no
					// space is returned unchanged.
					int lastSpaceIndex = displayName.lastIndexOf(' ');
					if (lastSpaceIndex == -1) {
						return displayName;
					}
					int firstSpaceIndex = displayName.indexOf(' ');
					if (firstSpaceIndex == lastSpaceIndex) {
						// One space: keep the first word and the first letter after the space,
						// e.g. "Ann Lee" (space at 3, length 7) gives substring(0, 5) + "." = "Ann
						// L."; a trailing space, as in "Ann ", leaves just "Ann".
						if (displayName.length() > firstSpaceIndex + 1) {
							displayName = displayName.substring(0, firstSpaceIndex+2) + ".";
						} else {
							displayName = displayName.substring(0, firstSpaceIndex);
						}
					} else {
						// Several spaces: keep the first word and the initial of the last word,
						// e.g. "Ann Mary Lee" (spaces at 3 and 8) gives "Ann L."; if the name ends
						// in a space only the first word remains.
						if (displayName.length() > lastSpaceIndex + 1) {
							displayName = displayName.substring(0, firstSpaceIndex) + " " + displayName.substring(lastSpaceIndex+1, lastSpaceIndex+2) + ".";
						} else {
							displayName = displayName.substring(0, firstSpaceIndex);
						}
					}
				} else {
					displayName = "";
				}
			} else {
				if (user.firstName == null) {
					displayName = user.lastName;
				} else {
					// A separate last name is cut to its initial, e.g. "Ann" and "Lee" give "Ann
					// L."; the checks above ensure lastName is non-empty here, so charAt(0) is in
					// range.
					displayName = user.firstName + " " + user.lastName.charAt(0) + ".";
				}
			}
		}

		return displayName;
	}
	
	/**
	 * Gets the name to display for a social network user
	 * 
	 * @param user social network user
	 * @return name to display
	 */
	public static String getSocialDisplayName(ValvobexSocialNetworkUser user) {
		// Unlike getDisplayName, nothing is shortened: both names are joined by a space, or
		// whichever one is set is used, or the empty string if neither is.
		String displayName = "";
		if (user.lastName == null || user.lastName.equals("")) {
			if (user.firstName == null ) {
				displayName = "";
			} else {
				displayName = user.firstName;
			}
		} else {
			if (user.firstName == null) {
				displayName = user.lastName;
			} else {
				displayName = user.firstName + " " + user.lastName;
			}
		}
		return displayName;
	}
	
	/**
	 * Gets the name to display for a Valvobex User
	 * 
	 * @param user Valvobex user
	 * @return name to display
	 */
	public static String getFullDisplayName(ValvobexUser user) {
		// Full, unshortened form of a Valvobex user's name, built like getSocialDisplayName; a
		// null user is not replaced by the signed-in user here.
		String displayName = "";
		if (user.lastName == null || user.lastName.equals("")) {
			if (user.firstName == null ) {
				displayName = "";
			} else {
				displayName = user.firstName;
			}
		} else {
			if (user.firstName == null) {
				displayName = user.lastName;
			} else {
				displayName = user.firstName + " " + user.lastName;
			}
		}
		return displayName;
	}
	
	/**
	 * Gets user names list to display
	 * 
	 * @param context application context
	 * @param list list of Valvobex Users
	 * @return text representation of list
	 */
	public static String getUserNamesList(Context context, List<ValvobexUser> list) {
		String names = "";
		
		// Only the first two users are named, so a longer list still yields "A and B" with the
		// localized connecting word; a null or empty list gives the empty string.
		if (list == null || list.size() == 0) {
			return names;
		} else if (list.size() == 1) {
			names = ValvobexDisplayUtils.getDisplayName(list.get(0));
		} else {
			String and = context.getString(ValvobexResources.getResourceId("string/valvobex_text_and_word"));
			names = ValvobexDisplayUtils.getDisplayName(list.get(0)) + " " + and + " " + ValvobexDisplayUtils.getDisplayName(list.get(1));
		}
		
		return names;
	}
	
	/**
	 * Gets a user image
	 * 
	 * @param user Valvobex User
	 * @param imageView image view object
	 */
	public static void getUserImage(ValvobexUser user, ImageView imageView, ValvobexImageRepositoryListener listener) {
		// A null user stands for the signed-in user from ValvobexPreferences.
		if (user == null) {
			user = ValvobexPreferences.instance.user;
		}
		Bitmap tempImage;
		
		// A cached bitmap is shown at once. On a miss the placeholder is shown and a
		// rounded-corner fetch is started or joined. Only the listener learns when it completes,
		// so this call never puts the fetched image into the ImageView.
		if ((tempImage = ValvobexImageRepository.instance.getImage(user.getPhotoUrl())) != null) {
			imageView.setImageBitmap(tempImage);
		} else {
			imageView.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_user_empty"));
			ValvobexImageRepository.instance.getImage(user.getPhotoUrl(), true, listener);
		}
	}
	
	/**
	 * Gets a user image
	 * 
	 * @param user Valvobex User
	 * @param imageView image view object
	 */
	public static void getSocialNetworkUserImage(ValvobexSocialNetworkUser user, ImageView imageView, ValvobexImageRepositoryListener listener) {
		Bitmap tempImage;
		// Same cache-then-fetch flow as getUserImage, but a null user is not replaced by the
		// signed-in user.
		if ((tempImage = ValvobexImageRepository.instance.getImage(user.getPhotoUrl())) != null) {
			imageView.setImageBitmap(tempImage);
		} else {
			imageView.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_user_empty"));
			ValvobexImageRepository.instance.getImage(user.getPhotoUrl(), true, listener);
		}
	}
	
	/**
	 * Gets an image
	 * 
	 * @param imageUrl url of image to fetch
	 * @param imageView image view object
	 * @param listener listener to call when the image has been fetched
	 */
	public static void getImage(String imageUrl, ImageView imageView, ValvobexImageRepositoryListener listener) {
		Bitmap tempImage;
		// A null url leaves the view untouched; on a cache miss no placeholder is set and the
		// fetch keeps square corners.
		if (imageUrl != null) {
			if ((tempImage = ValvobexImageRepository.instance.getImage(imageUrl)) != null) {
				imageView.setImageBitmap(tempImage);
			} else {
				ValvobexImageRepository.instance.getImage(imageUrl, false, listener);
			}
		}
	}
	
	/**
	 * Pre load an image
	 * 
	 * @param imageUrl url of image to fetch
	 */
	public static void preLoadImage(String imageUrl, boolean round) {
		// Fills the cache without a listener, so nothing is notified when the download finishes.
		if (imageUrl != null) {
			ValvobexImageRepository.instance.getImage(imageUrl, round, null);
		}
	}
	
	/**
	 * Gets the leading text color
	 * 
	 * @return the leading color
	 */
	public static int getLeadingColor() {
		// A stored -1 gives white. Otherwise only the low 24 bits are kept and Color.rgb makes the
		// result fully opaque, e.g. 0x80FF8800 becomes red 0xFF, green 0x88, blue 0x00 with alpha
		// 0xFF.
		int color = (int) ValvobexPreferences.instance.applicationData.leadingColor;
		if (color == -1) {
			color = android.graphics.Color.rgb(255, 255, 255);
		} else {
		    int red = (color & 0xff0000) >> 16;
		    int green = (color & 0xff00) >> 8;
		    int blue = (color & 0xff);
		    color = android.graphics.Color.rgb(red, green, blue);
		}
		return color;
	}
	
	/**
	 * Gets the first name of a given user
	 * 
	 * @param user Valvobex User
	 * @return the first name
	 */
	public static String getFirstName(ValvobexUser user) {
		String name = "";
		// Returns the text before the first space of firstName, e.g. "Ann Mary" gives "Ann"; a
		// null user or null firstName gives the empty string.
		if (user != null) {
			if (user.firstName != null) {
				int firstSpace = user.firstName.indexOf(' ');
				if (firstSpace == -1) {
					name = user.firstName;
				} else {
					name = user.firstName.substring(0, firstSpace);
				}
			}
		}
		return name;
	}
	
	/**
	 * Gets a string representing the names of up to 3 users in a list
	 * 
	 * @param context application context
	 * @param users list of Valvobex Users
	 * @return the users string
	 */
	public static String getUsersString(Context context, List<ValvobexUser> users) {
		String usersString = "";
		// Names at most three users: one gives "A", two give "A and B", and three or more give "A,
		// B and C" with the localized connecting word; any later users are left out.
		if (users == null || users.size() == 0) {
			usersString = "";
		} else if (users.size() == 1) {
			usersString = ValvobexDisplayUtils.getDisplayName(users.get(0));
		} else {
			String and = context.getString(ValvobexResources.getResourceId("string/valvobex_text_and_word"));
			if (users.size() == 2) {
				usersString = ValvobexDisplayUtils.getDisplayName(users.get(0)) + " " + and + " " + ValvobexDisplayUtils.getDisplayName(users.get(1));
			} else {
				usersString = ValvobexDisplayUtils.getDisplayName(users.get(0)) + ", " + ValvobexDisplayUtils.getDisplayName(users.get(1)) + " " + and + " " +  ValvobexDisplayUtils.getDisplayName(users.get(2));
			}
		}
		return usersString;
	}
	
	/**
	 * Gets a string respresenting the current distance of a user from the current application user
	 * 
	 * @param user Valvobex User
	 * @return the distance string
	 */
	public static String getDistanceString(ValvobexUser user) {
		String distanceString = null;
		// No location, or a distance of exactly 0, yields null rather than a string, so callers
		// must handle null.
		if (user.location == null || user.location.distance == 0) {
			distanceString = null;
		} else {
			// The stored distance is divided by 1000 for the km figure, and further divided by 1.6
			// for miles.
			double distance = user.location.distance / 1000.0;
			if (ValvobexPreferences.instance.applicationData.distanceUnits == ValvobexApplicationData.DistanceUnits.MILES) {
				distance = distance / 1.6;
			}
			
			// Truncates to one decimal rather than rounding: 2550 gives 2.55, which scales to 25.5
			// and casts to 25, so "2.5 km"; in miles 2.55 / 1.6 = 1.59 gives "1.5 mi".
			distance = ((int) (distance * 10 ) / 10.0);
			
			distanceString = "" + distance + " ";
			// Any unit other than KM gets the "mi" suffix, but only MILES triggers the conversion
			// above.
			if (ValvobexPreferences.instance.applicationData.distanceUnits == ValvobexApplicationData.DistanceUnits.KM) {				
				distanceString += "km";
			} else {
				distanceString += "mi";
			}
		}
		return distanceString;
	}
	
	/**
	 * Sets the visibility of the application progress bar
	 * 
	 * @param show whether to show the progress bar or not
	 */
	public static void setProgressBar(Activity activity, boolean show) {
		if (show) {
			// The activity's layout must contain id/valvobexProgress, or findViewById returns null.
			activity.findViewById(ValvobexResources.getResourceId("id/valvobexProgress")).setVisibility(View.VISIBLE);
		} else {
			activity.findViewById(ValvobexResources.getResourceId("id/valvobexProgress")).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Gets a string respresenting the number of followers for a user
	 * 
	 * @param context application context
	 * @param user Valvobex User
	 * @return the followers string
	 */
	public static String getFollowersString(Context context, ValvobexUser user) {
		String followers = null;
		// Zero and one use their own fixed strings; any other count, negative ones included, is
		// formatted into the many-followers pattern.
		if (user.numFollowers == 0) {
			followers = context.getString(ValvobexResources.getResourceId("string/valvobex_text_no_followers"));
		} else if (user.numFollowers == 1) {
			followers = context.getString(ValvobexResources.getResourceId("string/valvobex_text_one_follower"));
		} else {
			String format = context.getString(ValvobexResources.getResourceId("string/valvobex_text_many_followers"));
			followers = String.format(format, user.numFollowers);
		}
		return followers;
	}
	
	/**
	 * Gets an icon from its identifier
	 * 
	 * @param icon icon identifier
	 * @return resource id
	 */
	public static int getIconFromName(String icon) {
		String iconString = null;
		// A null name maps to the default menu icon. Otherwise the name is appended to a fixed
		// prefix, e.g. "share" looks up drawable/valvobex_icon_share.
		if (icon == null) {
			iconString = "drawable/valvobex_default_menu_icon";
		} else {
			iconString = "drawable/valvobex_icon_" + icon;
		}
		return ValvobexResources.getResourceId(iconString);
	}
	
	/**
	 * Returns the drawable resource name of the controller's activation icon, not a resource id;
	 * any value not matched below, null included, falls back to the first icon.
	 */
	public static String getIcon() {
		Valvobex.ValvobexIcon icon = ValvobexController.instance.icon;
		
		String drawable = null;
		if (icon == Valvobex.ValvobexIcon.THREE_DOTS_IN_CIRCLE) {
			drawable = "drawable/valvobex_activation_icon_1";
		} else if (icon == Valvobex.ValvobexIcon.THREE_LINES) {
			drawable = "drawable/valvobex_activation_icon_2";
		} else if (icon == Valvobex.ValvobexIcon.THREE_DOTS) {
			drawable = "drawable/valvobex_activation_icon_3";
		} else if (icon == Valvobex.ValvobexIcon.PERSON) {
			drawable = "drawable/valvobex_activation_icon_4";
		} else {
			drawable = "drawable/valvobex_activation_icon_1";
		}

		return drawable;
	}
	
	/**
	 * Displays a Valvobex dialog to tell the user that an action needs to be connected to a network
	 * 
	 * @param activity: activity calling this method
	 * @param action: action needing to be connected to a network
	 */
	public static void displaySignInDialog(final Activity activity, String action) {
		final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);	
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		// dimAmount only takes effect together with FLAG_DIM_BEHIND, which is added two lines
		// below.
		lp.dimAmount=0.6f;
		dialog.getWindow().setAttributes(lp);
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.setContentView(ValvobexResources.getResourceId("layout/valvobex_radar_dialog"));
		
		// The welcome line takes the app name as its format argument, and the sign-in line takes
		// the caller's action.
		String welcome = String.format(activity.getString(ValvobexResources.getResourceId("string/valvobex_text_welcome_to_app")), ValvobexPreferences.instance.applicationData.appName);
		((TextView) dialog.findViewById(ValvobexResources.getResourceId("id/valvobexAppName"))).setText(welcome);
		String signinString = String.format(activity.getString(ValvobexResources.getResourceId("string/valvobex_text_sign_in_connect_basic")), action);
		((TextView) dialog.findViewById(ValvobexResources.getResourceId("id/valvobexSigninMessage"))).setText(signinString);
		
		// Set up onClick listeners for sign in buttons
		dialog.findViewById(ValvobexResources.getResourceId("id/valvobexConnectFacebook")).setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				// The chosen network is passed as the "network" extra, "facebook" here and
				// "twitter" in the other button, and the dialog is dismissed once the bridge
				// activity has been started.
				Intent intent = new Intent(activity, ValvobexProfileBridge.class);
				intent.putExtra("network", "facebook");
				// The connect request code is what the activity's onActivityResult receives after
				// the sign-in bridge finishes.
				activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_CONNECT_REQUEST_CODE);
				dialog.dismiss();
			}
		});
		
		dialog.findViewById(ValvobexResources.getResourceId("id/valvobexConnectTwitter")).setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, ValvobexProfileBridge.class);
				intent.putExtra("network", "twitter");
				activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_CONNECT_REQUEST_CODE);
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * Shows a dimmed dialog with caller-supplied title, message and button labels. The listener
	 * must be non-null, because each button calls it with BUTTON_POSITIVE or BUTTON_NEGATIVE
	 * before dismissing.
	 */
	public static void displayYesNoDialog(final Activity activity, String titleString, String message, String yes, String no, final DialogInterface.OnClickListener listener) {
		final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);	
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.dimAmount=0.6f;
		dialog.getWindow().setAttributes(lp);
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.setContentView(ValvobexResources.getResourceId("layout/valvobex_yes_no_dialog"));
		
		((TextView) dialog.findViewById(ValvobexResources.getResourceId("id/valvobexYesNoTitle"))).setText(titleString);
		((TextView) dialog.findViewById(ValvobexResources.getResourceId("id/valvobexYesNoString"))).setText(message);
		((Button) dialog.findViewById(ValvobexResources.getResourceId("id/valvobexYesNoYes"))).setText(yes);
		((Button) dialog.findViewById(ValvobexResources.getResourceId("id/valvobexYesNoNo"))).setText(no);
		
		// Set up onClick listeners for yes and no buttons
		dialog.findViewById(ValvobexResources.getResourceId("id/valvobexYesNoYes")).setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				listener.onClick(dialog, Dialog.BUTTON_POSITIVE);
				dialog.dismiss();
			}
		});
		
		dialog.findViewById(ValvobexResources.getResourceId("id/valvobexYesNoNo")).setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				listener.onClick(dialog, Dialog.BUTTON_NEGATIVE);
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Shows the message for about 1.7 seconds in all. A 200 ms fade-in starts when the dialog is
	 * shown, a 200 ms fade-out is posted to start 1500 ms later, and the end of that fade-out
	 * closes the dialog.
	 */
	public static void displayCheckDialog(Activity activity, String message) {
		final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);	
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.dimAmount=0.6f;
		dialog.getWindow().setAttributes(lp);
		dialog.setContentView(ValvobexResources.getResourceId("layout/valvobex_check_dialog"));
		
		((TextView) dialog.findViewById(ValvobexResources.getResourceId("id/valvobexCheckText"))).setText(message);		
		
		AlphaAnimation animation = new AlphaAnimation((float)0.0, (float)1.0);
    	animation.setDuration(200);
    	
    	dialog.show();
    	dialog.findViewById(ValvobexResources.getResourceId("id/valvobexCheckLayout")).startAnimation(animation);
    	
    	// new Handler() binds to the calling thread's Looper, so this method must run on a thread
    	// that has one, normally the UI thread.
    	Handler handler = new Handler();
    	handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				AlphaAnimation animation = new AlphaAnimation((float)1.0, (float)0.0);
		    	animation.setDuration(200);
		    	animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						dialog.cancel();
						dialog.dismiss();
					}
		    	});
				dialog.findViewById(ValvobexResources.getResourceId("id/valvobexCheckLayout")).startAnimation(animation);
			}
    	}, 1500);
	}
	
	public static String getDisplayNumber(int num) {
		// Abbreviates by truncating, never rounding up; numbers below 1000, negatives included,
		// print as they are, and 12345 gives "12K".
		if (num < 1000) {
			return "" + num;
		} else if (num < 1000000) {
			// From 100000 upward the thousands are also cut to a multiple of ten, e.g. 123456 /
			// 10000 = 12, times 10 gives "120K".
			if (num >= 100000) {
				return "" + ((num / 10000) * 10) + "K";
			} else {
				return "" + (num / 1000) + "K";
			}
		} else if (num < 1000000000) {
			// Same pattern for millions: 5600000 gives "5M" and 123456789 gives 12 * 10 = "120M".
			if (num >= 100000000) {
				return "" + ((num / 10000000) * 10) + "M";
			} else {
				return "" + (num / 1000000) + "M";
			}
		} else {
			// An int from one billion up to 2147483647 gives "1B" or "2B".
			return "" + (num / 1000000000) + "B";
		}		
	}
	
	public static String ellipsizeString(String in, int max) {
		String ellipsized = in;
		// Keeps the first max characters and appends "...", so a cut result is max + 3 long, e.g.
		// ("Hello world", 5) gives "Hello..."; null or short input is returned unchanged.
		if (in != null && in.length() > max) {
			ellipsized = in.substring(0, max) + "...";
		}
		return ellipsized;
	}
	
	/**
	 * Uses the default tap action, which opens the given user's profile in the given activity.
	 */
	public static void clickify(TextView view, final int color, final int start, final int end, final ValvobexUser user, final Activity activity) {
	    clickify(view, color, start, end, user, activity, null);
	}

	public static void clickify(TextView view, final int color, final int start, final int end, final ValvobexUser user, final Activity activity, ClickSpan.OnClickListener clickListener) {
	    ClickSpan.OnClickListener listener;
	    // A supplied listener replaces the profile-opening default, in which case user and
	    // activity are not used.
	    if (clickListener != null) {
	        listener = clickListener;
	    } else {
	        listener = new ClickSpan.OnClickListener() {
	            public void onClick() {
	                ValvobexActionUtils.openUserProfile(activity, user);
	            }
	        };
	    }  
	     
	    CharSequence text = view.getText();
	    ClickSpan span = new ClickSpan(color, listener);
	    
	    // Text that is already Spannable gets the span in place; other text is copied into a
	    // SpannableString and set back on the view. start and end must lie within the text, or
	    // setSpan throws IndexOutOfBoundsException.
	    if (text instanceof Spannable) {
	        ((Spannable)text).setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    } else {
	        SpannableString s = SpannableString.valueOf(text);
	        s.setSpan(span, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
	        view.setText(s);
	    }

	    MovementMethod m = view.getMovementMethod();
	    // ClickableSpan taps are only delivered when the view uses LinkMovementMethod, so it is
	    // installed unless the view already has it.
	    if (m == null || !(m instanceof LinkMovementMethod)) {
	        view.setMovementMethod(LinkMovementMethod.getInstance());
	    }
	}
}
