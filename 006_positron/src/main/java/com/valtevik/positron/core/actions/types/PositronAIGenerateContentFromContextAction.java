package com.valtevik.positron.core.actions.types;

import com.valtevik.positron.core.AICompletionDetailsProvider;
import com.valtevik.positron.core.actions.OperationSemaphoreHandler;
import com.valtevik.positron.core.actions.StatusPresenter;
import com.valtevik.positron.core.chat.ChatInteractor;
import com.valtevik.positron.core.interactions.CreditsUsageNotifier;
import com.valtevik.positron.core.progress.OperationProgressPresenter;
import com.valtevik.positron.core.util.TextUtils;

/**
 * Action that generates new content from the current context
 */
public class PositronAIGenerateContentFromContextAction extends PositronAIActionBase {

    /**
     * Constructor
     * 
     * @param actionInteractor                Action interactor
     * @param openAICompletionProvider        OpenAI completion provider
     * @param messagePresenter                Message presenter
     * @param chatInteractor                  Chat interactor
     * @param operationSemaphoreHandler       Operation semaphore handler
     * @param operationProgressPresenterPanel Operation progress presenter panel
     * @param creditsUsageNotifier            Credits usage notifier
     */
    public PositronAIGenerateContentFromContextAction(BaseActionInteractor actionInteractor,
            AICompletionDetailsProvider openAICompletionProvider, StatusPresenter messagePresenter,
            ChatInteractor chatInteractor, OperationSemaphoreHandler operationSemaphoreHandler,
            OperationProgressPresenter operationProgressPresenterPanel, CreditsUsageNotifier creditsUsageNotifier) {
        super(actionInteractor, openAICompletionProvider, messagePresenter, chatInteractor, operationSemaphoreHandler,
                operationProgressPresenterPanel, creditsUsageNotifier);
    }

    /**
     * Overrides the base handling fully, using the insert modes from the action details for the
     * given offsets.
     */
    @Override
    public void handleSuggestionInternal(String suggestion, int startOffset, int endOffset) {
        // Markdown code block syntax is stripped before insertion, so a reply wrapped in a fenced
        // block is inserted without its fence. The base handler is not called, so this insertion
        // is the whole handling.
        this.completionInserter.insert(startOffset, endOffset, TextUtils.filterMdCodeblockSyntax(suggestion), details.getInsertModes(), true, true);
    }
}
