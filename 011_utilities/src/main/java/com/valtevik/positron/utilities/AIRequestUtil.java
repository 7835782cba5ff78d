package com.valtevik.positron.utilities;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.positron.utilities.exceptions.TokensLimitExcededException;
import com.valtevik.positron.utilities.json.AIActionComplexDetails;
import com.valtevik.positron.utilities.json.Engine;
import com.valtevik.positron.utilities.json.Examples;
import com.valtevik.positron.utilities.json.Message;
import com.valtevik.positron.utilities.json.Parameters;
import com.valtevik.positron.utilities.json.RoleType;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AI API request util.
 *  
 */
public class AIRequestUtil {
  /**
   * Logger for logging.
   */
  private static final Logger logger = LoggerFactory.getLogger(AIRequestUtil.class.getName());

  
  /**
   * File content type.
   */
  public static final String FILE_CONTENT_TYPE = "${fileContentType}";
 
  /**
   * Private constructor.
   */
  private AIRequestUtil() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

  /**
   * Get the complex completion given the configured parameter and an input text.
   * 
   *  {"system", getContext()}
   *  Example 1
   *      {"user", "example input 1"}
   *      {"assistant", "example completion 1"}
   *  Example 2
   *      {"user", "example input 2"}
   *      {"assistant", "example completion 2"}    
   *      {"user", input}
   *      
   * @param inputText The completion input text; the prompt.
   * @param details Complex details.
   * @param parameters The parameters coming from the context.
   * 
   * @return The gathered context.
   */
  public static List<Message> getAggregatedContext(String inputText, AIActionComplexDetails details, Map<String, String> parameters) {
    List<Message> inputMessages = new ArrayList<Message>();
    
    // Assemble the context and substitute system parameters.
    StringBuilder contextBuilder = new StringBuilder();
    if (details.getContext() != null) {
      String context = details.getContext();
      contextBuilder.append(prepareContext(parameters, context));
    }
    // The system message is always added, even with an empty context, so the examples inserted at
    // index 1 land right after it.
    inputMessages.add(new Message(RoleType.SYSTEM, contextBuilder.toString()));
    
    addExamplesMessages(inputMessages, details);
    
    // Add the current input.
    inputMessages.add(new Message(RoleType.USER, inputText));
    
    return inputMessages;
  }

  /**
   * Substitute the parameters context into the main context.
   * 
   * @param parameters The parameters.
   * @param context The main context.
   * 
   * @return  The prepared context from the given parameters.
   */
  static String prepareContext(Map<String, String> parameters, String context) {
    // With null or empty parameters, or a null context, the context is returned unchanged,
    // possibly null.
    if (parameters != null && !parameters.isEmpty() && context != null) {
      Iterator<String> iter = parameters.keySet().iterator();
      while (iter.hasNext()) {
        String paramName = iter.next();
        String paramValue = parameters.get(paramName);
        // A null value still removes its placeholder, replacing it with an empty string.
        if(paramValue == null) {
          paramValue = "";
          logger.error("Parameter {} has null value.", paramName);
        }
        
        // String.replace is literal, not a regex, and replaces every occurrence of the
        // placeholder. Keys are applied in map iteration order, so a value that itself contains
        // "${other}" is expanded only if that key comes later.
        context = context.replace("${" + paramName + "}", paramValue);
      }
    }
    
    return context;
  }

  /**
   * Add the example messages present in the AI action details.
   * Each example is inserted right after the first message, so the last example in the list ends up first.
   * 
   * @param inputMessages The API input.
   * @param details All details.
   */
  private static void addExamplesMessages(List<Message> inputMessages, AIActionComplexDetails details) {
    List<Examples> examples = details.getExamples();
    if (examples != null) {
      for (Examples ex : examples) {
        // Each example is inserted at index 1, assistant first and then user, so every pair reads
        // user-then-assistant and later examples end up before earlier ones. With examples [A, B]
        // the list becomes system, B prompt, B completion, A prompt, A completion. The list must
        // hold at least one message, or add(1, ...) throws IndexOutOfBoundsException.
        inputMessages.add(1, new Message(RoleType.ASSISTANT, ex.getCompletion().trim()));
        inputMessages.add(1, new Message(RoleType.USER, ex.getPrompt().trim()));
      }
    }
  }

  /**
   * Aggregates the context received as a user conversation.
   * 
   * The system context, if not empty, is inserted as the first message of the conversation.
   *  
   * A list of examples are also added, the inputs and the completions, right after the first message,
   *  in the reverse order of the list {@code details.getExamples()}.
   *   
   * @param inputMessages the messages involved in the current conversation.
   * @param details Complex details.
   * @param parameters The parameters coming from the context.
   * 
   * @return The context concatenated to the payload.
   */
  public static List<Message> getAggregatedContext(List<Message> inputMessages, AIActionComplexDetails details, Map<String, String> parameters) {
    StringBuilder contextBuilder =  new StringBuilder();
    // Assemble the context and substitute system parameters..
    if (details.getContext() != null) {
      String context = details.getContext();
      contextBuilder.append(prepareContext(parameters, context));
    }
    
    // Add the system context as the first definition.
    if (!contextBuilder.toString().isEmpty()) {
      // The system message is only inserted when non-empty. Without it, index 1 in
      // addExamplesMessages falls after the first conversation message. The caller's list is
      // modified in place and the same list is returned.
      inputMessages.add(0, new Message(RoleType.SYSTEM, contextBuilder.toString()));
    }
    
    addExamplesMessages(inputMessages, details);

    return inputMessages;
  }
  
  /**
   * Expand the parameters defined into the action 
   * 
   * @param context The action's context in which will be included the parameters
   * @param parameters The defined parameters.
   * 
   * @return The context in which will be included the action parameters.
   */
  public static String expandActionParameters(String context, String[] parameters) {
    if (parameters != null && parameters.length > 0) {
      // MessageFormat treats single quotes as escapes, so an apostrophe is dropped unless doubled.
      // Every unquoted brace must hold an argument index such as {0}, or an
      // IllegalArgumentException is thrown.
      return MessageFormat.format(context, (Object[]) parameters);
    } else {
      return context;
    }
  }

  /**
   * Gets the payload for the "/completion" API request.
   * 
   * @param inputMessages The conversation messages.
   * @param parameters Parameters.
   * @param userId The user identification.
   * @param shouldSetStream Boolean to activate or deactivate the stream mode 
   * 
   * @return The complete payload for the API request.
   * 
   * @throws JsonProcessingException
   * @throws TokensLimitExcededException
   */
  public static String getCompletionRequestPayload(List<Message> inputMessages, Parameters parameters, 
      String userId, boolean shouldSetStream) throws JsonProcessingException, TokensLimitExcededException {
    ObjectMapper objectMapper = new ObjectMapper();

    // The engine may be upgraded to a bigger model here. Its id, not the configured one, is what
    // goes into "model".
    Engine engine = getEngineToUse(inputMessages, parameters);
    Map<String, Object> bodyParams =
        computeCompletionRequestBodyParam(parameters, engine, userId);
    
    // The chat check reads the configured engine, or the default one when none is set. With null
    // parameters the joined "prompt" form is used.
    if (parameters != null && Optional.ofNullable(parameters.getEngine())
        .orElse(OpenAIConstants.DEFAULT_ENGINE).isChat()) {
      bodyParams.put("messages", inputMessages);
    } else {
      // Legacy API simple completion model.
      putSimpleCompletionPromptInParams(inputMessages, bodyParams);
    }
    
    // The "stream" key is left out entirely when streaming is off.
    if(shouldSetStream) {
      bodyParams.put("stream", true);
    }
    
    JSONLoggerUtil.debugMap(null, bodyParams);

    return objectMapper.writeValueAsString(bodyParams);
  }

  /**
   * Obtains the engine to use given the input text and the requested engine (that could be custom).
   * If the messages don't fit the size limit of the requested engine, than the return value is 
   *  a bigger engine. If the operation has no success, a {@link TokensLimitExcededException} is thrown.
   * 
   * @param messages The conversation so far.
   * @param parameters The parameters specifying the engine.
   * 
   * @return The {@link Engine} requested by the parameters or a bigger model given the number of the prompt tokens.
   * 
   * @throws TokensLimitExcededException
   */
  private static Engine getEngineToUse(List<Message> messages,
      Parameters parameters) throws TokensLimitExcededException {

    // The initial engine.
    Engine engine = Optional.ofNullable(parameters)
        .map(Parameters::getEngine)
        .orElse(OpenAIConstants.DEFAULT_ENGINE);

    // Only one upgrade step is tried. If the bigger model still does not fit, the second check's
    // exception propagates.
    try {
      TokensUtil.checkLimit(messages, engine, parameters);
    } catch (TokensLimitExcededException e) {
      engine = TokensUtil.getBiggerMaxTokensModel(engine.getId());

      if (engine == null) {
        throw e;
      } else {
        TokensUtil.checkLimit(messages, engine, parameters);
      }
    }

    return engine;
  }

  /**
   * Joins the contents of the messages, one per line, into the prompt key.
   * 
   * @param inputMessages Input messages.
   * @param bodyParams Current parameters.
   */
  private static void putSimpleCompletionPromptInParams(List<Message> inputMessages,
      Map<String, Object> bodyParams) {

    StringBuilder prompt = new StringBuilder();
    int nuOfMessages = inputMessages.size();
    for (int i = 0; i < nuOfMessages; i++) {
      prompt.append(inputMessages.get(i).getContent());
      // Messages are separated, not terminated, by newlines: ["a", "b"] gives "a\nb".
      if (i < nuOfMessages - 1) {
        prompt.append("\n");
      }
    }

    bodyParams.put("prompt", prompt.toString());
  }

  /**
   * Computes the request parameter for the AI REST API call.
   * 
   * @param parameters The user parameters that should be set (top_p, stop, presence_penalty, etc.)
   * @param engine The engine that to be used.
   * @param userId The user identification.
   * 
   * @return The body request parameters.
   */
  private static Map<String, Object> computeCompletionRequestBodyParam(Parameters parameters,
      Engine engine, String userId) {
    // Insertion order is kept, so n, user and model are serialized first. Keys from the parameters
    // are put last and replace any of these with the same name.
    Map<String, Object> params = new LinkedHashMap<>();

    // If parameters are null set default values.
    if (parameters == null) {
      // Default chat model parameters.
      params.put("n", 1);
      // Add user identifier.
      if (userId != null) {
        params.put("user", userId);
      }
      // Put the model name.
      params.put("model", engine.getId());
    } else {
      params.put("n", 1);
      // Add user identifier.
      if (userId != null) {
        params.put("user", userId);
      }

      // Put the model name.
      params.put("model", engine.getId());
      
      /** Add property definition. */
      ObjectMapper objectMapper = new ObjectMapper();
      // Keys are the Jackson property names of Parameters. Engine and the weight are removed
      // because the model is set separately and the weight is only used for the local token
      // budget.
      Map<String, Object> clone = objectMapper.convertValue(parameters, LinkedHashMap.class);
      // Skip some parameters that are defined manually.
      if(parameters.getMaxTokens() <= 0) {
        clone.remove("max_tokens");
      }
      clone.remove("max_tokens_response_weight");
      clone.remove("engine");
      // This avoids sending "stop": null.
      if (clone.get("stop") == null) {
        clone.remove("stop");
      }
      
      params.putAll(clone);
    }
    return params;
  }
  
  
  /**
   * Gets the payload for the moderation API request.
   * 
   * @param content The input text to send
   * @param userId The user identification.
   * 
   * @return The complete payload for the API request to moderate the input text.
   * 
   * @throws JsonProcessingException
   */
  public static String getModerationRequestPayload(String content, String userId) throws JsonProcessingException {
    ObjectMapper objectMapper = new ObjectMapper();
    Map<String, Object> params = new LinkedHashMap<>();
    params.put("input", content);
    if (userId != null) {
      params.put("user", userId);
    }
    String payload = objectMapper.writeValueAsString(params);

    logger.debug("The parameters for content filter {} ", params);

    return payload;
  }
  
  /**
   * Gets the payload for the moderation API request.
   * 
   * @param messages The messages whose user contents are sent
   * @param userId The user identification.
   * 
   * @return The complete payload for the API request to moderate the input text.
   * 
   * @throws JsonProcessingException
   */
  public static String getModerationRequestPayload(List<Message> messages, String userId) throws JsonProcessingException {
    StringBuilder inputText = new StringBuilder();
    // Only USER contents are sent, each followed by a newline, including the last one.
    messages.stream().forEach(m -> {
      if(RoleType.USER == m.getRole()){
        inputText.append(m.getContent()).append("\n");
      }
    });

    return getModerationRequestPayload(inputText.toString(), userId);
  }

  /**
   * Get the text completions from the AI response.
   *  
   * @param aiResponse The AI response.
   * 
   * @return Return the just the suggestion text content.
   * 
   * @throws JsonProcessingException 
   */
  @SuppressWarnings("unchecked")
  public static String getCompletionTextFromResponse(String aiResponse) throws JsonProcessingException {
    ObjectMapper objectMapper = new ObjectMapper();
    Map<String, Object> responseMap = objectMapper.readValue(aiResponse, Map.class);
    
    JSONLoggerUtil.debugMap(null, responseMap);
    
    String text = "";
    // In a chat API the choices vector contains a single "message"
    //  and in a legacy API completion model the choices vector 
    //  contains a single "text".
    List<HashMap<String, Object>> choices = (List<HashMap<String, Object>>) responseMap.get("choices");
    if(choices != null) {
      // Only the last choice survives the loop. "text" wins over "message.content", and with no
      // choices the result is "".
      for(HashMap<String, Object> choice : choices) {
        text = (String) choice.get("text");
        if(text ==  null) {
          text = (String) ((HashMap<String, Object>) choice.get("message")).get("content");
        }
      } 
    }

    return text;
  }


  /**
   * Get if it is safe from the AI response.
   *  
   * @param aiResponse The AI response.
   * 
   * @return Return "true" if the content is not flagged, "false" otherwise.
   * 
   * @throws JsonProcessingException 
   */
  public static boolean isSafeFromResponse(String aiResponse) throws JsonProcessingException {
    boolean isSafe = !isFlagged(aiResponse);
    
    logger.debug("Is safe {}", isSafe);
    
    return isSafe;
  }
  
  
  /**
   * Get if it is flagged from the AI response.
   *  
   * @param aiResponse The AI response.
   * 
   * @return Return "true" if the content is flagged, "false" otherwise.
   * 
   * @throws JsonProcessingException 
   */
  @SuppressWarnings({ "unchecked" })
  static boolean isFlagged(String aiResponse) throws JsonProcessingException {
    ObjectMapper objectMapper = new ObjectMapper();

    logger.debug("Content filter response from OpenAI {}", aiResponse);

    Map<String, Object> responseMap = objectMapper.readValue(aiResponse, Map.class);
    
    JSONLoggerUtil.debugMap(null, responseMap);
    
    // Only the first moderation result is read.
    Map<String, Object> result = ((List<Map<String, Object>>) responseMap.get("results")).get(0);
    Object flagged = result.get("flagged");
    
    // A missing "flagged" value counts as not flagged.
    return flagged != null && (Boolean) flagged;
  }
  
}
