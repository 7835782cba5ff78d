package com.valtevik.positron.plugin.chat;

/**
 * Interactor for the chat user input.
 */
public interface ChatUserInputInteractor {
	
	/**
	 * Set the user input to the given value in the UI.
	 * 
	 * @param userInput The wanted user input.
	 */
	void setUserInput(String userInput);
	
	/**
	 * Disable the user input.
	 */
	void disableUserInput();
	
	/**
	 * Enable the user input.
	 */
	void enableUserInput();
	
}
