package com.valtevik.positron.core.interactions;

/**
 * This interface defines methods to control the read-only state of the editor's document.
 * It allows toggling between an editable and read-only mode.
 */
public interface ReadOnlyController {

  /**
   * Sets the current document to read-only mode, preventing users from editing the content.
   */
  void setReadOnly(String reason);

  /**
   * Sets the current document to editable mode, allowing users to edit the content.
   */
  void setEditable();
  
  /**
   * @return <code>true</code> if the current document is editable.
   */
  boolean isEditable();
}
