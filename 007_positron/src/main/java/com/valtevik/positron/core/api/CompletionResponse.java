package com.valtevik.positron.core.api;

import com.valtevik.positron.api.connector.dto.CompletionChoice;
import com.valtevik.positron.api.connector.dto.CompletionMessage;
import com.valtevik.positron.api.connector.dto.CompletionToolCall;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class CompletionResponse {


  protected List<CompletionChoice> choices;
  
  
  /**
   * The credits usage info included in the API response.
   */
  private CreditsUsageInfo creditsUsageInfo;


  private String model;


  /**
   * 
   * @param choiceIndex The index of the choice for the tool call.
   * @return The tool calls retrieved for the chunk or an empty list otherwise.
   */
  public List<CompletionToolCall> getToolCalls(int choiceIndex) {
    List<CompletionToolCall> toolCalls = new ArrayList<>();
    
    if (choices != null) {
      for (CompletionChoice chatCompletionChoice : choices) {
        // Choices are matched by their own index, not by list position. The first match ends the
        // search, even when it has no message.
        if (choiceIndex == chatCompletionChoice.getIndex()) {
          CompletionMessage message = chatCompletionChoice.getMessage();
          if (message != null && message.getToolCalls() != null) {
            toolCalls = message.getToolCalls();
          }
          
          break;
        }
      }
    }

    // Empty when no choice matches, or when the match has no message or no tool calls.
    return toolCalls;
  }
  
  
  /**
   * 
   * @param choiceIndex The index of the choice for which we are interested to retrieve the completion.
   * @return The completion retrieved for the chunk or an empty String otherwise.
   */
  public String getCompletion(int choiceIndex) {
    String innerCompletion = "";
    
    if (choices != null) {
      for (CompletionChoice chatCompletionChoice : choices) {
        if (choiceIndex == chatCompletionChoice.getIndex()) {
          CompletionMessage message = chatCompletionChoice.getMessage();
          if (message != null) {
            // The result is whatever getContent returns. The empty default applies only when no
            // choice matches or the match has no message.
            innerCompletion = message.getContent();
          }
          
          break;
        }
      }
    }

    return innerCompletion;
  }
}
