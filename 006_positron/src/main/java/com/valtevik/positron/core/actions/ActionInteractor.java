package com.valtevik.positron.core.actions;

import javax.swing.text.BadLocationException;

/**
 * Based on the actionID will hold information about the type of the 
 * modification the action is doing on the document.
 * 
 *
 */
public interface ActionInteractor {
  
  /**
   * Get main change type description as an action name: Insert, Edit, Table edit etc.
   * 
   * @return The change type.
   */
  String getActionChangeType();
  
  /**
   * Get a message describing the tool tip description.
   * 
   * @return The action tool tip description.
   */
  String getActionChangeDescription();

  /**
   * Get a message describing the description shown on document's hover.
   * 
   * @return The action context document hover description.
   */
  public String getPreviewChangeDescription();

  /**
   * @return true if the action can modify the document.
   */
  public boolean canModifyDocument();
  
  /**
   * @return true if the document can open a visual diff between
   * the edited document an the result.
   */
  public boolean canPreviewDocumentModifications();

  /**
   * The modification on the document.
   * @param result The model's result.
   */
  public void modifyDocument(String result) throws BadLocationException;
  
  /**
   * Call only if {@link #canPreviewDocumentModifications()} is true.
   * @param result The model's result.
   */
  public void previewDocumentModifications(String result) throws BadLocationException;

  /**
   * Defaults to true, so every implementation allows execution retargeting unless it overrides
   * this method to return false. The interface gives no other condition, so callers should rely
   * only on this flag.
   */
  default boolean allowsExecutionRetargeting() {
    return true;
  }
}
