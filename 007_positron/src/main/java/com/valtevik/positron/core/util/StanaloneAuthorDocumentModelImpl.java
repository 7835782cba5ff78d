/*
 * Wraps an AuthorDocumentProvider that the workspace builds from a system ID and a document
 * reader. Its controller and content reader are exposed through AuthorDocumentModel.
 */
package com.valtevik.positron.core.util;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;

import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.ecss.extensions.api.node.AuthorDocumentProvider;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Standalone.
 */
public class StanaloneAuthorDocumentModelImpl implements AuthorDocumentModel {

  /**
   * Author document provider.
   */
  private AuthorDocumentProvider documentProvider = null;
  
  /**
   * Constructor
   * @throws IOException 
   */
  public StanaloneAuthorDocumentModelImpl(URL systemId, Reader documentReader) throws IOException {
    // The provider is created eagerly, so any IOException from creating it surfaces from this
    // constructor.
    documentProvider = PluginWorkspaceProvider.getPluginWorkspace()
        .createAuthorDocumentProvider(systemId, documentReader);
  }
  
  @Override
  public AuthorDocumentController getDocumentController() throws IOException {
    return documentProvider.getAuthorDocumentController();
  }

  @Override
  public Reader getContentReader() {
    return documentProvider.getContentReader();
  }
  
}
