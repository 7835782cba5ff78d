package com.valtevik.positron.core.util;

import ro.sync.ecss.dita.HrefInfo;
import ro.sync.ecss.extensions.api.node.AuthorNode;

/**
 * Callers treat a null result as an element with no usable reference.
 */
public interface HrefInfoResolver {
  
  /**
   * @return Returns the information about the node.
   * 
   * @param authorNode - a node we obtain information for.
   */
  HrefInfo getHrefInformation(AuthorNode authorNode);

}
