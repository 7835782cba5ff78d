package com.valtevik.positron.plugin.actions;

import com.valtevik.positron.core.actions.types.ActionInteractorFactory;
import com.valtevik.positron.core.actions.types.BaseActionInteractor;
import com.valtevik.positron.core.actions.types.InsertFragmentActionInteractor;
import com.valtevik.positron.utilities.json.AIActionDetails;
import com.valtevik.positron.utilities.json.ActionType;

/**
 * Static factory only; the constructor throws, so even reflective instantiation fails.
 */
public class WebActionInteractorFactory {
	
	/**
	 * Private constructor.
	 */
	private WebActionInteractorFactory() {
		throw new UnsupportedOperationException("Instantiation of this class is not allowed!");
	}

	/**
	 * Compute the action interactor associated to the given action.
	 * 
	 * @param actionDetails The details of the action that has to be executed. 
	 * 
	 * @return The interactor in charge with the given action execution.
	 */
	public static BaseActionInteractor createActionInteractor(AIActionDetails actionDetails) {
		BaseActionInteractor interactor;
		
		// The type test runs before the id test, so an insertion-type action always gets the
		// insert interactor, even if its id is the chat pseudo action. Every other action goes to
		// the core factory.
		if (actionDetails.getComputedType() == ActionType.INSERT_SUGGESTION_FOR_LEFT_CONTENT) {
			// Force insertion.
			interactor = new InsertFragmentActionInteractor(actionDetails);
		} else if ("pseudoaction.chat.message".equals(actionDetails.getId())) {
			// Custom chat messages handling
			interactor = new WebDefaultActionInteractor(actionDetails);
		} else {
			interactor = ActionInteractorFactory.createActionInteractor(actionDetails);
		}
		
		return interactor;
	}
}
