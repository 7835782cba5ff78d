package com.valtevik.positron.utilities.functions;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.github.victools.jsonschema.generator.OptionPreset;
import com.github.victools.jsonschema.generator.SchemaGenerator;
import com.github.victools.jsonschema.generator.SchemaGeneratorConfigBuilder;
import com.github.victools.jsonschema.generator.SchemaVersion;
import com.github.victools.jsonschema.module.jackson.JacksonModule;
import com.github.victools.jsonschema.module.jackson.JacksonOption;
import com.valtevik.positron.api.connector.dto.ChatFunctionDTO;
import com.valtevik.positron.utilities.AIRequestUtil;

import java.lang.reflect.Type;

import org.slf4j.LoggerFactory;

/**
 * Function signature used by AI to call internal "functions"
 * 
 *
 */
public interface ChatFunctionSignature {
  
  /**
   * Function name
   * @return function name
   */
  String getName();
  
  /**
   * Description that includes a description of when this function shall be called by AI
   * 
   * @return short description with info about when AI shall call this function
   */
  String getDescription();
  
  /**
   * Description at UI level when using function calls inside chat messages
   * 
   * @return The UI description to be shown when function is called
   */
  String getUIDecriptionForChatMessage();
  
  /**
   * See {@link ContentParams}
   * 
   * @return the parameters of the funciton
   */
  Class<?> getParameters();
  
  /**
   * Test if the function (and its service) is enabled or not. Some functions may be conditionally disabled. (e.g. write functions can be disabled from options)
   * @return <code>true</code> if the function (and its service) is enabled
   */
  default boolean isEnabled() {
    return true;
  }

  /**
   * @return <code>true</code> if the function may be offered in chat sessions.
   */
  default boolean isEnabledInChatSessios() {
    return isEnabled();
  }

  /**
   * @return <code>true</code> if the function may be offered to actions.
   */
  default boolean isEnabledForActionUsage() {
    return isEnabled();
  }

  /**
   * Deserializes the function arguments into a Java object
   * @param serializedArguments
   * @return
   * @throws JsonProcessingException
   */
  default Object deserializeArguments(String serializedArguments) throws JsonProcessingException {
    // Null is returned when there is no argument text or when the function declares no parameter
    // class.
    Object argumentsObj = null;
    
    if (serializedArguments != null && getParameters() != null) {
      // Malformed JSON, or values that do not fit the parameter class, throw
      // JsonProcessingException to the caller.
      argumentsObj = AIRequestUtil.defaultObjectMapper().readValue(serializedArguments, getParameters());
    }
    return argumentsObj;
  }
  
  /**
   * Converts to JSON relevant information from function signature
   * 
   * @return {@link ChatFunctionDTO}
   */
  default ChatFunctionDTO toDto() {
    ChatFunctionDTO chatFunctionDTO = new ChatFunctionDTO();
    chatFunctionDTO.setName(getName());
    chatFunctionDTO.setDescription(getDescription());
    
    if (getParameters() != null) {
      // Function has parameters
      JacksonModule module = new JacksonModule(new JacksonOption[] {JacksonOption.RESPECT_JSONPROPERTY_REQUIRED});
      // Draft 2020-12 matches the hard-coded empty schema used for functions without parameters.
      SchemaGeneratorConfigBuilder configBuilder = new SchemaGeneratorConfigBuilder(SchemaVersion.DRAFT_2020_12, OptionPreset.PLAIN_JSON).with(module);
      SchemaGenerator schemaGenerator = new SchemaGenerator(configBuilder.build());
      
      try {
        JsonNode jsonSchema = schemaGenerator.generateSchema(getParameters(), new Type[0]);
        String parametersSchema = jsonSchema.toPrettyString();
        // The schema is re-parsed into a plain Object tree, the same form used for the
        // no-parameter and external schemas.
        chatFunctionDTO.setParametersObj(AIRequestUtil.defaultObjectMapper().readValue(parametersSchema, Object.class));
      } catch (JsonProcessingException e) {
        // On failure the error is only logged, and the DTO is returned without a parameters
        // object.
        LoggerFactory.getLogger(ChatFunctionSignature.class.getName()).error(e.getMessage(), e);
      } 
      
    } else {
      // Function is without parameters
      try {
        // Functions without parameters still get an empty object schema instead of no parameters
        // entry.
        chatFunctionDTO.setParametersObj(AIRequestUtil.defaultObjectMapper().readValue("{\"$schema\" : \"https://json-schema.org/draft/2020-12/schema\",\"type\" : \"object\",\"properties\" : {}}", Object.class));
      } catch (JsonProcessingException e) {
        LoggerFactory.getLogger(ChatFunctionSignature.class.getName()).error(e.getMessage(), e);
      }
    }
     
    return chatFunctionDTO;
  }
}
