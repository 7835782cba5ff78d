/*
 * Implements TreeAccess over a Swing JTree, casting each untyped tree argument to JTree, so any
 * other object throws ClassCastException. Node text comes from the tree's own cell renderer, drawn
 * as unselected, collapsed and unfocused at row 0.
 */
package com.valtevik.positron.core.tools.internal;

import com.valtevik.positron.core.util.TextUtils;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import ro.sync.ecss.extensions.api.node.AuthorNode;

/**
 * Provides access to the tree used in Standalone.
 *
 */
public class SATreeAccess implements TreeAccess{

  @Override
  public String getTextForNode(AuthorNode node, Object tree) {
    TreeCellRenderer renderer = ((JTree) tree).getCellRenderer();
    Component component = renderer.getTreeCellRendererComponent((JTree) tree, node, false, false,
        ((JTree) tree).getModel().isLeaf(node), 0, false);
    return extractTextFromComponent(component);
  }

  @Override
  public TreeModel getTreeModel(Object tree) {
    return ((JTree) tree).getModel();
  }
  
  /**
   * A JLabel's text is returned as is, even when blank. A JPanel's children are searched in order,
   * depth first, and the first non-blank text wins. Any other component, or a panel with no text,
   * gives null, which getParentNode reads as no parent.
   */
  private String extractTextFromComponent(Component component) {
    String toReturn = null;

    if (component instanceof JLabel) {
      toReturn = ((JLabel) component).getText();
    } else if (component instanceof JPanel) {
      for (Component child : ((JPanel) component).getComponents()) {
        String text = extractTextFromComponent(child);
        if (!TextUtils.isNullOrBlank(text)) {
          toReturn = text;
          break;
        }
      }
    }
    
    return toReturn;
  }

  @Override
  public TreePath getSelectionPath(Object ditamapTree) {
    return ((JTree) ditamapTree).getSelectionPath();
  }

  @Override
  public TreePath[] getSelectionPaths(Object ditamapTree) {
    return ((JTree) ditamapTree).getSelectionPaths();
  }
}
