/*
 * Wraps a background web-app Author document model built from a reader and a system id, and
 * exposes its controller and a reader over its content.
 */
package com.valtevik.positron.author.operations;

import com.valtevik.positron.core.util.AuthorDocumentModel;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;

import org.xml.sax.SAXException;

import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.ecss.extensions.api.webapp.InternalAuthorDocumentBuilder;

public class WebappAuthorDocumentModelImpl implements AuthorDocumentModel {
  private ro.sync.ecss.extensions.api.webapp.AuthorDocumentModel waDocModel = null;
  
  public WebappAuthorDocumentModelImpl(
      URL systemId,
      Reader documentReader) throws IOException {
    try {
      // The builder parses the content during construction; SAX parse errors are converted to
      // IOException so callers handle one exception type.
      waDocModel = new InternalAuthorDocumentBuilder()
          .setBackground(true)
          .setContent(documentReader)
          .setSystemId(systemId)
          .build();
    } catch (SAXException e) {
      throw new IOException(e);
    }
  }
  
  @Override
  public AuthorDocumentController getDocumentController() throws IOException {
    return waDocModel.getAuthorDocumentController();
  }
  
  @Override
  public Reader getContentReader() {
    // A new reader is created on each call.
    return waDocModel.createReader();
  }
}
