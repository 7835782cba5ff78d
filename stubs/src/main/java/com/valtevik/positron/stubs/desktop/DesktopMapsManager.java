/* Part of the desktop host stand-in: the host's DITA Maps Manager, in its plainest form (each opened map shown as the
   tree of its topic references, with the context menu that the plugins customize). */
package com.valtevik.positron.stubs.desktop;

import com.valtevik.positron.stubs.web.HostObjects;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ro.sync.exml.workspace.api.editor.page.ditamap.WSDITAMapEditorPage;
import ro.sync.exml.workspace.api.standalone.actions.MenusAndToolbarsContributorCustomizer;

/**
 * The maps opened in the DITA Maps Manager, one tab each.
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
      try {
        map = new MapPage(url);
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
   * @return The opened map, or null.
   */
  public MapPage getMap(URL url) {
    return maps.get(url);
  }

  /**
   * A node of the tree: the text shown and the resource it refers to.
   */
  private static final class Reference {
    private final String text;
    private final URL target;
    private final boolean map;

    Reference(String text, URL target, boolean map) {
      this.text = text;
      this.target = target;
      this.map = map;
    }

    @Override
    public String toString() {
      return text;
    }
  }

  /**
   * An opened map: the tree of its references and the host's page object the plugins get.
   */
  public class MapPage {
    private final JTree tree;
    private final WSDITAMapEditorPage host = HostObjects.implement(this, WSDITAMapEditorPage.class);

    MapPage(URL location) throws Exception {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // The host finds the map's DTD through its catalogs; the stand-in has none and reads the map without it.
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      Element root = factory.newDocumentBuilder().parse(location.toString()).getDocumentElement();
      String path = location.getPath();
      DefaultMutableTreeNode top = new DefaultMutableTreeNode(
          new Reference(path.substring(path.lastIndexOf('/') + 1), null, false));
      addReferences(top, root, location);
      tree = new JTree(top);
      DesktopWindow.onPopupTrigger(tree, e -> {
        TreePath clicked = tree.getPathForLocation(e.getX(), e.getY());
        if (clicked != null && !tree.isPathSelected(clicked)) {
          tree.setSelectionPath(clicked);
        }
        createContextMenu().show(tree, e.getX(), e.getY());
      });
    }

    /**
     * Adds a node for each element of the map that refers to a resource, under the node of the nearest such ancestor.
     */
    private void addReferences(DefaultMutableTreeNode parent, Element element, URL base) throws MalformedURLException {
      for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
        if (child instanceof Element) {
          Element reference = (Element) child;
          DefaultMutableTreeNode node = parent;
          String href = reference.getAttribute("href");
          if (!href.isEmpty()) {
            String text = reference.hasAttribute("navtitle") ? reference.getAttribute("navtitle") : href;
            node = new DefaultMutableTreeNode(new Reference(text, new URL(base, href),
                "ditamap".equals(reference.getAttribute("format")) || href.endsWith(".ditamap")));
            parent.add(node);
          }
          addReferences(node, reference, base);
        }
      }
    }

    /**
     * @return The tree of the map's references.
     */
    public JTree getTree() {
      return tree;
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
        Reference reference = (Reference) ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
        if (reference.target != null && (reference.map ? includeMapRefs : includeTopicrefs)) {
          selected.add(reference.target);
        }
      }
      return selected.toArray(new URL[0]);
    }
  }
}
