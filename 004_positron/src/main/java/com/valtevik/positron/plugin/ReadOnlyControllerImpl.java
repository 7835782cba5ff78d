package com.valtevik.positron.plugin;

import ro.sync.exml.workspace.api.editor.page.WSEditorPage;

/**
 * An implementation of {@link ReadOnlyController} that uses the methods of the current page.
 * 
 */
public class ReadOnlyControllerImpl implements ReadOnlyController {
  /**
   * Reference to the current page.
   */
  private WSEditorPage currentPage;

  /**
   * Constructor.
   * 
   * @param currentPage Reference to the current page.
   */
  public ReadOnlyControllerImpl(WSEditorPage currentPage) {
    // The page is fixed at construction. Every method acts on it.
    this.currentPage = currentPage;
  }

  @Override
  public void setReadOnly(String reason) {
    // The reason is passed on as the footer message shown while read-only.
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
