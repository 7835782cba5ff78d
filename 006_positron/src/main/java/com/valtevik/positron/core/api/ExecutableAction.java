package com.valtevik.positron.core.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valtevik.positron.utilities.json.Message;

import java.util.List;
import java.util.Map;

import lombok.ToString;

/**
 * Used for serializing a type.
 */
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExecutableAction {

  /**
   * Id
   */
  private String id;

  /**
   * Messages
   */
  private List<Message> messages;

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
  public ExecutableAction() {
  }

  /**
   * Constructor
   * 
   * @param id Id
   * @param messages Messages
   * @param parameters Parameters
   */
  public ExecutableAction(String id, List<Message> messages, Map<String, String> parameters) {
    // The lists and map are stored as passed, so later changes by the caller are visible here.
    // Stream stays false until it is set.
    this.id = id;
    this.messages = messages;
    this.parameters = parameters;
  }
  
  /**
   * Sets whether the response is streamed.
   * 
   * @param stream Stream or no stream
   */
  public void setStream(boolean stream) {
    this.stream = stream;
  }

  /**
   * Unknown JSON fields are ignored when this type is read.
   */
  public String getId() {
    return id;
  }
  
  public List<Message> getMessages() {
    return messages;
  }

  public Map<String, String> getParameters() {
    return parameters;
  }

  public boolean isStream() {
    return stream;
  }
}
