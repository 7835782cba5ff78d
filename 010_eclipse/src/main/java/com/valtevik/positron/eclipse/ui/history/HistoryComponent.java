package com.valtevik.positron.eclipse.ui.history;

import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.eclipse.utils.Icons;
import com.valtevik.positron.eclipse.utils.IconsLoader;
import com.valtevik.positron.eclipse.utils.PopupMenuAction;
import com.valtevik.positron.plugin.ui.history.LimitedSizeHistoryList;
import com.valtevik.positron.plugin.ui.history.StoredObject;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Popup menu that displays history actions.
 * 
 * @param <H> History object type.
 */
public abstract class HistoryComponent<H extends StoredObject> extends PopupMenuAction {

  /**
   * UI messages bundle.
   */
  private final Translator messages = Translator.getInstance();
  
  /**
   * The history objects.
   */
  private LimitedSizeHistoryList<H> historyObjectList;
  
  /**
   * Action that clears the history.
   */
  private Action clearHistoryAction = new Action(messages.getTranslation("Clear_history"), 
      IconsLoader.loadIcon("/images/RemoveAll16.png")) {
    // Field initializer. It runs before the constructor body, and it needs the messages field
    // declared above it to be set already.
    @Override
    public void run() {
      // The enabled check keeps a disabled action from asking for confirmation. Nothing changes
      // unless the user confirms.
      if (isEnabled() && MessageDialog.openConfirm(
          Display.getDefault().getActiveShell(),
          messages.getTranslation("Clear_history"),
          messages.getTranslation("Clear_history_confirmation"))) {
        // The list in memory is cleared and the menu rebuilt first. After that, subclasses clear
        // their stored history.
        historyObjectList.clear();
        refreshHistoryActions();
        
        clearHistory();
      } 
    }
  };

  
  /**
   * Constructor.
   * 
   * @param maxHistoryItems Maximum number of history items to keep.
   */
  public HistoryComponent(int maxHistoryItems) {
    // Null text, so the menu button shows only the history icon and tooltip.
    super(null, IconsLoader.loadIcon(Icons.CHAT_HISTORY));
    setToolTipText(messages.getTranslation("History"));
    
    // Initialize the history object list.
    historyObjectList = new LimitedSizeHistoryList<>(maxHistoryItems);
    // Builds the initial menu, which holds only the disabled clear action. The rebuild is queued
    // and runs later on the UI thread.
    refreshHistoryActions();
  }

  /**
   * The object from history was selected.
   * 
   * @param selectedHistoryObject The selected history object.
   */
  public abstract void historyObjectSelected(H selectedHistoryObject);
    
  /**
   * Save the history object.
   * 
   * @param selectedHistoryObject The history object to save.
   */
  protected abstract void saveToDisk(H selectedHistoryObject);
  
  /**
   * Clean entire history.
   */
  protected abstract void clearHistory();
  

  /**
   * Rebuild the history actions from the stored history objects.
   */
  public void refreshHistoryActions() {
    // Queued on the UI thread, so any thread may call this. The list is read when the runnable
    // runs, not when it is queued.
    Display.getDefault().asyncExec(new Runnable() { 
      @Override
      public void run() {
        // Every rebuild starts from an empty menu, so repeated calls do not duplicate entries.
        clearActions();

        List<H> historyObjects = historyObjectList.getStoredObjects();
        for (H historyObject : historyObjects) {
          // Add a history object to the list
          addAction(new HistoryAction(historyObject));
        }
        
        // The null entry goes between the history items and the clear action. It is added only
        // when there are items.
        if (!historyObjects.isEmpty()) {
          addAction(null);
        }
        
        // Add the clear action
        addAction(clearHistoryAction);
        
        // Enable the clear action only if we have history items.
        clearHistoryAction.setEnabled(!historyObjects.isEmpty());
      }
    });
  }
  
  
  /**
   * Add a new history object.
   */
  public final void addHistoryObject(H historyObject) {
    addHistoryObject(historyObject, true);
  }
  
  /**
   * Add a new history object.
   */
  public final void addHistoryObject(H historyObject, boolean saveToDisk) {
    // The newest entry goes first, so the menu lists the most recent first.
    historyObjectList.addHistoryObject(historyObject);
    refreshHistoryActions();
    
    if (saveToDisk) {
      // Saving runs on the caller's thread, after the menu refresh has been queued.
      saveToDisk(historyObject);
    }
  }

  /**
   * @return the history object list.
   */
  public List<H> getHistoryObjects() {
    // Returns a copy, so callers can change the returned list without affecting the stored
    // history.
    return new ArrayList<H>(historyObjectList.getStoredObjects());
  }
  
  
  /**
   * A history action.
   */
  private class HistoryAction extends Action {

    /**
     * The current object from history.
     */
    private final H historyObject;

    /**
     * Constructor.
     * @param historyObject History object.
     */
    public HistoryAction(H historyObject) {
      // The entry's name is the menu text and its description is the tooltip.
      super(historyObject.getName());

      setToolTipText(historyObject.getDescription());
      this.historyObject = historyObject;
    }

    @Override
    public void run() {
      historyObjectSelected(historyObject);
    }
  }
}
