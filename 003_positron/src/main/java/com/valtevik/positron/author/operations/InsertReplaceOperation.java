/*
 * Applies an AI response to the open Author document as a web-app operation. It reads its
 * arguments, picks an action interactor, and wires that interactor to a content inserter whose
 * error messages go to the workspace. It then hands over the response with the start and end
 * positions looked up for the chat session and lets the interactor apply the change. Highlight
 * attributes shared with RemoveHighlights are attached when the caller requests them.
 */
package com.valtevik.positron.author.operations;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.positron.core.actions.DefaultActionInteractor;
import com.valtevik.positron.core.actions.types.BaseActionInteractor;
import com.valtevik.positron.core.interactions.DefaultContentInserterForAuthorPage;
import com.valtevik.positron.core.interactions.authorpage.OpenAIPrefixExtractorForAuthorPage;
import com.valtevik.positron.plugin.actions.WebActionInteractorFactory;
import com.valtevik.positron.plugin.actions.WebDefaultActionInteractor;
import com.valtevik.positron.utilities.json.AIActionDetails;

import java.util.HashMap;
import java.util.Map;

import javax.swing.text.BadLocationException;

import ro.sync.ecss.extensions.api.ArgumentsMap;
import ro.sync.ecss.extensions.api.AuthorOperationException;
import ro.sync.ecss.extensions.api.WebappCompatible;
import ro.sync.ecss.extensions.api.webapp.AuthorDocumentModel;
import ro.sync.ecss.extensions.api.webapp.AuthorOperationWithResult;
import ro.sync.ecss.extensions.api.webapp.WebappRestSafe;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;

@WebappRestSafe
@WebappCompatible
public class InsertReplaceOperation extends AuthorOperationWithResult {

  /**
   * Constructor.
   */
  public InsertReplaceOperation() {
    // Fills the shared static map on every construction; the keys and values never change, so
    // repeat calls only overwrite them, and the map stays empty until the first instance is built.
    HIGHLIGHTS_ATTRS.put("class", "positron_highlight_BG");
    HIGHLIGHTS_ATTRS.put("type", POSITRON_HIGHLIGHTS_TYPE_ATTR);
  }
  
  /**
   * Value of the "type" highlight attribute; RemoveHighlights compares against it, so changing it
   * here changes which highlights that operation clears.
   */
  public static final String POSITRON_HIGHLIGHTS_TYPE_ATTR = "positronTypeAttribute";
  private static final Map<String, String> HIGHLIGHTS_ATTRS = new HashMap<>();
  
  @Override
  public String doOperation(AuthorDocumentModel model, ArgumentsMap args)
      throws IllegalArgumentException, AuthorOperationException {
    try {
      ObjectMapper mapper = new ObjectMapper();
      // String.valueOf turns a missing argument into the text "null", so an absent flag parses as
      // false with Boolean.valueOf and an absent session id becomes the key "null".
      AIActionDetails details = mapper.readValue(String.valueOf(args.getArgumentValue("actionDetails")), AIActionDetails.class);
      String chatSessionId = String.valueOf(args.getArgumentValue("chatSessionId"));
      String aiResponse = String.valueOf(args.getArgumentValue("aiResponse"));
      boolean forceInsertAtCaret = Boolean.valueOf(String.valueOf(args.getArgumentValue("shouldForceInsertAtCaret")));
      boolean shouldSetHighlights = Boolean.valueOf(String.valueOf(args.getArgumentValue("shouldSetHighlights")));

      BaseActionInteractor interactor;
      // Forcing caret insertion bypasses the factory and always uses the web default interactor;
      // otherwise the factory chooses one from the action details.
      if (forceInsertAtCaret) {
        interactor = new WebDefaultActionInteractor(details);
      } else {
        interactor = (BaseActionInteractor) WebActionInteractorFactory.createActionInteractor(details);
      }
      
      WSAuthorEditorPage page = (WSAuthorEditorPage) model.getWSEditor().getCurrentPage();
      DefaultContentInserterForAuthorPage contentInserter = new WebDefaultContentInserter(
          model.getAuthorDocumentController(),
          page,
          message -> 
              page.getAuthorAccess().getWorkspaceAccess().showErrorMessage(message),
          null);

      // The attribute map is only handed to the inserter when the caller asks for highlights.
      if (shouldSetHighlights)
        contentInserter.setAttributesHighlightsMap(HIGHLIGHTS_ATTRS);
      interactor.setCompletionInserter(contentInserter);
      interactor.setAiInitialSuggestion(aiResponse, 
          ActionPositionsUtil.getStartPosition(model, chatSessionId), 
          ActionPositionsUtil.getEndPosition(model, chatSessionId));
      // Only default interactors receive a prefix extractor, and it is set before
      // applyChangesToDocument so it is in place when the change is applied.
      if (interactor instanceof DefaultActionInteractor) {
        DefaultActionInteractor defaultInteractor = (DefaultActionInteractor)interactor;
        defaultInteractor.setDocumentExtractor(new OpenAIPrefixExtractorForAuthorPage(
            model.getAuthorDocumentController(),
            page));
      }
      interactor.applyChangesToDocument(aiResponse);
      
      return "OK";
    } catch (JsonProcessingException|BadLocationException e) {
      throw new AuthorOperationException(e.getMessage(), e);
    }
  }
  
}
