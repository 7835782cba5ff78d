package com.valtevik.positron.plugin.chat;

import com.valtevik.positron.core.plugin.Translator;

import java.util.List;

/**
 * Function call details
 */
public interface FunctionCallsDetailsDialogInterface {
  
  /**
   * Translator of the plugin.
   */
  static final Translator TRANSLATOR = Translator.getInstance();
  
  /**
   * Append all the function calls.
   * 
   * @param functionCalls List of function calls.
   */
  void addAllFunctionCalls(List<String> functionCalls);

  /**
   * Method used for appending a new function call with the details.
   * 
   * @param functionName Function name.
   * @param params       Function parameters.
   */
  void addFunctionExecutionStarted(String functionName, String params);

  /**
   * Method used for append the function call result for the last function.
   * 
   * @param result The function call result.
   */
  void addFunctionExecutionResult(String result);

  /**
   * Add function call error.
   * 
   * @param error The error
   */
  void addFunctionCallError(String error);

  /**
   * @return the function call details.
   */
  String getFunctionDetails();



}
