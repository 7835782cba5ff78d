package com.valtevik.positron.core.actions.types;

import com.valtevik.positron.core.AICompletionDetailsProvider;
import com.valtevik.positron.core.actions.MessagePresenter;
import com.valtevik.positron.core.actions.OperationSemaphoreHandler;
import com.valtevik.positron.core.chat.ChatInteractor;
import com.valtevik.positron.core.progress.OperationProgressPresenter;
import com.valtevik.positron.core.util.TextUtils;

import java.awt.event.ActionEvent;
import java.util.Optional;

import ro.sync.basic.contenttypes.ContentTypeChecker;

/**
 * An AI action that inserts a comment into the document, based on the provided context.
 *
 */
public class PositronAIInsertCommentAction extends PositronAIActionBase {
  
  /**
   * The maximum line character length.
   */
  private static final int MAX_LINE_CHARACTER_LENGTH = 95;
  
  /**
   * Constructor.
   * 
   * @param actionInteractor The interactor for the AI action this button executes.
   * @param aiCompletionProvider The provider used to execute the AI completion.
   * @param messagePresenter Presents messages to the user in different components.
   * @param chatInteractor Chat interactor.
   * @param operationSemaphoreHandler Operations semaphore handler used to avoid operations started in parallel.
   * @param statusPanel The current status panel.
   */
  public PositronAIInsertCommentAction(BaseActionInteractor actionInteractor, AICompletionDetailsProvider aiCompletionProvider, MessagePresenter messagePresenter, 
      ChatInteractor chatInteractor, OperationSemaphoreHandler operationSemaphoreHandler, OperationProgressPresenter statusPanel) {
    super(actionInteractor, aiCompletionProvider, messagePresenter, chatInteractor, operationSemaphoreHandler, statusPanel);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // This action always runs in direct mode, so the comment reaches the document.
    super.actionPerformed(true);
  }
  
  @Override
  public void handleSuggestionInternal(String suggestion, int startOffset, int endOffset) {
    // Markdown code fences are stripped before wrapping, so they do not end up inside the comment.
    suggestion = TextUtils.filterMdCodeblockSyntax(suggestion);
    Optional<String> contentType = completionInserter.getContentType();
    
    // Lines are wrapped at 95 characters.
    suggestion = TextUtils.getSplittedText(suggestion, MAX_LINE_CHARACTER_LENGTH, null, enabled);
    // Only XML content types get comment delimiters. Other types receive the plain wrapped text.
    if(contentType.isPresent() && ContentTypeChecker.isXMLContentType(contentType.get())) {
      suggestion = "<!-- " + suggestion + " -->";
    }
    
    completionInserter.insert(startOffset, endOffset, suggestion, details.getInsertModes(), true, false, false);
  }
}
