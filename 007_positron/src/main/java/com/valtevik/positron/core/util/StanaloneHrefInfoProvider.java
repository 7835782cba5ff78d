/*
 * Resolves href information for an author node by passing each call straight to DITAAccess,
 * keeping no state.
 */
package com.valtevik.positron.core.util;

import ro.sync.ecss.dita.DITAAccess;
import ro.sync.ecss.dita.HrefInfo;
import ro.sync.ecss.extensions.api.node.AuthorNode;

/**
 * Standalone.
 */
public class StanaloneHrefInfoProvider implements HrefInfoResolver {

  @Override
  public HrefInfo getHrefInformation(AuthorNode node) {
    return DITAAccess.getHrefInformation(node);
  }

}
