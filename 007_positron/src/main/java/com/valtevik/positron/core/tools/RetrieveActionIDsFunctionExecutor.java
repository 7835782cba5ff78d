/*
 * Handles a chat tool call by returning whatever the helper from InvokeActionHelperProvider
 * produces for all action IDs and their descriptions. The tool ID and arguments are ignored, and
 * getParams() supplies any extra options.
 */
package com.valtevik.positron.core.tools;

import com.valtevik.positron.core.tools.thread.strategy.ThreadFunctionCallStrategy;
import com.valtevik.positron.utilities.functions.ChatFunctionSignature;
import com.valtevik.positron.utilities.functions.InvokeActionHelperProvider;
import com.valtevik.positron.utilities.functions.RetrieveActionIDsFunctionSignature;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieve action IDs and their description.
 */
public class RetrieveActionIDsFunctionExecutor implements FunctionExecutor {
  /**
   * Logger.
   */
  private static final Logger log = LoggerFactory.getLogger(RetrieveActionIDsFunctionExecutor.class);

  /**
   * Function definition descriptor.
   */
  private RetrieveActionIDsFunctionSignature functionDef = new RetrieveActionIDsFunctionSignature();
  
  @Override
  public Object execute(String toolId, Object arguments)
      throws CannotExecuteFunctionException {
    if (log.isDebugEnabled()) {
      log.debug("Get all action IDs and descriptions");
    }

    // The helper result is returned unchanged, with no null or error handling here.
    return InvokeActionHelperProvider.getInvokeActionHelper().getAllActionsIDsAndDescriptions(getParams());
  }

  @Override
  public ChatFunctionSignature getFunctionSignature() {
    return functionDef;
  }

  @Override
  public ThreadFunctionCallStrategy getFunctionCallsRequestThreadStrategy() {
    // Uses KEEP_ONLY_LAST_CALL, unlike the invoke executor, which keeps all calls.
    return ThreadFunctionCallStrategy.KEEP_ONLY_LAST_CALL;
  }
  
  /**
   * Returns null by default; subclasses can override it to pass options to the helper's listing
   * call.
   */
  protected Map<String, Object> getParams() {
    return null;
  }
}
