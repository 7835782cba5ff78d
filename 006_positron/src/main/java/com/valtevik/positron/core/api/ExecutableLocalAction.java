package com.valtevik.positron.core.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valtevik.positron.utilities.json.AIActionComplexDetails;
import com.valtevik.positron.utilities.json.Message;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.ToString;

/**
 * An action with its messages, details and parameters, used for serializing.
 */
@Getter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExecutableLocalAction {

  /**
   * Messages
   */
  private List<Message> messages;
  
  /**
   * Action details
   */
  private AIActionComplexDetails actionDetails;

  /**
   * Parameters
   */
  private Map<String, String> parameters;

  /**
   * Stream or no stream
   */
  private boolean stream;
  
  /**
   * Constructor
   */
  public ExecutableLocalAction() {
  }

  /**
   * Constructor
   * 
   * @param messages Messages
   * @param parameters Parameters
   * @param actionDetails Action details
   */
  public ExecutableLocalAction(
      List<Message> messages,
      Map<String, String> parameters, AIActionComplexDetails actionDetails) {
    // Messages, parameters and details are stored as passed. Stream stays false until setStream is
    // called, and Lombok supplies the getters.
    this.messages = messages;
    this.parameters = parameters;
    this.actionDetails = actionDetails;
  }
  
  /**
   * Sets whether the response is streamed.
   * 
   * @param stream Stream or no stream
   */
  public void setStream(boolean stream) {
    this.stream = stream;
  }
}
