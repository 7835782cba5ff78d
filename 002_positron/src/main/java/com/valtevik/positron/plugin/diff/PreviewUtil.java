/*
 * Shows an AI suggestion as a side-by-side diff before it touches the document. Each public entry
 * method wraps its edit in a SuggestionHandler and passes it to previewOperation. previewOperation
 * loads a copy of the open document into a separate Author editor component, applies the edit
 * there and registers the original and edited pages with PreviewURLHandler. It then opens the diff
 * window on the Swing event thread, using preview URLs that PreviewURLHandler resolves against
 * those pages. The registered pages are static shared state, so a new preview replaces the
 * previous pair.
 */
package com.valtevik.positron.plugin.diff;

import com.valtevik.positron.plugin.ContentInserterForAuthorPage;
import com.valtevik.positron.utilities.json.InsertMode;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.URLUtil;
import ro.sync.ecss.extensions.api.component.AuthorComponentException;
import ro.sync.ecss.extensions.api.component.AuthorComponentFactory;
import ro.sync.ecss.extensions.api.component.EditorComponentProvider;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

public class PreviewUtil {

  private static final Logger logger = LoggerFactory.getLogger(PreviewUtil.class);

  /**
   * Applies one edit to the page it is given; previewOperation always calls it with the copy's
   * page, so the original document is left unchanged.
   */
  private interface SuggestionHandler{
    void handleSuggestion(WSAuthorEditorPage authorPage);
  }

  public static void previewReplaceSelectionWithSuggestion(WSAuthorEditorPage authorPage,
      final String suggestion, final boolean interpretingCompletionAsMarkup,
      final int startOffset, final int endOffset) {
    previewOperation(authorPage, new SuggestionHandler() {
      @Override
      public void handleSuggestion(WSAuthorEditorPage authorPage) {
        ContentInserterForAuthorPage contentInserter=new ContentInserterForAuthorPage(authorPage.getDocumentController(),authorPage,null,null);
        contentInserter.replaceSelectionWithSuggestion(suggestion,interpretingCompletionAsMarkup,startOffset, endOffset);
      }
    });
  }

  public static void previewInsert(WSAuthorEditorPage authorPage, final int startOffset,
      final int endOffset, final String suggestion, final List<InsertMode> insertModes,
      final boolean asMarkup, final boolean deleteSelection) {
    previewOperation(authorPage, new SuggestionHandler() {
      @Override
      public void handleSuggestion(WSAuthorEditorPage authorPage) {
        ContentInserterForAuthorPage contentInserter=new ContentInserterForAuthorPage(authorPage.getDocumentController(),authorPage,null,null);
        contentInserter.insert(startOffset, endOffset, suggestion, insertModes, asMarkup, deleteSelection);
      }
    });
  }



  /**
   * Make a copy to be used for performing the operation and open a preview.
   * 
   * @param authorPage The page of the edited document.
   * @param suggestionHandler Applies the suggestion on the copy.
   */
  private static void previewOperation(WSAuthorEditorPage authorPage, SuggestionHandler suggestionHandler) {
    StandalonePluginWorkspace pluginWorkspace = (StandalonePluginWorkspace) PluginWorkspaceProvider
        .getPluginWorkspace();
    URL currentURL = authorPage.getParentEditor().getEditorLocation();
    String fileName = URLUtil.extractFileName(currentURL);
    String fileNameNoExt = URLUtil.removeExtension(fileName);
    // For example, topic.dita in a folder becomes topic-changes.dita in the same folder; the copy
    // takes its content from the open editor's reader rather than from this location.
    String newFileName = fileNameNoExt + "-changes." + URLUtil.getExtension(fileName);
    try {
      URL urlContainingChanges = new URL(URLUtil.getParentURL(currentURL).toString()+ newFileName);
      EditorComponentProvider ec = pluginWorkspace.createEditorComponentProvider(new String[] { "Author" }, "Author");
      // Loading from the editor's content reader makes the copy start from what the editor
      // currently holds, so the offsets passed by the caller apply to it.
      ec.load(urlContainingChanges, authorPage.getParentEditor().createContentReader());
      WSAuthorEditorPage ep = (WSAuthorEditorPage) ec.getWSEditorAccess().getCurrentPage();

      suggestionHandler.handleSuggestion(ep);

      // Registration must happen before the diff opens, because PreviewURLHandler reads these
      // static pages when the diff asks for the content behind the preview URLs.
      PreviewURLHandler.setPreviewDetails(authorPage, ep);
      URL leftURL = PreviewURLHandler.encodeURL(VersionIdentifier.CURRENT, currentURL.toString());

      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          try {
            showPreviewFrame(pluginWorkspace, leftURL, urlContainingChanges);
          } catch (MalformedURLException e) {
            logger.error(e.getMessage(), e);
          } finally {
            // The component provider is disposed here, after the diff window has been requested,
            // whether or not showing it succeeded.
            AuthorComponentFactory.getInstance().disposeEditorComponentProvider(ec);
          }
        }
      });
    } catch (IOException | AuthorComponentException e) {
      // A failure while building or editing the copy is only logged, and no diff window appears.
      logger.error(e.getMessage(), e);
    }
  }

  private  static void showPreviewFrame(StandalonePluginWorkspace pluginWorkspace, URL leftURL, URL rightURL)
      throws MalformedURLException {
    JFrame diffFrame = (JFrame) pluginWorkspace.openDiffFilesApplication(
        pluginWorkspace.getResourceBundle().getMessage("Current_diff"), leftURL,
        pluginWorkspace.getResourceBundle().getMessage("Proposed_changes"),
        PreviewURLHandler.encodeURL(VersionIdentifier.MODIFIED, rightURL.toString()), leftURL, false);
    if (diffFrame != null) {
      PreviewQuitHandler.installQuitHandlers(diffFrame);
    } else {
      // A null frame means no diff window opened, so the registered pages are cleared.
      PreviewURLHandler.setPreviewDetails(null, null);
    }
  }
}
