/*
 * Keeps all of the base interactor's behaviour and overrides only the check for whether the
 * operation changes the page content, which here always answers false.
 */
package com.valtevik.positron.core.actions.types;

import com.valtevik.positron.utilities.json.AIActionDetails;

/**
 * Show report result interactor
 */
public class ShowReportActionInteractor extends BaseActionInteractor implements Cloneable {

	/**
	 * Constructor
	 * 
	 * @param details Details
	 */
	public ShowReportActionInteractor(AIActionDetails details) {
		super(details);
	}

	@Override
	public boolean isOperationThatChangesThePageContent() {
		return false;
	}
}
