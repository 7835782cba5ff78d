package com.valtevik.positron.core.tools.internal;

/**
 * A provider for the factory that gives access to the underlying tree.
 *
 */
public class TreeAccessProvider {

  /**
   * Private constructor.
   */
  private TreeAccessProvider() {
  }

  /**
   * Null until setTreeAccess is called. The value is process-wide, and the last call to
   * setTreeAccess wins.
   */
  public static TreeAccess getTreeAccess() {
    return treeAccess;
  }

  /**
   * Set a factory to access different methods from the underlying tree.
   * 
   * @param treeAccess The factory to access the underlying tree.
   */
  public static void setTreeAccess(TreeAccess treeAccess) {
    TreeAccessProvider.treeAccess = treeAccess;
  }

  /**
   * Factory that knows how to retrieve specific methods from the environment-specific 
   * tree implementation.
   */
  private static TreeAccess treeAccess = null;
}
