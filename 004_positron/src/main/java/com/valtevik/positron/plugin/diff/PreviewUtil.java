package com.valtevik.positron.plugin.diff;

import com.valtevik.positron.core.interactions.ContentInserter;
import com.valtevik.positron.core.interactions.ReadOnlyControllerImpl;
import com.valtevik.positron.core.interactions.textpage.TextXPathEffector;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.util.AuthorTextUtil;
import com.valtevik.positron.plugin.completion.author.ContentInserterForAuthorPage;
import com.valtevik.positron.plugin.completion.text.ContentInserterForTextPage;
import com.valtevik.positron.utilities.json.InsertMode;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.text.BadLocationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.URLUtil;
import ro.sync.ecss.extensions.api.component.AuthorComponentException;
import ro.sync.ecss.extensions.api.component.AuthorComponentFactory;
import ro.sync.ecss.extensions.api.component.EditorComponentProvider;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.editor.page.WSTextBasedEditorPage;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;
import ro.sync.exml.workspace.api.editor.page.text.WSTextEditorPage;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Runs an edit on an off-screen copy of an editor's content and shows the current content beside
 * the modified copy in a diff or merge window.
 */
public class PreviewUtil {
  /**
   * <p><b>Logging class</b>
   */
  private static final Logger logger = LoggerFactory.getLogger(PreviewUtil.class);

  /**
   * Calls the preview operation in an appropriate page, based on the {@code editorPage}'s context.
   * 
   * @param editorPage         The editor page.
   * @param suggestion         The suggestion that replaces the selection.
   * @param interpretingCompletionAsMarkup Whether the suggestion is interpreted as markup.
   * @param startOffset        Operation start offset - relative to {@code editorPage}
   * @param endOffset          Operation end offset - relative to {@code editorPage}
   * @return <code>true</code> if the user applied the changes during the preview.
   */
  public static boolean previewReplaceSelectionWithSuggestion(final WSTextBasedEditorPage editorPage, final String suggestion, final boolean interpretingCompletionAsMarkup,
      final int startOffset, final int endOffset) {
    // Kept under another name because the inner method's parameter shadows editorPage.
    final WSTextBasedEditorPage originalEditorPage = editorPage;
    
    // Perform the action
    return previewOperation(
        editorPage, 
        // Handle the action on the preview page
        new SuggestionHandler() {
          @Override
          public void handleSuggestion(final WSTextBasedEditorPage editorPage) throws Exception {
            ContentInserter contentInserter = getContentInserter(editorPage);
            
            if (contentInserter != null) {
              int so = startOffset;
              int eo = endOffset;
              // Over an unresolved conref the preview renders the referenced content, so offsets
              // from the original page may not fit. They are mapped through anchors created on the
              // original page and resolved on the preview page. If that fails, the original
              // offsets are used.
              if (AuthorTextUtil.isSelectionOverUnresolvedConref(originalEditorPage, startOffset, endOffset)) {
                // We are going to need the preview selection offsets once we move 
                // The cursor to the now rendered conref
                try {
                  so = editorPage.getOffsetForAnchor(originalEditorPage.createAnchor(startOffset));
                  eo = editorPage.getOffsetForAnchor(originalEditorPage.createAnchor(endOffset));
                } catch (BadLocationException e) {
                  logger.error(e.getMessage(), e);
                }
              }
              
              contentInserter.replaceSelectionWithSuggestion(suggestion, interpretingCompletionAsMarkup, so, eo, false);
              
            } else {
              throw new IOException("Cannot insert in current page: " + editorPage);
            }
          }
        });
  }
  
  /**
   * @param editorPage The editor page.
   * @return a new content inserter for the given text based editor page.
   */
  private static ContentInserter getContentInserter(final WSTextBasedEditorPage editorPage) throws Exception {
    ContentInserter contentInserter = null;
    
    // The error callback can only capture an effectively final variable, so this one-element array
    // carries back an error reported while the inserter is built. That error is rethrown below.
    // Pages that are neither text nor Author give null, which callers turn into an IOException.
    final Exception[] ex = new Exception[1];
    if (editorPage instanceof WSTextEditorPage) {
      contentInserter = new ContentInserterForTextPage(
          (WSTextEditorPage) editorPage,
          new ReadOnlyControllerImpl(editorPage),
          new TextXPathEffector((WSTextEditorPage) editorPage));
    } else if (editorPage instanceof WSAuthorEditorPage) {
      contentInserter = new ContentInserterForAuthorPage(
          ((WSAuthorEditorPage) editorPage).getDocumentController(),
          (WSAuthorEditorPage) editorPage,
          err -> ex[0] = new Exception(err),
          null);
    }
    
    if (ex[0] != null) {
      throw ex[0];
    }
    
    return contentInserter;
  }
  
  /**
   * 
   * See description of {@link #previewOperation(WSTextBasedEditorPage, SuggestionHandler) }
   * @param startOffset the start offset of the selection that will be replaced; relative to the {@code   editorPage }.
   * @param endOffset the end offset for the selection that will be replaced; relative to the  {@code editorPage}.
   * @param suggestion the new value after operation invocation.
   * @param asMarkup whether the {@code suggestion} represents markup.
   */
  public static boolean previewInsert(
      final WSTextBasedEditorPage editorPage, 
      final int startOffset,
      int endOffset, 
      final String suggestion, 
      final List<InsertMode> insertModes,
      final boolean asMarkup, 
      final boolean deleteSelection) {
    return previewOperation(
        editorPage, 
        new SuggestionHandler() {
          @Override
          public void handleSuggestion(final WSTextBasedEditorPage editorPage) throws Exception {
            ContentInserter contentInserter = getContentInserter(editorPage);
            
            if (contentInserter != null) {
              contentInserter.insert(startOffset, endOffset, suggestion, insertModes, asMarkup, deleteSelection, false);
            } else {
              throw new IOException("Cannot insert in current page: " + editorPage);
            }
          }
        });
  }

  /**
   * Invokes the specified operation in a preview Current - Modified side-by-side view. <br/>
   * 
   * @param editorPage        The editor where the operation is invoked at.
   * @param suggestionHandler See {@link SuggestionHandler}.
   * 
   * @return <code>true</code> if the user applied the changes during the preview.
   */
  private static boolean previewOperation(final WSTextBasedEditorPage editorPage, SuggestionHandler suggestionHandler) {
    // Returns false without showing anything when the editor has no location. A local
    // "file:/d/topic.dita" gets the sibling "topic-changes.dita" in the same folder. Any other URL
    // is wrapped as "preview-modifiededitable-" plus the URL.
    final StandalonePluginWorkspace pluginWorkspace = (StandalonePluginWorkspace) PluginWorkspaceProvider.getPluginWorkspace();
    
    final URL currentURL = editorPage.getParentEditor().getEditorLocation();
    if (currentURL != null) {
      String fileName = URLUtil.extractFileName(currentURL);
      String fileNameNoExt = URLUtil.removeExtension(fileName);
      
      String newFileName = fileNameNoExt + "-changes." + URLUtil.getExtension(fileName);
      try {
        // Local files get a sibling URL, other URLs are wrapped in the preview protocol
        final URL urlContainingChanges = URLUtil.isFromLocalDrive(currentURL) 
            ? new URL(URLUtil.getParentURL(currentURL).toString() + newFileName)
                : PreviewURLHandler.encodeURL("modifiededitable", currentURL.toString());

        return tryShowPreview(editorPage, suggestionHandler, pluginWorkspace, currentURL, urlContainingChanges);
      } catch (IOException | AuthorComponentException e) {
        logger.error(e.getMessage(), e);
        pluginWorkspace.showErrorMessage("Could not open preview: " + e.getMessage());
        
        return false;
      }
    } 
    return false;
  }

  /**
   * Try to show the preview frame.
   * 
   * @param editorPage The editor page.
   * @param suggestionHandler Suggestion handler, containing the action to do.
   * @param pluginWorkspace The standalone plugin workspace.
   * @param currentURL The editor location.
   * @param urlContainingChanges The URL of the content containing the changes.
   * 
   * @return <code>true</code> if the user applied the changes during the preview.
   * 
   * @throws AuthorComponentException
   */
  private static boolean tryShowPreview(
      final WSTextBasedEditorPage editorPage, 
      SuggestionHandler suggestionHandler,
      final StandalonePluginWorkspace pluginWorkspace, 
      final URL currentURL,
      final URL urlContainingChanges) throws AuthorComponentException {
    // Order matters. The copy is loaded from the editor's current content, the suggestion is
    // applied, and only then are the preview details set, because the URL handler serves streams
    // from those editors. The provider is disposed once the preview call returns or fails.
    // AuthorComponentException reaches the caller; other failures are logged and give false.
    WSTextBasedEditorPage componentEditorPage = null;
    EditorComponentProvider editorComponentProvider = null;
    
    try {
      // Get current page and load it's content into a mergeable component
      String pageID = editorPage.getParentEditor().getCurrentPageID();
      editorComponentProvider = createEditorComponentProvider(pluginWorkspace, currentURL, pageID);
      
      editorComponentProvider.load(urlContainingChanges, editorPage.getParentEditor().createContentReader());
      componentEditorPage = (WSTextBasedEditorPage) editorComponentProvider.getWSEditorAccess().getCurrentPage();
      if (componentEditorPage == null) {
        // Could not create...
        return false;
      }
      suggestionHandler.handleSuggestion(componentEditorPage);
      
      // Preview the diffs
      PreviewURLHandler.setPreviewDetails(editorPage.getParentEditor(), componentEditorPage.getParentEditor());
      final URL leftURL = PreviewURLHandler.encodeURL("current", currentURL.toString());
      
      return showPreviewFrame(pluginWorkspace, leftURL, urlContainingChanges);
    } catch (MalformedURLException e) {
      logger.error(e.getMessage(), e);
    } catch(final AuthorComponentException e) {
      throw e;
    } catch (Exception ex) {
      logger.error(ex.getMessage(), ex);
      PluginWorkspaceProvider.getPluginWorkspace().showErrorMessage(ex.getMessage());
    } finally {
      if (editorComponentProvider != null) {
        AuthorComponentFactory.getInstance().disposeEditorComponentProvider(editorComponentProvider);
      }
    }
    
    return false;
  }

  /**
   * Create an editor component provider. Uses the method that also receives the content type
   * when the workspace provides it, otherwise falls back to the one without it.
   * 
   * @param pluginWorkspace The standalone workspace to use.
   * @param currentURL      The editor location.
   * @param pageID          The page id.
   * 
   * @return The provider.
   * 
   * @throws AuthorComponentException If it was not created.
   */
  private static EditorComponentProvider createEditorComponentProvider(final StandalonePluginWorkspace pluginWorkspace,
      final URL currentURL,
      String pageID) throws AuthorComponentException {
    EditorComponentProvider editorComponentProvider;
    
    try {
      // Looked up by reflection so the content-type variant is used when the workspace has it. Any
      // failure, including one from getContentType, falls back to the method without it.
      Method createWithContentType = pluginWorkspace.getClass().getMethod("createEditorComponentProvider", String[].class, String.class, String.class);
      editorComponentProvider = (EditorComponentProvider) createWithContentType.invoke(pluginWorkspace, new String[] {pageID}, pageID, pluginWorkspace.getUtilAccess().getContentType(currentURL.toString()));
    } catch (Exception ex) {
      // The method with the content type is not available.
      editorComponentProvider = pluginWorkspace.createEditorComponentProvider(new String[] {pageID}, pageID);
    }

    return editorComponentProvider;
  }
  
  /**
   * Show a preview frame without applying the changes.
   * 
   * @param pluginWorkspace       Plugin workspace.
   * @param currentContentURL     The current content URL.
   * @param proposedChangesURL    The proposed changes URL.
   * 
   * @return <code>true</code> if the diff frame is visualized and the user has applied the preview.
   * @throws MalformedURLException 
   */
  private static boolean showPreviewFrame(final StandalonePluginWorkspace pluginWorkspace, 
      final URL currentContentURL,
      final URL proposedChangesURL) throws MalformedURLException {
    // The merge application is looked up by reflection; if it is missing or the call fails, the
    // older diff application is used instead.
    boolean changesAppliedDuringPreview = false;
    try {
      Method openMergeAppDialog = pluginWorkspace.getClass().getMethod(
          "openMergeApplication", 
          String.class, 
          String.class, 
          boolean.class,
          String.class,
          URL.class,
          boolean.class,
          boolean.class,
          String.class, 
          URL.class,
          boolean.class,
          boolean.class, 
          URL.class);
      
      // The modified side is wrapped with the "modified" hint, which isReadOnly reports as
      // read-only. Changes URL "preview-modifiededitable-file:/x" becomes
      // "preview-modified-preview-modifiededitable-file:/x", which unwraps back to the changes
      // URL.
      openMergeAppDialog.invoke(
          pluginWorkspace, 
         null, 
         null, 
         Boolean.TRUE, 
         Translator.getInstance().getTranslation("Current_diff"), 
         currentContentURL, 
         Boolean.TRUE,
         Boolean.FALSE,
         Translator.getInstance().getTranslation("Proposed_changes"), 
         PreviewURLHandler.encodeURL("modified", proposedChangesURL.toString()),
         Boolean.FALSE, 
         Boolean.FALSE,
         currentContentURL);
      
      // The applied flag is read as soon as the call returns, and the static details are then
      // cleared, so later reads go to the wrapped URLs.
      changesAppliedDuringPreview = PreviewURLHandler.changesAppliedDuringPreview();
      PreviewURLHandler.setPreviewDetails(null, null);
    } catch (Exception ex) { // try the old method
      // Do the preview...
      JFrame diffFrame = (JFrame) pluginWorkspace.openDiffFilesApplication(
          Translator.getInstance().getTranslation("Current_diff"), 
          currentContentURL, 
          Translator.getInstance().getTranslation("Proposed_changes"), 
          PreviewURLHandler.encodeURL("modified", proposedChangesURL.toString()), currentContentURL, false);
      // In the fallback the result is always false. When a frame opened, its close listener clears
      // the details; otherwise they are cleared right away.
      if (diffFrame != null) {
        PreviewQuitHandler.installQuitHandlers(diffFrame);
      } else {
        PreviewURLHandler.setPreviewDetails(null, null);
      }
    }
    return changesAppliedDuringPreview;
  }
  
  /**
   * <p>
   * Describes a suggestion, and what actions we need to apply for it on a particular preview page.
   */
  private interface SuggestionHandler {
    /**
     * Handle a suggestion, using the preview page.
     * 
     * @param previewEditorPage The preview editor page.
     */
    public void handleSuggestion(WSTextBasedEditorPage previewEditorPage) throws Exception;
  }
}
