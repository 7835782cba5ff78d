package com.valtevik.positron.core.positron.actions;

/**
 * Represents the interactions of an action
 */
public interface ActionInteractor {

	
	/**
	 * @return The action's change type
	 */
	String getActionChangeType();

	/**
	 * @return The description of the change represented by an action
	 */
	String getActionChangeDescription();
	
	/**
	 * @return The description of the preview of the change represented by this action
	 */
	String getPreviewChangeDescription();
	
	
	/**
	 * @return <code>true</code> if the action can modify document.
	 */
	boolean canModifyDocument();
	
	/**
	 * @return <code>true</code> if the action can preview modifications.
	 */
	boolean canPreviewDocumentModifications();
	
	/**
	 * Modify the document with the given response
	 * 
	 * @param responseForUI The response from the AI as it shall be shown to the UI
	 */
	void modifyDocument(String responseForUI);
	
	/**
	 * Preview the document modification with the given response
	 * 
	 * @param responseForUI The response from the AI as it shall be shown to the UI
	 */
	void previewDocumentModifications(String responseForUI);
	
	/**
	 * The AI action can be re-targeted to be executed on selected content or content from another editor 
	 * (e.g  The user selected content from another editor and requested AI actions) 
	 * 
	 * @return <code>true</code> if the action can be retargeted for execution.
	 */
	default boolean allowsExecutionRetargeting() {
		// Retargeting is allowed unless an implementation overrides this. Then the action may run
		// on the user's selection or on content from another editor, not only on the editor it was
		// loaded for.
		return true;
	}
}
