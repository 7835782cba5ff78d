package com.valtevik.positron.utilities.functions;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.valtevik.positron.api.connector.dto.ChatFunctionDTO;
import com.valtevik.positron.utilities.AIRequestUtil;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * External function signature. Used when service functions are declared outside the current plugin and they are dynamically detected
 * 
 */
public class ExternalChatFunctionSignature  implements ChatFunctionSignature {
  
  private static final Logger log = LoggerFactory.getLogger(ExternalChatFunctionSignature.class);
  
  /**
   * Function name
   */
  private String name;
  
  /**
   * Function description
   */
  private String description;
  
  /**
   * Parameters schema
   */
  private String parametersSchema;
  
  /**
   * Function "call" description for UI
   */
  private String uiCallDescription;
  
  /**
   * <p>Object that contains the function.<br/>
   * If it has a public <code>isEnabled()</code> method, that method is called through reflection.
   * </p>
   */
  private Object externalFunctionObject;
 
  /**
   * Constructor
   * @param name
   * @param description
   * @param uiCallDescription
   * @param parametersSchema
   * @param externalFunctionObject
   */
  public ExternalChatFunctionSignature(String name, String description, String uiCallDescription, String parametersSchema, Object externalFunctionObject) {
    this.name = name;
    this.description = description;
    this.parametersSchema = parametersSchema;
    this.uiCallDescription = uiCallDescription;
    this.externalFunctionObject = externalFunctionObject;
  }
  
  /**
   * See {@link ChatFunctionSignature#toDto()}
   */
  @Override
  public ChatFunctionDTO toDto() {
    ChatFunctionDTO chatFunctionDTO = new ChatFunctionDTO();
    chatFunctionDTO.setName(name);
    chatFunctionDTO.setDescription(description);
    
    // A null or empty schema leaves the parameters object unset, unlike the default toDto, which
    // sends an empty object schema.
    if (parametersSchema != null && !parametersSchema.isEmpty()) {
      // Function has parameters
      try {
        chatFunctionDTO.setParametersObj(AIRequestUtil.defaultObjectMapper().readValue(parametersSchema, Object.class));
      } catch (JsonProcessingException e) {
        // Invalid schema JSON is only logged, and the DTO is still returned without parameters.
        log.error(e.getMessage(), e);
      }
    }
    return chatFunctionDTO;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public String getUIDecriptionForChatMessage() {
    return uiCallDescription;
  }

  @Override
  public Class<?> getParameters() {
    // Object.class makes deserializeArguments read the arguments into generic maps and lists
    // instead of a typed class.
    return Object.class;
  }
  
  /**
   * See {@link ChatFunctionSignature#isEnabled()}.<br/> Check the functions and services that are enabled in options.
   */
  @Override
  public boolean isEnabled() {
    /*
     * Check if services are enabled from options
     */
    FunctionsAndRAGHelper projectRAGHelper = FunctionsAndRAGHelperProvider.getProjectRAGHelper();
    boolean toRet = true;
    // Without a registered helper the option checks are skipped, and the function starts out
    // enabled.
    if (projectRAGHelper != null) {
      String functionName = getName();
      // Only these three names are tied to options; any other name stays enabled at this step.
      if ("get_related_resources_overview_from_project".equals(functionName) ||
          "get_topic_context_in_toc".equals(functionName)) {
        toRet = projectRAGHelper.isRAGEnabledForChatAndActions();
        
      } else if ("add_to_toc".equals(functionName)) {
        toRet = projectRAGHelper.isWriteEnabledForChatAndActions();
      }
    }

    // The external isEnabled is consulted only when the options allow the function. getMethod
    // finds only public methods.
    if (toRet && externalFunctionObject != null) {
      try {
        Method isEnabledMethod = externalFunctionObject.getClass().getMethod("isEnabled");
        // A null or non-Boolean result throws inside the try block, so toRet keeps its value.
        toRet = (Boolean) isEnabledMethod.invoke(externalFunctionObject);
      } catch (Exception e) {
        // A missing method or a failed call is logged only at debug level and leaves the function
        // enabled.
        if (log.isDebugEnabled()) {
          log.debug(e.getMessage(), e);
        }
      }
    }
    return toRet;
  }
}
