/*
 * Answers the DITA map structure tool call by building a hierarchy overview from the plugin
 * workspace and the call arguments. It always returns a String and never throws: failures become
 * the response text. A map-context failure returns its own message, and any other exception
 * returns the generic table-of-contents message; both are logged at error level. Repeated requests
 * follow the keep-only-last-call thread strategy.
 */
package com.valtevik.positron.core.tools;

import com.valtevik.positron.core.tools.internal.DITAMapHierarchyOverviewProvider;
import com.valtevik.positron.core.tools.internal.exceptions.CannotComputeDitamapContextException;
import com.valtevik.positron.core.tools.thread.strategy.ThreadFunctionCallStrategy;
import com.valtevik.positron.utilities.functions.ChatFunctionSignature;
import com.valtevik.positron.utilities.functions.GetDitaMapStructureContextFunctionSignature;
import com.valtevik.positron.utilities.functions.parameters.ExtractDitamapContextParams;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Executor for getDitaMapStructureContext function.
 */
public class GetDitaMapStructureContextFunctionExecutor implements FunctionExecutor {
  /**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(GetDitaMapStructureContextFunctionExecutor.class);
  
  /**
   * Reply returned as the tool result when an unexpected exception occurs, so the exception's own
   * text is not sent back.
   */
  private final static String CANNOT_COMPUTE_TOC_MSG = "There was a problem computing the table of contents structure.";
  
  /**
   * The function definition.
   */
  private final GetDitaMapStructureContextFunctionSignature functionDef = new GetDitaMapStructureContextFunctionSignature();
  
  @Override
  public Object execute(String toolId, Object arguments) throws CannotExecuteFunctionException {
    StringBuilder response = new StringBuilder();
    
    try {
      PluginWorkspace pluginWorkspace = PluginWorkspaceProvider.getPluginWorkspace();
      // The arguments are cast without a type check. A wrong type throws ClassCastException, which
      // is caught by the generic handler below and returns the generic message.
      response.append(new DITAMapHierarchyOverviewProvider(pluginWorkspace, (ExtractDitamapContextParams) arguments).getHierarchy());
    } catch (CannotComputeDitamapContextException e) {
      log.error(e.getMessage(), e);
      response.append(e.getMessage());
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      response.append(CANNOT_COMPUTE_TOC_MSG);
    }
    
    // The builder holds exactly one appended piece: the hierarchy text or one of the two error
    // texts.
    return response.toString();
  }
  
  @Override
  public ChatFunctionSignature getFunctionSignature() {
    return functionDef;
  }

  @Override
  public ThreadFunctionCallStrategy getFunctionCallsRequestThreadStrategy() {
    return ThreadFunctionCallStrategy.KEEP_ONLY_LAST_CALL;
  }
}
