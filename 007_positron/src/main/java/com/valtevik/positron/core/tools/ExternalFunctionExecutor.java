package com.valtevik.positron.core.tools;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.valtevik.positron.core.tools.thread.strategy.ThreadFunctionCallStrategy;
import com.valtevik.positron.utilities.AIRequestUtil;
import com.valtevik.positron.utilities.functions.ChatFunctionSignature;
import com.valtevik.positron.utilities.functions.ExternalChatFunctionSignature;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A function executor that is defined and registered from extension code.
 */
public class ExternalFunctionExecutor implements FunctionExecutor {
  /**
   * <code>logger</code>.
   */
  private static final Logger log = LoggerFactory.getLogger(ExternalFunctionExecutor.class);
  /**
   *  The function representation.
   */
  private ExternalChatFunctionSignature chatFunctionSignature;
  
  /**
   * Call method.
   */
  private Method executionMethod;
  /**
   * The object on which the call method must be executed.
   */
  private Object executionObject;
  
  /**
   * Constructor.
   * 
   * @param name The name of the function
   * @param description The description of the function
   * @param uiCallDescription Description shown in AI Agent when the call is being performed. Null or whitespace means that default description is shown.
   * @param parametersSchema The parameter schema of the function.
   * @param executionMethod The call method.
   * @param executionObject The object on which the call method is executed.
   */
  public ExternalFunctionExecutor(String name, String description, String uiCallDescription, String parametersSchema, Method executionMethod, Object executionObject) {
    // The method is later invoked on executionObject with exactly two arguments, the JSON argument
    // string and the application context map, so it must accept (String, Map).
    this.executionMethod = executionMethod;
    this.executionObject = executionObject;
    // The execution object is also handed to the signature, so both refer to the same extension
    // instance.
    chatFunctionSignature = new ExternalChatFunctionSignature(name, description, uiCallDescription, parametersSchema, executionObject);
  }
  
  @Override
  public ChatFunctionSignature getFunctionSignature() {
    return this.chatFunctionSignature;
  }

  /**
   * This overrides the interface default, which would first deserialize through the signature;
   * here the raw JSON string reaches execute and is passed on as is.
   */
  @Override
  public Object executeWithSerializedArguments(String toolId, String serializedArguments) throws CannotExecuteFunctionException {
    // The serialized arguments are passed unchanged to the external function.
    return execute(toolId, serializedArguments);
  }

  @Override
  public Object execute(String toolId, Object args) throws CannotExecuteFunctionException {
    // Null arguments stay null for the external method. A String is passed unchanged; any other
    // object is serialized with the shared mapper, so a map {q=x} becomes the text {"q":"x"}.
    String stringArgs = null;
    if (args != null) {
      if (args instanceof String) {
        stringArgs = (String) args;
      } else {
        try {
          stringArgs = AIRequestUtil.defaultObjectMapper().writeValueAsString(args);
        } catch (JsonProcessingException e) {
          throw new CannotExecuteFunctionException(e.getMessage());
        }
      }
    }
    // A new map is made on every call, so values a subclass adds never carry over to the next
    // call.
    return executeExternalFunction(stringArgs, enrichAppContextParameters(new HashMap<>()));
  }
 
  /**
   * Fill the second parameter (application context) with data.
   * By default the argument is supplied unchanged.
   * 
   * @param appContext Application context.
   * 
   * @return the <code>appContext</code> parameter is supplied unchanged.
   */
  protected Map<String, Object> enrichAppContextParameters(Map<String, Object> appContext) {
    // By default the appContext is empty. Could be completed by subclass if needed.
    return appContext;
  }

  /**
   * Execute the external function.
   * 
   * @param arguments String argument of the function call in JSON format.
   * 
   * @param appContext Application context.
   * 
   * @return The result of the call.
   *
   * @throws CannotExecuteFunctionException Cannot execute the function.
   */
  public Object executeExternalFunction(String arguments, Map<String, Object> appContext) throws CannotExecuteFunctionException {
    try {
      return executionMethod.invoke(executionObject, arguments, appContext);
    } catch (IllegalAccessException | IllegalArgumentException incorrectArguments) {
      log.error(incorrectArguments.getMessage(), incorrectArguments);
    } catch (InvocationTargetException invocationTargetException) {
      // An IllegalArgumentException from the extension is not fatal: its message goes back as an
      // "ERROR: " text result so the model can correct its call.
      Throwable targetExceptionCause = invocationTargetException.getCause();
      if (targetExceptionCause instanceof IllegalArgumentException) {
        log.debug(invocationTargetException.getCause().getMessage());
        // Give as result the error description for the AI.
        return "ERROR: " + invocationTargetException.getCause().getMessage();
      } else {
        // Invocation of the external execution method caused an error.
        // By default the exception is considered fatal. 
        boolean isFatal = true;
        // getMethod finds only a public no-argument isFatal; when it is absent or fails, the call
        // stays fatal.
        try {
          // Check if the user exception has "isFatal" method and use this info.
          Method exceptionIsFatalMethod = targetExceptionCause.getClass().getMethod("isFatal");
          if(exceptionIsFatalMethod != null) {
            // Use the explicitly set value.
            isFatal = (Boolean) exceptionIsFatalMethod.invoke(targetExceptionCause);
          }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
          // Exception is fatal because the above method do not exist.
        }
        
        throw new CannotExecuteFunctionException(targetExceptionCause.getMessage(), isFatal);
      }
    }
    
    // Something went bad...
    return "";
  }

  @Override
  public ThreadFunctionCallStrategy getFunctionCallsRequestThreadStrategy() {
    return ThreadFunctionCallStrategy.KEEP_ALL_CALLS;
  }

    
    
}
