package com.valvobex.api;

import java.io.Serializable;
import java.util.Date;

/**
 * A chat message; ValvobexFeedMessage extends it for feed posts. time is in the server's clock.
 */
public class ValvobexMessage implements Serializable {
	/**
	 * Changing this makes copies serialized under the old value fail to read back.
	 */
	private static final long serialVersionUID = 4150839231740255617L;

	public ValvobexUser sender;
	public ValvobexUser otherUser;
	public String message;
	public String contentType;
	public String externalLink;
	public String messageName;
	public String extraData;
	public int messageId;
	public int messageType;
	public boolean isSystem;
	public Date time;
}
