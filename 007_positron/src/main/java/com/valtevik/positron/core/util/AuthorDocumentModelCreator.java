package com.valtevik.positron.core.util;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;

/**
 * Creates the model that wraps the document controller implementations.
 */
public interface AuthorDocumentModelCreator {
  
  /**
   * Creates the model of the document with the given reader/content.
   * 
   * @param mappedFileUrl The URL associated with the reader.
   * @param reader The reader that contains document's contents.
   * 
   * @return The implementation model.
   */
  AuthorDocumentModel createDocumentModel(URL mappedFileUrl, Reader reader) throws IOException;
}
