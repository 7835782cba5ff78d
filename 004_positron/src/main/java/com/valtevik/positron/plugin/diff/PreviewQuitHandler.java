package com.valtevik.positron.plugin.diff;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import ro.sync.exml.view.HostComponentBase;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Handles quitting the preview tabs, i.e.: caused by key shortcuts, ...
 */
public class PreviewQuitHandler {
  /**
   * The action map key for the close action.
   */
  private static final String CLOSE_ACTION_MAP_KEY = "ESC_CLOSE_DIFF";
  /**
   * The Oxygen File/File_Close action ID.
   */
  private static final String FILE_CLOSE_ACTION_ID = "File/File_Close";
  /**
   * The ESC key to quit.
   */
  private static final KeyStroke ESC_KS = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
  
  /**
   * Listener for the diff frame cleanup once closed.
   */
  private static class DiffCloseListener extends WindowAdapter {
    /**
     * The diff frame.
     */
    private JFrame diffFrame;
    
    /**
     * Constructor.
     * 
     * @param diffFrame The diff frame.
     */
    public DiffCloseListener(JFrame diffFrame) {
      this.diffFrame = diffFrame;
    }
    
    /**
     * Undoes everything installQuitHandlers added. It clears the static preview editors, which
     * also resets the applied flag, and drops the ESC binding and the close key listeners. It then
     * removes itself, so the cleanup runs once per frame.
     */
    @Override
    public void windowClosed(WindowEvent e) {
      // Clean up
      PreviewURLHandler.setPreviewDetails(null, null);
      
      List<Component> authorHosts = new ArrayList<>();
      Container contentPane = diffFrame.getContentPane();
      // Bindings were only installed on a JComponent content pane.
      if (contentPane instanceof JComponent) {
        ((JComponent)contentPane).getActionMap().remove(CLOSE_ACTION_MAP_KEY);
        ((JComponent)contentPane).getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(ESC_KS);
        
        // Find all the Author pages in the content pane, careful to see if there are text
        // pages in it.
        findAllAuthorPages(contentPane, authorHosts);
        for (Component component : authorHosts) {
          removeInstalledCloseListeners(component);
        }
      }
      
      diffFrame.removeWindowListener(this);
    }
  }
  
  /**
   * Key listener for quitting the preview.
   */
  private static class CloseKeyListener extends KeyAdapter {
    /**
     * Close action.
     */
    private AbstractButton fileCloseAction;
    
    /**
     * Constructor.
     * 
     * @param fileCloseAction The diff close action.
     */
    public CloseKeyListener(AbstractButton fileCloseAction) {
      this.fileCloseAction = fileCloseAction;
    }
    
    @Override
    public void keyPressed(KeyEvent e) {
      // Other keys pass through untouched; ESC presses the same menu item as the File/Close
      // action.
      if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
        fileCloseAction.doClick();
      }
    }
  }
  
  /**
   * Install quit (or close) handlers for the preview diff frame.
   * Must be called after opening the diff frame.
   * 
   * @param diffFrame The diff frame.
   */
  public static void installQuitHandlers(final JFrame diffFrame) {
    // With no File/Close menu item, no ESC handling is installed, but the cleanup listener below
    // is still added.
    final AbstractButton fileCloseAction = findCloseMenuItem(diffFrame);
    Container contentPane = diffFrame.getContentPane();
    
    if (fileCloseAction != null) {
      if (contentPane instanceof JComponent) {
        // Install an ESC key action.
        ((JComponent) contentPane).getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ESC_KS,CLOSE_ACTION_MAP_KEY);
        ((JComponent) contentPane).getActionMap().put(CLOSE_ACTION_MAP_KEY, new AbstractAction() {
          @Override
          public void actionPerformed(ActionEvent e) {
            fileCloseAction.doClick();
          }
        });
      }
      
      // Deferred to a later turn of the event queue, so the component tree is scanned as it is
      // then, not at the time of this call.
      SwingUtilities.invokeLater(() -> installKeyListenerForAuthorComps(fileCloseAction, contentPane));
    }
    
    diffFrame.addWindowListener(new DiffCloseListener(diffFrame));
  }

  /**
   * Install a key listener for all author components in the container.
   * 
   * @param fileCloseAction Diff close action.
   * @param contentPane Diff frame content pane.
   */
  private static void installKeyListenerForAuthorComps(AbstractButton fileCloseAction, Container contentPane) {
    List<Component> authorHosts = new ArrayList<>();
    // Find all the Author pages in the content pane, careful to see if there are text
    // pages in it.
    findAllAuthorPages(contentPane, authorHosts);
    for (Component component : authorHosts) {
      // Removing first keeps a single close listener per page, so repeated installs never click
      // close more than once per key press.
      removeInstalledCloseListeners(component);
      component.addKeyListener(new CloseKeyListener(fileCloseAction));
    }
  }

  /**
   * Find all author pages in the container.
   * 
   * @param comp Component to look into.
   * @param authorHosts Collects the found author pages.
   */
  private static void findAllAuthorPages(Component comp, List<Component> authorHosts) {
    // The Object cast lets the instanceof compile however HostComponentBase relates to Component.
    // A host's children are not searched, so nested hosts are not collected.
    if ((Object) comp instanceof HostComponentBase) {
      authorHosts.add(comp);
    } else if (comp instanceof Container) {
      int componentCount = ((Container) comp).getComponentCount();
      for (int i = 0; i < componentCount; i++) {
        // Go deeper
        findAllAuthorPages(((Container) comp).getComponent(i), authorHosts);
      }
    }
  }

  /**
   * Remove the close key listeners previously installed on the component.
   * 
   * @param component The component.
   */
  private static void removeInstalledCloseListeners(Component component) {
    KeyListener[] keyListeners = component.getKeyListeners();
    List<KeyListener> toRemove = new ArrayList<>();
    for (int i = 0; i < keyListeners.length; i++) {
      // Only listeners installed by this class are removed; others on the component stay.
      if(keyListeners[i] instanceof CloseKeyListener) {
        toRemove.add(keyListeners[i]);
      }
    }
    for (int i = 0; i < toRemove.size(); i++) {
      component.removeKeyListener(toRemove.get(i));
    }
  }

  /**
   * Find the Close menu item for the given oxygen frame.
   * 
   * @param diffFrame The diff frame.
   * 
   * @return the close menu item if present.
   */
  private static AbstractButton findCloseMenuItem(JFrame diffFrame) {
    // Only direct items of each top-level menu are checked, not submenus. Returns null when there
    // is no plugin workspace, no menu bar or no item with the File/Close ID.
    AbstractButton closeMenuItem = null;
    
    StandalonePluginWorkspace pluginWS = (StandalonePluginWorkspace) PluginWorkspaceProvider.getPluginWorkspace();
    if (pluginWS != null) {
      JMenuBar menuBar = diffFrame.getJMenuBar();
      if (menuBar != null) {
        int menuCount = menuBar.getMenuCount();
        for (int i = 0; i < menuCount; i++) {
          JMenu menu = menuBar.getMenu(i);
          int menuComponentCount = menu.getMenuComponentCount();
          
          for (int j = 0; j < menuComponentCount; j++) {
            Component menuComponent = menu.getMenuComponent(j);
            boolean foundCloseMenuItem = menuComponent instanceof AbstractButton && FILE_CLOSE_ACTION_ID.equals(pluginWS.getActionsProvider().getActionID(menuComponent));
            if (foundCloseMenuItem) {
              closeMenuItem = (AbstractButton) menuComponent;
              return closeMenuItem;
            }
          }
        }
      }
    }
    
    return closeMenuItem;
  }
}
