package com.valtevik.positron.core;

import com.valtevik.positron.api.connector.AIConnectionException;
import com.valtevik.positron.api.connector.dto.CompletionResponse;
import com.valtevik.positron.api.connector.dto.Message;
import com.valtevik.positron.api.connector.dto.SpeechToTextRequest;
import com.valtevik.positron.connector.util.ReactiveUtil;
import com.valtevik.positron.core.actions.loader.AdditionalActionsProvider;
import com.valtevik.positron.core.api.CompletionResponseUtil;
import com.valtevik.positron.core.tools.ToolsExecutionCapability;
import com.valtevik.positron.core.util.TranslateActionsUtil;
import com.valtevik.positron.utilities.exceptions.InvalidMessageException;
import com.valtevik.positron.utilities.json.AIActionDetails;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ro.sync.basic.execution.StoppedByUserException;

/**
 * A completion details provider is something capable to:
 * 
 *  - retrieve completion details;
 *  - retrieve action details;
 *  - able to handle custom tools<br><br>
 */
public abstract class AICompletionDetailsProvider extends ToolsExecutionCapability implements AiCompletionErrorInfoProvider, MessageDelayedEditorVariablesExpander {

  /**
   * Directory that contains built in actions descriptions.
   */
  private static final String BUILTIN_ACTIONS_DIR = "/oxygen-ai-positron-utilities-actions";

  /**
   * @return The built in actions descriptions.
   */
  public List<AIActionDetails> loadBuiltInActions() {
    // Returns an empty list, not null, when the built-in actions directory is not on the
    // classpath.
    List<AIActionDetails> actionDetails = new ArrayList<AIActionDetails>();
    URL builtinActionDirURL = getClass().getResource(BUILTIN_ACTIONS_DIR);
    if(builtinActionDirURL != null) {
      // Subclasses can map the resource URL through resolve before the actions are read from it.
      URL finalBuiltinActionDirURL = resolve(builtinActionDirURL);
      // The provider reads from the resolved folder, which is captured in a final local so the
      // anonymous class can use it.
      AdditionalActionsProvider additionalActionsProvider = new AdditionalActionsProvider() {
        @Override
        protected URL getAdditionalActionsFolder() {
          return finalBuiltinActionDirURL;
        }
      };
      actionDetails.addAll(additionalActionsProvider.getActions());
    }
    
    // Translate them and mark as builtin.
    actionDetails.forEach(action -> {
      // Every loaded action is flagged as built-in and translated in place before the list is
      // returned.
      action.setBuiltinAction(true);
      // Translate the built in action
      TranslateActionsUtil.translate(action);
    });
    
    return actionDetails;
  }
  
  /**
   * Requests the actions this provider offers: by default, the built-in actions.
   * 
   * @return The actions.
   * 
   * @throws CannotComputeCompletionDetailsException When the actions cannot be obtained.
   * @throws StoppedByUserException When the user stopped the request.
   */
  public List<AIActionDetails> requestActions() throws CannotComputeCompletionDetailsException, StoppedByUserException {
    return loadBuiltInActions();
  }
  
  /**
   * Lets subclasses resolve the given URL.
   * 
   * @param url the URL to resolve.
   * @return The URL that can be used to resolve the content.
   */
  public URL resolve(URL url) {
    // By default does nothing, subclasses will implement this.
    return url;
  }
  
  /**
   * 
   * Execute the action indicated by {@link AIActionDetails}. This will compute
   * resuests based on the given parameters 
   * 
   * @param action      Description of the self contained AI action.
   *
   * @param messages    History of the chat.
   * @param parameters  Parameter set retrieved from the UI.
   * @return Action execution result.
   * @throws CannotComputeCompletionDetailsException
   * @throws InvalidMessageException
   * @throws StoppedByUserException 
   */
  public AICompletionResponse executeAction(
      AIActionDetails action, List<Message> messages,
      Map<String, String> parameters)
          throws CannotComputeCompletionDetailsException, InvalidMessageException, StoppedByUserException {
    // This is the blocking variant: it collects the whole stream from executeActionIncremental
    // into a single response.
    AICompletionStreamResponse incrementalStreamResponse = executeActionIncremental(action, messages, parameters);

    // Standard completion events
    CompletionResponse capturedResponse = null;
    try {
      // Blocks until the stream completes or fails.
      capturedResponse = ReactiveUtil.captureChunks(incrementalStreamResponse.getResponseContent());
    } catch (AIConnectionException e) {
      // Connection errors become InvalidUserConfigurationException. The declared checked
      // exceptions pass through unchanged, and anything else is wrapped in
      // CannotComputeCompletionDetailsException.
      throw new InvalidUserConfigurationException(e.getMessage(), e);
    } catch (CannotComputeCompletionDetailsException | InvalidMessageException | StoppedByUserException e) {
      // These were already processed.
      throw e;
    } catch (Exception e) {
      throw new CannotComputeCompletionDetailsException(e.getMessage(), e);
    }

    AICompletionResponse aiResponse = new AICompletionResponse();
    aiResponse.setResponseContent(CompletionResponseUtil.getCompletion(capturedResponse));
    // The structured-response flag is copied from the stream response, not derived from the
    // content.
    aiResponse.setShouldBeStructuredResponse(incrementalStreamResponse.isShouldBeStructuredResponse());

    return aiResponse;
  }
  
  /**
   * Execute the action indicated by {@link AIActionDetails}.
   * 
   * @param aiAction    Description of the self contained AI action.
   *
   * @param chatHistory History of the chat.
   * @param parameters  Parameter set retrieved from the UI.
   * @return Action execution result.
   * @throws CannotComputeCompletionDetailsException
   * @throws InvalidMessageException
   */
  public abstract AICompletionStreamResponse executeActionIncremental(
      AIActionDetails aiAction, List<Message> chatHistory,
      Map<String, String> parameters)
          throws CannotComputeCompletionDetailsException, InvalidMessageException;
  
  
  /**
   * 
   * @return true if the speech to text is available.
   */
  public boolean isEnabledSpeechToText() {
    // Off by default. Subclasses that support speech override this together with
    // convertSpeechToText.
    return false;
  }
  
  /**
   * Call speech to text service, 
   * 
   * @param speechRequest speech to text parameters.
   * 
   * @return the text.
   * @throws AIConnectionException
   */
  public String convertSpeechToText(SpeechToTextRequest speechRequest) throws AIConnectionException {
    // The default implementation always throws.
    throw new AIConnectionException("Speech to text not available");
  }

}
