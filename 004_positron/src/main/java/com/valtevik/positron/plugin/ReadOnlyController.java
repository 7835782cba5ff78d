package com.valtevik.positron.plugin;

/**
 * Controller that allows to set the document as read-only or edit.
 * 
 *
 */
public interface ReadOnlyController {
  /**
   * Set the document as read-only.
   * @param message The message to be displayed in the footer of the main editor while the document is read-only.
   */
  void setReadOnly(String message);
  /**
   * Set the document as editable.
   */
  void setEditable();
  
  /**
   * Check if the document is editable.
   * 
   * @return <code>true</code> if the document is editable.
   */
  public boolean isEditable();
}
