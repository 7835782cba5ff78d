package com.valtevik.positron.core.positron.actions.dialog;

/**
 * Handler that is responsible to communicate with the UI component 
 * used for generating a new document. 
 * 
 */
public interface GenerateNewDocumentContentHandler {

  /**
   *
   * @return the user input.
   */
  String getUserInput();

}
