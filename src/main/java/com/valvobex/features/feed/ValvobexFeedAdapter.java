/*
 * Supplies rows to an Android list view for a social activity feed, drawing every item onto one
 * shared row layout whose panels are shown or hidden per item. The item list comes either from the
 * feed controller singleton at construction or from setItems, and getCount and getView read it
 * directly. getView branches on item kind: feed messages (plain posts, or follow, join and comment
 * events) and like records (liked images, videos, posts, topics or comments). Every like button
 * flips the item's local like flag, sends like or unlike through the protocol wrapper, stores the
 * choice in user preferences, adjusts the count and redraws the list, which updateLikeButton then
 * shows. Taps on avatars, names and topic titles open screens through openUserProfile and
 * openTopic.
 */
package com.valvobex.features.feed;

import static com.valvobex.general.ValvobexResources.getResourceId;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvobex.ValvobexLikeButton;
import com.valvobex.api.ValvobexFeedMessage;
import com.valvobex.api.ValvobexFeedMessage.MessageType;
import com.valvobex.api.ValvobexLikeObject;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexTopic;
import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexFeedController;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexFollowButton;
import com.valvobex.features.chatroom.ValvobexTopicActivity;
import com.valvobex.features.profile.ValvobexProfileActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.utils.ValvobexActionUtils;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;
import com.valvobex.utils.ValvobexTimeUtils;

import java.util.List;

/**
 * This class does not override getItemViewType, so every item inflates the same layout and a
 * recycled row may still show an earlier item's panels. Each branch of getView therefore sets the
 * visibility of each panel it depends on instead of assuming a fresh layout.
 */
public class ValvobexFeedAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Points at the holder of the row being bound right now; getView reassigns it on every call
	 * and the click listeners never read it, so it carries no state from one row to the next.
	 */
	private ViewHolder viewHolder;
	/**
	 * Stored exactly as handed to setItems, with no copy; the like click handlers also use this
	 * list as their lock object.
	 */
	private List<ValvobexFeedItem> items;
	/**
	 * Built from the activity and this adapter, then passed to every avatar and image request made
	 * in getView.
	 */
	private ValvobexImageRepositoryListener updateListListener;
	/**
	 * Used to inflate nothing, but to read string resources, start other screens and show dialogs
	 * from row click handlers.
	 */
	private Activity activity;
	
	/**
	 * When fromFeedController is false the list stays null until setItems is called, and getCount
	 * reports 0 in the meantime.
	 */
	public ValvobexFeedAdapter(Activity activity, boolean fromFeedController) {
		inflater = LayoutInflater.from(activity);
		updateListListener = ValvobexDisplayUtils.getUpdateListListener(activity, this);
		this.activity = activity;
		
		// Takes whatever list the feed controller singleton returns at construction time; later
		// changes to the controller's field are not picked up unless setItems is called again.
		if (fromFeedController)
			setItems(ValvobexFeedController.instance.getItems());
	}
	
	/**
	 * Replacing the list does not redraw by itself; the caller must trigger notifyDataSetChanged
	 * for the view to reflect the new items.
	 */
	public void setItems(List<ValvobexFeedItem> items) {
		this.items = items;
	}
	
	public int getCount() {
		// A null list counts as empty, so the list view never calls getView before items are set.
		return items == null ? 0 : items.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Inflates and caches the row views once per recycled row, then picks the item's branch and
	 * fills only the panels that branch uses. Rows with an anonymous user are kept in the count
	 * but collapsed by hiding the outer layout, so they take no space on screen.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The lookups below run only when a new row is inflated; later calls reuse the same
			// views through the tag set on the row.
			convertView = inflater.inflate(getResourceId("layout/valvobex_feed_item"), null);

            viewHolder = new ViewHolder();
            viewHolder.userImage = (ImageView)convertView.findViewById(getResourceId("id/valvobexFeedItemUserImage"));
            viewHolder.event = convertView.findViewById(getResourceId("id/valvobexFeedItemEvent"));
            viewHolder.eventText = (TextView)convertView.findViewById(getResourceId("id/valvobexFeedItemEventText"));
            viewHolder.eventTime = (TextView)convertView.findViewById(getResourceId("id/valvobexFeedItemEventTime"));
            viewHolder.eventFollow = (ValvobexFollowButton)convertView.findViewById(getResourceId("id/valvobexFeedItemEventFollow"));
            viewHolder.post = convertView.findViewById(getResourceId("id/valvobexFeedItemPost"));
            viewHolder.postText = (TextView)convertView.findViewById(getResourceId("id/valvobexFeedItemPostText"));
            viewHolder.postTime = (TextView)convertView.findViewById(getResourceId("id/valvobexFeedItemPostTime"));
            viewHolder.postItem = convertView.findViewById(getResourceId("id/valvobexFeedItemPostItem"));
            viewHolder.postItemImage = (ImageView)convertView.findViewById(getResourceId("id/valvobexFeedItemPostItemImage"));
            viewHolder.postItemText = (TextView)convertView.findViewById(getResourceId("id/valvobexFeedItemPostItemText"));
            viewHolder.postItemSubText = (TextView)convertView.findViewById(getResourceId("id/valvobexFeedItemPostItemSubText"));
            viewHolder.postLikeLayout = convertView.findViewById(getResourceId("id/valvobexFeedItemPostLikeLayout"));
            viewHolder.postLike = convertView.findViewById(getResourceId("id/valvobexFeedItemPostLike"));
            viewHolder.postLikeImage = (ImageView)convertView.findViewById(getResourceId("id/valvobexFeedItemPostLikeImage"));
            viewHolder.postLikeNumber = (TextView)convertView.findViewById(getResourceId("id/valvobexFeedItemPostLikeNumber"));
            viewHolder.postAction = (Button)convertView.findViewById(getResourceId("id/valvobexFeedItemPostAction"));
            viewHolder.like = convertView.findViewById(getResourceId("id/valvobexFeedItemLike"));
            viewHolder.likeText = (TextView)convertView.findViewById(getResourceId("id/valvobexFeedItemLikeText"));
            viewHolder.likeTime = (TextView)convertView.findViewById(getResourceId("id/valvobexFeedItemLikeTime"));
            viewHolder.likeItemLayout = convertView.findViewById(getResourceId("id/valvobexFeedItemLikeItemLayout"));
            viewHolder.likeItem = convertView.findViewById(getResourceId("id/valvobexFeedItemLikeItem"));
            viewHolder.likeItemImage = (ImageView)convertView.findViewById(getResourceId("id/valvobexFeedItemLikeItemImage"));
            viewHolder.likeItemPlay = (ImageButton)convertView.findViewById(getResourceId("id/valvobexFeedItemLikeItemPlay"));
            viewHolder.likeLikeLayout = convertView.findViewById(getResourceId("id/valvobexFeedItemLikeLikeLayout"));
            viewHolder.likeLike = convertView.findViewById(getResourceId("id/valvobexFeedItemLikeLike"));
            viewHolder.likeLikeImage = (ImageView)convertView.findViewById(getResourceId("id/valvobexFeedItemLikeLikeImage"));
            viewHolder.likeLikeNumber = (TextView)convertView.findViewById(getResourceId("id/valvobexFeedItemLikeLikeNumber"));
            viewHolder.likeShare = convertView.findViewById(getResourceId("id/valvobexFeedItemLikeShare"));
            viewHolder.likePostOuterLayout = convertView.findViewById(getResourceId("id/valvobexFeedItemLikePostOuterLayout"));
            viewHolder.likePostLayout = convertView.findViewById(getResourceId("id/valvobexFeedItemLikePostLayout"));
            viewHolder.likePostUserImage = (ImageView)convertView.findViewById(getResourceId("id/valvobexFeedItemLikePostUserImage"));
            viewHolder.likePostPost = convertView.findViewById(getResourceId("id/valvobexFeedItemLikePostPost"));
            viewHolder.likePostPostText = (TextView)convertView.findViewById(getResourceId("id/valvobexFeedItemLikePostPostText"));
            viewHolder.likePostPostTime = (TextView)convertView.findViewById(getResourceId("id/valvobexFeedItemLikePostPostTime"));
            viewHolder.likePostPostItem = convertView.findViewById(getResourceId("id/valvobexFeedItemLikePostPostItem"));
            viewHolder.likePostPostItemImage = (ImageView)convertView.findViewById(getResourceId("id/valvobexFeedItemLikePostPostItemImage"));
            viewHolder.likePostPostItemText = (TextView)convertView.findViewById(getResourceId("id/valvobexFeedItemLikePostPostItemText"));
            viewHolder.likePostPostItemSubText = (TextView)convertView.findViewById(getResourceId("id/valvobexFeedItemLikePostPostItemSubText"));
            viewHolder.likePostPostLikeLayout = convertView.findViewById(getResourceId("id/valvobexFeedItemLikePostPostLikeLayout"));
            viewHolder.likePostPostLike = convertView.findViewById(getResourceId("id/valvobexFeedItemLikePostPostLike"));
            viewHolder.likePostPostLikeImage = (ImageView)convertView.findViewById(getResourceId("id/valvobexFeedItemLikePostPostLikeImage"));
            viewHolder.likePostPostLikeNumber = (TextView)convertView.findViewById(getResourceId("id/valvobexFeedItemLikePostPostLikeNumber"));
            viewHolder.likePostPostAction = (Button)convertView.findViewById(getResourceId("id/valvobexFeedItemLikePostPostAction"));
            viewHolder.layout = convertView.findViewById(getResourceId("id/valvobexFeedItemLayout"));
                        
            // The holder is stored on the row so the else branch can recover every sub-view
            // without another findViewById pass.
            convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}

		// Safe to index here because the list view asks only for positions below getCount, which
		// is 0 while the list is null.
		final ValvobexFeedItem item = items.get(position);
		
		if (item instanceof ValvobexFeedMessageItem) {
			final ValvobexFeedMessage message = ((ValvobexFeedMessageItem)item).message;
			
			// A message is hidden whole when its sender, or the second user of a follow event, is
			// anonymous; otherUser may be null for message types that have no second user.
			if (message.sender.isAnonymous() || (message.otherUser != null && message.otherUser.isAnonymous())) {
				viewHolder.layout.setVisibility(View.GONE);
				
			} else {
				viewHolder.layout.setVisibility(View.VISIBLE);
				// The like panel is used only by like records, so it is hidden here in case this
				// recycled row last showed one.
				viewHolder.like.setVisibility(View.GONE);
								
				viewHolder.userImage.setOnClickListener(new OnClickListener() {
		            public void onClick(View view) {
		            	openUserProfile(message.sender);
		            }
				});
				ValvobexDisplayUtils.getUserImage(message.sender, viewHolder.userImage, updateListListener);
				
				String senderDisplayName = ValvobexDisplayUtils.getDisplayName(message.sender);
				
				// messageType is stored as an int, so each case is matched against the ordinal of
				// the enum value.
				if (message.messageType == MessageType.NONE.ordinal()) {
					viewHolder.event.setVisibility(View.GONE);
					// The display name is prefixed to the message text and that prefix is made
					// tappable; for a sender shown as "Ann" the span covers characters 0 to 3 and
					// opens Ann's profile.
					viewHolder.postText.setText(senderDisplayName + " " + message.message);
					ValvobexDisplayUtils.clickify(viewHolder.postText, ValvobexDisplayUtils.getLeadingColor(), 0, senderDisplayName.length(), message.sender, activity);
					viewHolder.postTime.setText(ValvobexTimeUtils.getServerTimeIntervalString(item.time));
					viewHolder.post.setVisibility(View.VISIBLE);
					
					// The description block is shown if at least one of image URL, text or
					// sub-text is non-empty; each part is then shown or hidden on its own.
					if ((message.descImageUrl == null || message.descImageUrl.equals("")) &&
					    (message.descText == null || message.descText.equals("")) &&
					    (message.descSubText == null || message.descSubText.equals(""))) {
						viewHolder.postItem.setVisibility(View.GONE);
						
					} else {
						viewHolder.postItem.setVisibility(View.VISIBLE);
						
						if (message.descImageUrl != null && !message.descImageUrl.equals("")) {
							viewHolder.postItemImage.setVisibility(View.VISIBLE);
							ValvobexDisplayUtils.getImage(message.descImageUrl, viewHolder.postItemImage, updateListListener);
							// Clears any topic-opening listener left on this image by a topic or
							// comment like row that used the same recycled view.
							viewHolder.postItemImage.setOnClickListener(null);
						} else {
							viewHolder.postItemImage.setVisibility(View.GONE);
						}
						
						if (message.descText != null && !message.descText.equals("")) {
							viewHolder.postItemText.setVisibility(View.VISIBLE);
							viewHolder.postItemText.setText(message.descText);
						} else {
							viewHolder.postItemText.setVisibility(View.GONE);
						}
						
						if (message.descSubText != null && !message.descSubText.equals("")) {
							viewHolder.postItemSubText.setVisibility(View.VISIBLE);
							viewHolder.postItemSubText.setText(message.descSubText);
						} else {
							viewHolder.postItemSubText.setVisibility(View.GONE);
						}
					}
					
					// The action button appears only when the message carries a verb; tapping it
					// fires the message's action id through the controller and then closes the
					// panel.
					if (message.actionVerb == null || message.actionVerb.equals("")) {
						viewHolder.postAction.setVisibility(View.GONE);
					
					} else {
						viewHolder.postAction.setVisibility(View.VISIBLE);
						viewHolder.postAction.setText(message.actionVerb);
						viewHolder.postAction.setOnClickListener(new OnClickListener() {			
			            public void onClick(View view) {
			            	ValvobexController.instance.firePostEvent(message.actionId);
			            	ValvobexController.closePanel(activity);
			            }					
					    });
					}
					
					// Sets the count and on/off icon from the item's local state, so a redraw
					// after a click shows the new values.
					updateLikeButton(item, viewHolder.postLikeNumber, viewHolder.postLikeImage);
					viewHolder.postLike.setVisibility(View.VISIBLE);
					
					viewHolder.postLike.setOnClickListener(new OnClickListener() {			
	                    public void onClick(View view) {
	                    	// Liking needs a signed-in, non-anonymous user; otherwise a sign-in
	                    	// prompt is shown and nothing changes.
	                    	if (ValvobexPreferences.instance.user == null || ValvobexPreferences.instance.user.isAnonymous()) {
	            				ValvobexDisplayUtils.displaySignInDialog(activity, activity.getString(getResourceId("string/valvobex_text_sign_in_action_like")));
	            				return;
	            			}
	                    	
	                    	// The server call is chosen from the like flag before it is flipped: a
	                    	// liked item sends unlike, an unliked one sends like. The count is
	                    	// then moved one step in the new direction, for example 4 becomes 5 on
	                    	// a like, and notifyDataSetChanged redraws the row through
	                    	// updateLikeButton.
	                    	synchronized(items) {
	                    		ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(null);
		                    	if (item.localIsLike)
			            			protocolWrapper.unlike(message.originalId);
			            		else
			            			protocolWrapper.like(message.originalId);
			            		item.localIsLike = !item.localIsLike;
			            		ValvobexPreferences.instance.userInfo.setFeedLiked(activity, message, item.localIsLike);
			            		
			            		if (item.localIsLike)
			    				   item.numLikes++;
			            		else
			    				   item.numLikes--;
			            		
			            		notifyDataSetChanged();
	                    	}
	                    }
					});
					
				} else if (message.messageType == MessageType.FOLLOWING.ordinal() ||
						   message.messageType == MessageType.JOINED.ordinal() ||
						   message.messageType == MessageType.COMMENTED.ordinal()) {
					// Follow, join and comment events share the event panel; theUser is the person
					// the follow button acts on: the followed user for a follow event and the
					// sender for the other two.
					viewHolder.event.setVisibility(View.VISIBLE);
					ValvobexUser theUser = null;
					
					int senderDisplayNameLength = senderDisplayName.length();
					
					if (message.messageType == MessageType.FOLLOWING.ordinal()) {
						String otherDisplayName = ValvobexDisplayUtils.getDisplayName(message.otherUser);
						String startedFollowingStr = activity.getString(getResourceId("string/valvobex_text_started_following"));
						viewHolder.eventText.setText(senderDisplayName + " " + startedFollowingStr + " " + otherDisplayName);
						ValvobexDisplayUtils.clickify(viewHolder.eventText, ValvobexDisplayUtils.getLeadingColor(), 0, senderDisplayNameLength, message.sender, activity);
						// The second name starts after the sender name, a space, the phrase and
						// another space; with a 3-character sender name and a 17-character phrase
						// it starts at 3 + 17 + 2 = 22.
						int otherStart = startedFollowingStr.length() + senderDisplayNameLength + 2;
						ValvobexDisplayUtils.clickify(viewHolder.eventText, ValvobexDisplayUtils.getLeadingColor(), otherStart, otherStart + otherDisplayName.length(), message.otherUser, activity);
						theUser = message.otherUser;
						
					} else if (message.messageType == MessageType.JOINED.ordinal()) {
						String joinedStr = activity.getString(getResourceId("string/valvobex_text_joined"));
						// The join text ends with the application name from preferences; only the
						// sender's name is tappable.
						viewHolder.eventText.setText(senderDisplayName + " " + joinedStr + " " + ValvobexPreferences.instance.applicationData.appName);
						ValvobexDisplayUtils.clickify(viewHolder.eventText, ValvobexDisplayUtils.getLeadingColor(), 0, senderDisplayNameLength, message.sender, activity);
						theUser = message.sender;
						
					} else {
						String commentedStr = activity.getString(getResourceId("string/valvobex_text_commented_on"));
						// The prefix length marks where the topic title starts, so the second span
						// covers exactly the title and opens the topic by id instead of a profile.
						String prefix = senderDisplayName + " " + commentedStr + " ";
						viewHolder.eventText.setText(prefix + message.topicTitle);
						ValvobexDisplayUtils.clickify(viewHolder.eventText, ValvobexDisplayUtils.getLeadingColor(), 0, senderDisplayNameLength, message.sender, activity);				
						ValvobexDisplayUtils.clickify(viewHolder.eventText, ValvobexDisplayUtils.getLeadingColor(), prefix.length(), prefix.length() + message.topicTitle.length(), null, activity, new ValvobexDisplayUtils.ClickSpan.OnClickListener() {			
		                    public void onClick() {
		                    	openTopic(message.topicId);
		                    }				
						});
						theUser = message.sender;
					}
					
					// The follow button shows theUser's first name and current follow state, and
					// is hidden when theUser is the signed-in user.
					viewHolder.eventFollow.setUserName(ValvobexDisplayUtils.getFirstName(theUser));
					viewHolder.eventTime.setText(ValvobexTimeUtils.getServerTimeIntervalString(item.time));		
					viewHolder.eventFollow.setFollowing(activity, theUser.isFavorite);
					if (theUser.isMe())
						viewHolder.eventFollow.setVisibility(View.GONE);
					else
						viewHolder.eventFollow.setVisibility(View.VISIBLE);
					// A final copy is needed because the anonymous listener below cannot capture
					// theUser, which is assigned in several branches.
					final ValvobexUser user = theUser;
					viewHolder.eventFollow.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The tapped view is passed back as the follow button so the helper
							// can update that same control.
							ValvobexActionUtils.onClickFollow(activity, user, (ValvobexFollowButton) v);
						}
					});
					// Event rows do not use the post panel, which may be visible from a recycled
					// plain-post row.
					viewHolder.post.setVisibility(View.GONE);
				} else if (message.messageType == MessageType.COMMENTED.ordinal()) {
					viewHolder.layout.setVisibility(View.VISIBLE);
				} else {
					// Any message type not handled above collapses the row.
					viewHolder.layout.setVisibility(View.GONE);
				}
			}
			
		} else if (item instanceof ValvobexLikeObjectItem) {
			// The first entry of users drives the avatar, the anonymity check and the tappable
			// name, so the row needs at least one user.
			final ValvobexLikeObject likeObject = ((ValvobexLikeObjectItem)item).object;

			if (likeObject.users.get(0).isAnonymous()) {
				viewHolder.layout.setVisibility(View.GONE);
				
			} else {
				viewHolder.layout.setVisibility(View.VISIBLE);
				// Like records start from the like panel; the topic and comment branch later swaps
				// it for the post panel.
				viewHolder.like.setVisibility(View.VISIBLE);
				
				viewHolder.userImage.setOnClickListener(new OnClickListener() {
		            public void onClick(View view) {
		            	openUserProfile(likeObject.users.get(0));
		            }
				});
				ValvobexDisplayUtils.getUserImage(likeObject.users.get(0), viewHolder.userImage, updateListListener);
				
				viewHolder.event.setVisibility(View.GONE);
				viewHolder.post.setVisibility(View.GONE);
				
				// Liked posts always read as "an Activity", and an empty or missing description
				// falls back to "this", giving text such as "Ann liked this".
				String description = likeObject.description;
				if (likeObject.type == ValvobexLikeButton.ValvobexLikeObjectType.POST)
					description = "an Activity";
				if (description == null || description.equals(""))
					description = "this";
				// The tappable span covers the whole joined users string, but every tap on it
				// opens the first user's profile.
				String usersString = ValvobexDisplayUtils.getUsersString(activity, likeObject.users);
				String likedStr = activity.getString(getResourceId("string/valvobex_text_liked"));
				String prefix = usersString + " " + likedStr + " ";
				
				viewHolder.likeText.setText(prefix + description);
				ValvobexDisplayUtils.clickify(viewHolder.likeText, ValvobexDisplayUtils.getLeadingColor(), 0, usersString.length(), likeObject.users.get(0), activity);
				viewHolder.likeTime.setText(ValvobexTimeUtils.getServerTimeIntervalString(item.time));
				
				// Images and videos share the media item view, and the nested-post panel is hidden
				// because it belongs to liked posts.
				if ((likeObject.type == ValvobexLikeButton.ValvobexLikeObjectType.IMAGE) ||
					(likeObject.type == ValvobexLikeButton.ValvobexLikeObjectType.VIDEO)) {
					viewHolder.likePostOuterLayout.setVisibility(View.GONE);
					String imageUrl = null;
					if (likeObject.type == ValvobexLikeButton.ValvobexLikeObjectType.IMAGE) {
						// For an image, data is itself the URL to show, and the play button is
						// hidden.
						imageUrl = likeObject.data;
						viewHolder.likeItemPlay.setVisibility(View.GONE);
					} else {
						// The thumbnail URL is worked out once per like object and cached in
						// calculatedImageUrl, so later redraws skip the parsing.
						if (likeObject.calculatedImageUrl == null &&
							likeObject.data.contains("youtube")) {
							// The video id runs from just after "v=" up to the next "&", or to the
							// end of the string; for "watch?v=abc&t=5" the id is "abc".
							int index = likeObject.data.indexOf("v=");
							if (index != -1) {
								String id;
								int end;
								index += 2;
								end = likeObject.data.indexOf("&", index);
								if (end == -1)
									id = likeObject.data.substring(index);
								else
									id = likeObject.data.substring(index, end);
								
								likeObject.calculatedImageUrl = "http://i.ytimg.com/vi/" + id + "/hqdefault.jpg";
								
							} else {
								// A second form of link keeps the id after "v/" and ends it at
								// "?"; for "v/abc?x=1" the id is again "abc".
								index = likeObject.data.indexOf("v/");
								if (index != -1) {
									String id;
									int end;
									index += 2;
									end = likeObject.data.indexOf("?", index);
									if (end == -1)
										id = likeObject.data.substring(index);
									else
										id = likeObject.data.substring(index, end);
									
									likeObject.calculatedImageUrl = "http://i.ytimg.com/vi/" + id + "/hqdefault.jpg";
								}
							}
						}
						
						// Video rows always get a play button that opens the raw data link with a
						// view intent, even when no thumbnail could be found.
						viewHolder.likeItemPlay.setVisibility(View.VISIBLE);
						viewHolder.likeItemPlay.setOnClickListener(new OnClickListener() {			
		                    public void onClick(View view) {
		                    	activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(likeObject.data)));
		                    }				
						});
						imageUrl = likeObject.calculatedImageUrl;
					}
					
					// With no URL, for example a video link without a recognised id, the whole
					// media block is hidden.
					if (imageUrl == null) {
						viewHolder.likeItemLayout.setVisibility(View.GONE);
					} else {
						viewHolder.likeItemLayout.setVisibility(View.VISIBLE);
						ValvobexDisplayUtils.getImage(imageUrl, viewHolder.likeItemImage, updateListListener);
					}
					updateLikeButton(item, viewHolder.likeLikeNumber, viewHolder.likeLikeImage);
					viewHolder.likeLike.setOnClickListener(new OnClickListener() {			
	                    public void onClick(View view) {
	                    	if (ValvobexPreferences.instance.user == null || ValvobexPreferences.instance.user.isAnonymous()) {
	            				ValvobexDisplayUtils.displaySignInDialog(activity, activity.getString(getResourceId("string/valvobex_text_sign_in_action_like")));
	            				return;
	            			}
	                    	
	                    	synchronized(items) {
	                    		ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(null);
		                    	// Unlike the message branches, items of this kind are keyed by
		                    	// their data string, and a new like also sends the type and
		                    	// description.
		                    	if (item.localIsLike)
			            			protocolWrapper.unlike(likeObject.data);
			            		else
			            			protocolWrapper.like(likeObject.data, likeObject.type, likeObject.description);
			            		item.localIsLike = !item.localIsLike;
			            		ValvobexPreferences.instance.userInfo.setItemLiked(activity, likeObject, item.localIsLike);
			            		
			            		if (item.localIsLike)
			    				   item.numLikes++;
			            		else
			    				   item.numLikes--;
			            		
			            		notifyDataSetChanged();
	                    	}
	                    }
					});
					// Shares the liked item's data string as plain text through the system
					// chooser.
					viewHolder.likeShare.setOnClickListener(new OnClickListener() {			
	                    public void onClick(View view) {
	                    	Intent sendIntent = new Intent(Intent.ACTION_SEND);
	                    	sendIntent.setType("text/plain");
	                    	sendIntent.putExtra(Intent.EXTRA_TEXT, likeObject.data);
	                    	activity.startActivity(Intent.createChooser(sendIntent, "Share"));
	                    }				
					});
					
				} else if (likeObject.type == ValvobexLikeButton.ValvobexLikeObjectType.POST) {
					// A liked post is drawn as a nested copy of the original message with its own
					// avatar, text, description, action and like controls.
					viewHolder.likeItemLayout.setVisibility(View.GONE);
					viewHolder.likePostOuterLayout.setVisibility(View.VISIBLE);

					final ValvobexFeedMessage feedMessage = likeObject.feedMessage;					
					viewHolder.likePostUserImage.setOnClickListener(new OnClickListener() {
			            public void onClick(View view) {
			            	openUserProfile(feedMessage.sender);
			            }
					});

					ValvobexDisplayUtils.getUserImage(feedMessage.sender, viewHolder.likePostUserImage, updateListListener);
					
					String senderDisplayName = ValvobexDisplayUtils.getDisplayName(feedMessage.sender);
					
					viewHolder.likePostPostText.setText(senderDisplayName + " " + feedMessage.message);
					ValvobexDisplayUtils.clickify(viewHolder.likePostPostText, ValvobexDisplayUtils.getLeadingColor(), 0, senderDisplayName.length(), feedMessage.sender, activity);
					// The nested time comes from the original message, not from the like record's
					// own time.
					viewHolder.likePostPostTime.setText(ValvobexTimeUtils.getServerTimeIntervalString(feedMessage.time));
					
					if ((feedMessage.descImageUrl == null || feedMessage.descImageUrl.equals("")) &&
					    (feedMessage.descText == null || feedMessage.descText.equals("")) &&
					    (feedMessage.descSubText == null || feedMessage.descSubText.equals(""))) {
						viewHolder.likePostPostItem.setVisibility(View.GONE);
						
					} else {
						viewHolder.likePostPostItem.setVisibility(View.VISIBLE);
						
						if (feedMessage.descImageUrl != null && !feedMessage.descImageUrl.equals("")) {
							viewHolder.likePostPostItemImage.setVisibility(View.VISIBLE);
							ValvobexDisplayUtils.getImage(feedMessage.descImageUrl, viewHolder.likePostPostItemImage, updateListListener);
						} else {
							viewHolder.likePostPostItemImage.setVisibility(View.GONE);
						}
						
						if (feedMessage.descText != null && !feedMessage.descText.equals("")) {
							viewHolder.likePostPostItemText.setVisibility(View.VISIBLE);
							viewHolder.likePostPostItemText.setText(feedMessage.descText);
						} else {
							viewHolder.likePostPostItemText.setVisibility(View.GONE);
						}
						
						if (feedMessage.descSubText != null && !feedMessage.descSubText.equals("")) {
							viewHolder.likePostPostItemSubText.setVisibility(View.VISIBLE);
							viewHolder.likePostPostItemSubText.setText(feedMessage.descSubText);
						} else {
							viewHolder.likePostPostItemSubText.setVisibility(View.GONE);
						}
					}
					
					if (feedMessage.actionVerb == null || feedMessage.actionVerb.equals("")) {
						viewHolder.likePostPostAction.setVisibility(View.GONE);
					
					} else {
						viewHolder.likePostPostAction.setVisibility(View.VISIBLE);
						viewHolder.likePostPostAction.setText(feedMessage.actionVerb);
						viewHolder.likePostPostAction.setOnClickListener(new OnClickListener() {			
			            public void onClick(View view) {
			            	ValvobexController.instance.firePostEvent(feedMessage.actionId);
			            	ValvobexController.closePanel(activity);
			            }					
					    });
					}
					updateLikeButton(item, viewHolder.likePostPostLikeNumber, viewHolder.likePostPostLikeImage);
					viewHolder.likePostPostLike.setOnClickListener(new OnClickListener() {			
	                    public void onClick(View view) {
	                    	if (ValvobexPreferences.instance.user == null || ValvobexPreferences.instance.user.isAnonymous()) {
	            				ValvobexDisplayUtils.displaySignInDialog(activity, activity.getString(getResourceId("string/valvobex_text_sign_in_action_like")));
	            				return;
	            			}
	                    	
	                    	synchronized(items) {
	                    		ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(null);
		                    	if (item.localIsLike)
			            			protocolWrapper.unlike(feedMessage.originalId);
			            		else
			            			protocolWrapper.like(feedMessage.originalId);
			            		item.localIsLike = !item.localIsLike;
			            		// The like is stored against the nested feed message, the same
			            		// store used for likes made on plain posts.
			            		ValvobexPreferences.instance.userInfo.setFeedLiked(activity, feedMessage, item.localIsLike);
			            		
			            		if (item.localIsLike)
			    				   item.numLikes++;
			            		else
			    				   item.numLikes--;
			            		
			            		notifyDataSetChanged();
	                    	}
	                    }
					});
					
				} else if (likeObject.type == ValvobexLikeButton.ValvobexLikeObjectType.TOPIC || likeObject.type == ValvobexLikeButton.ValvobexLikeObjectType.COMMENT) {
					final ValvobexTopic topic = likeObject.topic;
					
					// A comment like whose topic has no comments, or whose first comment has no or
					// an anonymous author, shows only the header line; both sub-panels are hidden.
					if (likeObject.type == ValvobexLikeButton.ValvobexLikeObjectType.COMMENT && (topic.comments.size() == 0 || topic.comments.get(0).user == null || topic.comments.get(0).user.isAnonymous())) {
						viewHolder.likeItemLayout.setVisibility(View.GONE);
						viewHolder.likePostOuterLayout.setVisibility(View.GONE);
					
					} else {
						// Topic and comment likes reuse the post panel instead of the like panel,
						// so its header is rewritten from the strings built above.
						viewHolder.event.setVisibility(View.GONE);
						
						ValvobexTopic.Comment comment = null;
						
						if (likeObject.type == ValvobexLikeButton.ValvobexLikeObjectType.TOPIC) {
							viewHolder.postText.setText(usersString + " " + likedStr + " a Post");
							
						} else {
							comment = topic.comments.get(0);
							ValvobexUser commenter = comment.user;
							
							// The format string receives the commenter's first name; the name's
							// span starts where the first '%' appears, assuming nothing before it
							// changes length. With a 10-character prefix and '%' at index 15, a
							// 3-letter name is made tappable from 25 to 28.
							String commentFormat = activity.getString(getResourceId("string/valvobex_text_feed_comment_format"));
							String firstName = ValvobexDisplayUtils.getFirstName(commenter);
							String commentFormatResult = String.format(commentFormat, firstName);
														
							viewHolder.postText.setText(prefix + commentFormatResult);
							int percentIndex = commentFormat.indexOf('%');
							if (percentIndex != -1) {
								ValvobexDisplayUtils.clickify(viewHolder.postText, ValvobexDisplayUtils.getLeadingColor(), prefix.length() + percentIndex, prefix.length() + percentIndex + firstName.length(), commenter, activity);
							}
						}
						// Applied to every topic or comment like, so the liking users at the start
						// of the text always open the first user's profile.
						ValvobexDisplayUtils.clickify(viewHolder.postText, ValvobexDisplayUtils.getLeadingColor(), 0, usersString.length(), likeObject.users.get(0), activity);
						viewHolder.postTime.setText(ValvobexTimeUtils.getServerTimeIntervalString(item.time));
						viewHolder.like.setVisibility(View.GONE);
						
						viewHolder.post.setVisibility(View.VISIBLE);
						// The description block is always shown here, holding the topic image,
						// title and, for comments, the comment text.
						viewHolder.postItem.setVisibility(View.VISIBLE);

						if (topic.photoUrl != null && !topic.photoUrl.equals("")) {
							viewHolder.postItemImage.setVisibility(View.VISIBLE);
							ValvobexDisplayUtils.getImage(topic.photoUrl, viewHolder.postItemImage, updateListListener);
							viewHolder.postItemImage.setOnClickListener(new OnClickListener() {
					            public void onClick(View view) {
					            	openTopic(topic.id);
					            }
							});
						} else {
							viewHolder.postItemImage.setVisibility(View.GONE);
						}
						
						if (topic.title != null && !topic.title.equals("")) {
							viewHolder.postItemText.setVisibility(View.VISIBLE);
							viewHolder.postItemText.setText(topic.title);
							ValvobexDisplayUtils.clickify(viewHolder.postItemText, ValvobexDisplayUtils.getLeadingColor(), 0, topic.title.length(), null, activity, new ValvobexDisplayUtils.ClickSpan.OnClickListener() {			
			                    public void onClick() {
									openTopic(topic.id);
			                    }				
							});
						} else {
							viewHolder.postItemText.setVisibility(View.GONE);
						}
						
						if (likeObject.type == ValvobexLikeButton.ValvobexLikeObjectType.TOPIC) {
							viewHolder.postItemSubText.setVisibility(View.GONE);
							
						} else {
							viewHolder.postItemSubText.setVisibility(View.VISIBLE);
							// comment is non-null here because this path is taken only for comment
							// likes, where it was set from the first comment above.
							viewHolder.postItemSubText.setText(comment.text);
						}
						
						// Topic and comment likes have no action verb, so a button left by a
						// recycled post row is hidden.
						viewHolder.postAction.setVisibility(View.GONE);
						
						updateLikeButton(item, viewHolder.postLikeNumber, viewHolder.postLikeImage);
						viewHolder.postLike.setOnClickListener(new OnClickListener() {			
		                    public void onClick(View view) {
		                    	if (ValvobexPreferences.instance.user == null || ValvobexPreferences.instance.user.isAnonymous()) {
		            				ValvobexDisplayUtils.displaySignInDialog(activity, activity.getString(getResourceId("string/valvobex_text_sign_in_action_like")));
		            				return;
		            			}
		                    	
		                    	synchronized(items) {
		                    		ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(null);
		                    		
		                    		if (likeObject.type == ValvobexLikeButton.ValvobexLikeObjectType.TOPIC) {
		                    			if (item.localIsLike)
		                    				protocolWrapper.unlikeTopic(topic.id);
				            			else
				            				protocolWrapper.likeTopic(topic.id);
		                    			item.localIsLike = !item.localIsLike;
		                    			ValvobexPreferences.instance.userInfo.setTopicLiked(activity, topic, item.localIsLike);
		                    			
		                    		} else {
		                    			// The comment is looked up again from the topic at click
		                    			// time, so the like goes to whatever comment is first at
		                    			// that moment.
		                    			ValvobexTopic.Comment comment = topic.comments.get(0);
		                    			
		                    			if (item.localIsLike)
		                    				protocolWrapper.unlikeTopicComment(topic.id, comment.id);
				            			else
				            				protocolWrapper.likeTopicComment(topic.id, comment.id);
		                    			item.localIsLike = !item.localIsLike;
		                    			// Topic likes and comment likes are recorded by separate
		                    			// preference calls, keyed by topic and by topic plus
		                    			// comment.
		                    			ValvobexPreferences.instance.userInfo.setTopicCommentLiked(activity, topic.id, comment, item.localIsLike);
		                    		}
		            				
				            		if (item.localIsLike)
				    				   item.numLikes++;
				            		else
				    				   item.numLikes--;
				            		
				            		notifyDataSetChanged();
		                    	}
		                    }
						});
					}
				} else {
					// Like types with no branch above keep only the header line.
					viewHolder.likeItemLayout.setVisibility(View.GONE);
					viewHolder.likePostOuterLayout.setVisibility(View.GONE);
				}
			}
			
		}
		
		return convertView;
	}
	
	/**
	 * Cached views for one inflated row, grouped into the event panel, the plain-post panel, the
	 * like panel and the nested liked-post panel, plus the shared avatar and outer layout.
	 */
	private static class ViewHolder {
        public View event;
        public TextView eventText;
        public TextView eventTime;
        public ValvobexFollowButton eventFollow;
        public View post;
        public TextView postText;
        public TextView postTime;
        public View postItem;
        public ImageView postItemImage;
        public TextView postItemText;
        public TextView postItemSubText;
        public View postLikeLayout;
        public View postLike;
        public ImageView postLikeImage;
        public TextView postLikeNumber;
        public Button postAction;
        public View like;
        public TextView likeText;
        public TextView likeTime;
        public View likeItemLayout;
        public View likeItem;
        public ImageView likeItemImage;
        public ImageButton likeItemPlay;
        public View likeLikeLayout;
        public View likeLike;
        public ImageView likeLikeImage;
        public TextView likeLikeNumber;
        public View likeShare;
        public View likePostOuterLayout;
        public View likePostLayout;
        public ImageView likePostUserImage;
        public View likePostPost;
        public TextView likePostPostText;
        public TextView likePostPostTime;
        public View likePostPostItem;
        public ImageView likePostPostItemImage;
        public TextView likePostPostItemText;
        public TextView likePostPostItemSubText;
        public View likePostPostLikeLayout;
        public View likePostPostLike;
        public ImageView likePostPostLikeImage;
        public TextView likePostPostLikeNumber;
        public Button likePostPostAction;
        public ImageView userImage;
        /**
         * The outer row container; hiding it collapses the whole row for anonymous or unsupported
         * items.
         */
        public View layout;
	}
	
	/**
	 * Writes the count as plain text, for example 5 becomes "5", and picks the on or off icon from
	 * the local like flag rather than from the server.
	 */
	private void updateLikeButton(ValvobexFeedItem item, TextView likeTextView, ImageView likeImageView) {
		likeTextView.setText("" + item.numLikes);
		
		if (item.localIsLike)
			likeImageView.setImageResource(getResourceId("drawable/valvobex_like_on"));
		else
			likeImageView.setImageResource(getResourceId("drawable/valvobex_like_off"));
	}
	
	/**
	 * Uses the general request code, the same code openTopic uses, so any result handling cannot
	 * tell the two apart by code.
	 */
	private void openUserProfile(ValvobexUser user) {
    	Intent intent = new Intent(activity, ValvobexProfileActivity.class);
        // The profile screen receives an identifier object built from the user under the "user"
        // key, not the user object.
        intent.putExtra("user", new ValvobexUserIdentifier(user));
        activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
    }
	
	/**
	 * Starts the topic screen with the numeric topic id under the "topicId" key, using the same
	 * general request code as openUserProfile.
	 */
	private void openTopic(int topicId) {
		Intent intent = new Intent(activity, ValvobexTopicActivity.class);
        intent.putExtra("topicId", topicId);
        activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
	}

}
