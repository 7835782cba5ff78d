package com.valtevik.positron.core.positron.actions;

/**
 * Implemented by classes that provide default interactions with the document.
 */
public interface DefaultActionInteractorProvider {

	/**
	 * @return Default document interactions. Used mostly by chat.
	 */
	DefaultActionInteractor getDefaultActionInteractor();

}
