package com.valtevik.positron.utilities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.github.victools.jsonschema.generator.Option;
import com.github.victools.jsonschema.generator.OptionPreset;
import com.github.victools.jsonschema.generator.SchemaGenerator;
import com.github.victools.jsonschema.generator.SchemaGeneratorConfigBuilder;
import com.github.victools.jsonschema.generator.SchemaVersion;
import com.github.victools.jsonschema.module.jackson.JacksonModule;
import com.github.victools.jsonschema.module.jackson.JacksonOption;
import com.valtevik.positron.api.connector.dto.ChatFunctionDTO;
import com.valtevik.positron.api.connector.dto.CompletionRequest;
import com.valtevik.positron.api.connector.dto.Message;
import com.valtevik.positron.api.connector.dto.MessageContent;
import com.valtevik.positron.api.connector.dto.MessageContentType;
import com.valtevik.positron.api.connector.dto.MessageTextContent;
import com.valtevik.positron.api.connector.dto.ModerationRequest;
import com.valtevik.positron.api.connector.dto.ResponseFormatDTO;
import com.valtevik.positron.api.connector.dto.ResponseJsonSchemaDTO;
import com.valtevik.positron.api.connector.dto.RoleType;
import com.valtevik.positron.api.connector.dto.StreamOptions;
import com.valtevik.positron.api.connector.dto.Tool;
import com.valtevik.positron.utilities.exceptions.InvalidMessageException;
import com.valtevik.positron.utilities.exceptions.ModelTokensLimitExcededException;
import com.valtevik.positron.utilities.functions.ChatFunctionSignature;
import com.valtevik.positron.utilities.functions.IFunctionSignaturesRepository;
import com.valtevik.positron.utilities.json.AIActionDetails;
import com.valtevik.positron.utilities.json.ChatFunctionRef;
import com.valtevik.positron.utilities.json.Engine;
import com.valtevik.positron.utilities.json.Examples;
import com.valtevik.positron.utilities.json.Parameters;
import com.valtevik.positron.utilities.response.IResponseFormatsRepository;
import com.valtevik.positron.utilities.response.ResponseFormat;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Groups the AI request utility operations.
 * 
 *
 */
public class AIRequestUtil {
	/**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(AIRequestUtil.class);
  /**
   * Resolves to the same logger name as log; expandContextParams writes through this one.
   */
  private static final Logger logger = LoggerFactory.getLogger(AIRequestUtil.class.getName());
  
  /**
   * It selects reasoning models that:
   * <ul>
   *    <li>Starts with 'o'; and</li>
   *    <li>Is followed by digits.</li>
   * </ul>
   */
  private static final Pattern REASONING_MODEL_PATTERN = Pattern.compile("^o[\\d]+");
	
  /**
	 * Schema generator for response formats. It produces JSON schemas for the LLM
	 * engines from the response format structures.
	 */
  private static SchemaGenerator RESPONSE_FORMAT_SCHEMA_GENERATOR = new SchemaGenerator(
      new SchemaGeneratorConfigBuilder(SchemaVersion.DRAFT_2020_12, OptionPreset.PLAIN_JSON)
          .with(new JacksonModule(JacksonOption.RESPECT_JSONPROPERTY_REQUIRED))
          .with(Option.FORBIDDEN_ADDITIONAL_PROPERTIES_BY_DEFAULT).build());

  private AIRequestUtil() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

	/**
	 * In the explain example below, the prompt will take the following form,
	 * where the text in <nop>${myText}</nop>is replaced with the user context.
	 *
	 * <nop>Explain this: ${myText}. Output:</nop>
	 *
	 * @param expandParams
	 *          Map providing substitution values for the placeholders.
	 * @param contextExpression
	 *          The prompt with possible expression placeholders.
	 * @return The resolved prompt containing the user context.
	 */
	static String expandContextParams(Map<String, String> expandParams, String contextExpression) {
		// A null or empty map, or a null expression, returns the expression unchanged. Example:
		// {myText=hi} turns "Explain this: ${myText}." into "Explain this: hi."
		if (expandParams != null && !expandParams.isEmpty() && contextExpression != null) {
			for (Iterator<String> iter = expandParams.keySet().iterator(); iter.hasNext();) {
				String name = iter.next();
				String value = expandParams.get(name);
				// A null value still clears its placeholder, replaced by empty text, and is logged
				// as an error.
				if (value == null) {
					value = "";
					logger.error("Parameter {} has null value.", name);
				}
				String placeholerName = "${" + name + "}";
				// Replaces every occurrence. Keys are applied in map order, so a value that itself
				// holds "${other}" is expanded only if that key comes later.
				contextExpression = contextExpression.replace(placeholerName, value);
			}
		}
		return contextExpression;
	}
	
	/**
	 * Add the examples to the input messages.
	 * 
	 * @param inputMessages The input messages.
	 * @param details       The action details.
	 */
  private static void addExamplesMessages(List<Message> inputMessages, AIActionDetails details) {
		final List<Examples> examples = details.getExamples();
		if (examples != null) {
			for (Examples ex : examples) {
				// Both inserts go to index 1, after the system message. The user prompt is
				// inserted second so it lands before its completion. Each later example is placed
				// ahead of earlier ones: examples A, B give [system, userB, assistantB, userA,
				// assistantA, ...]. The list must hold at least one message, or add(1, ...)
				// throws.
				inputMessages.add(1, new Message(RoleType.ASSISTANT, new MessageTextContent(ex.getCompletion().trim())));
				inputMessages.add(1, new Message(RoleType.USER, new MessageTextContent(ex.getPrompt().trim())));
			}
		}
	}

	/**
	 * Add the system prompt and the examples messages.
	 * 
	 * @param inputMessages The input messages.
	 * @param details       The action details.
	 * @param expandParams  Expansion parameters.
	 */
	static void aggregateContext(List<Message> inputMessages, AIActionDetails details, Map<String, String> expandParams) {
		String context = "";
		String rawContext = details.getPrompt();

		if (rawContext != null) {
			context = expandContextParams(expandParams, rawContext);
		}

		// If we have a context, then it's the first message.
		if (!context.isBlank()) {
			// A blank or missing prompt adds no system message, yet examples are still inserted at
			// index 1, after whatever message is first.
			inputMessages.add(0, new Message(RoleType.SYSTEM, new MessageTextContent(context)));
		}

		// Must run after the system message is inserted, since examples are placed at index 1
		// relative to it.
		addExamplesMessages(inputMessages, details);
	}
	
  /**
   * Adjusts the completion request depending on whether the model or deployment
   * is a reasoning model.
   * 
   * @param completionRequest The completion request to adjust.
   * @param modelOrDeploymentRepresentation The name of the model or deployment.
   * 
   * @return The adjusted completion request.
   */
  public static CompletionRequest processRequestTakingAccountOfReasoningModels(CompletionRequest completionRequest,
      String modelOrDeploymentRepresentation) {
    // find() with the ^ anchor checks only the start of the name. "o1-mini" and "o3" match, while
    // "gpt-4o" and a bare "o" do not. A null name throws.
    boolean isReasoningModel = REASONING_MODEL_PATTERN.matcher(modelOrDeploymentRepresentation).find();
    boolean isO1Mini = modelOrDeploymentRepresentation.startsWith("o1-mini");
    if (isReasoningModel) {
      // Reads index 0 unconditionally, so the message list must not be empty for reasoning models.
      Message message = completionRequest.getMessages().get(0);
      if (message.getRole() == RoleType.SYSTEM) {
        // Only a leading system message is converted. "o1-mini" receives it as a user message,
        // other reasoning models as a developer message. The content is kept as is.
        completionRequest.getMessages().set(0, new Message(isO1Mini ? RoleType.USER : RoleType.DEVELOPER,
            message.getContent()));
      }
      // We use maxCompletionTokens
      completionRequest.setTemperature(null);
      // Reasoning models keep only maxCompletionTokens as their limit; the non-reasoning branch
      // does the reverse.
      completionRequest.setMaxTokens(null);
      // For "o1-mini", drop the tools and the response format.
      if (isO1Mini) {
        // Tools and response format are cleared only for "o1-mini"; other reasoning models keep
        // them.
        completionRequest.setTools(null);
        completionRequest.setResponseFormat(null);
      }
    } else {
      // Non-reasoning models get neither maxCompletionTokens nor reasoningEffort, even when the
      // action set them.
      completionRequest.setMaxCompletionTokens(null);
      completionRequest.setReasoningEffort(null);
    }
    // The same request object is modified and returned.
    return completionRequest;
  }
	
	/**
	 * Constructs the raw JSON data that we send to the completion API.
	 * 
	 * @param inputMessages             Input messages to send
	 * @param actionDetails             Extra information needed to build the
	 *                                  request.
	 * @param functionSignatureRepo     Repository that holds the actual functions
	 *                                  signatures that can be passed to the engine.
	 * @param responseFormatsRepo       Repository that holds the actual response
	 *                                  formats that can be used.
	 * @param userId                    The user identifier.
	 * @param serverStream		          <code>true</code> to stream the response.
	 * @param defaultMaxTokens          Max tokens used when the action does not
	 *                                  specify them.
	 * @return A JSON structure.
	 */
	public static CompletionRequest getCompletionRequestPayload(List<Message> inputMessages,
	    AIActionDetails actionDetails, IFunctionSignaturesRepository functionSignatureRepo, IResponseFormatsRepository responseFormatsRepo, String userId,
	    boolean serverStream, Integer defaultMaxTokens) {
	  // Unlike the other overload, parameters are read here without a null check, so actionDetails
	  // must carry parameters.
	  List<Tool> functions = expandFunctionReferences(actionDetails.getParameters().getFunctionRefs(), functionSignatureRepo, actionDetails.getId());
	  ResponseFormatDTO responseFormat = expandResponseFormat(actionDetails.getParameters(), responseFormatsRepo);
	  // Token usage in stream options is never requested through this overload.
	  return getCompletionRequestPayload(inputMessages, actionDetails, functions, responseFormat, userId, serverStream, false, defaultMaxTokens);
	}

	/**
	 * Expand the response format reference to an actual schema for the LLM engine.
	 *
	 * @param parameters         Parameters for the action.
	 * @param responseFormatRepo The response format repository to query about the
	 *                           signatures.
	 * @return Null or an actual schema for usage with the LLM engine.
	 */
	public static ResponseFormatDTO expandResponseFormat(Parameters parameters,
	    IResponseFormatsRepository responseFormatRepo) {
		ResponseFormatDTO  responseFormatDTO = null;
		if (parameters != null) {
			// First priority is for the inlined response format schema.
			if (parameters.getResponseFormatSchema() != null) {
				ResponseFormatDTO responseFormatJsonSchemaDTO = new ResponseFormatDTO();
				
				responseFormatJsonSchemaDTO.setJsonSchema(parameters.getResponseFormatSchema());
				responseFormatDTO = responseFormatJsonSchemaDTO;
		  } else {
        // Second priority is for global schemas registered in a repository.
        String responseFormatRef = parameters.getResponseFormatRef();
        // Null parameters, a null repository, an empty or missing reference, or an unknown name
        // all yield null.
        if (responseFormatRepo != null && responseFormatRef != null && !responseFormatRef.isEmpty()) {
          ResponseFormat responseFormat = responseFormatRepo.searchForResponseFormat(responseFormatRef);
          if (responseFormat != null) {
            ResponseFormatDTO responseFormatJsonSchemaDTO = new ResponseFormatDTO();

            ResponseJsonSchemaDTO schemaDTO = new ResponseJsonSchemaDTO();
            schemaDTO.setName(responseFormat.getName());
            schemaDTO.setDescription(responseFormat.getDescription());
            
            Type schemaObject = responseFormat.getResponseFormatStructure();
            
            // A format without a structure still produces a DTO, just without a schema.
            if(schemaObject != null) {
              // The shared generator emits Draft 2020-12 plain JSON, honours Jackson required
              // flags and sets additionalProperties to false unless overridden.
              JsonNode jsonSchema = RESPONSE_FORMAT_SCHEMA_GENERATOR.generateSchema(schemaObject);
              try {
                // Round-trips the schema through text so it is stored as plain maps and lists
                // rather than as a JsonNode. On failure only the log records it, and the DTO is
                // still returned with name and description but no schema.
                schemaDTO.setSchema(defaultObjectMapper().readValue(jsonSchema.toPrettyString(), Object.class));
              } catch (JsonProcessingException e) {
                log.error(e.getMessage(), e);
              }
            }
            
            responseFormatJsonSchemaDTO.setJsonSchema(schemaDTO);
            responseFormatDTO = responseFormatJsonSchemaDTO;
          }
        }
      }
		}
		return responseFormatDTO;
	}

	/**
	 * Constructs the raw JSON data that we send to the completion API.
	 * 
	 * @param inputMessages             Input messages to send
	 * @param actionDetails             Extra information needed to build the
	 *                                  request.
	 * @param functionSignatures        Function signatures to pass to the AI
	 *                                  model.
	 * @param responseFormatDTO         Response format schema.
	 * @param userId                    The user identifier.
	 * @param serverStream              <code>true</code> to stream the response.
   * @param includeTokenUsage If we should include the 'stream_options.include_usage'
	 * @param defaultMaxTokens          Max tokens used when the action does not
	 *                                  specify them.
	 * @return A JSON structure.
	 */
	public static CompletionRequest getCompletionRequestPayload(List<Message> inputMessages, AIActionDetails actionDetails,
			List<Tool> functionSignatures, ResponseFormatDTO responseFormatDTO, String userId, boolean serverStream,
			boolean includeTokenUsage, Integer defaultMaxTokens) {
		Parameters parameters = actionDetails.getParameters();
		
		CompletionRequest.CompletionRequestBuilder completionRequest = CompletionRequest.builder()
		  .messages(inputMessages);
		
		// An empty user id is treated like a missing one.
		if (userId != null && !userId.isEmpty()) {
		  completionRequest = completionRequest.user(userId);
		}

		if (serverStream) {
		  completionRequest = completionRequest.stream(Boolean.TRUE);
		  // Stream options are added only to streamed requests.
		  if (includeTokenUsage) {
		    completionRequest = completionRequest.streamOptions(StreamOptions.builder().includeTokenUsage(true).build());
		  }
		}
		// Without parameters the request carries only messages, user and stream flags; no model or
		// limits are set.
		if (parameters != null) {
			if (parameters.getEngine() != null) {
			  completionRequest = completionRequest.model(parameters.getEngine().getId());
			}
			// A positive action value wins over the default. The default is unboxed here, so a
			// null defaultMaxTokens throws when the action gives zero or less.
			if (parameters.getMaxTokens() > 0) {
			  completionRequest = completionRequest.maxTokens(parameters.getMaxTokens());
			} else if (defaultMaxTokens > 0) {
			  completionRequest = completionRequest.maxTokens(defaultMaxTokens);
			}
			// Zero or negative values leave maxCompletionTokens unset.
			if (parameters.getMaxCompletionTokens() != null && parameters.getMaxCompletionTokens() > 0) {
			  completionRequest = completionRequest.maxCompletionTokens(parameters.getMaxCompletionTokens());
			}
			if(parameters.getReasoningEffort() != null) {
			  completionRequest = completionRequest.reasoningEffort(parameters.getReasoningEffort());
			}
			
			if(parameters.getStop() != null) {
			  completionRequest = completionRequest.stop(parameters.getStop());
			}
			
			// For reasoning models, we ignore this parameter.
			completionRequest = completionRequest.temperature(parameters.getTemperature());
			
			if (responseFormatDTO != null) {
			  completionRequest = completionRequest.responseFormat(responseFormatDTO);
			}
			
			if (functionSignatures != null) {
			  completionRequest.tools(functionSignatures);
			}
		}
		return completionRequest.build();
	}

	/**
	 * Expand the function references to actual functions to be passed to the LLM.
	 *
	 * @param functionRefs              List of function references.
	 * @param functionsDefinitionsRepo  The function repository to query about the
	 *                                  signatures.
	 * @param actionID The action ID on which we are working.
	 * @return Null or a list of functions to be passed to the engine.
	 */
	@JsonIgnore
	public static List<Tool> expandFunctionReferences(List<ChatFunctionRef> functionRefs,
			IFunctionSignaturesRepository functionsDefinitionsRepo, String actionID) {
		List<Tool> tools = new ArrayList<>();
		if (functionRefs != null && functionsDefinitionsRepo != null) {
			for (ChatFunctionRef functionRef : functionRefs) {
				ChatFunctionSignature functionRefSignature = functionsDefinitionsRepo
						.searchForFunctionSignature(functionRef.getRef());
				if (functionRefSignature != null) {
					// Disabled functions are skipped silently; unknown references are only logged,
					// at debug level.
					boolean shouldExpandFunction = functionRefSignature.isEnabled();
					if (shouldExpandFunction) {
						ChatFunctionDTO functionRefSignatureToSend = functionRefSignature.toDto();
						
						// If a function reference has an explicit function description,
						// we use that instead of the one from the function repository.
						String functionInstanceSpecificDescription = functionRef.getDescription();
						if (functionInstanceSpecificDescription != null) {
						  // A per-reference description replaces the repository one; null keeps
						  // the repository text.
						  functionRefSignatureToSend.setDescription(functionInstanceSpecificDescription);
						}
						
						tools.add(new Tool(functionRefSignatureToSend));
					}
				} else if (log.isDebugEnabled()) {
					log.debug("Referenced function is not available: {}. List of available functions: {}",
							functionRef.getRef(), functionsDefinitionsRepo.getAvailableFunctionNames());
				}
			}
		}

		// An empty result becomes null, so getCompletionRequestPayload sets no tools at all.
		// Duplicate references produce duplicate tools.
		return tools.isEmpty() ? null : tools;
	}

  /**
   * Add the system prompt to messages if needed.
   * 
   * @param inputMessages The input messages.
   * @param actionDetails The details of the action.
   * @param promptExpandParams Expansion parameters.
   */
  public static void aggregateContextIfNeeded(List<Message> inputMessages, AIActionDetails actionDetails,
      Map<String, String> promptExpandParams) {
    // Do not add the context if exists a prompt with role "system".
    boolean hasSystemPrompt = hasSystemPrompt(inputMessages);

    if (!hasSystemPrompt) {
      // We need to add the selected action context and the examples.
      aggregateContext(inputMessages, actionDetails, promptExpandParams);
    }
  }
  
  /**
   * Checks if the current list contains a system prompt.
   * 
   * @param messages Messages to check.
   * 
   * @return <code>true</code> if we have a system prompt.
   */
  private static boolean hasSystemPrompt(List<Message> messages) {
    // Only the first message counts, and only with system role and non-empty content. A system
    // message with empty content does not count, so aggregateContext would insert a second one
    // ahead of it.
    return messages != null 
        && !messages.isEmpty() 
        && messages.get(0).getRole() == RoleType.SYSTEM
        && !messages.get(0).getContent().isEmpty();
  }
  
  /**
   * Find the proper engine to use.
   * 
   * @param inputMessages The input messages
   * @param parameters    The parameters.
   * 
   * @return The engine which fulfill the requirements.
   * 
   * @throws ModelTokensLimitExcededException When the engine cannot be used to process the given request.
   * @throws InvalidMessageException When a message is invalid.
   */
  public static Engine getEngineToUse(List<Message> inputMessages, Parameters parameters) throws ModelTokensLimitExcededException, InvalidMessageException {
    // Null parameters fall back to DEFAULT_ENGINE; checkLimit still receives the null parameters.
    Engine engine = Optional.ofNullable(parameters)
        .map(Parameters::getEngineWithDefault)
        .orElse(AIProviderConstants.DEFAULT_ENGINE);

    // Throws when the messages exceed the chosen engine's limit, so the caller gets no engine in
    // that case.
    TokensUtil.checkLimit(inputMessages, engine, parameters);
    
    return engine;
  }

  /**
   * Computes a StringJSON object that represents the given text.
   * 
   * @param inputText Text to be moderated.
   * 
   * @return The input text that will be moderated.
   * 
   * @throws JsonProcessingException If the text cannot be converted to JSON.
   */
  public static String getModerationRequestPayload(String inputText) throws JsonProcessingException {
    // A plain mapper, not defaultObjectMapper, so null fields are written too.
    ObjectMapper objectMapper = new ObjectMapper();
    return objectMapper.writeValueAsString(new ModerationRequest(inputText));
  }
  
  /**
   * Computes a moderation request object from the user messages.
   * 
   * @param messages Conversation history
   * 
   * @return The moderation request.
   * 
   * @throws JsonProcessingException Error while converting the text
   * content to JSON.
   */
  public static String getModerationRequestPayload(List<Message> messages) throws JsonProcessingException {
    String contentToModerate = extractTextContentForModeration(messages);
    return getModerationRequestPayload(contentToModerate);
  }
  
  /**
   * Computes a text content that can be used for inappropriate content
   * moderation.
   * <p>
   * We are interested only in user inputs.
   * 
   * @param messages Messages to moderate.
   * 
   * @return Computed text content for inappropriate content moderation.
   */
  public static String extractTextContentForModeration(List<Message> messages) {
    // Only user text items are collected, each followed by a newline. With no user text the result
    // is empty.
    StringBuilder inputText = new StringBuilder();
    // Decompose the usr input in multiple texts if required.
    messages.stream().forEach(m -> {
      if (RoleType.USER == m.getRole()) {
        List<MessageContent> content = m.getContent();
        content.stream().forEach(contentItem -> {
          if(contentItem.getType() == MessageContentType.TEXT) {
            // The TEXT type is relied on to mean a MessageTextContent; otherwise the cast fails.
            String text = ((MessageTextContent)contentItem).getText();
            // We need a break in order to signal to the moderation engine
            // that we have different chunks of messages.
            inputText.append(text).append("\n");
          }
        });
        
      }
    });
    return inputText.toString();
  }
  
  public static ObjectMapper defaultObjectMapper() {
		// A new mapper is built on each call, so one caller's further configuration does not reach
		// others.
		ObjectMapper mapper = new ObjectMapper();
		// Do not fail if extra properties exists.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// Do not fail on empty beans.
		mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

		// Null fields are left out when serialising.
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

		return mapper;
	}
}
