package com.valtevik.positron.plugin.actions;

import com.valtevik.positron.core.actions.DefaultActionInteractor;
import com.valtevik.positron.utilities.json.AIActionDetails;

/**
 * An interactor that inserts the result (or part of the result) received on a completion from AI. 
 */
public class WebDefaultActionInteractor extends DefaultActionInteractor {

	/**
	 * Constructor.
	 * 
	 * @param actionDetails The details of the action that has to be executed. 
	 */
	public WebDefaultActionInteractor(AIActionDetails actionDetails) {
		super(actionDetails);
	}

	/**
	 * @see DefaultActionInteractor#modifyDocument(String)
	 */
	public int[] modifyDocument(String response) {
		// Passes the current start and end offsets together with the whole response. The meaning
		// of the null and the two true flags is defined by the inserter.
		return completionInserter.insert(
				startOffset.getOffset(), endOffset.getOffset(), 
				response, null, true, true, false);
	}
}
