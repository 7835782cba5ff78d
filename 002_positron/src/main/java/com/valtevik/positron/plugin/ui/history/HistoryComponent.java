package com.valtevik.positron.plugin.ui.history;

import com.valtevik.positron.plugin.Translator;
import com.valtevik.positron.plugin.util.Icons;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.ui.SplitMenuButton;

/**
 * Component generic for the AI Assistant history (could be the chat history, the history with files added in the past by params, etc)
 * 
 *
 * @param <H> The object in the history.
 */
public abstract class HistoryComponent<H extends StoredObject> extends SplitMenuButton {
  
  /**
   * Translator.
   */
  private final Translator messages = Translator.getInstance();
  
  private  LimitedSizeHistoryList<H> historyObjectList;
  /**
   * Manage the history actions.
   * 
   *
   */
  private class HistoryAction extends AbstractAction {
    private final H historyObject;
    
    public HistoryAction(H historyObject) {
      super(historyObject.getName());
      this.historyObject = historyObject;
      putValue(Action.SHORT_DESCRIPTION, historyObject.getDescription());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      historyObjectSelected(historyObject);
    }
  }
  
  /**
   * Clear history.
   */
  private AbstractAction clearHistoryAction = new AbstractAction(
      messages.getTranslation("Clear_history"),
      Icons.loadIcon("/images/RemoveAll16.png")) {        
    @Override
    public void actionPerformed(ActionEvent e) {
      // The action is disabled when the history is empty. This check also stops direct invocations
      // while it is disabled.
      if (isEnabled()) {
        int result = JOptionPane.showConfirmDialog(
            (Component)PluginWorkspaceProvider.getPluginWorkspace().getParentFrame(), 
            messages.getTranslation("Clear_history_confimation"), 
            messages.getTranslation("Clear_history"), JOptionPane.YES_NO_OPTION);
        // OK_OPTION and YES_OPTION are both 0, so this matches the Yes answer of a YES_NO dialog.
        if (result == JOptionPane.OK_OPTION) {
          // The in-memory list and menu are cleared first. clearHistory then lets the subclass
          // clear its stored copy.
          historyObjectList.clear();
          refreshHistoryActions();
          clearHistory();
        }
      }        
    }
  };

  /**
   * Constructor.
   */
  public HistoryComponent(int maxItems) {
    super(null, Icons.loadIcon("/images/History16.png"), false, false, true, false);
    setToolTipText(messages.getTranslation("History"));
    
    historyObjectList = new LimitedSizeHistoryList<H>(maxItems);
    // This builds the initial menu: with no history, it holds only the disabled clear action.
    refreshHistoryActions();
  }
  
  /**
   * Act when the menu object is selected.
   * 
   * @param historyObject The menu object selected.
   */
  protected abstract void historyObjectSelected(H historyObject);
  
  
  /**
   * Save the object to disk.
   * 
   * @param historyObject
   *          The object to save.
   */
  protected abstract void saveToDisk(H historyObject);
  
  /**
   * Clear the history.
   */
  protected abstract void clearHistory();
  
  /**
   * Refresh actions into the chat history menu.
   */
  private void refreshHistoryActions() {
    // The rebuild is queued on the event dispatch thread. Callers on any thread can trigger it,
    // and the menu updates after the current event finishes.
    SwingUtilities.invokeLater(
        new Runnable() {
          @Override
          public void run() {
            removeAll();
            List<H> historyObjects = 
                historyObjectList.getStoredObjects();
            for (H historyObject : historyObjects) {
              add(new HistoryAction(historyObject));
            }
            // The separator is added only when there are items. The clear action is always the
            // last entry.
            if (!historyObjects.isEmpty()) {
              addSeparator();
            }
            add(clearHistoryAction);
            
            clearHistoryAction.setEnabled(!historyObjects.isEmpty());
          }
        });
  }
  
  /**
   * Add the history object to the history and save it to disk.
   * 
   * @param historyObject 
   *          History object to add.
   */
  public final void addHistoryObject(H historyObject) {
    addHistoryObject(historyObject, true);
  }
  
  /**
   * Add the history object to the history end optionally save it to disk.
   * 
   * @param historyObject 
   *          History object to add.
   * @param saveToDisk
   *          <code>true</code> to save to disk.
   */
  public final void addHistoryObject(H historyObject, boolean saveToDisk) {
    // The object is added to the list before the menu refresh and the optional save. Only the new
    // object is passed to saveToDisk.
    historyObjectList.addHistoryObject(historyObject);
    refreshHistoryActions();
    if (saveToDisk) {
      saveToDisk(historyObject);
    }
  }

  /**
   * @return The history object list (a copy).
   */
  public List<H> getHistoryObjects() {
    // A new ArrayList is returned, so callers cannot change the stored list through it.
    return new ArrayList<H>(historyObjectList.getStoredObjects());
  }
}
