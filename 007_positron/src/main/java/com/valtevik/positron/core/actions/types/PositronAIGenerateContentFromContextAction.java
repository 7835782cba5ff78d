/*
 * Generates new content from the surrounding context and writes the model's answer over the given
 * offset range, after removing markdown code-block fences from it.
 */
package com.valtevik.positron.core.actions.types;

import com.valtevik.positron.core.AICompletionDetailsProvider;
import com.valtevik.positron.core.actions.OperationSemaphoreHandler;
import com.valtevik.positron.core.actions.MessagePresenter;
import com.valtevik.positron.core.chat.ChatInteractor;
import com.valtevik.positron.core.progress.OperationProgressPresenter;
import com.valtevik.positron.core.util.TextUtils;

/**
 * Template action for generating new content from a context as a completion.
 */
public class PositronAIGenerateContentFromContextAction extends PositronAIActionBase {
	
  /**
   * Constructor.
   */
	public PositronAIGenerateContentFromContextAction(
	    BaseActionInteractor actionInteractor,
	    AICompletionDetailsProvider aiCompletionProvider,
	    MessagePresenter messagePresenter,
	    ChatInteractor chatInteractor,
	    OperationSemaphoreHandler operationSemaphoreHandler,
	    OperationProgressPresenter statusPanel) {
		super(
		    actionInteractor,
		    aiCompletionProvider,
		    messagePresenter,
		    chatInteractor,
		    operationSemaphoreHandler,
		    statusPanel);
	}

  /**
   * Uses the insert modes from the action details, and passes the same three flags for every
   * suggestion, whatever its content.
   */
  @Override
  public void handleSuggestionInternal(String suggestion, int startOffset, int endOffset) {
    // Strip the markdown code block syntax before inserting
    completionInserter.insert(
        startOffset,
        endOffset, 
        TextUtils.filterMdCodeblockSyntax(suggestion),
        details.getInsertModes(),
        true,
        true,
        false
    );
  }
}
