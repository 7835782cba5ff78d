package com.valtevik.positron.core.util;

import java.io.IOException;
import java.io.Reader;

import ro.sync.ecss.extensions.api.AuthorDocumentController;

/**
 * A wrapper over an AuthorDocumentController.
 */
public interface AuthorDocumentModel {
  /**
   * @return The controller.
   */
  AuthorDocumentController getDocumentController() throws IOException;
  
  /**
   * @return The reader of the document content.
   */
  Reader getContentReader();
}
