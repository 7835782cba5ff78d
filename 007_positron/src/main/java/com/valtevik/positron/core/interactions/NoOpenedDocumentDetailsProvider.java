/*
 * Reports that no document is open: empty Optionals for the type and content type, null for the
 * location and project root, and -1 for the root offsets.
 */
package com.valtevik.positron.core.interactions;

import java.net.URL;
import java.util.Optional;

/**
 * Details provider used when no document is opened.
 */
public class NoOpenedDocumentDetailsProvider implements DocumentDetailsProvider {

  @Override
  public Optional<String> getDocumentTypeName() {
    return Optional.empty();
  }

  @Override
  public Optional<String> getContentType() {
    return Optional.empty();
  }

  @Override
  public String getEditorLocation() {
    return null;
  }

  @Override
  public URL getProjectRootURL() {
    return null;
  }

  /**
   * -1 means there is no root, so callers must check for it before using the value as an offset.
   */
  @Override
  public int getRootStart() {
    return -1;
  }

  @Override
  public int getRootEnd() {
    return -1;
  }
}
