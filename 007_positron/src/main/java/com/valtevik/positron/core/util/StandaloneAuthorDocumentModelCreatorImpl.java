/*
 * Creates a new StanaloneAuthorDocumentModelImpl on each call. Each model thus gets its own
 * workspace document provider, built from the given URL and reader.
 */
package com.valtevik.positron.core.util;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;

/**
 * Standalone.
 */
public class StandaloneAuthorDocumentModelCreatorImpl implements AuthorDocumentModelCreator {

  @Override
  public AuthorDocumentModel createDocumentModel(URL systemId, Reader documentReader)
      throws IOException {
    return new StanaloneAuthorDocumentModelImpl(systemId, documentReader);
  }

}
