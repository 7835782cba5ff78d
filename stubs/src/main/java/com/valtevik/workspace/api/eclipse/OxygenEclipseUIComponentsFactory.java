/* Stand-in for the host's Eclipse API class OxygenEclipseUIComponentsFactory: creates the host's text viewers and
   gives the Swing model of a host tree. The host's syntax colouring and rendered previews are not rebuilt: the viewer
   is a plain JFace SourceViewer that remembers its content type. Members called by the plugin only. */
package com.valtevik.workspace.api.eclipse;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class OxygenEclipseUIComponentsFactory {

  /**
   * Key of the text widget data that holds the content type.
   */
  public static final String CONTENT_TYPE = "contentType";

  private OxygenEclipseUIComponentsFactory() {
  }

  /**
   * Create a text viewer.
   *
   * @param parent      The parent.
   * @param contentType The content type of the text.
   * @param wrap        <code>true</code> to wrap the lines.
   * @param readOnly    <code>true</code> for a viewer whose text can be selected but not edited.
   * @param addPreview  <code>true</code> to add a rendered preview (not rendered by the stand-in).
   * @param previewAsTab <code>true</code> to show the preview in a tab.
   * @param compact     <code>true</code> for a compact form.
   *
   * @return The viewer, holding an empty document.
   */
  public static SourceViewer createSourceViewer(Composite parent, String contentType, boolean wrap,
      boolean readOnly, boolean addPreview, boolean previewAsTab, boolean compact) {
    SourceViewer viewer = new SourceViewer(parent, null,
        SWT.MULTI | SWT.V_SCROLL | (wrap ? SWT.WRAP : SWT.H_SCROLL) | (compact ? SWT.NONE : SWT.BORDER));
    viewer.setDocument(new Document());
    viewer.setEditable(!readOnly);
    changeContentType(viewer, contentType);
    return viewer;
  }

  /**
   * Change the content type of the text in a viewer.
   *
   * @param viewer      The viewer.
   * @param contentType The new content type.
   */
  public static void changeContentType(SourceViewer viewer, String contentType) {
    viewer.getTextWidget().setData(CONTENT_TYPE, contentType);
  }

  /**
   * Get the Swing model of a host tree.
   *
   * @param tree The tree, a JFace tree viewer with a tree content provider.
   *
   * @return The model, whose nodes hold the elements of the tree viewer, or <code>null</code> for another tree.
   */
  public static TreeModel getTreeModel(Object tree) {
    TreeModel model = null;
    if (tree instanceof TreeViewer && ((TreeViewer) tree).getContentProvider() instanceof ITreeContentProvider) {
      TreeViewer viewer = (TreeViewer) tree;
      ITreeContentProvider provider = (ITreeContentProvider) viewer.getContentProvider();
      DefaultMutableTreeNode root = new DefaultMutableTreeNode(viewer.getInput());
      addChildren(root, provider.getElements(viewer.getInput()), provider);
      model = new DefaultTreeModel(root);
    }
    return model;
  }

  private static void addChildren(DefaultMutableTreeNode parent, Object[] elements, ITreeContentProvider provider) {
    for (Object element : elements) {
      DefaultMutableTreeNode node = new DefaultMutableTreeNode(element);
      parent.add(node);
      if (provider.hasChildren(element)) {
        addChildren(node, provider.getChildren(element), provider);
      }
    }
  }
}
