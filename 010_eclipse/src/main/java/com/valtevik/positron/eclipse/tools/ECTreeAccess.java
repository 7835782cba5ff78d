/*
 * Adapts a JFace TreeViewer to the Swing-based TreeAccess contract. Labels come from the viewer's
 * label provider and the model from the Oxygen factory. Selections are read on the SWT UI thread
 * and rebuilt as javax.swing.tree.TreePath objects.
 */
package com.valtevik.positron.eclipse.tools;

import com.valtevik.positron.core.tools.internal.TreeAccess;
import com.valtevik.workspace.api.eclipse.OxygenEclipseUIComponentsFactory;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Display;

import ro.sync.ecss.extensions.api.node.AuthorNode;

/**
 * 
 * Access the Eclipse Tree.
 * 
 *
 */
public class ECTreeAccess implements TreeAccess {
  
  @Override
  public String getTextForNode(AuthorNode node, Object tree) {
    // Both casts assume the given object is a TreeViewer whose label provider is a LabelProvider;
    // any other type throws ClassCastException.
    TreeViewer ect = (TreeViewer)tree;
    LabelProvider labelProvider = (LabelProvider) ect.getLabelProvider();
    return labelProvider.getText(node);
  }

  @Override
  public TreeModel getTreeModel(Object tree) {
    return OxygenEclipseUIComponentsFactory.getTreeModel(tree);
  }
  
  @Override
  public TreePath[] getSelectionPaths(Object tree) {
    // A one-element array lets the lambda hand the selection back, since a lambda cannot assign a
    // local variable.
    ITreeSelection[] sel = new ITreeSelection[1];
    // syncExec blocks until the UI thread has read the selection, because SWT widgets may only be
    // touched on that thread.
    Display.getDefault().syncExec(() -> {
      sel[0] = ((TreeViewer) tree).getStructuredSelection(); 
    });
    // A null or empty selection yields null rather than an empty array.
    if(sel[0] != null && !sel[0].isEmpty()) {
      return ECTreeAccess.convertTreePathsToTreePaths(sel[0].getPaths());
    } else {
      return null;
    }
  }

  /**
   * A null or empty path array yields null.
   */
  private static TreePath[] convertTreePathsToTreePaths(org.eclipse.jface.viewers.TreePath[] paths) {
    if(paths != null && paths.length > 0) {
      TreePath[] newPaths = new TreePath[paths.length];
      for (int i = 0; i < newPaths.length; i++) {
        newPaths[i] = ECTreeAccess.convertTreePathToTreePath(paths[i]);
      }
      return newPaths;
    }
    return null;
  }

  /**
   * A path with zero segments yields null. Otherwise, segments [a, b, c] become TreePath(a), then
   * (a, b), then (a, b, c), each step making a new path.
   */
  private static TreePath convertTreePathToTreePath(org.eclipse.jface.viewers.TreePath path) {
    if (path.getSegmentCount() > 0) {
      TreePath newPath = new TreePath(path.getSegment(0));
      for (int i = 1; i < path.getSegmentCount(); i++) {
        newPath = newPath.pathByAddingChild(path.getSegment(i));
      }
      return newPath;
    }
    return null;
  }
  
  @Override
  public TreePath getSelectionPath(Object tree) {
    ITreeSelection[] sel = new ITreeSelection[1];
    Display.getDefault().syncExec(() -> {
      sel[0] = ((TreeViewer) tree).getStructuredSelection(); 
    });
    if(sel[0] != null && !sel[0].isEmpty()) {
      // Only the first selected path is used; any others in a multi-selection are ignored.
      return ECTreeAccess.convertTreePathToTreePath(sel[0].getPaths()[0]);
    } else {
      return null;
    }
  }


}
