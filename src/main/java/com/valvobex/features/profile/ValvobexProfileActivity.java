/*
 * Shows one user's profile, looked up in the repository from the identifier in the intent.
 * onCreate fills in the header (name, city, photo, bio and counts), then wires the "more" dialog
 * for blocking and reporting, the chat and follow buttons, and the links to the following,
 * followers and posts screens. It ends by requesting the user's feed into a ValvobexFeedAdapter.
 * The activity registers with the friends controller in onCreate and unregisters in onDestroy, so
 * gotFollowers can refresh the counts. Network callbacks change the shared user object or the
 * adapter, then post view work to the UI thread.
 */
package com.valvobex.features.profile;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexFeedMessage;
import com.valvobex.api.ValvobexLikeObject;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.controller.ValvobexFriendsControllerObserver;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexFollowButton;
import com.valvobex.features.ValvobexTitleBar;
import com.valvobex.features.feed.ValvobexFeedActivity;
import com.valvobex.features.feed.ValvobexFeedAdapter;
import com.valvobex.features.feed.ValvobexFeedItem;
import com.valvobex.features.inbox.ValvobexChatActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.utils.ValvobexActionUtils;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;
import com.valvobex.utils.ValvobexUserRepository;

import java.util.ArrayList;
import java.util.List;

public class ValvobexProfileActivity extends ValvobexFeatureActivity
implements ValvobexFriendsControllerObserver
{
	/**
	 * Resolved once in onCreate. Every listener reads this same instance, and the block and report
	 * callbacks flip its flags.
	 */
	private ValvobexUser user;
	private ImageView userImage;
	private ValvobexFeedAdapter adapter;
        /**
         * Replaced on each feed response with the items sorted newest first, then handed to the
         * adapter.
         */
        protected ArrayList<ValvobexFeedItem> items;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ValvobexResources.getResourceId("layout/valvobex_profile"));
        
        // Paired with the unregister call in onDestroy, so follower updates reach this screen only
        // while it exists.
        ValvobexFriendsController.registerObserver(this);
        
        ValvobexTitleBar titleBar = initTitleBar();
        
        // Get user data
        ValvobexUserIdentifier ui =
       		(ValvobexUserIdentifier)getIntent().getSerializableExtra("user");
        // The intent must carry a ValvobexUserIdentifier under "user"; without it ui is null and
        // the screen fails here.
        user = ValvobexUserRepository.instance.getUser(ui.appId, ui.userId);
        
        titleBar.setTitle(ValvobexDisplayUtils.getDisplayName(user));

        userImage = (ImageView)findViewById(
        		ValvobexResources.getResourceId("id/valvobexUserImage"));
        ((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexUserLocation"))).
                setText(user.city);
        ((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexUserName"))).
        	setText(ValvobexDisplayUtils.getDisplayName(user));
        ((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexUserName"))).
    	setTextColor(ValvobexDisplayUtils.getLeadingColor());
      
        // Handle 'more' button
        View moreActions = findViewById(ValvobexResources.getResourceId("id/valvobexMore"));
        // Hidden when the viewer is signed out or anonymous, or when this is their own profile;
        // the listener below is still attached but cannot be reached while the view is gone.
        if (ValvobexPreferences.instance.user == null ||
        		ValvobexPreferences.instance.user.isAnonymous() || user.isMe()) {
        	moreActions.setVisibility(View.GONE);
        }
        moreActions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A translucent dialog without a title, dimming the screen behind it by 0.6.
				final Dialog dialog =
						new Dialog(ValvobexProfileActivity.this,
								android.R.style.Theme_Translucent_NoTitleBar);
				WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
				lp.dimAmount = 0.6f;
				dialog.getWindow().setAttributes(lp);
				dialog.getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				dialog.
				setContentView(ValvobexResources.getResourceId("layout/valvobex_profile_more_dialog"));
				
				Button b = (Button)dialog.findViewById(
						ValvobexResources.getResourceId("id/valvobexBlock"));
				
				String tmpButtonTitle;
				String tmpButtonQuestion;
				
				// The text is picked from the flag as it stands when the dialog opens; for
				// example, an already blocked user is offered the unblock title and question.
				if (user.isBlocked) {
					tmpButtonTitle = getString(
							ValvobexResources.getResourceId("string/valvobex_text_unblock_user_title"));
					tmpButtonQuestion = getString(
							ValvobexResources.getResourceId("string/valvobex_text_unblock_user_message"));
				}
				else {
					tmpButtonTitle = getString(
							 ValvobexResources.getResourceId("string/valvobex_text_block_user_title"));
					tmpButtonQuestion = getString(
							 ValvobexResources.getResourceId("string/valvobex_text_block_user_message"));
				}
				
				b.setText(tmpButtonTitle);
				
				// Copied into final locals for the inner listeners, because the tmp variables are
				// reused for the report button below.
				final String blockTitle = tmpButtonTitle;
				final String blockQuestion = tmpButtonQuestion;
				
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ValvobexDisplayUtils.displayYesNoDialog(
								ValvobexProfileActivity.this,
								blockTitle,
								blockQuestion,
								getString(
										ValvobexResources.getResourceId("string/valvobex_text_confirm_yes_button")),
								getString(
										ValvobexResources.getResourceId("string/valvobex_text_cancel_button")),
										new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface confirmDialog,	int which) {
								switch (which){
								case DialogInterface.BUTTON_POSITIVE:
									ValvobexProtocolWrapper protocolWrapper =
										new ValvobexProtocolWrapper(
											new ValvobexEventListener() {
												@Override
												public void onDone() {
													// The local flag flips only once the request reports
													// done, and the confirmation then shows the new
													// state on the UI thread.
													user.isBlocked = !user.isBlocked;
													ValvobexProfileActivity.this.
													runOnUiThread(new Runnable() {
														
														@Override
														public void run() {
															String displayString;
															
															if (user.isBlocked) {
																displayString = getString(
																	ValvobexResources.
																	getResourceId("string/valvobex_text_blocked_title"));
															}
															else {
																displayString = getString(
																ValvobexResources.
																getResourceId("string/valvobex_text_unblocked_title"));
															}
															
																ValvobexDisplayUtils.
																displayCheckDialog(
																		ValvobexProfileActivity.this,
																		displayString);
														}
													});
												}
											});
									
									// Sends the wanted new state, the negation of the current
									// flag. For example, isBlocked false sends true, and onDone
									// then sets isBlocked to true.
									protocolWrapper.setUserRelation(
											user,
											ValvobexProtocolWrapper.ValvobexUserRelation.VALVOBEX_USER_RELATION_BLOCK,
											!user.isBlocked);
									// The menu dialog closes as soon as the request has been
									// issued, without waiting for onDone.
									ValvobexProfileActivity.this.runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											dialog.dismiss();
										}
									});
									break;							
								}
							}
						});
					}
				});
				
				b = (Button)dialog.findViewById(
						ValvobexResources.getResourceId("id/valvobexReport"));
				
				final String reportTitle;
				final String reportQuestion;
				
				// Follows the same pattern as the block button, driven by isReported and the
				// report relation.
				if (user.isReported) {
					tmpButtonTitle = getString(
							ValvobexResources.getResourceId("string/valvobex_text_cancel_report_title"));
					tmpButtonQuestion = getString(
							ValvobexResources.getResourceId("string/valvobex_text_cancel_report_message"));
				}
				else {
					tmpButtonTitle = getString(
							ValvobexResources.getResourceId("string/valvobex_text_report_user_title"));
					tmpButtonQuestion = getString(
							ValvobexResources.getResourceId("string/valvobex_text_report_user_message"));
				}
				
				b.setText(tmpButtonTitle);
				reportTitle = tmpButtonTitle;
				reportQuestion = tmpButtonQuestion; 
				
				b.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ValvobexDisplayUtils.displayYesNoDialog(
								ValvobexProfileActivity.this,
								reportTitle,
								reportQuestion,
								getString(
										ValvobexResources.getResourceId("string/valvobex_text_confirm_yes_button")),
								getString(
										ValvobexResources.getResourceId("string/valvobex_text_cancel_button")),
										new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface confirmDialog,	int which) {
								switch (which){								
								case DialogInterface.BUTTON_POSITIVE:
									ValvobexProtocolWrapper protocolWrapper =
										new ValvobexProtocolWrapper(
										new ValvobexEventListener() {
											@Override
											public void onDone() {
												user.isReported = !user.isReported;
												ValvobexProfileActivity.this.runOnUiThread(
														new Runnable() {
													
													@Override
													public void run() {
														String displayString;
														
														if (user.isReported) {
															displayString = getString(
																	ValvobexResources.
																	getResourceId("string/valvobex_text_reported_title"));
														}
														else {
															displayString = getString(
															ValvobexResources.
															getResourceId("string/valvobex_text_unreported_title"));
														}
														
														ValvobexDisplayUtils.
														displayCheckDialog(
																ValvobexProfileActivity.this,
																displayString);
													}
												});
											}
									});
									
									// As with blocking, sends !isReported, and onDone flips the
									// flag to match.
									protocolWrapper.setUserRelation(
											user,
											ValvobexProtocolWrapper.ValvobexUserRelation.VALVOBEX_USER_RELATION_REPORT,
											!user.isReported);
									ValvobexProfileActivity.this.runOnUiThread(new Runnable() {
																			
										@Override
										public void run() {
											dialog.dismiss();
										}
									});
									break;							
								}
							}
						});
					}
				});
				
				View close = dialog.findViewById(
						ValvobexResources.getResourceId("id/valvobexClose"));
				// Closes only the menu; no request is sent.
				close.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				
				dialog.show();
			}
		});
        
    	// Get user image
        ValvobexDisplayUtils.getImage(user.getPhotoUrl(), userImage,
			new ValvobexImageRepositoryListener() {                                       
				@Override
				public void onImageFetched() {
					// When the fetch completes, the image is requested again on the UI thread with
					// a null listener, so this second call starts no further callback.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ValvobexDisplayUtils.
							getImage(user.getPhotoUrl(), userImage, null);
						}
					});
				}
        });

    	// The counts come from the user object; gotFollowers runs this again when the controller
    	// reports new followers.
    	updateUserNumbers();
        
        // Handle bio
        if (user.customString1 != null && !user.customString1.equals("")) {
            findViewById(ValvobexResources.getResourceId("id/valvobexBioLayout")).setVisibility(View.VISIBLE);
            ((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexBio"))).setText(user.customString1);
        }
        else {
            findViewById(ValvobexResources.getResourceId("id/valvobexBioLayout")).setVisibility(View.GONE);
        }
        
        View followBar = findViewById(ValvobexResources.getResourceId("id/valvobexFollowBar"));
        // On one's own profile the follow bar gives way to the dash view.
        if (user.isMe()) {
        	followBar.setVisibility(View.GONE);
        	findViewById(ValvobexResources.getResourceId("id/valvobexDash")).setVisibility(View.VISIBLE);        	
        }
        else {
        	followBar.setVisibility(View.VISIBLE);
        	findViewById(ValvobexResources.getResourceId("id/valvobexDash")).setVisibility(View.GONE);
        }
      
        findViewById(ValvobexResources.getResourceId("id/valvobexChat")).setOnClickListener(
        		new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A viewer who is signed out or anonymous is prompted to sign in instead
						// of opening chat.
						if (ValvobexPreferences.instance.user == null ||
								ValvobexPreferences.instance.user.isAnonymous()) {
							ValvobexDisplayUtils.displaySignInDialog(ValvobexProfileActivity.this,
									getString(ValvobexResources.
											getResourceId("string/valvobex_text_sign_in_action_message")));
						}
						else {
							Intent i = new Intent(ValvobexProfileActivity.this, ValvobexChatActivity.class);
			            	i.putExtra("user", new ValvobexUserIdentifier(user));
			            	// Chat, followers, following and posts all start with the general
			            	// request code.
			            	startActivityForResult(i, VALVOBEX_GENERAL_REQUEST_CODE);
						}
					}
				});        

        final ValvobexFollowButton followButton =
        		(ValvobexFollowButton)findViewById(
        				ValvobexResources.getResourceId("id/valvobexFollow"));
        // The initial state comes from isFavorite; ValvobexActionUtils.onClickFollow handles the
        // click.
        followButton.setFollowing(this, user.isFavorite);
        
        followButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ValvobexActionUtils.onClickFollow(
						ValvobexProfileActivity.this, user, followButton);
			}
		});
        
        findViewById(ValvobexResources.getResourceId("id/valvobexFollowingLayout")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the same screen as the followers link; only the "followers" extra set
                // there tells the two apart.
                Intent i = new Intent(ValvobexProfileActivity.this, ValvobexFollowersActivity.class);
                i.putExtra("user", new ValvobexUserIdentifier(user));
                startActivityForResult(i, VALVOBEX_GENERAL_REQUEST_CODE);
            }
        });
        
        findViewById(ValvobexResources.getResourceId("id/valvobexFollowersLayout")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(ValvobexProfileActivity.this, ValvobexFollowersActivity.class);
                i.putExtra("user", new ValvobexUserIdentifier(user));
                i.putExtra("followers", true);
                startActivityForResult(i, VALVOBEX_GENERAL_REQUEST_CODE);
            }
        });
        
        findViewById(ValvobexResources.getResourceId("id/valvobexPostsLayout")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(ValvobexProfileActivity.this, ValvobexFeedActivity.class);
                i.putExtra("user", new ValvobexUserIdentifier(user));
                startActivityForResult(i, VALVOBEX_GENERAL_REQUEST_CODE);
            }
        });
        
        ListView listItems = (ListView)findViewById(ValvobexResources.getResourceId("id/valvobexList"));
        adapter = new ValvobexFeedAdapter(this, false);
        listItems.setAdapter(adapter);

        // Requested last, after the adapter is attached, because the response writes into that
        // adapter.
        getFeed();
    }

    /**
     * The listener turns the messages and likes into newest-first items, hands them to the
     * adapter, and calls updateList, which refreshes the list and hides the progress bar shown
     * here.
     */
    private void getFeed() {
        ValvobexProtocolWrapper wrapper = new ValvobexProtocolWrapper(
                new ValvobexEventListener() {
                        @Override
                        public void gotFeedMessages(List<ValvobexFeedMessage> messages, List<ValvobexLikeObject> likeObjects) {
                        items = ValvobexFeedItem.newestFirst(messages, likeObjects);
                        adapter.setItems(items);
                        updateList();
                        }
                }
        );
        wrapper.getOtherFeed(user.appId, user.userId);
        ValvobexDisplayUtils.setProgressBar(this, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the register call in onCreate, so the controller stops calling back into a
        // destroyed screen.
        ValvobexFriendsController.unregisterObserver(this);
    }

    @Override
    public void gotUnfollowedFriends() { }

    @Override
    public void gotFollowers() {
    	// The callback may arrive off the UI thread, so the text update is posted to it.
    	runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
        		updateUserNumbers();    			
    		}
    	});
    }

    @Override
    public void gotNearby() {}

    private void updateUserNumbers()
    {
    	((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexFollowing"))).setText("" + user.numFollowing);
        ((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexFollowers"))).setText("" + user.numFollowers);
        ((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexPosts"))).setText("" + user.numFeeds);
    }
    
    protected void updateList() {
            // Called from the feed callback, so the adapter refresh and hiding the progress bar
            // are posted to the UI thread.
            runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                            adapter.notifyDataSetChanged();
                            ValvobexDisplayUtils.
                    		setProgressBar(ValvobexProfileActivity.this, false);
                    }
            });
    }
}
