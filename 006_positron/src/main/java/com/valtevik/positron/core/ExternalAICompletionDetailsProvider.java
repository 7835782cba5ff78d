package com.valtevik.positron.core;

import com.google.common.collect.ImmutableSet;
import com.valtevik.positron.connector.api.AIConnectionException;
import com.valtevik.positron.connector.api.AIConnector;
import com.valtevik.positron.connector.api.AIService;
import com.valtevik.positron.connector.api.HttpClientExtraConfigProvider;
import com.valtevik.positron.core.actions.loader.AdditionalActionsProvider;
import com.valtevik.positron.core.api.CompletionChunk;
import com.valtevik.positron.core.api.CompletionResponse;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.service.PositronServiceUtil;
import com.valtevik.positron.utilities.AIRequestUtil;
import com.valtevik.positron.utilities.action.ActionsUtil;
import com.valtevik.positron.utilities.action.IActionsRepository;
import com.valtevik.positron.utilities.exceptions.InvalidParamException;
import com.valtevik.positron.utilities.exceptions.ModelTokensLimitExcededException;
import com.valtevik.positron.utilities.json.AIActionComplexDetails;
import com.valtevik.positron.utilities.json.AIActionDetails;
import com.valtevik.positron.utilities.json.CompletionRequest;
import com.valtevik.positron.utilities.json.Message;
import com.valtevik.positron.api.connector.dto.ModerationRequest;
import com.valtevik.positron.utilities.json.RoleType;

import io.reactivex.Flowable;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.execution.StoppedByUserException;
import ro.sync.exml.workspace.api.standalone.proxy.ProxyDetailsProvider;

/**
 * The default implementation of {@link AICompletionDetailsProvider}. The AI component is external
 * and requests are done over the internet.
 */
public class ExternalAICompletionDetailsProvider implements AICompletionDetailsProvider {
  
  /**
   * Logging facility.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ExternalAICompletionDetailsProvider.class
      .getName());
  
  
  /**
   * Error code treated as a configuration problem, together with the HTTP status codes below.
   */
  private static final String MS_AZURE_DEPLOYMENT_NOT_FOUND = "DeploymentNotFound";

  // Error codes in the "code" field from the response.
  private static final String OPEN_AI_INVALID_ORGANIZATION = "invalid_organization";
  private static final String OPEN_AI_INVALID_API_KEY = "invalid_api_key";
  private static final String OPEN_AI_INVALID_MODEL = "model_not_found";

  /**
   * List of error codes that indicate that there is a configuration issue.
   */
  private static final Set<String> INVALID_CONNECTION_ERROR_CODES = ImmutableSet.of(
      String.valueOf(HttpURLConnection.HTTP_NOT_FOUND), 
      String.valueOf(HttpURLConnection.HTTP_BAD_METHOD), 
      String.valueOf(HttpURLConnection.HTTP_BAD_GATEWAY),
      String.valueOf(HttpURLConnection.HTTP_INTERNAL_ERROR),
      String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED), 
      MS_AZURE_DEPLOYMENT_NOT_FOUND,
      // OPEN AI error codes.
      OPEN_AI_INVALID_ORGANIZATION, OPEN_AI_INVALID_API_KEY, OPEN_AI_INVALID_MODEL
      );
  
  /**
   * File folder inside 'plugin.jar' where predefined Positron actions are stored.
   */
  private static final String LOCAL_ACTIONS_DIR = "/positron-actions";
  
  /**
   * Connector to the AI service.
   */
  private AIService aiService;
  /**
   * The current AI connector.
   */
  private AIConnector connector;
  
  /**
   * Contains the details of the call to list all actions. Used when the caller requests the 
   * execution of an action.
   */
  private List<AIActionComplexDetails> lastLoadedActionDetails;
  /**
   * Repository containing actions available in a Positron Client jar.
   */
  private IActionsRepository localPositronActionsRepository = new IActionsRepository() {
    
    // Looks up the id among the actions from the last requestActions call. Returns null if none
    // were loaded yet or the id is unknown.
    @Override
    public AIActionComplexDetails searchForActionDetails(String id) {
      AIActionComplexDetails toRet = null;
      
      if(lastLoadedActionDetails != null) {
        toRet = lastLoadedActionDetails
            .stream()
              .filter(actionDetail -> id.equals(actionDetail.getId()))
              .findAny()
              .orElse(null);
      }

      return toRet;
    }
  };



  /**
   * Built once from the proxy details and passed to every service the connectors create.
   */
  private HttpClientExtraConfigProvider httpClientExtraConfigProvider;
  
  /**
   * Constructor.
   * 
   * @param connector The AI connector to use.
   * @param proxyDetailsProvider Provider of the proxy details.
   */
  public ExternalAICompletionDetailsProvider(AIConnector connector, ProxyDetailsProvider proxyDetailsProvider) {
    this.connector = connector;
    this.httpClientExtraConfigProvider = new OxyHttpClientExtraConfigProvider(proxyDetailsProvider);
  }

  
  /**
   * Drops the cached service, so the next request builds one from the new connector.
   */
  public void aiConnectorChanged(AIConnector newConnector) {
    this.connector = newConnector;
    this.aiService = null;
  }
  
  /**
   * Creates an AI service.
   * 
   * @return The previously instantiated AI service if the current one wasn't reset.
   * @throws CannotComputeCompletionDetailsException Problems on AI service allocation.
   */
  private AIService getAiService() throws CannotComputeCompletionDetailsException {
    // Created lazily and kept until aiConnectorChanged resets it.
    if (aiService == null) {
      // Create a new instance.
      try {
        aiService = connector.createAIService(httpClientExtraConfigProvider);
      } catch (Throwable e) {
        // Any creation failure, runtime errors included, is reported as a configuration problem
        // without the original as cause.
        throw new InvalidUserConfigurationException(e.getMessage(), null);
      }
    }
    return aiService;
  }

  @Override
  public List<AIActionDetails> requestActions() throws CannotComputeCompletionDetailsException, StoppedByUserException {
    List<AIActionComplexDetails> actionDetails = new ArrayList<>();
    
    // Null when the directory is not packaged, and then the action list is empty.
    URL url =  getClass().getResource(LOCAL_ACTIONS_DIR);
    if(url != null) {
      AdditionalActionsProvider additionalActionsProvider = new AdditionalActionsProvider() {
        
        @Override
        protected URL getAdditionalActionsFolder() {
          return url;
        }
      };
      
      actionDetails.addAll(additionalActionsProvider.getActions());
    }
    
    // Replaces the cache used by action lookups, even with an empty list.
    this.lastLoadedActionDetails = actionDetails;

    // Returns a separate list; the cached list itself is not exposed.
    return lastLoadedActionDetails.stream().map(AIActionDetails.class::cast).collect(Collectors.toList());
  }

  @Override
  public String executeAction(String actionId, List<Message> messages, Map<String, String> actionParams) throws CannotComputeCompletionDetailsException, StoppedByUserException {
    // Adds the connector's model to the params before the lookup, which receives them.
    expandSpecificParams(actionParams);
    // Calculate the result.
    AIActionComplexDetails actionDetails;
    try {
      actionDetails = ActionsUtil.getActionDetails(actionId, localPositronActionsRepository, actionParams);
    } catch (InvalidParamException e) {
      throw new CannotComputeCompletionDetailsException(e.getMessage());
    }
    return executeActionInternal(actionDetails, messages, actionParams);
  }
  
  
  @Override
  public String executeLocalAction(AIActionComplexDetails actionDetails, List<Message> messages, Map<String, String> actionParams) throws CannotComputeCompletionDetailsException, StoppedByUserException {
    return executeActionInternal(actionDetails, messages, actionParams);
  }
  
  private String executeActionInternal(AIActionComplexDetails actionDetails, List<Message> messages, Map<String, String> actionParams) throws CannotComputeCompletionDetailsException {
    String toRet = "";
    // Repeated here for executeLocalAction callers; a second call writes the same value again.
    expandSpecificParams(actionParams);
    
    // Input is moderated first, so a flagged prompt throws before any completion request is sent.
    try {
      // Calculate prompt and the completion request payload
      moderateInput(messages);
      
      // The engine is swapped before the payload is built, so the request carries the chosen
      // model.
      if (ActionsUtil.shouldUseDefaultEngineInActionDetails(actionParams, actionDetails)) {
        actionDetails = ActionsUtil.changeDefaultEngineInActionDetails(actionParams, actionDetails);
      } 
      

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(
            "Executing local action '{}' from category '{}'...",
            actionDetails.getId(),
            actionDetails.getCategoryId());
      }
          
      // Non-streaming request with topP left unset.
      CompletionRequest completionRequest = AIRequestUtil.getCompletionRequestPayload(messages, actionDetails, actionParams,
          /*topP*/null, /*stream*/false);

      CompletionResponse response = getAiService().getCompletion(completionRequest);

      // Get the response from the first choice.
      toRet = response.getCompletion(0);
      
      // Moderate the output
      moderateOutput(toRet);
      
    } catch (ModelTokensLimitExcededException e) {
      LOGGER.debug(e.getMessage(), e);
      // Reported with the exceeded-characters message instead of the raw one.
      throw new CannotComputeCompletionDetailsException(e.getExceededCharsInfoMessage());
    } catch (AIConnectionException e) {
      LOGGER.debug(e.getMessage(), e);
      // Connection errors become configuration errors, which computeErrorLink may link to the
      // configuration page.
      throw new InvalidUserConfigurationException(e.getMessage(), e);
    }

    return toRet;
  }
  

  /**
   * Moderate the AI response.
   *  
   * @param aiOutput The response of the AI.
   *  
   * @throws AIConnectionException 
   * @throws CannotComputeCompletionDetailsException 
   */
  private void moderateOutput(String aiOutput) throws AIConnectionException, CannotComputeCompletionDetailsException {
    // Runs only when the service requires moderation. A flagged response throws instead of being
    // returned.
    if (getAiService().isRequiringApplyingModeration()) {
      boolean isFlaggedByModeration = getAiService().applyModeration(new ModerationRequest(aiOutput));
      if (isFlaggedByModeration) {
        throw new CannotComputeCompletionDetailsException("Content in the response is considered inappropriate.");
      }
    }	
  }
  
  private void moderateInput(List<Message> messages) throws AIConnectionException, CannotComputeCompletionDetailsException {
    if (getAiService().isRequiringApplyingModeration()) {
      // Only user messages are moderated, one per line, e.g. user messages "a" and "b" give
      // "a\nb\n".
      StringBuilder inputText = new StringBuilder();
      messages.stream().forEach(m -> {
        if (RoleType.USER == m.getRole()) {
          inputText.append(m.getContent()).append("\n");
        }
      });
      boolean isFlaggedByModeration = getAiService().applyModeration(new ModerationRequest(inputText.toString()));
      if (isFlaggedByModeration) {
        throw new CannotComputeCompletionDetailsException("The content in the request is considered inappropriate.");
      }
    }	
  }

  
  @Override
  public Flowable<CompletionChunk> executeActionIncremental(String actionId, List<Message> messages, Map<String, String> actionParams) throws CannotComputeCompletionDetailsException {
    expandSpecificParams(actionParams);
    // Calculate the result.
    AIActionComplexDetails actionDetails;
    try {
      actionDetails = ActionsUtil.getActionDetails(actionId, localPositronActionsRepository, actionParams);
    } catch (InvalidParamException e) {
      throw new CannotComputeCompletionDetailsException(e.getMessage());
    }
    return executeActionIncrementalInternal(actionDetails, messages, actionParams);
  }
  
  @Override
  public Flowable<CompletionChunk> executeLocalActionIncremental(AIActionComplexDetails actionDetails, List<Message> messages, Map<String, String> requestParams) throws CannotComputeCompletionDetailsException  {
    return executeActionIncrementalInternal(actionDetails, messages, requestParams);
  }
  
  /**
   * Allows the execution of requests in streaming mode.
   * 
   * @param actionDetails The action details.
   * @param messages The user prompts.
   * @param requestParams Additional request params.
   */
  private Flowable<CompletionChunk> executeActionIncrementalInternal(AIActionComplexDetails actionDetails, List<Message> messages, Map<String, String> requestParams) throws CannotComputeCompletionDetailsException {
    expandSpecificParams(requestParams);
    try {
      moderateInput(messages);
      
      if (ActionsUtil.shouldUseDefaultEngineInActionDetails(requestParams, actionDetails)) {
        actionDetails = ActionsUtil.changeDefaultEngineInActionDetails(requestParams, actionDetails);
      }

      // The stream flag is true here, unlike the non-streaming path.
      CompletionRequest completionRequest = AIRequestUtil.getCompletionRequestPayload(messages, actionDetails, requestParams, null, true);
  
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Executing local action '{}' from category '{}'...", actionDetails.getId(), actionDetails.getCategoryId());
      }
      
      Flowable<CompletionChunk> completionFlux = getAiService().getCompletionFlux(completionRequest);
      
      // Order matters: moderation may set the moderationFlagged finish reason, which
      // handleFinalFlags then reads.
      if (getAiService().isRequiringApplyingModeration()) {
        completionFlux = moderateFlowableCompletionResponse(completionFlux);
      }
      
      completionFlux = PositronServiceUtil.handleFinalFlags(completionFlux);
      
      // Errors raised while streaming are mapped here. The catch blocks below cover only the setup
      // before this return.
      completionFlux =
          completionFlux.onErrorResumeNext(error -> {
        // I/O errors are reported as configuration problems.
        if (error instanceof IOException) {
          return Flowable.error(new InvalidUserConfigurationException(error.getMessage(), (Exception) error));
        } else {
          return Flowable.error(error);
        }

      });
  
    return completionFlux;
  } catch (ModelTokensLimitExcededException e) {
    LOGGER.debug(e.getMessage(), e);
    throw new CannotComputeCompletionDetailsException(e.getExceededCharsInfoMessage());
  } catch (AIConnectionException e) {
    LOGGER.debug(e.getMessage(), e);
    throw new InvalidUserConfigurationException(e.getMessage(), e);
  }
}

/**
 * Collects the text of every chunk and moderates the whole text once, on a chunk carrying a finish
 * reason other than content_filter.
 */
protected Flowable<CompletionChunk> moderateFlowableCompletionResponse(Flowable<CompletionChunk> completionResponseFlux) {
  
  final StringBuilder allCompletion = new StringBuilder();
  
  return completionResponseFlux
      .doOnNext(chunk -> {
        // Runs before map for the same chunk, so the final chunk's text is part of the moderated
        // text.
        allCompletion.append(chunk.getCompletion(0));
      })
      .map(chunk -> {
        //  Moderate only if needed
        if (chunk.getFinishReason() != null && !"content_filter".equals(chunk.getFinishReason())) {
          try {
            boolean isFlaggedByModeration = getAiService().applyModeration(new ModerationRequest(allCompletion.toString()));
            if (isFlaggedByModeration) {
              // Set as finish reason to use in handleFinalFlags to compute the appropriate final error message
              chunk.setFinishReason("moderationFlagged");
            }
          } catch (Throwable e) {
            // A moderation failure is only logged, and the chunk passes through unflagged.
            LOGGER.error(e.getMessage(), e);
          }
        }
        
        return chunk;
      });
}

  
  /**
   * Expand some value in the parameters map. This involves taking a sub-value from a complex
   * parameter object and then promoting it to the highest level of composite.
   * 
   * @param paramsToExpand The parameters to expand.
   */
  private void expandSpecificParams(Map<String, String> paramsToExpand) {
    // Without a connector the params are left unchanged.
    if(connector != null) {
      Map<String, Object> connectorParams = connector.getResolvedParameters();
      if(connectorParams.containsKey("model_param")) {
        Object defaultEngineModel = connectorParams.get("model_param");
        // Empty and "<Default>" add nothing. For example, model_param "x" sets
        // default.engine.model to "x".
        if(defaultEngineModel instanceof String && !((String) defaultEngineModel).isEmpty() 
            && !"<Default>".equals(defaultEngineModel)) {
          paramsToExpand.put("default.engine.model", (String) defaultEngineModel);
        }
      }
    }
  }
  
  /**
   * Test method
   */
  public String getCurentConnectorIdForTC() {
    return connector.getConnectorId();
  }
  
  @Override
  public Map<String, String> computeErrorLink(Throwable exception) {
    Map<String, String> links = new HashMap<>();
    // Only configuration errors get the action that opens the configuration page.
    if(isConfigurationError(exception)) {
      links.put(
          Translator.getInstance().getTranslation("Review_configuration") + "...", 
          "marker.open.config.page.action");
    }
    
    return links;
  }
  
  /**
   * Search in direct cause and subsequent causes for an error code (if any).
   * 
   * @param exception Exception to investigate.
   * 
   * @return The code contained by the exception, if any.
   */
  private String findErrorCode(Throwable exception) {
    // Walks the cause chain; the first AIConnectionException decides, even if its code is null.
    if (exception != null) {
      if (exception instanceof AIConnectionException) {
        return ((AIConnectionException) exception).getErrorCode();
      }
      return findErrorCode(exception.getCause());
    }
    return null;
  }

  @Override
  public String getHumanReadableErrorMessageToPresent(Throwable t) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(t.getMessage(), t);
    }
    
    // Configuration errors get a message pointing to the configuration; all others use the
    // interface default.
    if(isConfigurationError(t)) {
      return MessageFormat.format(
          Translator.getInstance().getTranslation("Unable_to_connect_ai_service_reason_Check_config"), t.getMessage());
    }

    return AICompletionDetailsProvider.super.getHumanReadableErrorMessageToPresent(t);
  }
  
  /**
   * Check if it is a configuration issue.
   * 
   * @param t Error to check.
   * 
   * @return <code>true</code> if it is a configuration error, <code>false</code> otherwise.
   */
  private boolean isConfigurationError(Throwable t) {
    if(t instanceof InvalidUserConfigurationException) {
      String errorCode = findErrorCode(t);
      // Without any code the error counts as configuration, and with a code only listed ones do,
      // e.g. "401" counts but "429" does not.
      return errorCode == null || INVALID_CONNECTION_ERROR_CODES.contains(errorCode);
    }
    
    return false;
  }

  /**
   * Test method
   */
  public void setLastLoadedActionDetailsForTC(List<AIActionComplexDetails> lastLoadedActionDetails) {
    this.lastLoadedActionDetails = lastLoadedActionDetails;
  }
  
}
