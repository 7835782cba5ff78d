/*
 * Answers completion, action-list and action-execution requests against the AI service. It builds
 * JSON payloads, sends them through the inherited request helpers and converts the replies. For a
 * completion, the messages first go to the moderation endpoint when the shared static flag is set.
 * The endpoint is then chosen by whether the engine is a chat engine, and the reply is turned into
 * a single trimmed Completion, which is moderated again before it is returned. Actions are listed
 * and run without moderation. Each public method maps InvalidRestApiException to a localized
 * message and I/O or server errors to CannotComputeCompletionDetailsException, while a user stop
 * passes through.
 */
package com.valtevik.positron.core.positron;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.positron.connection.requests.exceptions.InvalidRestApiException;
import com.valtevik.positron.connection.requests.exceptions.ServerRequestException;
import com.valtevik.positron.core.CannotComputeCompletionDetailsException;
import com.valtevik.positron.core.Completion;
import com.valtevik.positron.core.CompletionDetailsProvider;
import com.valtevik.positron.plugin.MessagesProvider;
import com.valtevik.positron.plugin.openai.OpenAIFacade;
import com.valtevik.positron.utilities.AIRequestUtil;
import com.valtevik.positron.utilities.exceptions.TokensLimitExcededException;
import com.valtevik.positron.utilities.json.AIActionDetails;
import com.valtevik.positron.utilities.json.Engine;
import com.valtevik.positron.utilities.json.Message;
import com.valtevik.positron.utilities.json.Parameters;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.execution.StoppedByUserException;
import ro.sync.exml.workspace.api.standalone.proxy.ProxyDetailsProvider;

public class PositronAICompletionDetailsProvider extends PositronAIAPI implements CompletionDetailsProvider {
  
  /**
   * If the prompt and the responses should be checked with the moderation endpoint.
   */
  static boolean checkUnsafeInputSuggestions = true;

  /**
   * Logging facility.
   */
  static final Logger logger = LoggerFactory.getLogger(PositronAICompletionDetailsProvider.class.getName());

  /**
   * The AI facade.
   */
  private OpenAIFacade openAIFacade;

  /**
   * Constructor.
   * 
   * @param openAIFacade
   * @param proxyProvider
   * @param userAgentInfo
   */
  public PositronAICompletionDetailsProvider(OpenAIFacade openAIFacade, ProxyDetailsProvider proxyProvider, UserAgentInfo userAgentInfo) {
    // The token provider is taken from the facade, so the base class refreshes tokens through the
    // object the facade holds. The facade is also kept for the server URL and the user ID, which
    // are read on each request.
    super(openAIFacade.getTokenProvider(), proxyProvider, userAgentInfo);
    this.openAIFacade = openAIFacade;
  }

  @Override
  public Completion getCompletion(List<Message> finalRequestMessages, Parameters parameters)
      throws CannotComputeCompletionDetailsException, StoppedByUserException {
    List<Completion> suggestions;
    try {
      // With the flag on, the input is moderated before anything is sent for completion, and
      // flagged input stops here. A completion then costs three requests: input moderation, the
      // completion itself, and one moderation for the single returned suggestion.
      if (checkUnsafeInputSuggestions && !isSafeSuggestion(finalRequestMessages)) {
        throw new CannotComputeCompletionDetailsException("Content flagged as innapropriate by OpenAI.");
      }

      // prepareRequest already sends the request and reads its status, so an error status surfaces
      // here before execute runs.
      HttpURLConnection request = prepareRequest(finalRequestMessages, parameters);
      logger.debug("Request is ready, executing.");

      // The converter returns the List<Completion> built by getCompletionDetailsFromResponse,
      // which is what makes the unchecked cast hold.
      @SuppressWarnings("unchecked")
      List<Completion> rawSuggestions = (List<Completion>) execute(request, new HttpEntityConvertor() {
        @Override
        public Object convert(String entityContent) throws IOException {
          return getCompletionDetailsFromResponse(entityContent);
        }
      });
      
      if(checkUnsafeInputSuggestions) {
        suggestions = filterUnsafeSuggestions(rawSuggestions);
      } else {
        suggestions = rawSuggestions;
      }
    } catch(InvalidRestApiException e) {
      // The exception is replaced by a localized message naming the service; the original
      // exception is not kept as the cause.
      String message = MessagesProvider.getInstance().getMessage("cannot_connect_to_ai_service");
      message = MessageFormat.format(message, PositronRestApiConstants.SERVICE_NAME);
      throw new CannotComputeCompletionDetailsException(message);
    } catch (IOException | ServerRequestException ex) {
      throw new CannotComputeCompletionDetailsException(ex.getMessage(), ex);
    }
    
    // Null when the single suggestion was filtered out as unsafe.
    return suggestions.isEmpty() ? null : suggestions.get(0);
  }
  
  /**
   * Makes sure that we do not return offensive suggestions.
   * 
   * @param rawSuggestions The list of suggestions.
   * 
   * @return The list of safe suggestions.
   * 
   */
  private List<Completion> filterUnsafeSuggestions(List<Completion> rawSuggestions)
      throws IOException, ServerRequestException, StoppedByUserException {
    // Each suggestion costs its own moderation request. Order is kept, and unsafe suggestions are
    // dropped.
    List<Completion> safeSuggestions = new ArrayList<>();
    for (Completion rawSuggestion : rawSuggestions) {
      if(isSafeSuggestion(rawSuggestion)) {
        safeSuggestions.add(rawSuggestion);
      }
    }
    return safeSuggestions;
  }

  /**
   * Checks with the moderation endpoint if the prompt contains any offensive messages.
   * 
   * @param messages The messages to check.
   * @return <code>true</code> if the messages are safe.
   * @throws IOException
   * @throws StoppedByUserException
   */
  private boolean isSafeSuggestion(List<Message> messages) throws IOException, ServerRequestException, StoppedByUserException {
    logger.debug("Checking if suggestion is safe.");
    String payload = createPayloadForModeration(messages);
    HttpURLConnection request = prepareContentFilterRequest(payload);
    // The boolean comes from AIRequestUtil.isSafeFromResponse applied to the moderation reply; the
    // cast unboxes it.
    return ((boolean) execute(request, AIRequestUtil::isSafeFromResponse));
  }

  /**
   * Checks with the moderation endpoint if the suggestion contains any offensive content.
   * 
   * @param suggestion The suggestion to check.
   * @return <code>true</code> if the suggestion is safe.
   * @throws IOException
   * @throws ServerRequestException
   * @throws StoppedByUserException
   */
  private boolean isSafeSuggestion(Completion suggestion) throws IOException, ServerRequestException, StoppedByUserException {
    logger.debug("Checking if suggestion is safe.");
    String payload = createPayloadForModeration(suggestion);
    HttpURLConnection request = prepareContentFilterRequest(payload);
    return ((boolean) execute(request, AIRequestUtil::isSafeFromResponse));
  }

  /**
   * Prepare the request to send to the moderation endpoint to see if the content is offensive.
   * 
   * @param payload The request body.
   * 
   * @return The Http request.
   * 
   * @throws IOException
   * @throws ServerRequestException
   * @throws StoppedByUserException
   */
  HttpURLConnection prepareContentFilterRequest(String payload) throws IOException, ServerRequestException, StoppedByUserException {
    // A stop is checked before the moderation request is opened, because opening it already sends
    // the payload.
    checkInterrupted();

    return createPostRequest(
        openAIFacade.getServerUrlProvider().getServerUrl() + PositronRestApiConstants.MODERATIONS_API, payload,
        true);
  }

  /**
   * Create the body of the request for the moderations endpoint.
   * 
   * @param messages The messages to check.
   * 
   * @return The payload as json string.
   * 
   * @throws JsonProcessingException
   */
  private String createPayloadForModeration(List<Message> messages) throws JsonProcessingException {
    // The user ID from the facade goes into each moderation payload.
    return AIRequestUtil.getModerationRequestPayload(messages, openAIFacade.getUserID());
  }
  
  /**
   * Create the body of the request for the moderations endpoint.
   * 
   * @param suggestion The message to check.
   * 
   * @return The payload as json string.
   * 
   * @throws JsonProcessingException
   */
  private String createPayloadForModeration(Completion suggestion) throws JsonProcessingException {
    // The suggestion's content parts are joined with single spaces into one text to moderate.
    return AIRequestUtil.getModerationRequestPayload(String.join(" ", suggestion.getContent()), openAIFacade.getUserID());
  }
  
  
  /**
   * Extract the completion from the response.
   * 
   * @param resultString The response as string.
   * 
   * @return The completion.
   * 
   * @throws JsonProcessingException
   */
  private List<Completion> getCompletionDetailsFromResponse(String resultString) throws JsonProcessingException {
    // Always returns a list with exactly one element: the completion text with leading and
    // trailing whitespace removed. For example, "\n\nHello.\n" becomes "Hello.".
    logger.debug("Completion response from OpenAI {}", resultString);
    
    List<Completion> suggestions = new ArrayList<>();
    
    String completion = AIRequestUtil.getCompletionTextFromResponse(resultString);
    
    Completion suggestion = new Completion(completion.trim());
    suggestions.add(suggestion);
    return suggestions;
  }

  /**
   * Create the completion request.
   * 
   * @param finalRequestMessages The messages of the request.
   * @param parameters           The request parameters.
   * 
   * @return The HTTP request.
   * 
   * @throws CannotComputeCompletionDetailsException
   * @throws ServerRequestException
   * @throws StoppedByUserException
   */
  HttpURLConnection prepareRequest(List<Message> finalRequestMessages, Parameters parameters)
      throws IOException, CannotComputeCompletionDetailsException, ServerRequestException, StoppedByUserException {
    logger.debug("Parameters {}", parameters);

    Engine engine = parameters.getEngine();
    logger.debug("Using engine {}", engine);

    String payload;
    // A TokensLimitExcededException from payload building is rethrown as
    // CannotComputeCompletionDetailsException, keeping its message and cause, before any
    // connection is made.
    try {
      payload = AIRequestUtil.getCompletionRequestPayload(finalRequestMessages, parameters,
          openAIFacade.getUserID());
    } catch (TokensLimitExcededException e) {
      throw new CannotComputeCompletionDetailsException(e.getMessage(), e);
    }

    checkInterrupted();

    String requestUrl;
    // Example: with server URL S, a chat engine posts to S + "/api/v1/chat/completions" and any
    // other engine posts to S + "/api/v1/completions".
    if (engine.isChat()) {
      requestUrl = openAIFacade.getServerUrlProvider().getServerUrl() + PositronRestApiConstants.CHAT_COMPLETIONS_API;
      logger.debug("Is a chat engine, using {}", requestUrl);
    } else {
      requestUrl = openAIFacade.getServerUrlProvider().getServerUrl() + PositronRestApiConstants.COMPLETIONS_API;
      logger.debug("Is not a chat engine, using {}", requestUrl);
    }
    
    // Checked again after the URL is built, the last point before the request is sent.
    checkInterrupted();

    return createPostRequest(requestUrl, payload, true);
  }

  @Override
  public Completion executeAction(String actionId, List<Message> messages, Map<String, String> actionParameters) throws CannotComputeCompletionDetailsException, StoppedByUserException {
    // No moderation is done for actions, whatever the flag is set to.
    try {
      String payload = getExecuteActionRequestPayload(actionId, messages, actionParameters);

      String requestUrl = openAIFacade.getServerUrlProvider().getServerUrl() + PositronRestApiConstants.EXEC_ACTION_API;

      HttpURLConnection request = createPostRequest(requestUrl, payload, true);
      logger.debug("Request is ready, executing.");

      // The status has already been read when this check runs, so a stop here discards a reply the
      // server has already started.
      checkInterrupted();

      Completion suggestion = (Completion) execute(request, new HttpEntityConvertor() {
        @Override
        public Object convert(String entityContent) throws IOException {
          // Takes the only element of the one-element list as the action's result.
          return getCompletionDetailsFromResponse(entityContent).get(0);
        }
      });
      return suggestion;
    } catch(InvalidRestApiException e) {
      String message = MessagesProvider.getInstance().getMessage("cannot_connect_to_ai_service");
      message = MessageFormat.format(message, PositronRestApiConstants.SERVICE_NAME);
      throw new CannotComputeCompletionDetailsException(message);
    } catch (StoppedByUserException e) {
      throw e;
    } catch (IOException | ServerRequestException ex) {
      throw new CannotComputeCompletionDetailsException(ex.getMessage(), ex);
    }
  }

  /**
   * The LinkedHashMap fixes the field order as id, messages, parameters. Jackson writes a null
   * actionParameters as "parameters": null.
   */
  private String getExecuteActionRequestPayload(String actionId, List<Message> messages, Map<String, String> actionParameters) throws JsonProcessingException {
    ObjectMapper objectMapper = new ObjectMapper();
    Map<String, Object> bodyParams = new LinkedHashMap<>();
    bodyParams.put("id", actionId);
    bodyParams.put("messages", messages);
    bodyParams.put("parameters", actionParameters);
    return objectMapper.writeValueAsString(bodyParams);
  }

  @Override
  public List<AIActionDetails> requestActions() throws StoppedByUserException, CannotComputeCompletionDetailsException {
    // The result is a fresh ArrayList filled from the parsed reply, so callers can change it.
    List<AIActionDetails> actions = new ArrayList<>();
    try {
      String requestUrl = openAIFacade.getServerUrlProvider().getServerUrl() + PositronRestApiConstants.ACTIONS_API;
      // A GET with no body. As with the POSTs, its status has already been checked when
      // createGetRequest returns.
      HttpURLConnection request = createGetRequest(requestUrl);
      logger.debug("Request is ready, executing.");

      checkInterrupted();

      @SuppressWarnings("unchecked")
      List<AIActionDetails> rez = (List<AIActionDetails>) execute(request, new HttpEntityConvertor() {
        @Override
        public Object convert(String entityContent) throws IOException {
          return getActionsDetailsFromResponse(entityContent);
        }
      });
      actions.addAll(rez);
      return actions;
    } catch(InvalidRestApiException e) {
      String message = MessagesProvider.getInstance().getMessage("cannot_connect_to_ai_service");
      message = MessageFormat.format(message, PositronRestApiConstants.SERVICE_NAME);
      throw new CannotComputeCompletionDetailsException(message);
    } catch (IOException | ServerRequestException ex) {
      throw new CannotComputeCompletionDetailsException(ex.getMessage(), ex);
    }
  }

  private List<AIActionDetails> getActionsDetailsFromResponse(String responseString) throws JsonProcessingException {
    logger.debug("Actions response from OpenAI {}", responseString);
    ObjectMapper objectMapper = new ObjectMapper();
    // The parametric type makes Jackson build AIActionDetails elements rather than maps, and it
    // requires the body to be a top-level JSON array.
    JavaType type = objectMapper.getTypeFactory().constructParametricType(List.class, AIActionDetails.class);
    return objectMapper.readValue(responseString, type);
  }
}
