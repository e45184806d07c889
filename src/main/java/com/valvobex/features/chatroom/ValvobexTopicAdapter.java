/*
 * Supplies the rows of the topic's comment list, reading directly from the comments list of the
 * topic object it is given, the same object the activity fills and re-sorts. getView inflates a
 * row only when no recycled view is offered, keeps its child views in a ViewHolder tag, and then
 * binds the comment at that position. Binding covers the author image and profile link,
 * name-prefixed text, time, and like state. For the viewer's own comments it also shows a delete
 * button. Like taps update the server, the stored liked flag and the local count together, then
 * redraw. Delete removes the comment locally from the server call's onDone. getCount follows the
 * list size, while getItem and getItemId return fixed placeholders.
 */
package com.valvobex.features.chatroom;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexTopic;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexActionUtils;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;
import com.valvobex.utils.ValvobexTimeUtils;

public class ValvobexTopicAdapter extends BaseAdapter {

	/**
	 * Child views are looked up once per inflated row and stored as the row's tag, so recycled
	 * rows skip findViewById.
	 */
	private static class ViewHolder {
		// post part
		public View post;
		public TextView postText;
		public TextView postTime;
		public TextView postLikeNumber;
		public ImageView postLikeImage;
		public View postLike;
		// user part
		public View layout;
		public ImageView userImage;
		public ImageButton moreButton;
	}

	private LayoutInflater mInflater;
	private ValvobexTopic mTopic;
	private ValvobexTopicActivity activity;

	/**
	 * This field is reassigned on every getView call and so only ever refers to the row being
	 * bound. The click listeners capture the final comment, not this holder.
	 */
	private ViewHolder viewHolder;

	// image to update through
	private ValvobexImageRepositoryListener updateListListener;

	public ValvobexTopicAdapter(ValvobexTopicActivity aActivity,
			ValvobexTopic aTopic) {
		// Cache the LayoutInflate to avoid asking for a new one each time.
		mInflater = LayoutInflater.from(aActivity);
		activity = aActivity;
		mTopic = aTopic;

		updateListListener = ValvobexDisplayUtils.getUpdateListListener(
				aActivity, this);
	}

	/**
	 * Make a view to hold each row.
	 * 
	 * @see android.widget.ListAdapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {

		// A null convertView means the list has no recycled row to offer, so a fresh one is
		// inflated without a parent and tagged with its holder.
		if (convertView == null) {
			// Inflate a new view
			ViewGroup vwg = (ViewGroup) mInflater
					.inflate(ValvobexResources
							.getResourceId("layout/valvobex_topic_item"), null);
			viewHolder = new ViewHolder();
			// post
			viewHolder.post = vwg.findViewById(ValvobexResources
					.getResourceId("id/valvobexFeedItemPost"));
			viewHolder.postText = (TextView) vwg.findViewById(ValvobexResources
					.getResourceId("id/valvobexFeedItemPostText"));
			viewHolder.postTime = (TextView) vwg.findViewById(ValvobexResources
					.getResourceId("id/valvobexFeedItemPostTime"));
			viewHolder.postLike = vwg.findViewById(ValvobexResources
					.getResourceId("id/valvobexFeedItemPostLike"));
			viewHolder.postLikeImage = (ImageView) vwg
					.findViewById(ValvobexResources
							.getResourceId("id/valvobexFeedItemPostLikeImage"));
			viewHolder.postLikeNumber = (TextView) vwg
					.findViewById(ValvobexResources
							.getResourceId("id/valvobexFeedItemPostLikeNumber"));
			// user
			viewHolder.layout = vwg.findViewById(ValvobexResources
					.getResourceId("id/valvobexFeedItemLayout"));
			viewHolder.userImage = (ImageView) vwg
					.findViewById(ValvobexResources
							.getResourceId("id/valvobexFeedItemUserImage"));
			viewHolder.moreButton = (ImageButton) vwg.findViewById(ValvobexResources.getResourceId("id/valvobexMore"));
			vwg.setTag(viewHolder);
			convertView = vwg;
		} else {
			// Use an existing view
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// A position past the end of the list returns the row unchanged instead of throwing.
		if (mTopic.comments != null && mTopic.comments.size() > position) {
			// fill the view
			final ValvobexTopic.Comment comment = mTopic.comments.get(position);
			// For anonymous authors only the user layout is hidden; no other part of the row is
			// filled in this branch.
			if (comment.user.isAnonymous()) {

				viewHolder.layout.setVisibility(View.GONE);

			} else {

				viewHolder.layout.setVisibility(View.VISIBLE);

				// Listeners are reassigned on every bind, so a recycled row acts on its current
				// comment, not on the one it showed before.
				viewHolder.userImage
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ValvobexActionUtils.openUserProfile(activity,
										comment.user);
							}
						});

				// display the user image if there is one
				ValvobexDisplayUtils.getUserImage(comment.user,
						viewHolder.userImage, updateListListener);

				// set the user name in the big text view
				String senderDisplayName = ValvobexDisplayUtils
						.getDisplayName(comment.user);

				// The button is shown only for the viewer's own comments, but its click listener
				// is set on every bind either way.
				if (comment.user.isMe()) {
					viewHolder.moreButton.setVisibility(View.VISIBLE);
				}
				else {
					viewHolder.moreButton.setVisibility(View.GONE);
				}
				
				viewHolder.moreButton.setOnClickListener(
					    new View.OnClickListener()
					    {
					        public void onClick(View view)
					        {
								ValvobexDisplayUtils
									.displayYesNoDialog(
											activity,
											activity.getString(ValvobexResources
													.getResourceId("string/valvobex_text_comment_delete_title")),
											activity.getString(ValvobexResources
													.getResourceId("string/valvobex_text_comment_delete_message")),
											activity.getString(ValvobexResources
													.getResourceId("string/valvobex_text_confirm_yes_button")),
											activity.getString(ValvobexResources
													.getResourceId("string/valvobex_text_cancel_button")),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													switch (which) {

													// Only the confirm button acts; cancel or any other
													// button falls through to default and does nothing.
													case DialogInterface.BUTTON_POSITIVE:
														// delete the comment
														// and refresh the list
														// on success
														new ValvobexProtocolWrapper(
																new ValvobexEventListener() {
																	@Override
																	public void onDone() {
																		// The local list is changed only inside onDone.
																		// updateList then posts the refresh to the UI
																		// thread, whichever thread runs this callback.
																		mTopic.comments.remove(comment);
																		updateList();
																	}
																})
																.deleteComment(mTopic.id, comment.id);
														break;
													default:
														break;
													}
												}
											});
							
					        }
					    }
					);
				
				
				
				
				// The name and the text share one TextView, and clickify links characters 0 to the
				// name length. For example, "Ann" and "hi" give "Ann hi" with "Ann" linked to the
				// author.
				viewHolder.postText.setText(senderDisplayName + " "
						+ comment.text);
				ValvobexDisplayUtils
						.clickify(viewHolder.postText,
								ValvobexDisplayUtils.getLeadingColor(), 0,
								senderDisplayName.length(), comment.user,
								activity);

				// set time
				viewHolder.postTime
						.setText(ValvobexTimeUtils
								.getServerTimeIntervalString(comment.time));

				// set visibility
				viewHolder.post.setVisibility(View.VISIBLE);

				// update the like view
				updateLikeButton(comment, viewHolder.postLikeNumber,
						viewHolder.postLikeImage);

				// action of clicking the like
				viewHolder.postLike
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Liking requires a signed-in, non-anonymous user; others get the
								// sign-in dialog and no state changes.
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
									// The request is chosen from the flag before it is flipped: a
									// liked comment sends unlike, an unliked one sends like.
									if (comment.localIsLike) {
										protocolWrapper.unlikeTopicComment(
												mTopic.id, comment.id);
									} else {
										protocolWrapper.likeTopicComment(
												mTopic.id, comment.id);
									}
									// keep track of the like locally and remotly
									comment.localIsLike = !comment.localIsLike;
									ValvobexPreferences.instance.userInfo
											.setTopicCommentLiked(activity,
													mTopic.id, comment,
													comment.localIsLike);
									// The count is adjusted locally to match the new flag, without
									// waiting for the server's reply. For example, 4 likes with
									// the flag now on shows 5.
									if (comment.localIsLike) {
										comment.nLikes++;
									} else {
										comment.nLikes--;
									}
									// Called directly because a click handler already runs on the
									// UI thread. The redraw reaches updateLikeButton with the new
									// count and image.
									notifyDataSetChanged();
								}
							}
						});
			}
		}

		return convertView;
	}

	@Override
	public int getCount() {
		// A null comments list counts as zero rows, matching the null check in getView.
		return mTopic.comments == null ? 0 : mTopic.comments.size();
	}

	@Override
	public Object getItem(int position) {
		// Rows are bound by position straight from mTopic.comments, so getItem and getItemId are
		// not used by this adapter.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	private void updateList() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ValvobexTopicAdapter.this.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Shows nLikes as plain text and picks the on or off drawable from localIsLike.
	 */
	private void updateLikeButton(ValvobexTopic.Comment comment,
			TextView numberView, ImageView likeImage) {

		// set the number of likes
		numberView.setText(comment.nLikes + "");

		// set the checked or not
		if (comment.localIsLike) {
			likeImage.setImageResource(ValvobexResources
					.getResourceId("drawable/valvobex_like_on"));
		} else {
			likeImage.setImageResource(ValvobexResources
					.getResourceId("drawable/valvobex_like_off"));
		}
	}
}
