package com.valtevik.positron.core.openai.actions;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.positron.core.openai.OpenAICompletionDetailsProvider;
import com.valtevik.positron.core.openai.json.ActionType;
import com.valtevik.positron.core.openai.json.OpenAIActionDetails;
import com.valtevik.positron.plugin.ContentInserter;
import com.valtevik.positron.plugin.MessagePresenter;
import com.valtevik.positron.plugin.OperationProgressPresenter;
import com.valtevik.positron.plugin.PrefixExtractor;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.concurrent.Semaphore;

/**
 * Manages actions configured in JSON file.
 * <p>
 * In case of adding a new action only the JSON should be updated. The required implementation to
 * run that action is determined by the action type.
 */
public class OpenAICompletionActionsManager implements OperationSemaphoreHandler{
  
  /**
   * Logger.
   */
  private static final Logger logger = LoggerFactory.getLogger(OpenAICompletionActionsManager.class.getName());
  
  /**
   * Semaphore that control that only one operation is performed at a time.
   */
  private final Semaphore operationInProgress = new Semaphore(1);

  /**
   * JSON Actions file.
   */
  static final String OPENAI_COMPLETION_ACTIONS_JSON = "openai-completion-actions.json";
  /**
   * The leading "/" makes the path resolve from the classpath root rather than this class's
   * package.
   */
  static final String OPENAI_COMPLETION_ACTIONS_JSON_ABSOLUTE_RESOURCE_PATH = "/open-ai/" + OPENAI_COMPLETION_ACTIONS_JSON;

  /**
   * Supporting location.
   */
  private static final String TARGET_CLASSES = "/target/classes/";
  private static final String SRC_MAIN_RESOURCES = "/src/main/resources/";

  /**
   * All configured actions.
   */
  private List<OpenAIActionBase> completionActions = new ArrayList<>();

  /**
   * Informs users about errors or suggestions.
   */
  private MessagePresenter messagePresenter;

  /**
   * Inserts the suggestion.
   */
  private ContentInserter completionInserter;

  /**
   * Builds the prefix of the request to OpenAI.
   */
  private PrefixExtractor prefixExtractor;

  /**
   * Used to send request to OpenAI in order to get suggestions.
   */
  private OpenAICompletionDetailsProvider aiCompletionProvider;


  /**
   * Present the progress.
   */
  private OperationProgressPresenter operationsStatusPresenter;

  /**
   * Constructor.
   * 
   * @param messagePresenter	    Used for presenting suggestions and/or errors.
   * @param aiCompletionProvider		OpenAI implementation.
   * @param operationsStatusPresenter Present the operation status.
   */
  public OpenAICompletionActionsManager(MessagePresenter messagePresenter,
      OpenAICompletionDetailsProvider aiCompletionProvider, OperationProgressPresenter operationsStatusPresenter) {
    this.messagePresenter = messagePresenter;
    this.aiCompletionProvider = aiCompletionProvider;
    this.operationsStatusPresenter = operationsStatusPresenter;
    // Actions are built once, here. The inserter and extractor are still null at this point, so
    // actions have none until setCompletionImplementation is called.
    refreshInternal();
  }

  /**
   * Read the actions from JSON and instantiates the correct implementation based on the action type.
   */
  private void refreshInternal() {
    logger.debug("Refresh internal.");

    try {
      ObjectMapper objectMapper = new ObjectMapper();

      // The list is cleared before reading, so a read failure leaves no actions at all.
      completionActions.clear();

      List<OpenAIActionDetails> details = readActionsDetails(objectMapper);

      for (OpenAIActionDetails detail : details) {
        OpenAIActionBase completionAction = null;
        // The order of these checks decides the implementation when several flags are set. A new
        // document wins over a report, a report wins over schema-aware insertion, and so on;
        // replace is the fallback.
        if (detail.shouldCreateNewDocument()) {
          // Create a new document with suggestion as content.
          completionAction = new OpenAiCreateDocumentAction(detail, aiCompletionProvider, messagePresenter,
              this, operationsStatusPresenter);
        } else if (detail.shouldPresentReport()) {
          // Generate a report for the used selection.
          completionAction = new OpenAiShowReportAction(detail, aiCompletionProvider, messagePresenter,
              this, operationsStatusPresenter);
        } else if (detail.isInsertingFragmentSchemaAware()) {
          // Insert the suggestion in editor at cursor position.
          completionAction = new OpenAiInsertFragmentAction(detail, aiCompletionProvider, messagePresenter,
              this, operationsStatusPresenter);
        } else if (detail.isInsertingFragmentForLeftSuggestion()) {
          // The suggestion is completing the initial text from left.
          completionAction = new OpenAiInsertFragmentForLeftSuggestionAction(detail, aiCompletionProvider, messagePresenter,
              this, operationsStatusPresenter);
        } else if (ActionType.GENERATE_CONTENT_FROM_CONTEXT == detail.getType()) {
          // Uses the context as prompt if no selection is performed.
          completionAction = new OpenAIGenerateContentFromContextAction(detail, aiCompletionProvider, messagePresenter,
              this, operationsStatusPresenter);
        } else {
          // Replaces the initial selection with the suggestion.
          completionAction = new OpenAiReplaceFragmentAction(detail, aiCompletionProvider, messagePresenter,
              this, operationsStatusPresenter);
        }

        // Both values are null when called from the constructor.
        completionAction.setCompletionImplementation(completionInserter, prefixExtractor);
        completionActions.add(completionAction);
      }

    } catch (IOException e) {
      // A missing or malformed JSON is reported as a status message rather than thrown, leaving
      // the manager with an empty action list.
      messagePresenter.updateMessageStatus(e.getMessage());
    }
  }

  /**
   * Read the JSON containing the actions.
   * 
   * @param objectMapper Maps JSON semantic into objects.
   * @return The list of actions.
   * @throws IOException
   */
  private List<OpenAIActionDetails> readActionsDetails(ObjectMapper objectMapper) throws IOException {
    List<OpenAIActionDetails> list = new ArrayList<>();

    JavaType type = objectMapper.getTypeFactory().constructParametricType(List.class, OpenAIActionDetails.class);
    Optional<URL> actionsJSONFile = getJSONResource();
    if (actionsJSONFile.isPresent()) {
      // A missing resource yields an empty list, not an exception.
      list.addAll(objectMapper.readValue(actionsJSONFile.get(), type));
    }

    return list;
  }

  /**
   * @return The JSON containing the actions.
   * @throws MalformedURLException 
   */
  private Optional<URL> getJSONResource() throws MalformedURLException {
    Optional<URL> resource = Optional.ofNullable(this.getClass().getResource(OPENAI_COMPLETION_ACTIONS_JSON_ABSOLUTE_RESOURCE_PATH));
    if (resource.isPresent()) {
      String res = resource.get().toExternalForm();
      // When the resource URL points into a build output folder, the copy under src/main/resources
      // is read instead. Other URLs are used as found.
      if (res.contains(TARGET_CLASSES)) {
        resource = Optional.of(new URL(res.replace(TARGET_CLASSES, SRC_MAIN_RESOURCES)));
      } 
    } else {
      logger.error("Could not find the JSON file containing the action definitions.");
    }
    return resource;
  }


  /**
   * @return Current actions.
   */
  public List<OpenAIActionBase> getCompletionActions() {
    // Returns a copy, so callers cannot add or remove the managed actions.
    return new ArrayList<OpenAIActionBase>(completionActions);
  }


  /**
   * Sets completion implementation.
   * 
   * @param completionInserter Inserts the suggestions into the editor.
   * @param prefixExtractor Extracts the prompt text from the editor.
   */
  public void setCompletionImplementation(ContentInserter completionInserter, PrefixExtractor prefixExtractor) {

    this.completionInserter = completionInserter;
    this.prefixExtractor = prefixExtractor;

    for (OpenAIActionBase action : completionActions) {
      // Each action may cancel its running page-changing operation when it receives the new
      // inserter.
      action.setCompletionImplementation(completionInserter, prefixExtractor);
    }
  }

  @Override
  public Semaphore getOperationInProgressSemaphore() {
    // One permit is shared by every action this manager creates, so at most one of them runs at a
    // time.
    return operationInProgress;
  }
}
