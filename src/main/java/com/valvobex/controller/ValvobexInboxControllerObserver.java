package com.valvobex.controller;

import com.valvobex.api.ValvobexMessage;

import java.util.List;

/**
 * Interface for informing about changes in the inbox objects
 *
 */
public interface ValvobexInboxControllerObserver 
{
	void gotNewChats();
	void gotNewMessages(List<ValvobexMessage> msgs);

}
