package com.valtevik.positron.author.operations;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.positron.core.AICompletionDetailsProvider;
import com.valtevik.positron.core.CannotComputeCompletionDetailsException;
import com.valtevik.positron.core.interactions.DefaultContentInserterForAuthorPage;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.util.DocumentMatcherUtil;
import com.valtevik.positron.plugin.actions.dto.ActionDetailsDTO;
import com.valtevik.positron.plugin.actions.dto.ActionDetailsDTOUtil;
import com.valtevik.positron.plugin.completion.AICompletionProviderFactory;
import com.valtevik.positron.utilities.json.AIActionDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import ro.sync.basic.execution.StoppedByUserException;
import ro.sync.ecss.extensions.api.ArgumentsMap;
import ro.sync.ecss.extensions.api.AuthorOperationException;
import ro.sync.ecss.extensions.api.WebappCompatible;
import ro.sync.ecss.extensions.api.access.AuthorEditorAccess;
import ro.sync.ecss.extensions.api.access.EditingSessionContext;
import ro.sync.ecss.extensions.api.webapp.AuthorDocumentModel;
import ro.sync.ecss.extensions.api.webapp.AuthorOperationWithResult;
import ro.sync.ecss.extensions.api.webapp.WebappRestSafe;
import ro.sync.exml.workspace.api.WorkspaceUtilities;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.editor.documenttype.DocumentTypeInformation;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;

/**
 * Custom operation to get Positron actions.
 *
 */
@WebappRestSafe
@WebappCompatible
public class GetPositronActionsOperation extends AuthorOperationWithResult {

  /**
   * Requests the actions for the editing session and reviewer, then keeps those whose framework
   * matches the document. Results are returned as JSON action descriptors.
   */
  @Override
  public String doOperation(AuthorDocumentModel model, ArgumentsMap args)
      throws IllegalArgumentException, AuthorOperationException {
    EditingSessionContext editingContext = model.getAuthorAccess().getEditorAccess().getEditingContext();
    // The value is null when the context holds no "session-id".
    String sessionId = ((String) editingContext.getAttribute("session-id"));
    // The reviewer author name may be null.
    List<AIActionDetails> aiActions = getActions(sessionId, model.getReviewController().getReviewerAuthorName());
    
    List<ActionDetailsDTO> toRet = filterAndEnrichActions(model, aiActions);
    
    try {
      return new ObjectMapper().writeValueAsString(toRet);
    } catch (JsonProcessingException e) {
      // Serialization failures reach the user only as a translated generic message.
      AuthorOperationException authorOperationException = new AuthorOperationException(Translator.getInstance().getTranslation("Something_went_wrong"));
      authorOperationException.setOperationRejectedOnPurpose(true);
      throw authorOperationException;
    }
  }

  /**
   * Filters and enhances the list of actions based on the provided document model.
   *
   * @param model The author document model.
   * @param aiActions The list of AI action details to be filtered and enhanced.
   * 
   * @return The filtered and enhanced list of actions in the form of ActionDetailsDTOs.
   */
  private static List<ActionDetailsDTO> filterAndEnrichActions(AuthorDocumentModel model,
      List<AIActionDetails> aiActions) {
    AuthorEditorAccess editorAccess = model.getAuthorAccess().getEditorAccess();
    DocumentTypeInformation documentTypeInfo = editorAccess.getDocumentTypeInformation();
    // Empty when the editor has no document type information.
    Optional<String> doctypeName = Optional.ofNullable(documentTypeInfo)
        .map(DocumentTypeInformation::getName)
        .or(Optional::empty);
    
    Optional<String> contentType = Optional.of(model.getWSEditor())
        .map(WSEditor::getContentType)
        .or(Optional::empty);
    
    // Convert to action description.
    WSAuthorEditorPage page = (WSAuthorEditorPage) model.getWSEditor().getCurrentPage();
    // One inserter serves all actions to compute their insertion info.
    DefaultContentInserterForAuthorPage contentInserter = new WebDefaultContentInserter(
            model.getAuthorDocumentController(), page,
            ((WorkspaceUtilities) page.getAuthorAccess().getWorkspaceAccess())::showErrorMessage, null);
    
    // An action is kept when its framework matches either the document type name or the content
    // type. Unmatched actions are never converted.
    List<ActionDetailsDTO> toRet = aiActions.stream()
        // Filter the actions only for the current doc type.
        .filter(actionDetails -> (DocumentMatcherUtil.shouldAddAction(doctypeName, actionDetails.getFramework())
                || DocumentMatcherUtil.shouldAddAction(contentType, actionDetails.getFramework())))
        // Convert to action description.
        .map(ActionDetailsDTOUtil::convertAiActionToActionDTO)
        // Add completion details to the action descriptor.
        .map(t -> ActionDetailsDTOUtil.enhanceDTOWithInsertionInfo(t, contentInserter))
        // Remove invalid actions.
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
    return toRet;
  }

  /**
   * Retrieves a list of AI actions.
   *
   * This method uses the completion details provider created for the provided session ID
   * to fetch a list of AI actions. The actions are then returned to the caller.
   *
   *
   * @param sessionId The session ID used to identify the communication session with the AI service.
   * @param currentWebAuthorUser current web author user, can be null.
   * 
   * @return A List of AIActionDetails representing the actions obtained from the AI service.
   *
   * @throws AuthorOperationException Thrown if the actions cannot be requested,
   *         indicating that the action retrieval operation was rejected on purpose.
   */
  private static List<AIActionDetails> getActions(String sessionId, String currentWebAuthorUser) throws AuthorOperationException {
    List<AIActionDetails> aiActions = new ArrayList<>();
    // A stop by the user is not an error: the list stays empty and an empty JSON array is
    // returned.
    try {
      AICompletionDetailsProvider createAICompletionDetailsProvider = AICompletionProviderFactory.createAICompletionDetailsProvider(sessionId, currentWebAuthorUser);
      List<AIActionDetails> requestActions = createAICompletionDetailsProvider.requestActions();
      aiActions.addAll(requestActions);
    } catch (CannotComputeCompletionDetailsException e) {
      // Rejected on purpose, carrying the cause message.
      AuthorOperationException authorOperationException = new AuthorOperationException(e.getMessage());
      authorOperationException.setOperationRejectedOnPurpose(true);
      throw authorOperationException;
    } catch (StoppedByUserException e) {
      // Nothing.
    }
    return aiActions;
  }

}
