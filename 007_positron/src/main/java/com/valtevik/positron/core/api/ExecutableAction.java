/*
 * Holds one request for an AI action, read from or written to JSON by Jackson, which skips unknown
 * properties and maps the response format under "response_format". The constructor fills the
 * messages, parameters and action details, while the stream flag, tools and response format are
 * set afterwards through their setters. setFunctionsToUse builds the tool list from the function
 * references in the action details, so those details must be set before it is called.
 */
package com.valtevik.positron.core.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.valtevik.positron.api.connector.dto.Message;
import com.valtevik.positron.api.connector.dto.ResponseFormatDTO;
import com.valtevik.positron.api.connector.dto.Tool;
import com.valtevik.positron.utilities.AIRequestUtil;
import com.valtevik.positron.utilities.functions.IFunctionSignaturesRepository;
import com.valtevik.positron.utilities.json.AIActionDetails;

import java.util.List;
import java.util.Map;

/**
 * Action that can be solved online
 *
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class ExecutableAction {
  /**
   * Messages
   */
  private List<Message> messages;
  /**
   * Action details
   */
  private AIActionDetails actionDetails;
  /**
   * Parameters of this action
   */
  private Map<String, String> parameters;
  /**
   * <code>true</code> if stream response is enabled.
   */
  private boolean stream;
  /**
   * The functions to use.
   */
  private List<Tool> tools;
  
  /**
   * Request response format
   */
  @JsonProperty("response_format")
  private ResponseFormatDTO responseFormat;
  
  /**
   * Constructor for Jackson purpose.
   */
  public ExecutableAction() {
    // Nothing.
  }

 /**
  * Constructor 
  */
  public ExecutableAction(
      List<Message> messages,
      Map<String, String> parameters,
      AIActionDetails actionDetails) {
    // Stream stays false, and tools and response format stay null, until their setters run.
    this.messages = messages;
    this.parameters = parameters;
    this.actionDetails = actionDetails;
  }

  public void setStream(boolean stream) {
    this.stream = stream;
  }
  
  /**
   * Set the functions to use.
   * 
   * @param functionsRepo All functions repo.
   */
  public void setFunctionsToUse(IFunctionSignaturesRepository functionsRepo) {
    // Throws NullPointerException if actionDetails or its parameters are null. The action id is
    // passed along with the references and the repository. The resulting list replaces any list
    // given earlier to setTools, and a later setTools call replaces it in turn.
    this.tools = AIRequestUtil.expandFunctionReferences(actionDetails.getParameters().getFunctionRefs(),  functionsRepo, actionDetails.getId());
  }
  
  /**
   * Set the response format.
   * 
   * @param responseFormat Request response format.
   */
  public void setResponseFormat(ResponseFormatDTO responseFormat) {
    this.responseFormat = responseFormat;
  }

  public List<Message> getMessages() {
    return messages;
  }

  public AIActionDetails getActionDetails() {
    return actionDetails;
  }

  public Map<String, String> getParameters() {
    return parameters;
  }

  public boolean isStream() {
    return stream;
  }
  
  public List<Tool> getTools() {
    return tools;
  }
  
  public ResponseFormatDTO getResponseFormat() {
    return responseFormat;
  }
  public void setMessages(List<Message> messages) {
    this.messages = messages;
  }

  public void setActionDetails(AIActionDetails actionDetails) {
    this.actionDetails = actionDetails;
  }

  public void setParameters(Map<String, String> parameters) {
    this.parameters = parameters;
  }

  public void setTools(List<Tool> tools) {
    this.tools = tools;
  }
  
  @Override
  public String toString() {
    // Shows all six fields, including stream; null fields print as "null" through string
    // concatenation.
    return "ExecutableAction(messages=" + this.getMessages() + ", actionDetails=" + this.getActionDetails()
        + ", parameters=" + this.getParameters() + ", stream=" + this.isStream() + ", tools=" + this.getTools() + ", responseFormat="
            + this.getResponseFormat() + ")";
  } 

}
