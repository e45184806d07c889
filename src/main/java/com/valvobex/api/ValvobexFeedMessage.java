/*
 * Extends the chat message with feed details: description texts and image, the topic it refers to,
 * resend and reply links, and a like count. The constructor sets resenders and replyToUser to
 * null, so both stay null until filled in.
 */
package com.valvobex.api;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class ValvobexFeedMessage extends ValvobexMessage implements Serializable {
	private static final long serialVersionUID = -8023663619144828002L;

	public enum MessageType {
		NONE,
		FOLLOWING,
		JOINED,
		COMMENTED
	}
	
	public String descText;
	public String descSubText;
	
	public String topicTitle;
	public int topicId; 

	public String descImageUrl;
	public int resends;

	public String actionVerb;
	public String actionId;

	public int resendId;
	public int replyTo;
	public int originalId;

	public Date resendTime;

	public List<ValvobexUser> resenders;
	public ValvobexUser replyToUser;

	public int numLikes;

	
	public ValvobexFeedMessage()
	{
		super();
		resenders = null;
		replyToUser = null;
	}
}
