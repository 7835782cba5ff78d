/*
 * Handles a chat tool call that invokes an action. The arguments are cast to InvokeActionParams
 * and must carry an action ID and content. They are then passed, with the optional extra prompt
 * context and getParams(), to the helper from InvokeActionHelperProvider, and its result is
 * returned. Missing fields and IOExceptions come back as plain text results rather than thrown
 * exceptions.
 */
package com.valtevik.positron.core.tools;

import com.valtevik.positron.core.tools.thread.strategy.ThreadFunctionCallStrategy;
import com.valtevik.positron.utilities.functions.ChatFunctionSignature;
import com.valtevik.positron.utilities.functions.InvokeActionFunctionSignature;
import com.valtevik.positron.utilities.functions.InvokeActionHelperProvider;
import com.valtevik.positron.utilities.functions.parameters.InvokeActionParams;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Invokes a specified action.
 */
public class InvokeActionFunctionExecutor implements FunctionExecutor {
  /**
   * Logger.
   */
  private static final Logger log = LoggerFactory.getLogger(InvokeActionFunctionExecutor.class);

  /**
   * Function definition descriptor.
   */
  private InvokeActionFunctionSignature functionDef = new InvokeActionFunctionSignature();
  
  @Override
  public Object execute(String toolId, Object arguments) throws CannotExecuteFunctionException {
    if (log.isDebugEnabled()) {
      log.debug("Invoke AI action: " + arguments);
    }
    
    String toRet = null;
    // A null argument passes the cast, but an object of any other type throws ClassCastException
    // here.
    InvokeActionParams params = (InvokeActionParams) arguments;
    // The extra prompt context is optional and may be null when it reaches the helper.
    if(params != null && params.actionId != null && params.content != null) {
      try {
        return InvokeActionHelperProvider.getInvokeActionHelper().invokeAction(params.actionId, params.extraPromptContext, params.content, getParams());
      } catch(IOException e) {
        // The error text becomes the tool result, so the caller sees the failure as ordinary
        // output.
        return e.getMessage();
      }
    } else {
      // Only the first missing field is reported; for example, if both actionId and content are
      // null, the result is "No action ID specified."
      if(params == null) {
        return "No parameters specified.";
      } else if(params.actionId == null) {
        return "No action ID specified.";
      } else if(params.content == null) {
        return "No content specified.";
      }
    }
    
    // We could not invoke the action for some reason
    return toRet;
  }
  
  @Override
  public ChatFunctionSignature getFunctionSignature() {
    return functionDef;
  }

  @Override
  public ThreadFunctionCallStrategy getFunctionCallsRequestThreadStrategy() {
    return ThreadFunctionCallStrategy.KEEP_ALL_CALLS;
  }
  
  /**
   * Returns no extra parameters by default; subclasses can override it to pass a map to the
   * helper.
   */
  protected Map<String, Object> getParams() {
    return null;
  }
  
}
