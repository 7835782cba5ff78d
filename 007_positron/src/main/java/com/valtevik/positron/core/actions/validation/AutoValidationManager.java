package com.valtevik.positron.core.actions.validation;

import com.valtevik.positron.core.chat.ChatInteractor;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.util.ContextExtractorUtil;
import com.valtevik.positron.utilities.functions.InvokeActionHelperProvider;
import com.valtevik.positron.utilities.functions.ValidateContentHelper;
import com.valtevik.positron.utilities.functions.ValidateContentHelperProvider;
import com.valtevik.positron.utilities.functions.ValidationReportConfig;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.io.IOUtil;
import ro.sync.basic.util.URLUtil;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;

/**
 * Manages the automatic validation of AI-generated content and correction when problems are found.
 */
public class AutoValidationManager implements AIContentAppliedListener {
  /**
   * Logger
   */
  private static final Logger logger = LoggerFactory.getLogger(AutoValidationManager.class);
  
  private final ChatInteractor chatInteractor;
  private final ExecutorService executorService;
  /**
   * Holds the most recently submitted validation so the next content application, or shutdown, can
   * cancel it.
   */
  private final AtomicReference<Future<?>> currentValidationTask = new AtomicReference<>();
  
  /**
   * Used to track if the user has continued with a new conversation.
   */
  private String lastValidationContentId;
  
  /**
   * Maximum number of allowed failed validation attempts for one conversation.
   * After 3 failed attempts, further automatic corrections are not performed.
   */
  private final int MAX_FAILED_VALIDATIONS = 3;
  
  /**
   * Keeps track of the message that initiated the validation.
   * Used to check if the corrections are still relevant.
   */
  private String validationMessageId;
  
  /**
   * Constructor
   * 
   * @param chatInteractor The chat interactor to use for displaying validation results
   */
  public AutoValidationManager(ChatInteractor chatInteractor) {
    this.chatInteractor = chatInteractor;
    // A single worker thread runs validations one at a time, in submit order. The thread is a
    // daemon so a pending validation never keeps the JVM alive.
    this.executorService = Executors.newSingleThreadExecutor(r -> {
      Thread thread = new Thread(r, "AutoValidation-Thread");
      thread.setDaemon(true);
      return thread;
    });
  }
  
  /**
   * Called when a specific portion of AI-generated content has been applied to a document,
   * triggering automatic validation if enabled.
   *
   * @param url The URL of the document that was modified
   * @param startOffset The start offset of the content that was replaced
   * @param endOffset The end offset of the content that was replaced
   * @param appliedContent The new content that was applied, used for context during validation
   */
  @Override
  public void aiContentApplied(String url, int startOffset, int endOffset, String appliedContent) {
    if (isAutoValidationEnabled()) {
      // Track this specific validation instance's message context
      lastValidationContentId = chatInteractor.getCurrentMessageContentId();
      
      // Cancelling before submitting keeps at most one validation relevant. cancel(true)
      // interrupts a running task, which surfaces as InterruptedException in the validate methods.
      cancelCurrentValidationTask();
      Future<?> task = executorService.submit(() -> {
        validateContentRange(URLUtil.convertToURL(url), startOffset, endOffset, appliedContent);
      });
      currentValidationTask.set(task);
    }
  }

  /**
   * Called when AI-generated content has been applied to an entire document, triggering 
   * automatic validation if enabled.
   *
   * @param url The URL of the document that was modified
   */
  @Override
  public void aiContentApplied(String url) {
    if (isAutoValidationEnabled()) {
      // Track this specific validation instance's message context
      lastValidationContentId = chatInteractor.getCurrentMessageContentId();
      
      cancelCurrentValidationTask();
      Future<?> task = executorService.submit(() -> {
        validateEntireContent(URLUtil.convertToURL(url));
      });
      currentValidationTask.set(task);
    }
  }

  /**
   * Cancels the currently running validation task, if any.
   * This ensures we don't keep processing validations for outdated content.
   */
  private void cancelCurrentValidationTask() {
    // getAndSet(null) clears the slot, so a task is never cancelled twice from here.
    Future<?> task = currentValidationTask.getAndSet(null);
    if (task != null && !task.isDone() && !task.isCancelled()) {
      task.cancel(true);
    }
  }
  
  /**
   * Checks if automatic content validation is enabled in the plugin options.
   * Validation is enabled by default.
   *
   * @return true if automatic validation should be performed, false otherwise
   */
  public static boolean isAutoValidationEnabled() {
    // Defaults to enabled when there is no workspace, no options storage or no stored option. Any
    // stored value other than "true" (case-insensitive) disables validation.
    PluginWorkspace pluginWorkspace = PluginWorkspaceProvider.getPluginWorkspace();
    if (pluginWorkspace != null) {
      WSOptionsStorage optionsStorage = pluginWorkspace.getOptionsStorage();
      if (optionsStorage != null) {
        return Boolean.parseBoolean(optionsStorage.getOption(
            "oxygen.positron.plugin.auto.validate.ai.content",
            String.valueOf(Boolean.TRUE)));
      }
    }
    return true; // Default value
  }
  
  /**
   * Validates a specific range of content and performs automatic correction if problems are found.
   * 
   * @param url  The URL of the document
   * @param startOffset The start offset of the validated range
   * @param endOffset The end offset of the validated range
   * @param appliedContent The AI-generated content that was applied
   */
  private void validateContentRange(URL url, int startOffset, int endOffset, String appliedContent) {
    ValidateContentHelper validateHelper = ValidateContentHelperProvider.getValidateContentHelper();
    if (validateHelper != null) {
      try {
        // A null result means no workspace was available, so validation is silently skipped.
        String content = getDocumentContent(url);
        if (content != null) {
          // Use the ValidateContentHelper to check for problems
          String validationResult = validateHelper.validate(url, content, startOffset, endOffset,
             ValidationReportConfig.NO_LOCATION_DETAILS);
          
          // If we have problems, automatically try to correct them
          if (validationResult != null && !validationResult.isEmpty() && !validationResult.equals("[]")) {
            // Null, empty and "[]" all count as no problems. For a range, only the applied content
            // is sent for correction, and the offsets are kept so the fix replaces that same
            // range.
            handleValidationProblems(appliedContent, startOffset, endOffset, validationResult, false, null);
          }
        }
      } catch (IOException e) {
        logger.debug("Error validating content range", e);
      } catch (InterruptedException e) {
        // If the task is cancelled, don't bother reporting the exception
        logger.debug("Validation task was cancelled", e);
        // Restores the interrupt flag cleared by the exception so the executor still sees the
        // cancellation.
        Thread.currentThread().interrupt();
      }
    }
  }
  
  /**
   * Validates the entire document content and performs automatic correction if problems are found.
   * 
   * @param url The URL of the document
   */
  private void validateEntireContent(URL url) {
    ValidateContentHelper validateHelper = ValidateContentHelperProvider.getValidateContentHelper();
    if (validateHelper != null) {
      try {
        String content = getDocumentContent(url);
        if (content != null) {
          // Use the ValidateContentHelper to check for problems
          String validationResult = validateHelper.validate(url, content, ValidationReportConfig.NO_RESOURCE_DETAILS);
          
          // If we have problems, automatically try to correct them
          if (validationResult != null && !validationResult.isEmpty() && !validationResult.equals("[]")) {
            // For a whole document, the range is 0..length (for example 0..1200 for 1200 chars).
            // The URL tells showCorrectedDocument which document to replace.
            handleValidationProblems(content, 0, content.length(), validationResult, true, url.toString());
          }
        }
      } catch (IOException e) {
        logger.error("Error validating entire content", e);
      } catch (InterruptedException e) {
        // If the task is cancelled, don't bother reporting the exception
        logger.debug("Validation task was cancelled", e);
        Thread.currentThread().interrupt();
      }
    }
  }
  
  /**
   * Checks if it's still appropriate to display a validation report.
   * If the user has sent a new message after this validation was triggered,
   * we shouldn't display additional messages.
   */
  private boolean canShowValidationReport() {
    // Don't show reports if a request is in progress - this means user is actively interacting
    if (chatInteractor.isRequestBeingProcessed()) {
      // A request in progress always blocks the report, whatever the message IDs say.
      return false;
    }
    
    // Get the current content ID
    String currentContentId = chatInteractor.getCurrentMessageContentId();
    
    // Only show the report if the current message is the same as when validation started
    return lastValidationContentId != null && 
           lastValidationContentId.equals(currentContentId);  
  }
  
  /**
   * Checks if it's still appropriate to apply a correction.
   * If the user has sent a new message after this validation was triggered,
   * we shouldn't apply additional corrections.
   */
  private boolean canProceedWithCorrection() {
    // Don't proceed with corrections if a request is in progress
    if (chatInteractor.isRequestBeingProcessed()) {
      // This compares against validationMessageId, the message shown by showValidationErrors, not
      // the one captured when validation was scheduled.
      return false;
    }
    
    // Get the current content ID
    String currentContentId = chatInteractor.getCurrentMessageContentId();
    
    // Only proceed with corrections if the current message is the same as when validation started
    return validationMessageId != null && 
           validationMessageId.equals(currentContentId);
  }
  
  /**
   * Handles validation problems by displaying them to the user and attempting to
   * automatically fix them if allowed based on validation history.
   *
   * @param content The content to be corrected
   * @param startOffset The start offset of the content being validated
   * @param endOffset The end offset of the content being validated
   * @param validationResult The validation results or error messages
   * @param isEntireDocument Whether the entire document was validated or just a portion
   * @param documentUrl The URL of the document, used when the entire document was validated
   * @throws InterruptedException if the thread is interrupted
   */
  private void handleValidationProblems(
      String content,
      int startOffset,
      int endOffset,
      String validationResult, 
      boolean isEntireDocument,
      String documentUrl) throws InterruptedException {
    
    // First check if we should show the validation report at all
    boolean canShowValidationReport = canShowValidationReport();
    // Nothing is shown or corrected once the user has moved on. A null captured ID also ends here.
    if (!canShowValidationReport) {
      logger.debug("Cannot show validation report - user has continued the conversation");
      return;
    }
    
    // Validation report is allowed, so show it and track the message ID.
    // We need to do this in order to be able to correct the AI content later if needed.
    validationMessageId = chatInteractor.showValidationErrors(validationResult);
    
    // Stop the automatic correction once the maximum number of failed attempts has been reached.
    boolean canValidateAgain = chatInteractor.countTrailingValidationMessages() < MAX_FAILED_VALIDATIONS;
    // With MAX_FAILED_VALIDATIONS = 3, correction stops once 3 trailing validation messages exist.
    // The report above has already been shown by then.
    if (!canValidateAgain) {
      logger.debug("Automatic correction not allowed - the AI has failed to validate 3 times");
      chatInteractor.notifyValidationCorrectionAborted(
          Translator.getInstance().getTranslation("Validation_max_failed_fixes_aborted"));
      return;
    }
    
    // Notified before the AI call because that call blocks this worker thread until a fix is
    // returned.
    chatInteractor.notifyValidationCorrectionInProgress();

    // Ask the AI to fix the reported problems
    try {
      Map<String, Object> params = new HashMap<>();
      params.put("problemDescription", validationResult);
      
      // An InterruptedException from this call propagates to the validate methods, which restore
      // the interrupt flag.
      String result = InvokeActionHelperProvider.getInvokeActionHelper().invokeAction(
          "pseudoaction.quick.fix", null, content, params);
      
      // Make a final check before applying the correction
      if (canProceedWithCorrection()) {
        // Apply the correction - either to the entire document or just a specific range
        if (isEntireDocument) {
          // Reached only if the message returned by showValidationErrors is still current after
          // the AI call returned.
          chatInteractor.showCorrectedDocument(result, documentUrl);
        } else {
          chatInteractor.showCorrectedContentRange(result, startOffset, endOffset);
        }
        // Report successful correction with status flag
        chatInteractor.notifyValidationCorrectionCompleted(true);
      } else {
        logger.debug("Skipping correction application - user has continued the conversation");
        // Log that corrections were aborted because the user has moved to a new conversation
        chatInteractor.notifyValidationCorrectionAborted(Translator.getInstance().getTranslation("Validation_fixes_aborted"));
      }
      
    } catch (IOException e) {
      // Only IOException is reported as a failed correction. An interrupt leaves the in-progress
      // notification unresolved.
      logger.debug("Error during validation correction", e);
      // Report error with status flag
      chatInteractor.notifyValidationCorrectionCompleted(false);
    }
  }
  
  /**
   * Gets the content of a document at the specified URL.
   * 
   * @param url The URL of the document
   * @return The document content as a string, or null if it cannot be retrieved
   * @throws IOException if there is an error reading the document
   */
  String getDocumentContent(URL url) throws IOException {
    // Stays null when no workspace exists; callers treat null as nothing to validate.
    String content = null;
    
    PluginWorkspace pluginWorkspace = PluginWorkspaceProvider.getPluginWorkspace();
    if (pluginWorkspace != null) {
      // An open editor's current content is preferred over reading the resource from its URL.
      WSEditor editorAccess = pluginWorkspace.getEditorAccess(url, PluginWorkspace.MAIN_EDITING_AREA);
      if (editorAccess != null) {
        content = IOUtil.read(editorAccess.createContentReader()).toString();
      } else {
        content = ContextExtractorUtil.readDocumentContent(url);
      }
    }
    
    return content;
  }
  
  /**
   * Shuts down the automatic validation manager, freeing up resources.
   */
  public void shutdown() {
    // Cancel any in-progress validations
    cancelCurrentValidationTask();
    
    // Shutdown the thread pool
    executorService.shutdownNow();
  }
}
