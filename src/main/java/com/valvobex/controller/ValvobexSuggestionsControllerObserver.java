package com.valvobex.controller;

/**
 * Told that the suggested users have been loaded.
 */
public interface ValvobexSuggestionsControllerObserver {
	/**
	 * Carries no users; the observer reads them once this is called.
	 */
	void gotSuggestions();
}
