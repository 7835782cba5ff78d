/*
 * Factory that builds a web-app backed document model; parsing happens inside the constructor, so
 * read or parse failures surface here as IOException.
 */
package com.valtevik.positron.author.operations;

import com.valtevik.positron.core.util.AuthorDocumentModel;
import com.valtevik.positron.core.util.AuthorDocumentModelCreator;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;

public class WebappAuthorDocumentModelCreatorImpl implements AuthorDocumentModelCreator {
  @Override
  public AuthorDocumentModel createDocumentModel(URL systemId, Reader documentReader) throws IOException {
    return new WebappAuthorDocumentModelImpl(systemId, documentReader);
  }
}
