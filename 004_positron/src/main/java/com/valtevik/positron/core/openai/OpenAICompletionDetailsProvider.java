/*
 * Produces completion suggestions from a remote completion service and runs both the prompt and
 * each returned choice through a moderation endpoint. getSuggestions first wraps the prefix as a
 * Suggestion and sends it to moderation. If it is not flagged, prepareRequest takes the engine
 * from the parameters or the facade default and builds a chat or plain completion POST, whose size
 * checkLimit validates first. The response becomes one Suggestion per choice, optionally split
 * into whitespace tokens, and each is moderated again so flagged ones are dropped. The static
 * checkUnsafeInputSuggestions flag turns both moderation passes off, and authentication, API, IO
 * and server failures are rethrown as CannotComputeCompletionDetailsException.
 */
package com.valtevik.positron.core.openai;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.valtevik.positron.connection.requests.exceptions.InvalidRestApiException;
import com.valtevik.positron.connection.requests.exceptions.NotAuthenticatedException;
import com.valtevik.positron.connection.requests.exceptions.ServerRequestException;
import com.valtevik.positron.core.CannotComputeCompletionDetailsException;
import com.valtevik.positron.core.CompletionDetailsProvider;
import com.valtevik.positron.core.Suggestion;
import com.valtevik.positron.core.openai.json.Engine;
import com.valtevik.positron.core.openai.json.Parameters;
import com.valtevik.positron.plugin.MessagesProvider;
import com.valtevik.positron.plugin.openai.OpenAIFacade;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.execution.StoppedByUserException;
import ro.sync.exml.workspace.api.standalone.proxy.ProxyDetailsProvider;

/**
 * Implementation of {@link CompletionDetailsProvider} interface that uses OpenAI for
 * generating the list of suggestions.
 */
@SuppressWarnings("javadoc")
public class OpenAICompletionDetailsProvider extends OpenAIAPI implements CompletionDetailsProvider {
  
  /**
   * Default completion size, if not specified.
   */
  private static final int DEFAULT_MAX_TOKENS_FOR_COMPLETION = 64;
  /**
   * JSON keys for the request payloads. ENGINE, MAX_TOKENS and STOP are also removed from the
   * converted parameters so they cannot overwrite the values computed here.
   */
  private static final String ENGINE = "engine";
  private static final String STOP = "stop";
  private static final String N = "n";
  private static final String MAX_TOKENS = "max_tokens";
  private static final String PROMPT = "prompt";
  private static final String INPUT = "input";
  private static final String USER = "user";
  private static final String MODEL = "model";

  /**
   * The flag used to check if the suggestion are safe
   * <code>true</code> means the 
   * {@link OpenAICompletionDetailsProvider#getSuggestions(String, Parameters, boolean)} will check if 
   * the suggestions are safe, otherwise no check.
   */
  static boolean checkUnsafeInputSuggestions = true;

  /**
   * Logger for logging
   */
  static final Logger logger = LoggerFactory.getLogger(OpenAICompletionDetailsProvider.class.getName());
  
  /**
   * The facade for OpenAI.
   */
  private OpenAIFacade openAIFacade;

  /**
   * Constructor.
   * 
   * @param openAIFacade The facade for OpenAI.
   * @param proxyProvider The proxy provider.
   */
  public OpenAICompletionDetailsProvider(OpenAIFacade openAIFacade, ProxyDetailsProvider proxyProvider) {
    // Delegates to the full constructor with a fixed default service URL, which becomes the base
    // URL for every endpoint path.
    this(openAIFacade, "https://completions.example", proxyProvider);
  }
  
  /**
   * Constructor.
   * 
   * @param openAIFacade The facade for OpenAI.
   * @param serviceURL The service URL. 
   * @param proxyProvider The proxy provider.
   */
  public OpenAICompletionDetailsProvider(OpenAIFacade openAIFacade, String serviceURL, ProxyDetailsProvider proxyProvider) {
    // The token provider comes from the facade, so the facade must be non-null before super is
    // called.
    super(serviceURL, openAIFacade.getTokenProvider(), proxyProvider);
    this.openAIFacade = openAIFacade;
  }
  
  /* (non-Javadoc)
   * @see com.valtevik.positron.core.CompletionDetailsProvider#getSuggestions(java.lang.String, com.valtevik.positron.core.openai.json.Parameters, boolean)
   */
  @Override
  public List<Suggestion> getSuggestions(
      String prefix, 
      Parameters parameters, 
      boolean splitSuggestionInTokens) throws CannotComputeCompletionDetailsException, StoppedByUserException {

    try {
      List<String> prompt = new ArrayList<>();
      prompt.add(prefix);
      
      // The prefix is wrapped as a one-token Suggestion with score 0 so the prompt goes through
      // the same moderation request as the returned suggestions.
      Suggestion input = new Suggestion(0, prompt);

      // A flagged prompt aborts here, before any completion request is sent.
      if (checkUnsafeInputSuggestions 
          && !isSafeSuggestion(input)) {
        throw new CannotComputeCompletionDetailsException("Content flagged as innapropriate by OpenAI.");
      } else {
        HttpURLConnection request = prepareRequest(prefix, parameters);
        logger.debug("Request is ready, executing.");
        @SuppressWarnings("unchecked")
        List<Suggestion> rawSuggestions = (List<Suggestion>) execute(request, entityContent ->  getCompletionDetailsFromResponse(entityContent, splitSuggestionInTokens));
        
        List<Suggestion> suggestions = null;
        // Each returned suggestion costs one extra moderation request when the check is on.
        if(checkUnsafeInputSuggestions) {
          suggestions = filterUnsafeSuggestions(rawSuggestions);
        } else {
          suggestions = rawSuggestions;
        }
        
        return suggestions;
      }
    } catch (NotAuthenticatedException e) {
      // An authentication failure is reported with a localized message and keeps the original
      // exception as its cause.
      throw new CannotComputeCompletionDetailsException(MessagesProvider.getInstance().getMessage("exception_connection_data_not_valid"), e);
    } catch(InvalidRestApiException e) {
        // The localized message is formatted with the service name, and the original exception is
        // not attached.
        String message = MessagesProvider.getInstance().getMessage("cannot_connect_to_ai_service");
        message = MessageFormat.format(message, PositronRestApiConstants.SERVICE_NAME);
        throw new CannotComputeCompletionDetailsException(message);
    } catch (IOException | ServerRequestException ex) {
      throw new CannotComputeCompletionDetailsException(ex.getMessage(), ex);
    }
  }

  /**
   * Keeps the input order. If every suggestion is flagged the result is an empty list, not an
   * exception.
   */
  private List<Suggestion> filterUnsafeSuggestions(List<Suggestion> rawSuggestions)
      throws IOException, ServerRequestException, StoppedByUserException {
    List<Suggestion> safeSuggestions = new ArrayList<>();
    
    for (Suggestion rawSuggestion : rawSuggestions) {
      if(isSafeSuggestion(rawSuggestion)) {
        safeSuggestions.add(rawSuggestion);
      }
    }
    
    return safeSuggestions;
  }
  
  private boolean isSafeSuggestion(Suggestion suggestion)
      throws IOException, ServerRequestException, StoppedByUserException {
    logger.debug("Checking if suggestion is safe.");

    HttpURLConnection request = prepareContentFilterRequest(suggestion);
    // The moderation response text is passed to isSafeFromResponse, and its boolean result is
    // unboxed.
    return (Boolean) execute(request, this::isSafeFromResponse);
  }
  
  HttpURLConnection prepareContentFilterRequest(Suggestion suggestion)
      throws IOException, ServerRequestException, StoppedByUserException {
    String payload = getContentFilterRequestPayload(suggestion);
    
    checkInterrupted();
    
    HttpURLConnection request = createPostRequest(
        baseUrl + PositronRestApiConstants.MODERATIONS_API, 
        payload,
        true);
    
    return request;
  }

  String getContentFilterRequestPayload(Suggestion suggestion) throws JsonProcessingException {
    Map<String, Object> params = new LinkedHashMap<>();
    // Tokens are joined with single spaces, so ["foo", "bar"] is checked as "foo bar".
    params.put(INPUT, String.join(" ", suggestion.getTokenList()));
    params.put(USER, openAIFacade.getUserID());
    
    String payload = objectMapper.writeValueAsString(params);
    logger.debug("The parameters for content filter {} ", params);
    return payload;
  }
  
  private List<Suggestion> getCompletionDetailsFromResponse(
      String resultString, 
      boolean splitSuggestionInTokens) throws JsonProcessingException {
    logger.debug("Completion response from OpenAI {}", resultString);
    @SuppressWarnings({"unchecked" })
    Map<String, Object> responseMap = objectMapper.readValue(resultString, Map.class);
    debugMap(responseMap);
    
    List<Suggestion> suggestions = new ArrayList<>();
    @SuppressWarnings("unchecked")
    List<HashMap<String, Object>> choices = (List<HashMap<String, Object>>) responseMap.get("choices");
    // A response without choices yields an empty list.
    if(choices != null) {
      for (HashMap<String, Object> choice : choices) {
        String text = (String) choice.get("text");
        if(text == null) {
          // Chat responses carry the text under message.content instead of text, which lets one
          // parser handle both endpoints.
          text = (String) ((HashMap<String, Object>)choice.get("message")).get("content");
        }
        
        List<String> tokens = null;
        if(splitSuggestionInTokens) {
          // With splitting on, "foo bar." becomes ["foo", "bar."]. Otherwise the whole text is one
          // token.
          tokens = getTokens(text);
        } else {
          tokens = new ArrayList<>(1);
          tokens.add(text);
        }
        
        // Every choice gets the same score of 1.
        Suggestion suggestion = new Suggestion(1., tokens);
        suggestions.add(suggestion);
      }
    }
    
    return suggestions;
  }

  boolean isSafeFromResponse(String jsonString) throws JsonProcessingException {
    boolean isSafe = !isFlagged(jsonString);
    logger.debug("Is safe {}", isSafe);
    
    return isSafe;
  }

  /**
   * Checks if the given JSON string is flagged as unsafe
   * @param jsonString The JSON string.
   * @return <code>true</code> if the content is flagged as unsafe in the OpenAI answer.
   * @throws JsonProcessingException
   */
  boolean isFlagged(String jsonString) throws JsonProcessingException {
    logger.debug("Content filter response from OpenAI {}", jsonString);
    
    @SuppressWarnings({"unchecked" })
    Map<String, Object> responseMap = objectMapper.readValue(jsonString, Map.class);
    debugMap(responseMap);
    
    @SuppressWarnings("unchecked")
    Map<String, Object> result = ((List<Map<String, Object>>) responseMap.get("results")).get(0);
    Object flagged = result.get("flagged");
    return flagged != null && (Boolean) flagged;
  }

  private List<String> getTokens(String text) {
    List<String> tokens = new ArrayList<String>();
    // StringTokenizer's default delimiters are space, tab, newline, carriage return and form feed,
    // so runs of whitespace never produce empty tokens.
    StringTokenizer tokenizer = new StringTokenizer(text);
    while(tokenizer.hasMoreElements()) {
      tokens.add(tokenizer.nextToken());
    }
    
    return tokens;
  }

  HttpURLConnection prepareRequest(String prefix, Parameters parameters) throws IOException, CannotComputeCompletionDetailsException, ServerRequestException, StoppedByUserException {
    HttpURLConnection request = null;
    logger.debug("Parameters {}", parameters);
    
    Engine engine = getEngine(parameters);
    logger.debug("Using engine {}", engine);
    
    // Chat engines take a messages array on the chat endpoint, while other engines take a prompt
    // string on the completions endpoint.
    if (engine.isChat()) {
      request = createPostRequest(
          baseUrl + PositronRestApiConstants.CHAT_COMPLETIONS_API, 
          getChatRequestPayload(prefix, parameters, engine),
          true);
      logger.debug("Is a chat engine, using {}", request.getURL());
    } else {
      request = createPostRequest(
          baseUrl + PositronRestApiConstants.COMPLETIONS_API, 
          getRequestPayload(prefix, parameters, engine),
          true);
      logger.debug("Is not a chat engine, using {}", request.getURL());
    }
    
    return request;
  }

  Engine getEngine(Parameters parameters) {
    Engine engine = openAIFacade.getDefaultEngine();
    if(parameters != null) {
      Engine engineFromParam = parameters.getEngine();
      // An engine object without an id is ignored, and the facade default is used instead.
      if(engineFromParam != null && engineFromParam.getId() != null) {
        engine = engineFromParam;
      } else {
        logger.debug("The engine name from the parameters is null. Will use the default one.");
      }
    }
    return engine;
  }

  String getChatRequestPayload(
      String prefix, 
      Parameters parameters, 
      Engine engine)
      throws JsonProcessingException, CannotComputeCompletionDetailsException, StoppedByUserException {
    logger.debug("Preparing request for a ChatGPT model.");
    
    // The capped value is used both in the limit check and in the payload, so the two always
    // agree.
    int maxTokens = getCappedMaxTokens(parameters);
    checkLimit(prefix, maxTokens);
    
    Map<String, Object> params = new LinkedHashMap<>();
    
    Map<String, String> message = new LinkedHashMap<>();
    message.put("role", "user");
    message.put("content", prefix);
    // The prefix is sent as a single user message.
    params.put("messages", new Object[] {message});
    params.put(MODEL, engine.getId());
    params.put(MAX_TOKENS, maxTokens);
    params.put(N, 1);
    params.put(STOP, Arrays.asList("."));
    params.put(USER, openAIFacade.getUserID());
    
    if(parameters != null) {
      checkInterrupted();
      
      @SuppressWarnings("unchecked")
      Map<String, Object> clone = objectMapper.convertValue(parameters, LinkedHashMap.class);
      // MAX_TOKENS and ENGINE are dropped so the capped value and the model id set above win. STOP
      // is not removed here, so a stop entry in the converted parameters replaces the default
      // list.
      clone.remove(MAX_TOKENS);
      clone.remove(ENGINE);
      
      params.putAll(clone);
    }
    debugMap(params);
    
    checkInterrupted();
    String payload = objectMapper.writeValueAsString(params);
    logger.debug("The parameters {} ", params);
    return payload;
  }
  
  String getRequestPayload(
      String prefix, 
      Parameters parameters, 
      Engine engine)
      throws JsonProcessingException, CannotComputeCompletionDetailsException {
    
    int maxTokens = getCappedMaxTokens(parameters);
    checkLimit(prefix, maxTokens);
    
    Map<String, Object> params = new LinkedHashMap<>();
    
    params.put(MODEL, engine.getId());
    params.put(PROMPT, prefix);
    params.put(MAX_TOKENS, maxTokens);
    params.put(N, 1);
    params.put(STOP, Arrays.asList("."));
    params.put(USER, openAIFacade.getUserID());
    
    if(parameters != null) {
      @SuppressWarnings("unchecked")
      Map<String, Object> clone = objectMapper.convertValue(parameters, LinkedHashMap.class);
      clone.remove(MAX_TOKENS);
      clone.remove(ENGINE);
      // Unlike the chat payload, this one also removes STOP, so the default stop list always
      // stays.
      clone.remove(STOP);
      
      params.putAll(clone);
    }
    debugMap(params);
    
    String payload = objectMapper.writeValueAsString(params);
    logger.debug("The parameters {} ", params);
    return payload;
  }

  /**
   * Check the limit of message length.
   * 
   * @param prefix The prefix.
   * @param maxCompletionTokens The max completion tokens. 
   * 
   * @throws CannotComputeCompletionDetailsException If the length of prompt or completions goes over the limit.
   */
  static void checkLimit(String prefix, int maxCompletionTokens)
      throws CannotComputeCompletionDetailsException {
    // The character limit is checked before the token estimate.
    checkIfExceedsMaxTokensLimit(prefix);
    checkTotalNumberOfTokens(prefix, maxCompletionTokens);
  }

  private static void checkIfExceedsMaxTokensLimit(String prefix) throws CannotComputeCompletionDetailsException {
    // A prefix of 10,001 characters fails here, even though its token estimate is only 3,333.
    if(prefix.length() > 10_000) {
      throw new CannotComputeCompletionDetailsException(
          "The number of characters in the prefix is too large for a prompt: " + prefix.length() + " , maximum is: " + 10_000);
    }
  }

  /**
   * Check the total number of tokens.
   * 
   * @param prefix The prefix.
   * @param maxCompletionTokens The max completion tokens. 
   * 
   * @throws CannotComputeCompletionDetailsException If the request total number of tokens goes over the limit.
   */
  static void checkTotalNumberOfTokens(String prefix, int maxCompletionTokens) throws CannotComputeCompletionDetailsException {
    int prefixTokens = getAproximateNumberOfTokens(prefix);
    int completionTokens = maxCompletionTokens;
    int totalTokens = prefixTokens + completionTokens;
    // With the estimate of length / 3, a 10,000-character prefix gives 3,333 tokens, plus a capped
    // 1,024 gives exactly 4,357, which passes because only larger totals fail.
    int max = 4357;
    if(  totalTokens > max) {
      throw new CannotComputeCompletionDetailsException(
          "The number of tokens in the selection is too large. "
              + "(" 
              + prefixTokens + " for prompt, " 
              + completionTokens + " for completion, "
              + max + " maximum allowed" + ")");
    }
  }

  private static int getCappedMaxTokens(Parameters parameters) {
    int completionTokens = DEFAULT_MAX_TOKENS_FOR_COMPLETION;
    if(parameters != null) {
      // When parameters are present, their max tokens value is used as is. Only values above 1,024
      // are lowered, and there is no lower bound.
      completionTokens = parameters.getMaxTokens();
    }

    // For example, a requested 2,000 becomes 1,024, and null parameters give the default of 64.
    if(completionTokens > 1024) {
      logger.debug("Capped the number of completion tokens from {}, to {}", completionTokens, 1024);
      completionTokens = 1024;
    }
    return completionTokens;
  }

  /**
   * Compute an approximate maximum number of tokens to be used.
   * 
   * @param text The text.
   * 
   * @return The approximate number of tokens in the text.
   */
  static int getAproximateNumberOfTokens(String text) {
    // Integer division rounds down, so a 10-character text counts as 3 tokens.
    return text.length() / 3;
  }

}
