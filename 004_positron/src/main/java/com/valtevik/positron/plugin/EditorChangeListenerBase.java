package com.valtevik.positron.plugin;

import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.editor.page.WSEditorPage;
import ro.sync.exml.workspace.api.editor.page.WSTextBasedEditorPage;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;
import ro.sync.exml.workspace.api.editor.page.text.WSTextEditorPage;
import ro.sync.exml.workspace.api.listeners.WSEditorChangeListener;

/**
 * 
 * Listener called when an editor changes.
 *
 */
public abstract class EditorChangeListenerBase extends WSEditorChangeListener {
  
  private static final Logger logger = LoggerFactory.getLogger(EditorChangeListenerBase.class);
  /**
   * Oxygen's API entry point.
   */
  protected PluginWorkspace pluginWorkspaceAccess;
  /**
   * The text page.
   */
  private WSTextBasedEditorPage hookedPage;

  /**
   * The constructor.
   * 
   * @param pluginWorkspaceAccess Oxygen's API entry point.
   */
  protected EditorChangeListenerBase(PluginWorkspace pluginWorkspaceAccess) {
    this.pluginWorkspaceAccess = pluginWorkspaceAccess;
  }

  /**
   * Helper method: search for an hook a text document change listener to listen to
   * changes.
   * <p>
   * If it cannot find the associated WSTextEditorPage, unhooks the previous
   * document change listener and nullifies the stored WSTextEditorPage.
   */
  private void hookUnhook() {
    // hooking
    WSEditor editorAccess = pluginWorkspaceAccess.getCurrentEditorAccess(PluginWorkspace.MAIN_EDITING_AREA);
    // With no editor in the main editing area, any previous hook is dropped.
    if (editorAccess != null) {
      WSEditorPage currentPage = editorAccess.getCurrentPage();
      // Pages that are not text-based also drop the previous hook.
      if (currentPage instanceof WSTextBasedEditorPage) {
        hook((WSTextBasedEditorPage) currentPage);
      } else {
        unhook();
      }
    } else {
      unhook();
    }
  }

  /**
   * Helper method: hooks a document listener to the specified text document.
   * 
   * @param currentPage The current page of the opened text document.
   */
  private void hook(WSTextBasedEditorPage currentPage) {
    // Reference comparison. The repeated events for one page (select, activate, page change) do
    // not attach the listener twice.
    if (hookedPage != currentPage) {
      // unhook from previous
      unhook();
      // hook to new
      hookedPage = currentPage;
      // hookedPage is already set at this point. A text-based page that is neither text nor Author
      // stays recorded without doHook, and unhook later calls no doUnhook for it.
      if (currentPage instanceof WSTextEditorPage) {
        logger.debug("Hooking.... to {}", currentPage);
        doHook((WSTextEditorPage) currentPage);
      } else if (currentPage instanceof WSAuthorEditorPage) {
        logger.debug("Hooking.... to {}", currentPage);
        doHook((WSAuthorEditorPage) currentPage);
      }
    } else if (currentPage != null) {
      logger.debug("Already hooked to {}", currentPage);
    }
  }

  /**
   * Get the contentType associated with the current text page
   * 
   * @param currentPage The current text page.
   * @return The associated contentType.
   */
  protected String getContentType(final WSTextBasedEditorPage currentPage) {
    // Requires the page to have a parent editor.
    return currentPage.getParentEditor().getContentType();
  }
  
  /**
   * Unhooks the document change listener.
   */
  private void unhook() {
    // Does nothing when nothing is hooked, so it may be called repeatedly.
    if (hookedPage != null) {
      logger.debug("Unhooking from {}", hookedPage);
      if (hookedPage instanceof WSTextEditorPage) {
        doUnhook(((WSTextEditorPage) hookedPage));
      } else if (hookedPage instanceof WSAuthorEditorPage) {
        doUnhook(((WSAuthorEditorPage) hookedPage));
      }
      // Cleared after doUnhook, so hooking the same page again is treated as a new hook.
      hookedPage = null;
    }
  }
  
  /**
   * Helper method: allows the implementor to hook the listener to the provided Oxygen Author page. 
   * 
   * @param textPage The Oxygen Author page.
   */
  protected abstract void doHook(WSAuthorEditorPage textPage);

  /**
   * Helper method: allows the implementor to hook the listener to the provided Oxygen text page (Text editing mode). 
   * 
   * @param textPage The Oxygen text page.
   */
  protected abstract void doHook(WSTextEditorPage textPage);

  /**
   * Helper method: allows the implementor to unhook the listener from the provided Oxygen Author page. 
   * 
   * @param textPage The Oxygen Author page.
   */
  protected abstract void doUnhook(WSAuthorEditorPage textPage);

  /**
   * Helper method: allows the implementor to unhook the listener from the provided Oxygen text page. 
   * 
   * @param textPage The Oxygen text page.
   */
  protected abstract void doUnhook(WSTextEditorPage textPage);
  
  @Override
  public boolean editorAboutToBeOpenedVeto(URL editorLocation) {
    // Never vetoes opening an editor.
    return true;
  }

  @Override
  public void editorOpened(URL editorLocation) {
    // Every editor event re-evaluates the current page, because the active editor or its editing
    // mode may have changed.
    hookUnhook();
  }

  @Override
  public boolean editorAboutToBeClosed(URL editorLocation) {
    // Never vetoes closing an editor.
    return true;
  }

  @Override
  public void editorClosed(URL editorLocation) {
    hookUnhook();
  }

  @Override
  public void editorRelocated(URL previousEditorLocation, URL newEditorLocation) {
    hookUnhook();
  }

  @Override
  public void editorPageChanged(URL editorLocation) {
    hookUnhook();
  }

  @Override
  public void editorSelected(URL editorLocation) {
    hookUnhook();
  }

  @Override
  public void editorActivated(URL editorLocation) {
    hookUnhook();
  }

  /**
   * Set the plugin workspace access. Helper method for tests.
   * 
   * @param pluginWorkspaceAccess The plugin workspace access.
   */
  void setPluginWorkspaceAccess(PluginWorkspace pluginWorkspaceAccess) {
    this.pluginWorkspaceAccess = pluginWorkspaceAccess;
  }
}
