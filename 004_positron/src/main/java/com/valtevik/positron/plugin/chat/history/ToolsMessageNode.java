package com.valtevik.positron.plugin.chat.history;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.valtevik.positron.api.connector.dto.Message;
import com.valtevik.positron.api.connector.dto.ToolCallResponseMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the node sent by the assistant which executes tools.
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ToolsMessageNode extends MessageNode {
  
  /**
   * Information about each executed tool call.
   */
  @JsonProperty("tool_calls_info")
  List<ToolCallInfo> toolCallsInfos = new ArrayList<ToolCallInfo>();

  /**
   * Default constructor.
   */
  public ToolsMessageNode() {
    // Used by Jackson. The tool_calls_info list is then filled from the JSON.
    this(null, null);
  }
  
  /**
   * Constructor.
   * 
   * @param message The message content.
   * @param engine The engine.
   */
  public ToolsMessageNode(Message message, String engine) {
    super(message, engine);
  }
  
  
  /**
   * Add the description of what the tool call will do.
   * 
   * @param description description 
   */
  public void addToolCallDescription(String description) {
    // Each description starts a new ToolCallInfo. Later errors and responses attach to the latest
    // one.
    ToolCallInfo toolCallInfo = new ToolCallInfo();
    toolCallInfo.setToolCallDescription(description);
    toolCallsInfos.add(toolCallInfo);
  }
  
  
  /**
   * Add the error message that occurred during the tool execution.
   * 
   * @param errorMessage errorMessage 
   */
  public void addToolCallError(String errorMessage) {
    // With no earlier description the index is -1, and get throws IndexOutOfBoundsException.
    int index = toolCallsInfos.size() - 1;
    ToolCallInfo toolCallInfo = toolCallsInfos.get(index);
    toolCallInfo.setToolCallErrorMessage(errorMessage);
  }
  
  /**
   * Adds a new tool message at the last executed tool call.
   * 
   * @param toolMessage toolMessage 
   */
  public void addToolResponseMessageOnLastCall(ToolCallResponseMessage toolMessage) {
    int index = toolCallsInfos.size() - 1;
    ToolCallInfo toolCallInfo = toolCallsInfos.get(index);
    // A second response for the same call replaces the first.
    toolCallInfo.setToolCallResponsesMessages(toolMessage);
  }


  /**
   * @return the toolCallsInfos.
   */
  public List<ToolCallInfo> getToolCallsInfos() {
    // Returns the live list, not a copy.
    return toolCallsInfos;
  }


}
