package com.valtevik.positron.plugin.chat.editorvariables;

/**
 * Exception indicating a problem occurred while expanding editor variables from a user input text.
 *
 */
public class EditorVariablesExpandException extends Exception {

  /**
   * Constructor with a specific message.
   * 
   * @param errorMessage Exception details.
   */
  public EditorVariablesExpandException(String errorMessage) {
    // Callers here pass a message that is already translated.
    super(errorMessage);  
  }
  
}
