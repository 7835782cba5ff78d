package com.valtevik.positron.core.interactions;

import ro.sync.exml.workspace.api.editor.page.WSEditorPage;

/**
 * This class provides an implementation of the {@link ReadOnlyController} interface.
 * It controls the read-only state of the current editor page.
 */
public class ReadOnlyControllerImpl implements ReadOnlyController {
  
  /**
   * The current editor page.
   */
  private WSEditorPage currentPage;

  
  /**
   * Constructs a ReadOnlyControllerImpl with the given editor page.
   * 
   * @param currentPage The current editor page.
   */
  public ReadOnlyControllerImpl(WSEditorPage currentPage) {
    // The page is fixed at construction, so each editor page needs its own controller.
    this.currentPage = currentPage;
  }

  @Override
  public void setReadOnly(String reason) {
    // The reason goes to the page unchanged. setEditable reverses this on the same page by passing
    // true.
    currentPage.setReadOnly(reason);
  }

  @Override
  public void setEditable() {
    currentPage.setEditable(true);
  }

  @Override
  public boolean isEditable() {
    return currentPage.isEditable();
  }
}
