package com.valvobex.controller;

/**
 * Callbacks from ValvobexController, called in registration order on whatever thread delivered the
 * triggering response.
 */
public interface ValvobexControllerObserver {
	
	public void gotApplicationData();
	
	public void gotUserData(boolean isConnect);
	
	public void closeButtonClicked();
	
	public void userCreated();
	
}
