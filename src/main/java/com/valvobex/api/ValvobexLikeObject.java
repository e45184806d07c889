package com.valvobex.api;

import com.valvobex.ValvobexLikeButton;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A like of a post, topic, comment or app object, with the users who liked it (null when none are
 * given).
 */
public class ValvobexLikeObject implements Serializable {
	/**
	 * Changing this makes copies serialized under the old value fail to read back.
	 */
	private static final long serialVersionUID = -2790712265893360364L;

	public String appId;
	public List<ValvobexUser> users;
	public ValvobexFeedMessage feedMessage;
	public ValvobexTopic topic;
	public String data;
	public String description;
	public ValvobexLikeButton.ValvobexLikeObjectType type;
	public Date time;
	public int changeNumber;
	public int objectId;
	public int numLikes;
	public boolean isLike;
	public String calculatedImageUrl;
}
