package com.valtevik.positron.core.service;

import com.valtevik.positron.core.CannotComputeCompletionDetailsException;
import com.valtevik.positron.core.InappropriateCompletionException;
import com.valtevik.positron.core.IncompleteCompletionException;
import com.valtevik.positron.core.positron.actions.ActionInteractor;
import com.valtevik.positron.plugin.StatusPresenter;
import com.valtevik.positron.plugin.Translator;
import com.valtevik.positron.plugin.chat.ChatInteractor;
import com.valtevik.positron.utilities.json.Message;
import com.valtevik.positron.utilities.json.RoleType;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.execution.StoppedByUserException;

public class PositronServiceUtil {
  private static final Logger log = LoggerFactory.getLogger(PositronServiceUtil.class);

  private PositronServiceUtil() {

  }

  /**
   * Processes the result of a stream operation for an AI action.
   *
   * @param aiCompletion        The AI completion result.
   * @param exceptions          The list of exceptions encountered during streaming.
   * @param actionInteractor    The interactor for the action.
   * @param chatInteractor      The interactor for the chat.
   * @param statusPresenter The presenter for the status bar. May be null.
   * @return The resulting completion, or an empty string if it should not be used.
   */
  public static String handleStreamResult(
      String aiCompletion,
      List<Throwable> exceptions,
      ActionInteractor actionInteractor,
      ChatInteractor chatInteractor,
      StatusPresenter statusPresenter) {

    String resultedCompletion = aiCompletion;
    if (!aiCompletion.isEmpty()) {
      if (PositronErrorsUtil.hasInappropriateCompletion(exceptions)) {
        log.debug("Resulted content mark as inappropriate");
        chatInteractor.removeCurentResponseChunks();
        resultedCompletion = "";
      } else {
        log.debug("The completion: {}", resultedCompletion);
        boolean isIncomplete = PositronErrorsUtil.hasStreamingIncomplete(exceptions);
        chatInteractor.storeAIAssistantMessage(actionInteractor, new Message(RoleType.ASSISTANT, resultedCompletion), isIncomplete);
        if (isIncomplete) {
          // Incomplete completion is not returned.
          resultedCompletion = "";
        }
      }
    }

    String error = extractErrorMessage(aiCompletion, exceptions);
    if (!error.isEmpty()) {
      // There was an error.
      resultedCompletion = "";
      boolean isCancelled = PositronErrorsUtil.hasStreamingCancelled(exceptions);
      chatInteractor.showMessageForNotSuccessfulAction(error, isCancelled, shouldAllowRetry(exceptions));
      if (statusPresenter != null && !isCancelled){
        statusPresenter.updateMessageStatus(error, true);
      }
    }

    return resultedCompletion;
  }

  /**
   * Checks if the given exceptions allow retrying.
   *
   * @param exceptions The list of exceptions to check.
   * @return True if retrying is allowed, false otherwise.
   */
  private static boolean shouldAllowRetry(List<Throwable> exceptions) {
    boolean isAllowToRetry = false;
    for (Throwable e : exceptions) {
      if (e instanceof CannotComputeCompletionDetailsException && ((CannotComputeCompletionDetailsException) e).isAbleToRetry()) {
        isAllowToRetry = true;
      }
    }
    return isAllowToRetry;
  }
  /**
   * Extracts and returns an error message from the collected exceptions and the assistant response.
   *
   * @param aiCompletion The assistant response.
   * @param exceptions The list of exceptions to process.
   * @return A user-friendly error message.
   */
  private static String extractErrorMessage(String aiCompletion, List<Throwable> exceptions) {
    StringBuilder errorMessage = new StringBuilder();

    for (Throwable e : exceptions) {
      if (e instanceof InterruptedException) {
        log.debug(e.toString(), e);
      } else if (e instanceof StoppedByUserException) {
        log.debug(e.toString(), e);
        errorMessage.append(Translator.getInstance().getTranslation("Action_cancelled"));
      } else if (e instanceof CannotComputeCompletionDetailsException) {
        log.debug(e.toString(), e);
        errorMessage.append(e.getMessage());
      } else if (e instanceof InappropriateCompletionException) {
        errorMessage.append(Translator.getInstance().getTranslation("Resulted_content_inappropriate"));
      } else if (e instanceof IncompleteCompletionException) {
        errorMessage.append(Translator.getInstance().getTranslation("Incomplete_response"));
      } else {
        log.error(e.toString(), e);
        errorMessage.append(e.getMessage());
      }
    }

    // No error message was collected, but no completion was received either.
    if (errorMessage.length() == 0 && aiCompletion.isEmpty()) {
      errorMessage.append(Translator.getInstance().getTranslation("Something_went_wrong"));
      errorMessage.append(" ").append(Translator.getInstance().getTranslation("Please_try_again"));
    }
    return errorMessage.toString();
  }

}
