package com.valtevik.positron.core.tools.internal;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import ro.sync.ecss.extensions.api.node.AuthorNode;

/**
 * Interface class to access specific methods from the underlying tree.
 * 
 *
 */
public interface TreeAccess {

  /**
   * Retrieve the text for a given node.
   * 
   * @param node The node.
   * @param tree The tree.
   * 
   * @return The retrieved text for the node (for example, in Standalone,
   *         uses node renderers to get the text).
   */
  public String getTextForNode(AuthorNode node, Object tree);

  /**
   * @param tree The tree.
   * 
   * @return The model associated with the given tree.
   */
  public TreeModel getTreeModel(Object tree);

  /**
   * Return the parent node of the given node.
   * 
   * @param ditamapTree The ditamap tree.
   * @param node The node.
   * 
   * @return The parent node, or <code>null</code> if there is none or it has no text in the tree.
   */
  default public AuthorNode getParentNode(Object ditamapTree, AuthorNode node) {
    // A null node gives null. A parent whose rendered text is null counts as absent, so upward
    // walks stop at nodes the tree does not display.
    AuthorNode parentNode = (node != null) ? node.getParent() : null;
    if (parentNode != null && this.getTextForNode(parentNode, ditamapTree) == null) {
      parentNode = null;
    }
    return parentNode;
  }
  
  /** 
   * Returns the path to the the currently selected element in the given tree representation.
   * @param tree The tree.
   * @return the TreePath to the selected element
   */
  public TreePath getSelectionPath(Object tree);

  /**
   * Returns the paths to the the currently selected elements in the given 
   * tree representation. 
   * @param tree The tree.
   * @return the TreePaths to the selected elements
   */
  public TreePath[] getSelectionPaths(Object tree);
  

}
