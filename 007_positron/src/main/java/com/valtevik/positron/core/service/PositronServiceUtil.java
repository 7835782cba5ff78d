/*
 * Static helpers that turn the outcome of a streamed AI completion into what the chat shows and
 * what the caller gets back. handleStreamResult takes the accumulated text and the exceptions
 * collected while streaming. It stores or clears the assistant message through ChatInteractor.
 * When any exception was recorded, it replaces the result with an empty string and shows a
 * translated error with retry and link options, in the chat and sometimes also in a dialog. The
 * other methods derive parts of that outcome from an exception list: retry permission, a combined
 * message, error codes and the subscription link map. handleFinalFlags works earlier, on the chunk
 * stream itself, turning flagged or incomplete chunks into errors.
 */
package com.valtevik.positron.core.service;

import com.valtevik.positron.api.connector.dto.CompletionChunk;
import com.valtevik.positron.api.connector.dto.Message;
import com.valtevik.positron.api.connector.dto.MessageTextContent;
import com.valtevik.positron.api.connector.dto.RoleType;
import com.valtevik.positron.core.AICompletionDetailsProvider;
import com.valtevik.positron.core.ActionInterruptedByEditorDeselectionException;
import com.valtevik.positron.core.CannotComputeCompletionDetailsException;
import com.valtevik.positron.core.InappropriateCompletionException;
import com.valtevik.positron.core.IncompleteCompletionException;
import com.valtevik.positron.core.actions.ActionInteractor;
import com.valtevik.positron.core.actions.MessagePresenter;
import com.valtevik.positron.core.api.CompletionResponseUtil;
import com.valtevik.positron.core.chat.ChatInteractor;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.tools.RAGDisabledException;
import com.valtevik.positron.utilities.error.ApiErrorCodes;

import io.reactivex.rxjava3.core.Flowable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.execution.StoppedByUserException;

public class PositronServiceUtil {
  
  private static final Logger log = LoggerFactory.getLogger(PositronServiceUtil.class);

  /**
   * Private constructor pentru a împiedica instanțierea.
   */
  private PositronServiceUtil() {
    // Evită instanțierea.
  }

  /**
   * Returns the text the caller should keep as the final completion: the AI-ignore notice when the
   * document was excluded, otherwise the streamed text, or an empty string when the result was
   * inappropriate or incomplete or any exception was recorded. The error branch calls isEmpty on
   * aiCompletion, so it must not be null there.
   */
  public static String handleStreamResult(String aiCompletion, String responseModel, List<Throwable> exceptions, AICompletionDetailsProvider aiCompletionProvider,
      ActionInteractor actionInteractor, ChatInteractor chatInteractor, MessagePresenter statusPresenter) {
    // AI-ignore cancellation short-circuits every later check: the translated notice is shown,
    // stored as the assistant message and returned, and no error dialog is raised.
    if (PositronErrorsUtil.wasCancelledByAiIgnore(exceptions)) {
      String msg = Translator.getInstance().getTranslation("Cannot_execute_action_Document_AI_ignored");
      chatInteractor.showAIAssistantChunkMessage(msg);
      chatInteractor.storeAIAssistantMessage(actionInteractor, responseModel, 
          new Message(RoleType.ASSISTANT, new MessageTextContent(msg)), true);
      return msg;
    }

    String resultedCompletion = aiCompletion;
    // An inappropriate completion is removed from the chat and never stored. Otherwise the text is
    // stored together with whether streaming ended incomplete, and an incomplete result is still
    // blanked for the caller.
    if (PositronErrorsUtil.hasInappropriateCompletion(exceptions)) {
      chatInteractor.clearCurrentResponse();
      resultedCompletion = "";
    } else {
      boolean isIncomplete = PositronErrorsUtil.hasStreamingIncomplete(exceptions);
      chatInteractor.storeAIAssistantMessage(
          actionInteractor, 
          responseModel, 
          new Message(RoleType.ASSISTANT, new MessageTextContent(resultedCompletion)), 
          isIncomplete);
      if (isIncomplete) {
        resultedCompletion = "";
      }
    }

    // Any recorded exception, even one already handled above, empties the return value. Only the
    // first exception supplies the message, the links and the dialog decision.
    if (!exceptions.isEmpty()) {
      resultedCompletion = "";
      Throwable exception = exceptions.get(0);
      if (log.isDebugEnabled()) {
        log.debug(exception.getMessage(), exception);
      }
      String error = aiCompletionProvider.getHumanReadableErrorMessageToPresent(exception);
      // The generic "something went wrong" text replaces a blank provider message only when
      // nothing was streamed and the user did not stop the action. A user stop with no provider
      // message therefore shows nothing.
      if (error.isBlank()
          && aiCompletion.isEmpty()
          && !PositronErrorsUtil.isStoppedByUser(exception)) {
        StringBuilder builder = new StringBuilder();
        builder.append(Translator.getInstance().getTranslation("Something_went_wrong"));
        builder.append(" ").append(Translator.getInstance().getTranslation("Please_try_again"));
        error = builder.toString();
      }
      if (!error.isBlank()) {
        boolean isCancelled = PositronErrorsUtil.hasStreamingCancelled(exceptions);
        Map<String, String> errorLinks = aiCompletionProvider.computeErrorLink(exception);
        chatInteractor.showMessageForNotSuccessfulAction(error, 
                                                         isCancelled, 
                                                         shouldAllowRetry(exceptions), 
                                                         false, 
                                                         errorLinks);
        // The dialog is skipped when there is no presenter, when streaming was cancelled, when the
        // first exception's cause is a RAGDisabledException, or when the action was interrupted by
        // editor deselection. The chat message above is shown in all of these cases.
        if (statusPresenter != null &&
            !isCancelled &&
            !(exception.getCause() instanceof RAGDisabledException) &&
            !(exception instanceof ActionInterruptedByEditorDeselectionException)) {
          statusPresenter.showErrorMessageDialog(error, errorLinks);
        }
      }
    }
    return resultedCompletion;
  }

  /**
   * Retry is offered if at least one CannotComputeCompletionDetailsException in the list allows
   * it. Scanning continues after a match, but the flag never goes back to false. An empty list
   * gives false.
   */
  public static boolean shouldAllowRetry(List<Throwable> exceptions) {
    boolean isAllowToRetry = false;
    for (Throwable e : exceptions) {
      if (e instanceof CannotComputeCompletionDetailsException
          && ((CannotComputeCompletionDetailsException) e).isAbleToRetry()) {
        isAllowToRetry = true;
      }
    }
    return isAllowToRetry;
  }

  /**
   * Joins the text of all exceptions, with one space placed before every entry after the first,
   * even entries that add no text. For example, [StoppedByUserException,
   * InappropriateCompletionException] yields a space followed by the translated
   * inappropriate-content text. Unknown exception types are logged at error level and add their
   * own message.
   */
  public static String extractErrorMessage(String aiCompletion, List<Throwable> exceptions) {
    StringBuilder errorMessage = new StringBuilder();
    boolean hasStoppedByUserException = false;
    for (int i = 0; i < exceptions.size(); i++) {
      Throwable e = exceptions.get(i);
      if (i > 0) {
        errorMessage.append(" ");
      }

      if (e instanceof InterruptedException) {
        log.debug(String.valueOf(e), e);
      } else if (e instanceof StoppedByUserException) {
        log.debug(String.valueOf(e), e);
        hasStoppedByUserException = true;
      } else if (e instanceof CannotComputeCompletionDetailsException) {
        log.debug(String.valueOf(e), e);
        errorMessage.append(e.getMessage());
      } else if (e instanceof InappropriateCompletionException) {
        errorMessage.append(Translator.getInstance().getTranslation("Resulted_content_inappropriate"));
      } else if (e instanceof IncompleteCompletionException) {
        errorMessage.append(Translator.getInstance().getTranslation("Incomplete_response"));
      } else {
        log.error(String.valueOf(e), e);
        errorMessage.append(e.getMessage());
      }
    }

    // The fallback applies only when no exception added any text, nothing was streamed and no user
    // stop was seen. An empty exception list with an empty completion still yields the generic
    // message.
    if (errorMessage.length() == 0 && aiCompletion.isEmpty() && !hasStoppedByUserException) {
      errorMessage.append(Translator.getInstance().getTranslation("Something_went_wrong"));
      errorMessage.append(" ").append(Translator.getInstance().getTranslation("Please_try_again"));
    }
    return errorMessage.toString();
  }

  /**
   * Collects the non-null error codes carried by CannotComputeCompletionDetailsException entries.
   * Other exception types are ignored, and repeated codes collapse in the set.
   */
  public static Set<String> extractPositronErrorCodes(List<Throwable> exceptions) {
    Set<String> errorCodes = new HashSet<>();
    for (int i = 0; i < exceptions.size(); i++) {
      Throwable e = exceptions.get(i);
      if (e instanceof CannotComputeCompletionDetailsException) {
        String positronErrorCode = ((CannotComputeCompletionDetailsException) e).getPositronErrorCode();
        if (positronErrorCode != null) {
          errorCodes.add(positronErrorCode);
        }
      }
    }
    return errorCodes;
  }

  // It is possible that 2 or 3 errors have the same error code.
  // So, we normalize the response by ensuring each button is added only once.
  public static Map<String, String> computeErrorLinks(Set<String> errorCodes, String serverUrl) {
    Map<String, String> links = new HashMap<>();
    
    // Any of these three codes produces one entry, keyed by the translated "Manage
    // subscription..." label and pointing at serverUrl followed by /subscriptions. Because the key
    // is fixed, two or three matching codes still give a single entry. Other codes leave the map
    // empty.
    if (errorCodes.contains(ApiErrorCodes.CREDITS_LIMIT_EXCEEDED.getCode())
        || errorCodes.contains(ApiErrorCodes.NOT_ENOUGH_CREDITS.getCode())
        || errorCodes.contains(ApiErrorCodes.PLAN_EXPIRED.getCode())) {
      links.put(Translator.getInstance().getTranslation("Manage_subscription") + "...", serverUrl + "/subscriptions");
    }
   
    return links;
  }

  /**
   * A blocker cannot be retried and either has no error code or carries bad request, credits limit
   * exceeded or plan expired. NOT_ENOUGH_CREDITS alone does not make it a blocker.
   */
  public static boolean isBlockerCompletionException(CannotComputeCompletionDetailsException exception) {
    return !exception.isAbleToRetry()
        && (exception.getPositronErrorCode() == null
          || ApiErrorCodes.BAD_REQUEST.getCode().equals(exception.getPositronErrorCode())
          || ApiErrorCodes.CREDITS_LIMIT_EXCEEDED.getCode().equals(exception.getPositronErrorCode())
          || ApiErrorCodes.PLAN_EXPIRED.getCode().equals(exception.getPositronErrorCode()));
  }
 
  /**
   * Verify if the completion was blocked by moderation or is incomplete.
   * @param streamChunks A sequence of CompletionChunks.
   * @return The seq of the completion chunks.
   */
  public static <T extends CompletionChunk> Flowable<T> handleFinalFlags(
      Flowable<T> streamChunks) {
    // The check runs as each chunk is consumed. Moderation is tested before incompleteness.
    // Throwing inside map ends the stream with that exception, so neither the offending chunk nor
    // any chunk after it is delivered.
    return streamChunks.map(chunk -> {
      if (CompletionResponseUtil.isFlaggedByModeration(chunk)) {
        throw new InappropriateCompletionException();
      } else if (CompletionResponseUtil.isIncompleteCompletion(chunk)) {
        throw new IncompleteCompletionException();
      }
      return chunk;
    });
  }
}
