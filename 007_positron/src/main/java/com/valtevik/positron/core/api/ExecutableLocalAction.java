package com.valtevik.positron.core.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valtevik.positron.utilities.AIRequestUtil;
import com.valtevik.positron.utilities.functions.IFunctionSignaturesRepository;
import com.valtevik.positron.utilities.json.AIActionComplexDetails;
import com.valtevik.positron.utilities.json.Message;
import com.valtevik.positron.api.connector.dto.Tool;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * An action object which can be executed.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
@ToString
public class ExecutableLocalAction {
  
  /**
   * The list of messages.
   */
  private List<Message> messages;
  
  /**
   * The action details.
   */
  private AIActionComplexDetails actionDetails;
  
  /**
   * The map of properties.
   */
  private Map<String, String> parameters;
  
  /**
   * <code>true</code> if the request must accept a stream response.
   */
  private boolean stream;

  /**
   * The list of available functions.
   */
  private List<Tool> tools;
  
  /**
   * Constructor.
   */
  public ExecutableLocalAction() {
    super();
  }
    
  /**
   * Constructor.
   * 
   * @param messages           Messages list to send with the request.
   * @param executionProps     Properties of the action
   * @param actionDetails      The action details.
   */
  public ExecutableLocalAction(
      List<Message> messages, Map<String, String> executionProps, 
      AIActionComplexDetails actionDetails) {
    
    super();
    this.messages = messages;
    this.parameters = executionProps;
    // The no-arg constructor leaves actionDetails null. setFunctionsToUse reads it, so it must be
    // set first.
    this.actionDetails = actionDetails;
  }  
  
  /**
   * Sets the stream parameter.
   * 
   * @param usingStream <code>true</code> if the invocation should be asynchronous and
   * return an answer stream.
   */
  public void setStream(boolean usingStream) {
    // Written by hand, so Lombok does not generate its own setStream.
    this.stream = usingStream;
  }


  /**
   * Sets the functions which must be appended to the request body.
   * 
   * @param functionsRepo The repository of available functions.
   */
  public void setFunctionsToUse(IFunctionSignaturesRepository functionsRepo) {
    // The function references and the ID both come from actionDetails. A null actionDetails or
    // parameters throws a NullPointerException. Any earlier tool list is replaced.
    this.tools = AIRequestUtil.expandFunctionReferences(
        this.actionDetails.getParameters().getFunctionRefs(), 
        functionsRepo, 
        this.actionDetails.getId());
  }
}
