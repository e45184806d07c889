/*
 * Pairs a user with an initially empty message list and a flag marking system chats.
 */
package com.valvobex.api;

import java.util.ArrayList;
import java.util.List;

public class ValvobexChat {

	public List<ValvobexMessage> messages;
	public ValvobexUser user;
	public boolean isSystem = false;

	public ValvobexChat()
	{
		super();
		messages = new ArrayList<ValvobexMessage>();
	}
	
}
