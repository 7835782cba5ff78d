/*
 * Returns the usable content of the current Author selection as a labelled block for the client,
 * or null when there is nothing to return. For a selection whose usable content is "Hello", the
 * result is two newlines, then the line "#Selection#", then "Hello".
 */
package com.valtevik.positron.author.operations;

import com.valtevik.positron.core.aiignore.OperationCancelledByAiIgnoreException;
import com.valtevik.positron.core.interactions.authorpage.OpenAIPrefixExtractorForAuthorPage;
import com.valtevik.positron.utilities.json.InputContext;

import javax.swing.text.BadLocationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.ecss.extensions.api.ArgumentsMap;
import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.ecss.extensions.api.AuthorOperationException;
import ro.sync.ecss.extensions.api.WebappCompatible;
import ro.sync.ecss.extensions.api.webapp.AuthorDocumentModel;
import ro.sync.ecss.extensions.api.webapp.AuthorOperationWithResult;
import ro.sync.ecss.extensions.api.webapp.WebappRestSafe;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;

/**
 * Custom operation to get the currently selected document content.
 *
 */
@WebappRestSafe
@WebappCompatible
public class GetSelectionContextOperation extends AuthorOperationWithResult {

  /**
   * Logger.
   */
  private static final Logger log = LoggerFactory.getLogger(GetSelectionContextOperation.class);

  @Override
  public String doOperation(AuthorDocumentModel model, ArgumentsMap args)
      throws IllegalArgumentException, AuthorOperationException {
    String actionResult = null;
    try {
      // Simulate the action interaction.
      WSAuthorEditorPage page = (WSAuthorEditorPage) model.getWSEditor().getCurrentPage();
      AuthorDocumentController controller = model.getAuthorDocumentController();

      OpenAIPrefixExtractorForAuthorPage prefixExtractor = new OpenAIPrefixExtractorForAuthorPage(controller, page);

      String context = prefixExtractor
          .getCurrentContextInfo(true, InputContext.SELECTION)
          .getUsableContent();

      // Null or whitespace-only content leaves the result null, so the client gets no block rather
      // than an empty header.
      if (context != null && !context.isBlank()) {
        actionResult = new StringBuilder()
            .append("\n\n")
            .append("#Selection#").append('\n')
            .append(context)
            .toString();
      }
    } catch (BadLocationException | OperationCancelledByAiIgnoreException ex) {
      // A BadLocationException or an ai-ignore cancellation is logged and also yields null, the
      // same answer as an empty selection.
      log.error(ex.getMessage(), ex);
    }

    return actionResult;
  }
}
