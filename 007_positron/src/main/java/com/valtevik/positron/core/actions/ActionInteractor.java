package com.valtevik.positron.core.actions;

import javax.swing.text.BadLocationException;

/**
 * An interface for executing actions in response to AI actions results. Tailored for a Java Swing UI
 * 
 */
public interface ActionInteractor {
	
	/**
	 * 
	 * @return A short description of the modifications the action can bring to a document (used as a menu text)
	 */
	public String getActionChangeType();

	/**
	 * 
	 * @return A generic description of modifications the action can bring to another document.
	 */
	public String getActionChangeDescription();
	
	/**
	 * 
	 * @return A generic description of modifications the action can preview to another document.
	 */
	public String getPreviewChangeDescription();
	
	/**
	 * 
	 * @return The resource path of an icon applicable for the action
	 */
	public String getActionChangeIconPath();

    /**
     * @return a flag indicating whether the action can be performed on the document currently opened (the document has not
     * changed since the action was generated) 
     */
    public boolean canModifyDocument();

	/**
	 * 
	 * @return a flag indicating whether the action supports code modification preview
	 */
	public boolean canPreviewDocumentModifications();

    /**
     * Apply the modifications made by the given action on a new document.
     * @param content
     *          The result provided by the AI action.
     * @throws BadLocationException 
     *          Possible to appear when modifying the Oxygen text document.
     */
    public void applyChangesToDocument(final String content) throws BadLocationException;

	/**
	 * 'Previews' modifications
	 * 
	 * @param content
	 *          Action response
	 */
	public void previewDocumentModifications(final String content) throws BadLocationException;

	/**
	 * 
	 * @return true if this action can execute the document modifications,
	 * false if it should only notify of the modifications caused by the action
	 * (without taking further action).
	 */
    public boolean isDirectlyPerformAction();

    /**
     * @return A flag allowing execution of the action in a different place than originally targeted (eg. different document or selection)
     */
    default public boolean allowsExecutionRetargeting() {
        // By default, an interactor may be run on a different document or selection than the one
        // it was generated for. Implementations tied to their original location must override this
        // to return false.
        return true;
    }
}
