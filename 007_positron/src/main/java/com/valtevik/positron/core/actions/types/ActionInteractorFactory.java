package com.valtevik.positron.core.actions.types;

import com.valtevik.positron.core.actions.DefaultActionInteractor;
import com.valtevik.positron.core.interactions.IDocumentCreator;
import com.valtevik.positron.utilities.json.AIActionDetails;
import com.valtevik.positron.utilities.json.ActionType;

/**
 * Responsible for creating action interactors that execute the back-end call,
 * and then make changes to the edited document.
 */
public class ActionInteractorFactory {
	/**
	 * Private constructor.
	 */
	private ActionInteractorFactory() {
		// Avoid instantiation.
		throw new UnsupportedOperationException("Instantiation of this class is not allowed!");
	}
	
	/**
     * Get the action interactor specific to an action.
     * 
     * @param details Action details.
     * @param documentCreator Component that can create documents.
     * 
     * @return The action interactor.
     */
	public static BaseActionInteractor createActionInteractor(
			AIActionDetails details, 
			IDocumentCreator documentCreator) {
		
		BaseActionInteractor toRet = null;
		
		// Order matters because type checks run before id checks. A pseudoaction whose computed
		// type matches an earlier branch gets that branch's interactor.
		ActionType actionType = details.getComputedType();
		if(actionType == ActionType.CREATE_NEW_DOCUMENT_FROM_TEXT || 
				actionType == ActionType.GENERATE_DOCUMENTATION_DRAFT) {
			toRet = new CreateDocumentActionInteractor(details, documentCreator);
		} else if (actionType == ActionType.SHOW_RESPONSE) {
			toRet = new ShowReportActionInteractor(details);
		} else if (actionType == ActionType.INSERT_SCHEMA_AWARE) {
			toRet = new InsertFragmentActionInteractor(details);
		} else if (actionType == ActionType.INSERT_SUGGESTION_FOR_LEFT_CONTENT) {
			toRet = new InsertFragmentForLeftSuggestionActionInteractor(details);
		} else if (ActionType.GENERATE_CONTENT_FROM_CONTEXT == actionType) {
            toRet = new GenerateContentFromContextActionInteractor(details);
        } else if (ActionType.UPDATE_ENTIRE_DOCUMENT_BASED_ON_IMAGES == actionType) {
            toRet = new UpdateEntireDocumentActionInteractor(details);
        } else if ("pseudoaction.quick.fix".equals(details.getId())) {
        	// These ids are matched exactly. The chat branch below matches any id starting with
        	// "pseudoaction.chat.message".
        	toRet = new AIFixActionInteractor(details);
        } else if ("pseudoaction.history.user.intent".equals(details.getId())) {
        	toRet = new AICopilotActionInteractor(details);
        } else if ((details.getId() != null && details.getId().startsWith("pseudoaction.chat.message"))
        		|| "ai-based-refactoring".equals(details.getId())) {
        	toRet = new DefaultActionInteractor(details);
        } else if (actionType == ActionType.PROMPT_USER) {
            // Same as the default interactor, but it reports that the page content is not changed.
            toRet = new DefaultActionInteractor(details) {

                /**
                 * @see com.valtevik.positron.core.actions.types.BaseActionInteractor#isOperationThatChangesThePageContent()
                 */
                @Override
                public boolean isOperationThatChangesThePageContent() {
                    return false;
                }
            };
        } else {
			// Every other type falls back to replacing the selected fragment.
			toRet = new ReplaceFragmentActionInteractor(details);
		}
		return toRet;
	}
	
	/**
     * Get the action interactor specific to an action.
     * 
     * @param details Action details.
     * 
     * @return The action interactor.
     */
	public static BaseActionInteractor createActionInteractor(AIActionDetails details) {
		// With a null document creator, only the create-document interactors would use it.
		return createActionInteractor(details, null);
	}
}
