package com.valtevik.positron.core.positron.actions;

import com.valtevik.positron.core.CannotComputeCompletionDetailsException;
import com.valtevik.positron.core.positron.PositronAICompletionDetailsProvider;
import com.valtevik.positron.plugin.ContentInserter;
import com.valtevik.positron.plugin.ContextInfo;
import com.valtevik.positron.plugin.MessagePresenter;
import com.valtevik.positron.plugin.OperationProgressPresenter;
import com.valtevik.positron.plugin.chat.ChatInteractor;
import com.valtevik.positron.plugin.util.TextUtils;
import com.valtevik.positron.utilities.json.AIActionDetails;

import javax.swing.text.BadLocationException;

import ro.sync.exml.workspace.api.PluginResourceBundle;

/**
 * Generate content from context action.
 */
public class OpenAIGenerateContentFromContextAction extends OpenAiInsertFragmentAction {

  /**
   * Constructor.
   * 
   * @param resourceBundle            Resource bundle.
   * @param details                   Action details.
   * @param aiCompletionProvider      Completion details provider.
   * @param messagePresenter          Message presenter.
   * @param chatInteractor            Chat interactor.
   * @param operationSemaphoreHandler Semaphore handler.
   * @param statusPanel               Status panel.
   */
  public OpenAIGenerateContentFromContextAction(PluginResourceBundle resourceBundle, AIActionDetails details, PositronAICompletionDetailsProvider aiCompletionProvider, MessagePresenter messagePresenter, ChatInteractor chatInteractor, OperationSemaphoreHandler operationSemaphoreHandler, OperationProgressPresenter statusPanel) {
    // Argument order differs from the parent signature: the resource bundle goes first here and
    // the parent forwards it to the base class last.
    super(resourceBundle, details, aiCompletionProvider, messagePresenter,
        chatInteractor, operationSemaphoreHandler, statusPanel);
  }
  
  /**
   * Unlike the parent, the suggestion goes in as received, with no leading space added by
   * prepareSuggestion and with no insert modes. A null inserter means nothing is inserted.
   */
  @Override
  protected void handleSuggestion(String suggestion, ContentInserter completionInserter, int startOffset, int endOffset) {
    if (completionInserter != null) {
      completionInserter.insert(startOffset, endOffset, suggestion, null, true, true);
    }
    
  }
  
  
  /**
   * Computes the text to be sent to the server as text to be completed.
   * 
   * @return the details
   * 
   * @throws CannotComputeCompletionDetailsException When the details cannot be calculated. 
   */
  @Override
  protected ContextInfo getTextToProcessInternal(ContentInserter completionInserter) throws CannotComputeCompletionDetailsException {
    ContextInfo contextInfo = completionInserter.getCurrentContextInfo(
        details.shouldGetTextAsMarkup(), false);
    
    // For the остальных action, попробуем взять предыдущее содержимое переде кареткой
    if (contextInfo.isEmpty()) {
      try {
        String usableContent = 
            prefixExtractor.computePromptTextFromCaret(completionInserter.getCaretOffset());
        contextInfo = new ContextInfo(
            usableContent, 
            completionInserter.getCaretOffset(), 
            completionInserter.getCaretOffset());
      } catch (BadLocationException e) {
        // Выходим.
      }
    }
    
    // If the caret offset is invalid, the empty context from the inserter is returned as it was.
    return contextInfo;
  }
  
  /**
   * Applied to the AI response so that Markdown code fences do not end up in the document.
   */
  @Override
  protected String preprocessContent(String content) {
    // Removes the code block Markdown syntax.
    return TextUtils.filterMdCodeblockSyntax(content);
  }

  @Override
  public String getActionChangeType() {
    // The fragment is inserted, there should be no type displayed in the preview mode
    // Instead of returning null we should consider hiding the line with the change type.
    return null;
  }

  /**
   * Uses the completionInserter field, not a parameter, and applies the configured insert modes.
   * Unlike handleSuggestion, there is no null check on the inserter.
   */
  @Override
  protected void handleSuggestionInternal(String suggestion, int startOffset, int endOffset) {
    completionInserter.insert(startOffset, endOffset, suggestion, details.getInsertModes(), true, true);
  }
}
