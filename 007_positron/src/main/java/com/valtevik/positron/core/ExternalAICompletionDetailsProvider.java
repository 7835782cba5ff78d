/*
 * Turns AI actions into streamed completions through whichever AI connector is currently
 * installed, and translates their failures into messages and links the user can act on. An
 * incoming action goes through attachment expansion and connector parameter injection, then input
 * moderation, then request building and token validation. After that it is sent as a Flowable,
 * optionally wrapped for tool calls, output moderation and final flags. The AIService is created
 * lazily from the connector and cached until aiConnectorChanged clears it. Failures are wrapped in
 * InvalidUserConfigurationException, and isConfigurationError then checks their error codes to
 * decide whether the user is pointed to the configuration page.
 */
package com.valtevik.positron.core;

import com.google.common.collect.ImmutableSet;
import com.valtevik.positron.api.connector.AIConnectionException;
import com.valtevik.positron.api.connector.AIConnector;
import com.valtevik.positron.api.connector.AIService;
import com.valtevik.positron.api.connector.ProxyConnectionInfo;
import com.valtevik.positron.api.connector.ProxyProvider;
import com.valtevik.positron.api.connector.dto.CompletionChunk;
import com.valtevik.positron.api.connector.dto.CompletionRequest;
import com.valtevik.positron.api.connector.dto.Message;
import com.valtevik.positron.api.connector.dto.ModerationRequest;
import com.valtevik.positron.api.connector.dto.SpeechToTextRequest;
import com.valtevik.positron.connector.api.BuiltInAIConnector;
import com.valtevik.positron.connector.api.HttpClientExtraConfigProvider;
import com.valtevik.positron.connector.openai.OpenAIConnector;
import com.valtevik.positron.connector.util.AIServiceUtil;
import com.valtevik.positron.connector.util.ReactiveUtil;
import com.valtevik.positron.core.api.CompletionResponseUtil;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.responses.ResponseFormatsRepository;
import com.valtevik.positron.core.service.PositronServiceUtil;
import com.valtevik.positron.core.util.attach.MessageAttachmentUtils;
import com.valtevik.positron.utilities.AIRequestUtil;
import com.valtevik.positron.utilities.action.ActionsUtil;
import com.valtevik.positron.utilities.exceptions.InvalidMessageException;
import com.valtevik.positron.utilities.exceptions.ModelTokensLimitExcededException;
import com.valtevik.positron.utilities.functions.IFunctionSignaturesRepository;
import com.valtevik.positron.utilities.json.AIActionDetails;
import com.valtevik.positron.utilities.json.MessageUtil;

import io.reactivex.rxjava3.core.Flowable;

import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.HttpException;

import ro.sync.basic.util.NumberParserUtil;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import ro.sync.exml.workspace.api.standalone.proxy.ProxyDetailsProvider;

/**
 * AICompletionsDetailsProvider for the built-in AI connectors
 */
public class ExternalAICompletionDetailsProvider extends AICompletionDetailsProvider {

  /**
   * The logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ExternalAICompletionDetailsProvider.class.getName());

  /**
   * The message that indicates the deployment is not found in ms azure
   */
  private static final String MS_AZURE_DEPLOYMENT_NOT_FOUND = "DeploymentNotFound";

  /**
   * Open AI error codes
   */
  private static final String OPEN_AI_INVALID_ORGANIZATION = "invalid_organization";
  private static final String OPEN_AI_INVALID_API_KEY = "invalid_api_key";
  private static final String OPEN_AI_INVALID_MODEL = "model_not_found";

  /**
   * Invalid connection errors
   * 
   * 404 - invalid API URL
   * 405 - invalid deployment type
   * 502 - invalid proxy
   * 500 - internal server error
   * 401 - invalid API KEY
   * DeploymentNotFound - invalid Azure endpoint
   * OpenAI invalid errors
   */
  private static final Set<String> INVALID_CONNECTION_ERROR_CODES = ImmutableSet.of(String.valueOf(404),
      String.valueOf(405),
      String.valueOf(502),
      String.valueOf(500), String.valueOf(401),
      MS_AZURE_DEPLOYMENT_NOT_FOUND, OPEN_AI_INVALID_ORGANIZATION, OPEN_AI_INVALID_API_KEY, OPEN_AI_INVALID_MODEL);

  /**
   * The AI service where to send the completion requests.
   */
  private AIService aiService;

  /**
   * Http client extra config provider.
   */
  private HttpClientExtraConfigProvider httpClientExtraConfigProvider;

  /**
   * Built-in AI Connector
   */
  private AIConnector connector;

  /**
   * The function definition repository
   */
  private IFunctionSignaturesRepository functionDefitionsRepository;

  /**
   * The response formats repository.
   */
  private ResponseFormatsRepository responseFormatsRepository;

  /**
   * Shared by the HTTP client config provider and by the ProxyProvider adapter built in
   * getAiService; when it is null, neither of them supplies proxy details.
   */
  private ProxyDetailsProvider proxyDetailsProvider;

  /**
   * Constructor.
   * 
   * @param connector The built-in AI connector that creates the AIService.
   */
  public ExternalAICompletionDetailsProvider(AIConnector connector, ProxyDetailsProvider proxyDetailsProvider) {
    this.proxyDetailsProvider = proxyDetailsProvider;
    // Must be created before aiConnectorChanged runs, because that call hands this provider to
    // built-in connectors.
    this.httpClientExtraConfigProvider = new OxyHttpClientExtraConfigProvider(proxyDetailsProvider);
    aiConnectorChanged(connector);
  }
  
  /**
   * Swaps the active connector and drops the cached service, so the next getAiService call builds
   * a service from the new connector; built-in connectors also receive the shared HTTP config
   * provider here.
   */
  public void aiConnectorChanged(AIConnector connector) {
	this.connector = connector;
	
	if(this.connector instanceof BuiltInAIConnector) {
		((BuiltInAIConnector) this.connector).setHttpClientExtraConfigProvider(this.httpClientExtraConfigProvider);
	}
	
    // Without this reset, requests would keep going to the service created by the previous
    // connector.
    aiService = null;
  }
  

  /**
   * Creates the service once and reuses it until the connector changes; getAiService is called
   * several times per request, and each call returns the same cached instance.
   */
  private AIService getAiService() throws CannotComputeCompletionDetailsException {
    if (aiService == null) {
        try {
          aiService = connector.createAIService(new ProxyProvider() {

            @Override
            public ProxyConnectionInfo getProxyConnectionInfo(URL url) {
              // Adapts the workspace proxy details to the connector's ProxyConnectionInfo type; it
              // returns null when there is no proxy provider or no proxy is configured for the
              // URL.
              ProxyConnectionInfo toRet = null;
              if (proxyDetailsProvider != null) {
                ro.sync.exml.workspace.api.standalone.proxy.ProxyConnectionInfo proxyConnectionInfo =
                    proxyDetailsProvider.getProxyConnectionInfo(url);

                if (proxyConnectionInfo != null) {
                  // Delegates host and port reads to the workspace proxy object each time they are
                  // requested.
                  toRet = new ProxyConnectionInfo() {

                    @Override
                    public int getPort() {
                      return proxyConnectionInfo.getPort();
                    }

                    @Override
                    public String getHost() {
                      return proxyConnectionInfo.getHost();
                    }
                  };
                }
              }
              return toRet;
            }
          }, AIServiceUtil.getAIClientReadTimeout());
        } catch (Throwable e) {
          // Any failure while creating the service, including Errors, becomes a configuration
          // exception with no cause, so findErrorCode finds no code and isConfigurationError
          // classifies it as a configuration problem.
          throw new InvalidUserConfigurationException(e.getMessage(), null);
        }
    }
    return aiService;
  }
  
  /**
   * Overrides the base hook so that tool handling for non-streaming calls does not notify the
   * tools listener.
   */
  protected boolean shouldNotifyToolsListenerWhenHandlingCallsOnNonStreaming() {
    //Disable notifications to listeners on non streaming
    return false;
  }

  /**
   * Generates the payload to send in an completion request corresponding to the action.
   * 
   * @param actionDetails The action details.
   * @param messages The messages to send as part of the payload.
   * @param parameters Parameters specific to the execution of this action.
   * 
   * @return The completion request to send.
   * @throws ModelTokensLimitExcededException The input exceeds the model tokens limit.
   * @throws InvalidMessageException An invalid message.
   */
  private CompletionRequest createCompletionRequest(
      AIActionDetails actionDetails,
      List<Message> messages,
      Map<String, String> parameters) throws ModelTokensLimitExcededException, InvalidMessageException {
    // The action details may be replaced by a variant derived from the parameters, which at this
    // point can include default.engine.model added by expandSpecificParams.
    actionDetails = ActionsUtil.getActionDetailsWithNewEngine(parameters, actionDetails);
    AIRequestUtil.aggregateContextIfNeeded(messages, actionDetails, parameters);

    // The max-token value comes from the options and is -1 when the option is unset or cannot be
    // parsed.
    CompletionRequest completionRequest = AIRequestUtil.getCompletionRequestPayload(messages,
        actionDetails, functionDefitionsRepository, responseFormatsRepository, null, true, getMaxTokenLimitFromOptions());
    // The connector may adjust the payload. OpenAIConnector additionally checks the input length
    // and can throw ModelTokensLimitExcededException, which executeActionIncrementalInternal turns
    // into a user-facing message.
    completionRequest = connector.configureCompletionRequest(completionRequest);
    if (connector instanceof OpenAIConnector) {
      ((OpenAIConnector) connector).validateInputLength(completionRequest, 
          actionDetails.getParameters().getMaxTokens(), actionDetails.getParameters().getMaxTokensWeight());
    }
    return completionRequest;
  }

  /**
   * Call moderation APIs when needed to apply moderation
   * 
   * @throws AIConnectionException errors during applying moderation
   * @throws CannotComputeCompletionDetailsException errors during applying moderation
   */
  private void moderateInput(List<Message> messages) throws AIConnectionException, CannotComputeCompletionDetailsException {
    // Moderation runs only if the service asks for it; when it does, the text content of all the
    // messages is checked in a single moderation call.
    if (getAiService().isRequiringApplyingModeration()) {
      String contentToModerate = AIRequestUtil.extractTextContentForModeration(messages);
      
      boolean isFlaggedByModeration = getAiService().applyModeration(new ModerationRequest(contentToModerate));
      // A flagged input aborts the action before any completion request is sent.
      if (isFlaggedByModeration) {
        throw new CannotComputeCompletionDetailsException("The content in the request is considered inappropriate.");
      }
    }
  }

  @Override
  public AICompletionStreamResponse executeActionIncremental(
		  AIActionDetails actionDetails,
		  List<Message> messages,
		  Map<String, String> parameters) throws CannotComputeCompletionDetailsException, InvalidMessageException {

    // Delegates to the private implementation, which does all the preprocessing and error
    // wrapping.
    return executeActionIncrementalInternal(actionDetails, messages, parameters);
    
  }

  /**
   * Sends a completion request and gets the response as an incremental stream.
   * 
   * @param actionDetails The details about the action
   * @param messages The list of messages
   * @param parameters Parameters specific to the execution of this action.
   * 
   * @return The response stream
   * @throws CannotComputeCompletionDetailsException Error calling AI API
   */
  private AICompletionStreamResponse executeActionIncrementalInternal(
      AIActionDetails actionDetails,
      List<Message> messages,
      Map<String, String> parameters) throws CannotComputeCompletionDetailsException, InvalidMessageException {
    //Expand the message attachments
    messages = expandEditorVariables(messages, actionDetails.getId());
    //Other specific params
    expandSpecificParams(parameters);
    
    // Input moderation runs before the request is built, so flagged content never reaches the
    // token check or the completion call.
    try {

      moderateInput(messages);
      
      // Compute the context aggregation
      CompletionRequest completionRequest = createCompletionRequest(actionDetails, messages, parameters);
      
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(
            "Executing local action '{}' from category '{}'...",
            actionDetails.getId(),
            actionDetails.getCategoryId());
      }

      // Image messages are stripped of their resolution only after the payload is built, so the
      // payload builder still sees the resolution.
      MessageUtil.removeResolutionFromImageMessages(completionRequest.getMessages());
      
      // The service's Flow is bridged to an RxJava Flowable so that the decorators below can be
      // chained onto it.
      Flowable<CompletionChunk> completionFlux = ReactiveUtil.translateFlowToFlowable(getAiService().getCompletionFlux(completionRequest));
      if(getToolsExecutionHandler() != null) {
        // For a follow-up round, the lambda replaces the messages on the same request object with
        // the updated conversation and requests a fresh completion; this mutation is why
        // completionRequest is reused rather than rebuilt.
        completionFlux = (Flowable<CompletionChunk>) getToolsExecutionHandler().handleToolCalls(completionRequest.getMessages(), completionFlux, (updatedMessages) -> {
          completionRequest.setMessages(updatedMessages);
          return ReactiveUtil.translateFlowToFlowable(getAiService().getCompletionFlux(completionRequest));
        });
      }
      
      // Output moderation wraps the flux after tool handling, so it sees whatever chunks the tool
      // handler emits.
      if (getAiService().isRequiringApplyingModeration()) {
        completionFlux = moderateFlowableCompletionResponse(completionFlux);
      }
      
      completionFlux = PositronServiceUtil.handleFinalFlags(completionFlux);
      
      // IOExceptions raised while streaming are reported as configuration problems, keeping the
      // IOException as the cause; any other error passes through unchanged.
      completionFlux = completionFlux.onErrorResumeNext(throwable -> {
        if (throwable instanceof IOException) {
          return Flowable.error(new InvalidUserConfigurationException(throwable.getMessage(), (Exception) throwable));
        }
        return Flowable.error(throwable);
      });
      
      AICompletionStreamResponse aiCompletionStreamResponse = new AICompletionStreamResponse();
      aiCompletionStreamResponse.setResponseContent(completionFlux);
      // The response is marked as structured whenever the request carries a response format.
      aiCompletionStreamResponse.setShouldBeStructuredResponse(completionRequest.getResponseFormat() != null);
	  return aiCompletionStreamResponse;

    } catch(ModelTokensLimitExcededException e) {
	    	LOGGER.debug(e.getMessage(), e);
	    	// Only the excess-info text reaches the user; the full exception is logged at debug
	    	// level.
	    	throw new CannotComputeCompletionDetailsException(e.getExcessInfoMessage());
    } catch (AIConnectionException e) {
      LOGGER.debug(e.getMessage(), e);
      String errorMessage = e.getMessage();
      // When the HTTP status and the error code match an invalid API key, the service message is
      // replaced with a hint about where to find the key.
      if (e.getCause() instanceof HttpException) {
        HttpException httpException = (HttpException) e.getCause();
        if (ReactiveUtil.isInvalidOpenAiApiKey(e.getErrorCode(), httpException.code())) {
          errorMessage = "Incorrect API key provided. You can find your API key at https://platform.openai.com/account/api-keys";
        }
      }
      // The AIConnectionException is kept as the cause, so findErrorCode can later read its error
      // code and match it against INVALID_CONNECTION_ERROR_CODES.
      throw new InvalidUserConfigurationException(errorMessage, e);
    } 
  }

  private Integer getMaxTokenLimitFromOptions() {
	WSOptionsStorage optionsStorage = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
	// The default "-1" is returned when the option is missing; for example, a stored "2048" yields
	// 2048, while an unparsable value is logged and also yields -1.
	String maxDefaultTokens = optionsStorage.getOption("oxygen.positron.plugin.default.max.tokens", "-1");
	Integer maxTokensValue = -1;
	try {
	    maxTokensValue = NumberParserUtil.parseInt(maxDefaultTokens);
	} catch (ro.sync.basic.util.NumberFormatException e) {
	    LOGGER.debug(e.getMessage(), e);
	}
	return maxTokensValue;
  }

  /**
   * Decorator for the completion response flux coming from AI Service that applies moderation.
   * 
   * @param completionResponseFlux The completion response flux to decorate
   * @return The decorated flux
   */
  protected Flowable<CompletionChunk> moderateFlowableCompletionResponse(Flowable<CompletionChunk> completionResponseFlux) {
    // One buffer per decorated flux accumulates the text of every chunk, so the final moderation
    // check covers the whole answer rather than the last piece.
    StringBuilder allCompletion = new StringBuilder();
    
    return completionResponseFlux.doOnNext(chunk -> {
      String completion = CompletionResponseUtil.getCompletion(chunk);
      if (completion != null) {
        allCompletion.append(completion);
      }
    })
    .map(chunk -> {
      // Moderation runs once, on the chunk that carries a finish reason other than content_filter.
      // For example, chunks "Hel" and "lo" followed by finish reason "stop" send "Hello" for
      // moderation. If that text is flagged, the finish reason becomes "moderationFlagged";
      // moderation errors are only logged, and the chunk passes through unchanged.
      String finishReason = CompletionResponseUtil.getFinishReason(chunk);
      if (finishReason != null && !"content_filter".equals(finishReason)) {
        try {
          boolean isFlaggedByModeration = getAiService().applyModeration(new ModerationRequest(allCompletion.toString()));
          if (isFlaggedByModeration) {
            chunk.setFinishReason("moderationFlagged");
          }
        } catch (Throwable e) {
          LOGGER.error(e.getMessage(), e);
        } 
      }
      return chunk;
    });
  }
  
  /**
   * Expand more specific params
   * @param paramsToExpand
   */
  private void expandSpecificParams(Map<String, String> paramsToExpand) {
    // Copies the connector's model_param into the action parameters as default.engine.model, but
    // only when it is a non-empty String other than "<Default>". For example, "m1" is copied,
    // while "" or "<Default>" leaves the map untouched.
    if (connector != null) {
      Map<String, Object> connectorParams = connector.getResolvedParameters();
      if (connectorParams.containsKey("model_param")) {
        Object defaultEngineModel = connectorParams.get("model_param");
        boolean hasDefaultModel = defaultEngineModel instanceof String && !((String) defaultEngineModel).isEmpty() 
            && !"<Default>".equals(defaultEngineModel);
        if (hasDefaultModel) {
          paramsToExpand.put("default.engine.model", (String) defaultEngineModel);
        }
      }
    }
  }
  
  public String getCurentConnectorIdForTC() {
    // Returns the ID of the connector most recently set through the constructor or
    // aiConnectorChanged.
    return connector.getConnectorId();
  }
  
  @Override
  public Map<String, String> computeErrorLink(Throwable exception) {
    Map<String, String> links = new HashMap<>();
    // For configuration errors, a single link is added whose translated label maps to the action
    // that opens the configuration page; every other error gets an empty map.
    if (isConfigurationError(exception)) {
      links.put(Translator.getInstance().getTranslation("Review_configuration") + "...", "marker.open.config.page.action");
    }
    return links;
  }
  
  /**
   * Walks the cause chain and returns the code of the first AIConnectionException it finds, or
   * null if the chain contains none.
   */
  private String findErrorCode(Throwable exception) {
    Throwable e = exception;
    while(e != null) {
      if (e instanceof AIConnectionException) {
        return ((AIConnectionException) e).getErrorCode();
      }
      e = e.getCause();
    }
    return null;
  }
  
  @Override
  public String getHumanReadableErrorMessageToPresent(Throwable t) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(t.getMessage(), t);
    }
    if (isConfigurationError(t)) {
      // The translated hint is a MessageFormat pattern, and the exception message fills its first
      // argument.
      return MessageFormat.format(Translator.getInstance().getTranslation(getConfigurationErrorMessageHintTag()), t.getMessage());
    }
    return super.getHumanReadableErrorMessageToPresent(t);
  }

  /**
   * Subclasses can override this to use a different translation key for the configuration hint.
   */
  protected String getConfigurationErrorMessageHintTag() {
    return "Unable_to_connect_ai_service_reason_Check_config";
  }
  
  /**
   * Only InvalidUserConfigurationException can count as a configuration error. A missing error
   * code counts, and so does any code in the set: for example, "401" matches, while "429" does not
   * and falls back to the generic message.
   */
  private boolean isConfigurationError(Throwable t) {
    if (t instanceof InvalidUserConfigurationException) {
      String errorCode = findErrorCode(t);
      return errorCode == null || INVALID_CONNECTION_ERROR_CODES.contains(errorCode);
    }
    
    return false;
  }
  
  @Override
  public List<Message> expandEditorVariables(List<Message> messages, String actionId) throws CannotComputeCompletionDetailsException  {
    // Only message attachments are expanded here; the expanded list replaces the caller's list in
    // executeActionIncrementalInternal.
    messages = MessageAttachmentUtils.expandAttachments(messages);
    return messages;
  }

  /**
   * Set the response formats repository.
   * 
   * @param responseFormatsRepository The ResponseFormatsRepository.
   */
  public void setResponseFormatsRepository(ResponseFormatsRepository responseFormatsRepository) {
    // Read on every createCompletionRequest call, so it should be set before actions run.
    this.responseFormatsRepository = responseFormatsRepository;
  }
  
  /**
   * Set the function definition repository.
   * 
   * @param functionSignaturesRepository The IActionsFunctionSignaturesRepository.
   */
  public void setFunctionSignaturesRepository(IFunctionSignaturesRepository functionSignaturesRepository) {
    // Passed to the payload builder on every createCompletionRequest call.
    this.functionDefitionsRepository = functionSignaturesRepository;
  }

  @Override
  public boolean isEnabledSpeechToText() {
    try {
      AIService aiService2 = getAiService();
      // Reports false when the service cannot be created, logging the failure instead of
      // propagating it.
      return aiService2 != null? aiService2.isEnabledSpeechToText(): false;
  } catch (CannotComputeCompletionDetailsException e) {
      LOGGER.error(e.getMessage(), e);
  }
    return false;
  }

  @Override
  public String convertSpeechToText(SpeechToTextRequest speechRequest) throws AIConnectionException {
    try {
      return getAiService().convertSpeechToText(speechRequest);
  } catch (CannotComputeCompletionDetailsException e) {
      LOGGER.error(e.getMessage(), e);
      // A failure to create the service is rethrown as an AIConnectionException that carries only
      // the message.
      throw new AIConnectionException(e.getMessage());
  }
  }
}
