/* Part of the desktop host stand-in: the host's DITA Maps Manager, in its plainest form (each opened map an editor of
   the DITA maps editing area, shown as the tree of its references, with the context menu that the plugins customize). */
package com.valtevik.positron.stubs.desktop;

import com.valtevik.positron.stubs.web.HostObjects;
import com.valtevik.positron.stubs.web.PlainAuthorDocument;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import ro.sync.ecss.dita.DITAAccess;
import ro.sync.ecss.dita.HrefInfo;
import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.ecss.extensions.api.node.AttrValue;
import ro.sync.ecss.extensions.api.node.AuthorElement;
import ro.sync.ecss.extensions.api.node.AuthorNode;
import ro.sync.ecss.extensions.api.node.AuthorParentNode;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.editor.page.WSEditorPage;
import ro.sync.exml.workspace.api.editor.page.ditamap.WSDITAMapEditorPage;
import ro.sync.exml.workspace.api.standalone.actions.MenusAndToolbarsContributorCustomizer;

/**
 * The maps opened in the DITA Maps Manager, one tab each: the editors of the DITA maps editing area.
 */
public class DesktopMapsManager {

  private final DesktopWorkspace workspace;
  private final JTabbedPane tabs = new JTabbedPane();
  private final Map<URL, MapPage> maps = new LinkedHashMap<>();

  DesktopMapsManager(DesktopWorkspace workspace) {
    this.workspace = workspace;
  }

  /**
   * @return The component showing the maps.
   */
  JComponent getComponent() {
    return tabs;
  }

  /**
   * Opens the map, or selects it.
   *
   * @return <code>true</code> if the map is shown.
   */
  boolean open(URL url) {
    MapPage map = maps.get(url);
    if (map == null) {
      try (InputStream in = url.openStream()) {
        map = new MapPage(url, new String(in.readAllBytes(), StandardCharsets.UTF_8));
      } catch (Exception e) {
        workspace.showErrorMessage("Cannot open " + url + ": " + e.getMessage());
        return false;
      }
      maps.put(url, map);
      String path = url.getPath();
      tabs.addTab(path.substring(path.lastIndexOf('/') + 1), new JScrollPane(map.tree));
    }
    tabs.setSelectedIndex(new ArrayList<>(maps.keySet()).indexOf(url));
    return true;
  }

  /**
   * @return The editor of the opened map, or null.
   */
  WSEditor getEditor(URL url) {
    MapPage map = maps.get(url);
    return map == null ? null : map.editor;
  }

  /**
   * @return The editor of the selected map, or null.
   */
  WSEditor getCurrentEditor() {
    int selected = tabs.getSelectedIndex();
    return selected < 0 ? null : new ArrayList<>(maps.values()).get(selected).editor;
  }

  /**
   * @return The locations of the opened maps.
   */
  URL[] getLocations() {
    return maps.keySet().toArray(new URL[0]);
  }

  /**
   * @return The text shown for the node in the tree: the map's file name for its root element, the navigation title
   *         or the reference of an element that refers to a resource, the navigation title or the name of an element
   *         that holds such elements, else null (the node is not in the tree).
   */
  private static String text(Object node) {
    if (!(node instanceof AuthorElement)) {
      return null;
    }
    AuthorElement element = (AuthorElement) node;
    AttrValue href = element.getAttribute("href");
    AttrValue navtitle = element.getAttribute("navtitle");
    if (href == null) {
      String path = element.getXMLBaseURL().getPath();
      if (element.getParent().getType() == 2) {
        return path.substring(path.lastIndexOf('/') + 1);
      }
      return children(element).isEmpty() ? null : navtitle != null ? navtitle.getValue() : element.getName();
    }
    return navtitle != null ? navtitle.getValue() : href.getValue();
  }

  /**
   * @return The nodes of the tree under the node: the nearest descendants that refer to a resource or hold such
   *         elements.
   */
  private static List<AuthorNode> children(Object node) {
    List<AuthorNode> children = new ArrayList<>();
    if (node instanceof AuthorParentNode) {
      for (AuthorNode child : ((AuthorParentNode) node).getContentNodes()) {
        if (text(child) != null) {
          children.add(child);
        } else {
          children.addAll(children(child));
        }
      }
    }
    return children;
  }

  /**
   * An opened map: its author document, the tree of its references and the host's editor and page objects the plugins
   * get.
   */
  public class MapPage implements TreeModel {
    private final URL location;
    private final PlainAuthorDocument model;
    private final JTree tree;
    private final WSEditor editor = HostObjects.implement(this, WSEditor.class);
    private final WSDITAMapEditorPage host = HostObjects.implement(this, WSDITAMapEditorPage.class);
    private final List<TreeModelListener> treeListeners = new ArrayList<>();

    MapPage(URL location, String content) {
      this.location = location;
      this.model = new PlainAuthorDocument(content);
      model.setLocation(location);
      tree = new JTree(this) {
        @Override
        public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf, int row,
            boolean hasFocus) {
          return text(value);
        }
      };
      model.getDocument().addDocumentListener(new DocumentListener() {
        @Override
        public void insertUpdate(DocumentEvent e) {
          SwingUtilities.invokeLater(MapPage.this::changed);
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
          SwingUtilities.invokeLater(MapPage.this::changed);
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
          // Attributes only: the text is the same.
        }
      });
      DesktopWindow.onPopupTrigger(tree, e -> {
        TreePath clicked = tree.getPathForLocation(e.getX(), e.getY());
        if (clicked != null && !tree.isPathSelected(clicked)) {
          tree.setSelectionPath(clicked);
        }
        createContextMenu().show(tree, e.getX(), e.getY());
      });
    }

    /**
     * An edit makes new nodes: once the document has taken it, the tree shows them.
     */
    private void changed() {
      TreeModelEvent event = new TreeModelEvent(this, new Object[] {getRoot()});
      new ArrayList<>(treeListeners).forEach(l -> l.treeStructureChanged(event));
    }

    // The tree's model: the map's root element and the elements that refer to a resource.

    @Override
    public Object getRoot() {
      return model.getAuthorDocumentNode().getRootElement();
    }

    @Override
    public Object getChild(Object parent, int index) {
      return children(parent).get(index);
    }

    @Override
    public int getChildCount(Object parent) {
      return children(parent).size();
    }

    @Override
    public boolean isLeaf(Object node) {
      return children(node).isEmpty();
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
      return children(parent).indexOf(child);
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
      // The tree is not edited in place.
    }

    @Override
    public void addTreeModelListener(TreeModelListener listener) {
      treeListeners.add(listener);
    }

    @Override
    public void removeTreeModelListener(TreeModelListener listener) {
      treeListeners.remove(listener);
    }

    // The host's editor and its DITA map page.

    public URL getEditorLocation() {
      return location;
    }

    public WSEditorPage getCurrentPage() {
      return host;
    }

    public Reader createContentReader() {
      return new StringReader(model.getText());
    }

    public WSEditor getParentEditor() {
      return editor;
    }

    public Object getDITAMapTreeComponent() {
      return tree;
    }

    public AuthorDocumentController getDocumentController() {
      return model.getController();
    }

    /**
     * @return The context menu: the host's Refactoring submenu, then what the plugins add.
     */
    public JPopupMenu createContextMenu() {
      JPopupMenu popup = new JPopupMenu();
      popup.add(workspace.createRefactoringMenu("Author/Refactoring"));
      for (MenusAndToolbarsContributorCustomizer customizer : new ArrayList<>(workspace.getPopupCustomizers())) {
        customizer.customizeDITAMapPopUpMenu(popup, host);
      }
      return popup;
    }

    /**
     * @return The resources the selected references refer to: topics, maps or both.
     */
    public URL[] getCurrentSelectedURLs(boolean includeTopicrefs, boolean includeMapRefs) {
      List<URL> selected = new ArrayList<>();
      TreePath[] paths = tree.getSelectionPaths();
      for (TreePath path : paths == null ? new TreePath[0] : paths) {
        AuthorElement reference = (AuthorElement) path.getLastPathComponent();
        HrefInfo target = DITAAccess.getHrefInformation(reference);
        AttrValue format = reference.getAttribute("format");
        boolean map = format != null && "ditamap".equals(format.getValue())
            || target != null && target.getReferenceURL().getPath().endsWith(".ditamap");
        if (target != null && (map ? includeMapRefs : includeTopicrefs)) {
          selected.add(target.getReferenceURL());
        }
      }
      return selected.toArray(new URL[0]);
    }
  }
}
