package com.valtevik.positron.core.tools.internal;

import ro.sync.ecss.extensions.api.node.AuthorNode;

/**
 * Wrapper for structure node creation in order to ensure the existence of the
 * ditamapTree for the lifetime of the created nodes.
 * 
 *
 */
class StructureNodeFactory {

  /**
   * The ditamap tree.
   */
  private final Object ditamapTree;

  /**
   * Constructor.
   * 
   * @param ditamapTree The ditamap tree.
   */
  public StructureNodeFactory(Object ditamapTree) {
    this.ditamapTree = ditamapTree;
  }

  /**
   * Wrapper for {@link StructureNode#StructureNode(AuthorNode, Object)}.
   * 
   * @param node The node from the underlying tree.
   * 
   * @return The corresponding JSON-friendly structure node.
   */
  public StructureNode createStructureNode(AuthorNode node) {
    // All nodes from one factory take their names from the same tree, read once at creation.
    return new StructureNode(node, ditamapTree);
  }

  /**
   * @return The ditamap tree.
   */
  public Object getDitamapTree() {
    return ditamapTree;
  }
}
