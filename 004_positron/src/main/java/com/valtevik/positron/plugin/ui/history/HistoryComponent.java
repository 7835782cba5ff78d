package com.valtevik.positron.plugin.ui.history;

import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.plugin.util.IconsLoader;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.ui.SplitMenuButton;

/**
 * Component that displays the history of chat items, with a "Clear history" button.
 * 
 * @param <H> chat history item type
 */
public abstract class HistoryComponent<H extends StoredObject> extends SplitMenuButton {

  /**
   * Action of visualizing a conversation.
   */
  private class HistoryAction extends AbstractAction {
    
    /**
     * Chat history item.
     */
    private final H historyObject;

    /**
     * Constructor.
     * 
     * @param historyObject Chat history item.
     */
    public HistoryAction(H historyObject) {
      // The name becomes the menu label and the description becomes its tooltip.
      super(historyObject.getName());
      this.historyObject = historyObject;
      putValue(AbstractAction.SHORT_DESCRIPTION, historyObject.getDescription());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      historyObjectSelected(historyObject);
    }
  }

  /**
   * Translator.
   */
  private final Translator messages = Translator.getInstance();

  /**
   * Conversation history list.
   */
  private LimitedSizeHistoryList<H> historyObjectList;

  /**
   * The "Clear history" button.
   */
  @SuppressWarnings("serial")
  private AbstractAction clearHistoryAction = new AbstractAction(
      messages.getTranslation("Clear_history"), IconsLoader.loadIcon("/images/RemoveAll16.png")) {
    @Override
    public void actionPerformed(ActionEvent e) {
      // The action can still be invoked programmatically while disabled, so this check keeps an
      // empty history from prompting.
      if (isEnabled()) {
        int result = JOptionPane.showConfirmDialog(
            (Component) PluginWorkspaceProvider.getPluginWorkspace().getParentFrame(),
            messages.getTranslation("Clear_history_confirmation"),
            messages.getTranslation("Clear_history"), JOptionPane.YES_NO_OPTION);
        if (result == JOptionPane.YES_OPTION) {
          // The in-memory list and the menu are emptied before the clearHistory hook runs.
          historyObjectList.clear();
          refreshHistoryActions();

          clearHistory();
        }
      }
    }
  };

  /**
   * Constructor.
   * 
   * @param maxItems Maximum number of items to keep in history.
   */
  public HistoryComponent(int maxItems) {
    super(null, IconsLoader.loadIcon("/images/ChatHistory16.png"), false, false, true, false);
    setToolTipText(messages.getTranslation("History"));

    historyObjectList = new LimitedSizeHistoryList<>(maxItems);

    // Builds the initial menu so "Clear history" is present, and disabled, before any item is
    // added.
    refreshHistoryActions();
  }
  
  /**
   * Take corresponding action for a selected history object.
   * @param historyObject Selected history object.
   * */
  public abstract void historyObjectSelected(H historyObject);
  
  /**
   * Save {@code historyObject} to file.
   * @param historyObject Object to be saved to file.
   * */
  protected abstract void saveToDisk(H historyObject);
  
  /**
   * Clear the history.
   * */
  protected abstract void clearHistory();

  /**
   * Rebuild the action menu from the current list of items.
   */
  private void refreshHistoryActions() {
    // The rebuild is posted to the event thread, so callers on any thread can trigger it. It reads
    // the list when it runs, so every queued rebuild shows the latest state.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        // Clear menu
        removeAll();

        // Check if history is empty
        List<H> historyObjects = historyObjectList.getStoredObjects();

        // Add history items:
        for (H historyObject : historyObjects) {
          add(new HistoryAction(historyObject));
        }

        // Add separator after history.
        if (!historyObjects.isEmpty()) {
          // The separator appears only when there are items, so an empty history shows just the
          // "Clear history" entry.
          addSeparator();
        }

        // Add "Clear History"
        add(clearHistoryAction);

        // Disable if empty
        clearHistoryAction.setEnabled(!historyObjects.isEmpty());
      }
    });
  }

  /**
   * Add object to history.
   * @param conversationObject Object.
   */
  public final void addHistoryObject(H conversationObject) {
    addHistoryObject(conversationObject, true);
  }
  
  /**
   * Add a conversation to history.
   * 
   * @param conversationObject A conversation to be added.
   * @param save If {@code true}, then also serialize the conversation.
   */
  public final void addHistoryObject(H conversationObject, boolean save) {
    // The list and menu are updated before saveToDisk, so the item is listed even if saving fails.
    historyObjectList.addHistoryObject(conversationObject);
    refreshHistoryActions();
    // Pass false for items that should appear in the menu without going through saveToDisk.
    if (save) {
      saveToDisk(conversationObject);
    }
  }

  /**
   * Get a copy of the list with the stored objects.
   * @return The list with objects from history.
   * */
  public List<H> getHistoryObjects() {
    // Returns a copy, so callers cannot change the stored list.
    return new ArrayList<>(historyObjectList.getStoredObjects());
  }
}
