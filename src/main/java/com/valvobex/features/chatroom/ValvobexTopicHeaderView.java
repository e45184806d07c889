/*
 * Builds the header row for a topic screen. It shows the title, falling back to the body text,
 * plus the relative time, the creator name cut to 20 characters, the like count and state, the
 * comment count, and the topic body rendered in a WebView. The like control flips localIsLike,
 * calls the server, stores the flag, adjusts nLikes and redraws, all on the topic object the
 * activity and adapter also hold. The comments button and the more button delegate to the
 * activity, to show the keyboard and to scroll to the last comment. The comment count set here
 * from nComments is later replaced by the activity's observer.
 */
package com.valvobex.features.chatroom;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexTopic;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexTimeUtils;

/**
 * NewApi is suppressed for the setLayerType call below, which only runs behind an SDK version
 * check.
 */
@SuppressLint("NewApi")
public class ValvobexTopicHeaderView extends RelativeLayout {

	private ValvobexTopic topic;
	private ValvobexTopicActivity activity;

	public ValvobexTopicHeaderView(ValvobexTopicActivity aActivity,
			ValvobexTopic aTopic) {
		super(aActivity);

		activity = aActivity;
		topic = aTopic;

		// inflate the layout from the XML
		LayoutInflater inflater = LayoutInflater.from(activity);
		inflater.inflate(
				ValvobexResources.getResourceId("layout/valvobex_topic_header"),
				this);

		// A topic with no title shows its body text as the title instead.
		String title = topic.title;
		if (title == null) {
			title = topic.text;
		}

		// set time
		TextView timeView = ((TextView) findViewById(ValvobexResources
				.getResourceId("id/valvobexTime")));
		String timeStr = ValvobexTimeUtils.getServerTimeIntervalString(topic.time);
		timeView.setText(", " + timeStr);
		
		// set text1 - topic title
		TextView topicTitle = ((TextView) findViewById(ValvobexResources
				.getResourceId("id/valvobexText1")));
		topicTitle.setText(title);
		topicTitle.setTextColor(ValvobexDisplayUtils.getLeadingColor());

		// set text2 - topic creator full name 
		String fullDisplayName = ValvobexDisplayUtils.ellipsizeString(ValvobexDisplayUtils.getFullDisplayName(topic.user), 20);
		TextView topicCreator = ((TextView) findViewById(ValvobexResources
				.getResourceId("id/valvobexText2")));
		topicCreator.setText(fullDisplayName);

		// action on clicking the like
		findViewById(ValvobexResources.getResourceId("id/valvobexLikeLayout"))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (ValvobexPreferences.instance.user == null
								|| ValvobexPreferences.instance.user
										.isAnonymous()) {
							ValvobexDisplayUtils
									.displaySignInDialog(
											activity,
											activity.getString(ValvobexResources
													.getResourceId("string/valvobex_text_sign_in_action_like")));
						} else {
							ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(
									null);
							if (topic.localIsLike) {
								protocolWrapper.unlikeTopic(topic.id);
							} else {
								protocolWrapper.likeTopic(topic.id);
							}
							// The server call was chosen from the old flag; flipping it afterwards
							// keeps the request and the local state consistent. nLikes changes by
							// one locally without a server read.
							topic.localIsLike = !topic.localIsLike;
							ValvobexPreferences.instance.userInfo
									.setTopicLiked(activity, topic, topic.localIsLike);
							if (topic.localIsLike) {
								topic.nLikes++;
							} else {
								topic.nLikes--;
							}
							// The views are looked up again on each click because the ones found
							// for the initial render below are locals of the constructor.
							TextView likesText = ((TextView) findViewById(ValvobexResources
									.getResourceId("id/valvobexLikeNumber")));
							ImageView likeImage = ((ImageView) findViewById(ValvobexResources
									.getResourceId("id/valvobexLikeImage")));
							updateLikeButton(topic, likesText, likeImage);
						}
					}
				});

		// set the like button
		TextView likesText = ((TextView) findViewById(ValvobexResources
				.getResourceId("id/valvobexLikeNumber")));
		ImageView likeImage = ((ImageView) findViewById(ValvobexResources
				.getResourceId("id/valvobexLikeImage")));
		// The stored liked flag is loaded before the first render, and the click handler above
		// reads it only when tapped, after this has run.
		topic.localIsLike = ValvobexPreferences.instance.userInfo.getTopicLiked(topic);
		updateLikeButton(topic, likesText, likeImage);

		// set the comment button - open comment EditText
		findViewById(
				ValvobexResources.getResourceId("id/valvobexCommentsLayout"))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						activity.openCommentEditText();
					}
				});

		// the more button scrolls down to the last comment
		findViewById(
				ValvobexResources.getResourceId("id/valvobexMore"))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						activity.scrollToBottom();
					}
				});

		// set comment number
		((TextView) findViewById(ValvobexResources
				.getResourceId("id/valvobexCommentsNumber"))).setText(""
				+ topic.nComments);

		// set the webview contents
		WebView webView = (WebView) findViewById(ValvobexResources
				.getResourceId("id/valvobexMessage"));
		// A null or empty body hides both the WebView and the dash separator, so no blank web area
		// is left.
		if (topic.text != null && !topic.text.equals("")) {
			String contentType = topic.contentType;
			// The charset is appended only for exactly "text/html", giving "text/html;
			// charset=utf-8". Any other type, or null, is passed through unchanged.
			if (topic.contentType != null
					&& topic.contentType.equals("text/html"))
				contentType += "; charset=utf-8";
			// Fully transparent, so the header's own background shows behind the rendered body.
			webView.setBackgroundColor(Color.argb(0, 0, 0, 0)); // transparent
			webView.loadDataWithBaseURL(null, topic.text, contentType, "UTF-8", null);
			// Software rendering is used from Honeycomb on; older versions skip this call, which
			// does not exist there.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} else {
			webView.setVisibility(View.GONE);
			findViewById(ValvobexResources.getResourceId("id/valvobexDash"))
					.setVisibility(View.GONE);
		}
	}

	/**
	 * Same rendering as the adapter's like button, applied to the topic: nLikes as text, and the
	 * on or off drawable from localIsLike.
	 */
	private void updateLikeButton(ValvobexTopic topic, TextView numberView,
			ImageView likeImage) {

		// set the number of likes
		numberView.setText(topic.nLikes + "");

		// set the checked or not
		if (topic.localIsLike) {
			likeImage.setImageResource(ValvobexResources
					.getResourceId("drawable/valvobex_like_on"));
		} else {
			likeImage.setImageResource(ValvobexResources
					.getResourceId("drawable/valvobex_like_off"));
		}
	}

}
