package com.valtevik.positron.eclipse.completion;

import com.valtevik.positron.core.interactions.ReadOnlyController;

import org.eclipse.swt.widgets.Display;

import ro.sync.exml.workspace.api.editor.page.WSEditorPage;

/**
 * Implementation of the read-only interface. 
 *
 */
public class ReadOnlyControllerImpl implements ReadOnlyController{
  
  /**
   * The current page.
   */
  private WSEditorPage currentPage;
  
  
  /**
   * Constructor.
   * 
   * @param currentPage Current page.
   */
  public ReadOnlyControllerImpl(WSEditorPage currentPage) {
    this.currentPage = currentPage;
  }

  /**
   * Set the current page to read-only.
   */
  @Override
  public void setReadOnly(String reason) {
    // syncExec blocks the caller until the UI thread has changed the page. Callers can therefore
    // rely on the new state as soon as this returns.
    Display.getDefault().syncExec(() -> currentPage.setReadOnly(reason) );
  }

  /**
   * Set the current page to editable.
   */
  @Override
  public void setEditable() {
    Display.getDefault().syncExec(() -> {
      currentPage.setEditable(true);
    });
  }
  
  /**
   * Checks if the current page is editable.
   * 
   * @return true if the current page is editable.
   */
  @Override
  public boolean isEditable() {
    // A one-element array lets the UI-thread lambda hand back its result, since captured locals
    // cannot be assigned.
    final boolean[] isEditable = new boolean[1];
    Display.getDefault().syncExec(() -> {
      isEditable[0] = currentPage.isEditable();
    });
    
    return isEditable[0];
  }
}
