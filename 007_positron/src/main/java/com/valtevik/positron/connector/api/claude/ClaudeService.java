package com.valtevik.positron.connector.api.claude;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.positron.api.connector.AIConnectionException;
import com.valtevik.positron.api.connector.AIService;
import com.valtevik.positron.api.connector.dto.AssistantMessage;
import com.valtevik.positron.api.connector.dto.ChatFunctionDTO;
import com.valtevik.positron.api.connector.dto.CompletionChoice;
import com.valtevik.positron.api.connector.dto.CompletionChunk;
import com.valtevik.positron.api.connector.dto.CompletionFunctionCall;
import com.valtevik.positron.api.connector.dto.CompletionMessage;
import com.valtevik.positron.api.connector.dto.CompletionRequest;
import com.valtevik.positron.api.connector.dto.CompletionResponse;
import com.valtevik.positron.api.connector.dto.CompletionToolCall;
import com.valtevik.positron.api.connector.dto.Message;
import com.valtevik.positron.api.connector.dto.MessageContent;
import com.valtevik.positron.api.connector.dto.MessageContentType;
import com.valtevik.positron.api.connector.dto.MessageImageUrlContent;
import com.valtevik.positron.api.connector.dto.MessageTextContent;
import com.valtevik.positron.api.connector.dto.ModerationRequest;
import com.valtevik.positron.api.connector.dto.Pair;
import com.valtevik.positron.api.connector.dto.RoleType;
import com.valtevik.positron.api.connector.dto.Tool;
import com.valtevik.positron.api.connector.dto.ToolCallResponseMessage;
import com.valtevik.positron.connector.api.HttpClientExtraConfigProvider;
import com.valtevik.positron.connector.openai.HeadersQueryInterceptor;
import com.valtevik.positron.connector.openai.RequestLoggingInterceptor;
import com.valtevik.positron.connector.util.AIServiceUtil;
import com.valtevik.positron.connector.util.ReactiveUtil;
import com.valtevik.positron.utilities.AIRequestUtil;

import io.reactivex.rxjava3.core.Flowable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Flow;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import org.reactivestreams.FlowAdapters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implement AI completions using Claude API
 */
public class ClaudeService implements AIService {
  /**
   * Logging object.
   */
  private static final Logger log = LoggerFactory.getLogger(ClaudeService.class);

  /**
   * For deserializing AI response body from JSON to Java Object.
   */
  private static final ObjectMapper OBJ_MAPPER = AIRequestUtil.defaultObjectMapper();

  /**
   * Behaves like the maxTokens parameter from OpenAI. A maxTokens value has to be set
   */
  private static final int DEFAULT_MAX_TOKENS = 4094;

  /**
   * Header key for secret key in http requests.
   */
  private static final String API_KEY_HEADER = "x-api-key";

  /**
   * The Anthropic API version header key.
   */
  static final String VERSION_API_HEADER_KEY = "anthropic-version";

  /**
   * The Anthropic API version.
   */
  private static final String ANTHROPIC_VERSION = "2023-06-01";

  /**
   * Additional HTTP headers.
   */
  private List<Pair<String, String>> extraHeaders;

  /**
   * Claude API provider.
   */
  protected ClaudeiAPIProvider apiProvider;



  /**
   * Constructor.
   *
   * @param httpClientExtraConfigProvider Provides additional data (proxy, ssl) from Oxygen XML Author application.
   * @param baseUrl Base url used by the api.
   * @param apiKey Secret key used for authentication.
   * @param extraHeaders Additional HTTP headers to be sent in AI HTTP requests.
   */
  public ClaudeService(
      HttpClientExtraConfigProvider httpClientExtraConfigProvider,
      String baseUrl,
      String apiKey,
      List<Pair<String, String>> extraHeaders
      ) {
    this.extraHeaders = extraHeaders;
    // The provider delegates client creation back to this service, so overrides of
    // createHttpClient in subclasses take effect. The client is built on first API use, not here.
    apiProvider = new ClaudeiAPIProvider(httpClientExtraConfigProvider, baseUrl, apiKey) {
      @Override
      public OkHttpClient createHttpClient(HttpClientExtraConfigProvider httpClientExtraConfigProvider,
          String baseUrl, String token) {

        return ClaudeService.this.createHttpClient(httpClientExtraConfigProvider, baseUrl, token);
      }
    };
  }

  /**
   * @see AIService#getCompletionFlux(CompletionRequest)
   */
  @Override
  public Flow.Publisher<CompletionChunk> getCompletionFlux(CompletionRequest completionRequest) {

    // Translate the request to a Claude request
    List<Message> messages = completionRequest.getMessages();
    List<ClaudeFunctionDTO> claudeFunctions = getClaudeFunctions(completionRequest);
    ClaudeMessagesWithSystemPrompt updatedMessages = updateMessages(messages, claudeFunctions);
    
    // A missing temperature is sent as 0. A missing max tokens is sent as DEFAULT_MAX_TOKENS. The
    // stream flag is passed through unchanged.
    ClaudeCompletionRequest claudeRequest = new ClaudeCompletionRequest(
        completionRequest.getModel(),
        updatedMessages.systemPrompt,
        updatedMessages.messages,
        completionRequest.getTemperature() != null ? completionRequest.getTemperature().floatValue() : 0f,
            completionRequest.getStream(),
            completionRequest.getStop(),
            completionRequest.getMaxTokens() != null ? completionRequest.getMaxTokens() : DEFAULT_MAX_TOKENS,
            claudeFunctions
          );
    
    // Do request
    Flowable<ClaudeCompletionResponse> chunkedFlow = 
        ReactiveUtil.stream(apiProvider.getOpenAIApi().createChatCompletionStream(claudeRequest), ClaudeCompletionResponse.class);
    
    // Translate the response stream to the common format of chunk
    Flowable<CompletionChunk> commonNotationFlowable = chunkedFlow.map(
          response -> translateClaudeChunkToCommonChunk(response)
        );
        
    
    // Each Claude event maps to exactly one common chunk, including events that produce no
    // choices.
    return FlowAdapters.toFlowPublisher(commonNotationFlowable);
    
  }

  /**
   * Contains the messages, without/with a system message at first position
   */
  private static class ClaudeMessagesWithSystemPrompt {
    private String systemPrompt;
    private List<ClaudeMessage> messages;
  }

  /**
   * Merges consecutive messages that have the same role and extracts the
   * initial system messages into a separate system prompt.
   * 
   * @param messages The messages to translate.
   * @param functions Functions to be called, if needed.
   *  
   * @return The messages, in a structure usable by Claude
   */
  private static ClaudeMessagesWithSystemPrompt updateMessages(List<Message> messages, List<ClaudeFunctionDTO> functions) {

    List<ClaudeMessage> updatedMessagesList = new ArrayList<>();
    ClaudeMessage lastMessage = null;
    StringBuilder systemMessage = new StringBuilder();
    // lastRole starts as SYSTEM so that only the leading run of system messages can reach the
    // system prompt. Once any other message is processed, later system messages are sent as user
    // messages.
    RoleType lastRole = RoleType.SYSTEM;
    for (int i = 0; i < messages.size(); i++) {
      Message message = messages.get(i);
      
      // Treat the case of system paragraphs
      // 1. System paragraphs at the beginning of the messages list
      if(isInitialSystemRoleFollowedByUserRole(lastRole, message, i, messages)) {
        // Only a leading system message whose parts are all text goes into the system prompt. A
        // message with any non-text part, or with no text, falls through and is sent as a user
        // message instead.
        StringBuilder textContent = new StringBuilder();
        List<MessageContent> content = message.getContent();
        for (MessageContent messageContent : content) {
          if (!(messageContent instanceof MessageTextContent)) {
            // Clear the system message if there are non-text content parts
            textContent.setLength(0);
            break;
          }
          
          textContent.append(((MessageTextContent) messageContent).getText());
        }
        // Leading system texts are appended with no separator, so "A" and "B" become the prompt
        // "AB".
        if(textContent.length() > 0) {
          systemMessage.append(textContent);
          
          // Skip adding this message to be treated as a system message
          continue;
        }
      }
      
      // lastRole takes the message's own role before mapping. A leading system message kept as a
      // user message still leaves lastRole at SYSTEM, so the next system message can still reach
      // the prompt.
      lastRole = message.getRole();
      RoleType role = getAllowedRole(message);
      // Consecutive messages that map to the same role are merged into one. For example, a tool
      // result followed by a user message becomes a single user message holding both parts.
      if(lastMessage == null) {
        // The content list must accept addAll from later merges into this message.
        ClaudeMessage newMessage = new ClaudeMessage(role, new ArrayList<>( translateMessageToClaudeMessageContent(message, functions)));
        lastMessage = newMessage;
        updatedMessagesList.add(newMessage);
      } else if(lastMessage.getRole() == role) {
        
        lastMessage.getContent().addAll(translateMessageToClaudeMessageContent(message, functions));
      } else {
        ClaudeMessage newMessage = new ClaudeMessage(role, new ArrayList<>(translateMessageToClaudeMessageContent(message, functions)));
        lastMessage = newMessage;
        updatedMessagesList.add(newMessage);
      }
    }
    
    ClaudeMessagesWithSystemPrompt messagesWithPrompt = new ClaudeMessagesWithSystemPrompt();
    messagesWithPrompt.messages = updatedMessagesList;
    // systemPrompt stays null, not empty, when there is no leading system text.
    if(systemMessage.length() > 0) {
      messagesWithPrompt.systemPrompt = systemMessage.toString();
    }
    
    return messagesWithPrompt;
  }

  /**
   * Checks if the specified message represents an initial system role that is followed by a user role.
   * Because Claude request has different object for the system instructions (not a normal message).
   * 
   * @param lastRole the last role processed in the conversation.
   * @param message the current message being evaluated.
   * @param index the index of the current message in the list.
   * @param messages the list of all messages in the conversation.
   * @return true if the message is an initial system role followed by a user role; false otherwise.
   */
  private static boolean isInitialSystemRoleFollowedByUserRole(RoleType lastRole, Message message, int index, List<Message> messages) {
    // This is true only when the first non-system message after index is a user message. [SYSTEM,
    // SYSTEM, USER] sends both system texts to the prompt. [SYSTEM, ASSISTANT] or a trailing run
    // of system messages gives false.
    boolean initialSystem = message.getRole() == RoleType.SYSTEM 
        && lastRole == RoleType.SYSTEM;
    if(initialSystem) {
      // Check the next messages after the system messages
      int size = messages.size();
      for (int i = index + 1; i < size; i++) {
        Message after = messages.get(i);
        if(after.getRole() != RoleType.SYSTEM) {
          return after.getRole() == RoleType.USER; 
        }
      }
    }
    return false;
  }

  /**
   * Translate a OpenAI message into a Claude message.
   * 
   * @param message OpenAI message to translate.
   * @param functions Functions to be called, if needed.
   * 
   * @return The Claude message content parts, possibly empty.
   */
  private static List<ClaudeMessageContent> translateMessageToClaudeMessageContent(Message message, List<ClaudeFunctionDTO> functions) {
    List<ClaudeMessageContent> newContentList = new ArrayList<>();
    
    // A tool result becomes a single result part carrying the call id. The message must be a
    // ToolCallResponseMessage, and only its first content part is used; that part must be text or
    // the cast fails.
    if(message.getRole() == RoleType.TOOL) {
      ClaudeToolResultContent claudeToolResultContent = new ClaudeToolResultContent();
      ToolCallResponseMessage toolCallMessage = (ToolCallResponseMessage)message;
      
      claudeToolResultContent.setToolUseId(toolCallMessage.getToolCallId());
      MessageContent content = toolCallMessage.getContent().get(0);
      claudeToolResultContent.setContent(((MessageTextContent) content).getText());
      newContentList.add(claudeToolResultContent);
    } else {
      
      List<MessageContent> contentList = message.getContent();
      // A null content list yields no text or image parts, but tool calls are still added below.
      // Content types other than TEXT and IMAGE_URL are dropped.
      if(contentList != null) {
        for (MessageContent messageContent : contentList) {
          if(messageContent.getType() == MessageContentType.TEXT) {
            newContentList.add(new ClaudeMessageTextContent(((MessageTextContent) messageContent).getText()));
          } else if(messageContent.getType() == MessageContentType.IMAGE_URL) {
            
            MessageImageUrlContent imageContent = (MessageImageUrlContent)messageContent;
            String base64URL = imageContent.getImageUrl().getUrl();
            // This expects a data URL. For example, "data:image/PNG;base64,AAAA" gives media type
            // "image/png" and data "AAAA". Without a ';', indexOf returns -1 and substring throws.
            int indexOfSemi = base64URL.indexOf(';');
            int base64PreambleAfter = base64URL.indexOf(";base64,") + ";base64,".length();
            String mediaType = base64URL.substring("data:".length(), indexOfSemi);
            String data = base64URL.substring(base64PreambleAfter);
            
            ClaudeImage ci = new ClaudeImage(data.trim(), "base64", mediaType.trim().toLowerCase());
            ClaudeMessageImageUrlContent claudeImageContent = new ClaudeMessageImageUrlContent(ci);
            newContentList.add(claudeImageContent);
          }
        }
      }
      
      // Tool uses are added after text and images, so a message's parts keep that order.
      translateToolCallsToToolUseContents(message, functions, newContentList);
     
    }
    
    return newContentList;
  }

  /**
   * Translates OpenAI's tool calls (from an assistant message) to Claude's {@link ClaudeToolUseContent}.
   *
   * This method checks if the given {@link Message} is an {@link AssistantMessage} and if so, retrieves
   * any tool calls associated with it. For each tool call, it constructs a corresponding {@link ClaudeToolUseContent}
   * and adds it to the provided list of {@link ClaudeMessageContent}.
   *
   * @param message the {@link Message} which may contain tool calls.
   * @param functions a list of available {@link ClaudeFunctionDTO} that can be used for function calls.
   * @param newContentList the list of {@link ClaudeMessageContent} to which the translated tool use contents will be added.
   */
  private static void translateToolCallsToToolUseContents(Message message, List<ClaudeFunctionDTO> functions,
      List<ClaudeMessageContent> newContentList) {
    if(message instanceof AssistantMessage && ((AssistantMessage)message).getToolCalls() != null) {
      List<CompletionToolCall> toolCalls = ((AssistantMessage)message).getToolCalls();
      for (CompletionToolCall toolCall : toolCalls) {
        ClaudeToolUseContent toolUseContent = new ClaudeToolUseContent();
        toolUseContent.setId(toolCall.getId());
        toolUseContent.setName(toolCall.getFunction().getName());

        try {
          // When functions is null, the input stays unset. Parsed arguments are used only if the
          // function is declared, the arguments are not blank, and the function has a parameters
          // object. Every other case gets an EmptyClass input.
          if(functions != null) {
            Optional<ClaudeFunctionDTO> function = functions.stream().filter(f -> f.getName().equals(toolCall.getFunction().getName())).findAny();
            if(function.isPresent() && 
                toolCall.getFunction().getArguments() != null && !toolCall.getFunction().getArguments().isBlank()) {
              ClaudeFunctionDTO claudeFunction = function.get();
              if(claudeFunction.getParametersObject() != null) {
                // The Original AI response
                toolUseContent.setInput(OBJ_MAPPER.readValue(toolCall.getFunction().getArguments(), Object.class));
              } else {
                // The structure expected, but without parameters
                toolUseContent.setInput(new EmptyClass());
              }
            } else {
              // The structure expected, but without parameters
              toolUseContent.setInput(new EmptyClass());
            }
          }
        } catch (JsonProcessingException e) {
          // Unparseable arguments are only logged at debug level. The tool-use part is still
          // added, with an empty input.
          log.debug(e.getMessage(), e);
          toolUseContent.setInput(new EmptyClass());
        }
        newContentList.add(toolUseContent);
      }
    }
  }

  /**
   * Translates the given {@link Message}'s role to an allowed {@link RoleType}.
   *
   * The {@code RoleType.SYSTEM} and {@code RoleType.TOOL} roles are mapped to {@code RoleType.USER}.
   * Otherwise, it returns the original role of the message.
   *
   * @param message the {@link Message} whose role needs to be validated and potentially translated.
   * @return the allowed {@link RoleType} for the provided message.
   */
  private static RoleType getAllowedRole(Message message) {
    RoleType role = message.getRole();
    // Claude messages carry only user and assistant roles. Non-leading system text and tool
    // results are therefore sent as user messages.
    if(role == RoleType.SYSTEM || role ==  RoleType.TOOL) {
      role = RoleType.USER;
    }
    return role;
  }

  /**
   * Translate a Claude chunk (response part) into a common notation chunk
   * implemented by {@link CompletionChunk}.
   * 
   * @param chunk The Claude chunk.
   * @return A common notation chunk (in the format of a OpenAI chunk).
   */
  static CompletionChunk translateClaudeChunkToCommonChunk(ClaudeCompletionResponse chunk) {
    CompletionChunk translated = new CompletionChunk();
    
    List<ClaudeMessageContent> messages = chunk.getContent();
    List<CompletionChoice> choices = new ArrayList<> (1);
    
    // A full response carries a content list and gives one choice per part. Streamed events carry
    // a single content block or a delta instead. Content wins over the block, and the block over
    // the delta. A chunk with none of them yields no choices but still sets the model.
    if(messages != null) {
      for (ClaudeMessageContent message : messages) {
        choices.add(translateClaudeChunkMessageContentToCommonCompletion(chunk, message));
      }
    } else if(chunk.getContentBlock() != null) {
      choices.add(translateClaudeChunkMessageContentToCommonCompletion(chunk, chunk.getContentBlock()));
    } else if(chunk.getDelta() != null) {
      choices.add(translateClaudeChunkMessageContentToCommonCompletion(chunk, chunk.getDelta()));
    }
    
    translated.setChoices(choices);
    translated.setModel(chunk.getModel());

    return translated;
  }

  /**
   * Translates a Claude message content into a common OpenAI completion choice.
   *
   * @param chunk          the Claude completion response containing various contents.
   * @param claudeContent  the specific Claude message content to be translated.
   * @return the translated CompletionChoice.
   */
  private static CompletionChoice translateClaudeChunkMessageContentToCommonCompletion(
      ClaudeCompletionResponse chunk, ClaudeMessageContent claudeContent) {
    CompletionMessage message = new CompletionMessage();
    if(claudeContent.getType() == ClaudeMessageContentType.TOOL_USE) {
      ClaudeToolUseContent toolUseContent = (ClaudeToolUseContent)claudeContent;

      List<CompletionToolCall> toolCalls = new ArrayList<>(1);
      CompletionToolCall completionToolCall = new CompletionToolCall();
      completionToolCall.setId(toolUseContent.getId());
      completionToolCall.setType("function");

      CompletionFunctionCall function = new CompletionFunctionCall();
      function.setName(toolUseContent.getName());
      if(toolUseContent.getInput() != null) {
        try {
          String inputString;
          if(toolUseContent.getInput() instanceof String){
            inputString = (String) toolUseContent.getInput();
          } else {

            inputString = OBJ_MAPPER.writeValueAsString(toolUseContent.getInput());
          }

          // An empty or "{}" input is dropped, so arguments assembled from later partial JSON
          // deltas do not start with "{}". Non-string input is serialized with Jackson first.
          if(!inputString.isEmpty() && !inputString.equals("{}")) {
            function.setArguments(inputString);
          }
        } catch (JsonProcessingException e) {
          log.debug(e.getMessage(), e);
        }
      }
      
      completionToolCall.setFunction(function);
      // The chunk's index is what later partial JSON deltas share with this call. Those deltas
      // carry no id or name, so fragments must be joined by index.
      completionToolCall.setIndex(chunk.getIndex());
      
      toolCalls.add(completionToolCall);
      message.setToolCalls(toolCalls);
    } else if(claudeContent.getType() == ClaudeMessageContentType.INPUT_JSON_DELTA) {
      
      // This carries only a JSON fragment. Arguments for one call are the concatenation of
      // fragments with the same index, in arrival order.
      ClaudeMessageInputJsonContent deltaToolUseContent = (ClaudeMessageInputJsonContent)claudeContent;

      List<CompletionToolCall> toolCalls = new ArrayList<>(1);
      CompletionToolCall completionToolCall = new CompletionToolCall();
      completionToolCall.setType("function");
      
      CompletionFunctionCall function = new CompletionFunctionCall();
      function.setArguments(deltaToolUseContent.getPartialJson());
      completionToolCall.setFunction(function);
      
      
      completionToolCall.setIndex(chunk.getIndex());
      
      toolCalls.add(completionToolCall);
      message.setToolCalls(toolCalls);
    } else if(claudeContent instanceof ClaudeMessageTextContent) {
      ClaudeMessageTextContent claudeTextContent = (ClaudeMessageTextContent)claudeContent;
      
      // Empty text leaves content null. Any other content type gives a choice with an empty
      // message.
      if(claudeTextContent.getText() != null && !claudeTextContent.getText().isEmpty()) {
        message.setContent(claudeTextContent.getText());
      }
    }
    
    
    CompletionChoice cc = new CompletionChoice();
    cc.setMessage(message);
    // The part's own finish reason wins; otherwise the chunk's is used.
    cc.setFinishReason(claudeContent.getFinishReason() != null ? claudeContent.getFinishReason() : chunk.getFinishReason());
    

    return cc;
  }

  /**
   * Sends a non-streaming completion request to Claude and translates the response.
   *
   * @param completionRequest The completion request.
   * @return The completion response in the common notation.
   * @throws AIConnectionException If the request fails.
   */
  public CompletionResponse getCompletion(CompletionRequest completionRequest)
      throws AIConnectionException {

    List<Message> messages = completionRequest.getMessages();
    List<ClaudeFunctionDTO> functions = getClaudeFunctions(completionRequest);
    ClaudeMessagesWithSystemPrompt updatedMessages = updateMessages(messages, functions);
    
    // The same defaults apply as for the streaming request.
    ClaudeCompletionRequest claudeRequest = new ClaudeCompletionRequest(
        completionRequest.getModel(),
        updatedMessages.systemPrompt,
        updatedMessages.messages,
        completionRequest.getTemperature() != null ? completionRequest.getTemperature().floatValue() : 0f,
            completionRequest.getStream(),
            completionRequest.getStop(),
            completionRequest.getMaxTokens() != null ? completionRequest.getMaxTokens() : DEFAULT_MAX_TOKENS,
            functions
          );
    
    ClaudeCompletionResponse resp = ReactiveUtil.execute(apiProvider.getOpenAIApi().createChatCompletion(claudeRequest));
    
    // A non-streaming response goes through the same translation, giving one choice per content
    // part.
    return translateClaudeChunkToCommonChunk(resp);
  }


  /**
   * Retrieves a list of Claude functions based on the provided completion request.
   *
   * @param completionRequest the request containing potential tools for completion
   * @return a list of {@link ClaudeFunctionDTO} if any tools are present, otherwise null
   */
  private List<ClaudeFunctionDTO> getClaudeFunctions(CompletionRequest completionRequest) {
    // This returns null rather than an empty list when there is no Tool. Tools that are not a
    // List, and non-Tool elements, are ignored.
    List<ClaudeFunctionDTO> functions = null;
    Object tools = completionRequest.getTools();
    if(tools instanceof List) {
      List<?> toolsList = (List<?>)tools;

      for (Object tool : toolsList) {
        if(tool instanceof Tool) {
          if(functions == null) {
            functions = new ArrayList<>();
          }
          ChatFunctionDTO function = ((Tool) tool).getFunction();
          ClaudeFunctionDTO claudeFunctionDTO = new ClaudeFunctionDTO();
          claudeFunctionDTO.setContent(function);
          functions.add(claudeFunctionDTO);
        }
      }
    }
    return functions;
  }

  /**
   * @see AIService#isRequiringApplyingModeration()
   */
  @Override
  public boolean isRequiringApplyingModeration() {
    return false;
  }

  /**
   * @see AIService#applyModeration(ModerationRequest)
   */
  @Override
  public boolean applyModeration(ModerationRequest moderationRequest) throws AIConnectionException {
    return false;
  }

  /**
   * Create HTTP client configured with secret keys and with some API
   * versions headers.
   *
   * @param httpClientExtraConfigProvider Provides additional data (proxy, ssl) from Oxygen XML Author application.
   * @param baseUrl The AI service main URL.
   * @param token Authentication token.
   *
   * @return The HTTP client to use to communicate with the server.
   */
  protected OkHttpClient createHttpClient(
      HttpClientExtraConfigProvider httpClientExtraConfigProvider,
      String baseUrl,
      String token) {
    Map<String, String> headers = new HashMap<>();
    // If the connector does not provide the API key, leave the header out
    if(token != null && !token.isBlank()) {
      headers.put(API_KEY_HEADER, token);
    }
    headers.put(VERSION_API_HEADER_KEY, ANTHROPIC_VERSION);

    return createHttpClient(httpClientExtraConfigProvider, baseUrl, headers, null);
  }

  /**
   * Create HTTP client configured with given HTTP headers and query params.
   *
   * @param httpClientExtraConfigProvider Provides additional data (proxy, ssl) from Oxygen XML Author application.
   * @param baseUrl The AI service main URL.
   * @param headers HTTP headers to set.
   * @param queryParams Query params to add.
   *
   * @return The HTTP client to use to communicate with the server.
   */
  protected OkHttpClient createHttpClient(
      HttpClientExtraConfigProvider httpClientExtraConfigProvider,
      String baseUrl, 
      Map<String, String> headers,
      Map<String, String> queryParams) {
    OkHttpClient.Builder builder = new OkHttpClient.Builder();
    builder = httpClientExtraConfigProvider.configureHttpClientAccordingToPreferences(builder, baseUrl);
    
    // Extra headers are put after the key and version headers, so one with the same name replaces
    // them. The passed map is modified.
    if(extraHeaders != null) {
      for (Pair<String, String> pair : extraHeaders) {
        headers.put(pair.getFirst(), pair.getSecond());
      }
    }
    
    //Set modify the query params and headers for our purpose.
    builder = builder.addInterceptor(new HeadersQueryInterceptor(() -> headers, queryParams));
    
    // Allow logging.
    if(log.isDebugEnabled()) {
      builder = builder.addInterceptor(new RequestLoggingInterceptor(log));
    }

    return builder
        .connectionPool(new ConnectionPool(5, 1, TimeUnit.SECONDS))
        .readTimeout(AIServiceUtil.getAIClientReadTimeout(), TimeUnit.MILLISECONDS)
        .build();
  }

  /**
   * Replaces the provider; the next request uses its API.
   */
  void setApiProviderForTc(ClaudeiAPIProvider apiProvider) {
    this.apiProvider = apiProvider;
  }
}
