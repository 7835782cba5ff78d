package com.valtevik.positron.core.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.valtevik.positron.api.connector.dto.CompletionChoice;

import lombok.Data;

@Data
public class CompletionChunk extends CompletionResponse{
  
  
  /**
   * @return <code>true</code> if one of the completion choices was flagged by the moderation service.
   */
  @JsonIgnore
  public boolean isFlaggedByModeration() {
    boolean isFlagged = false;
    
    if(this.choices != null) {
      for (CompletionChoice completionChoice : this.choices) {
        String finishReason = completionChoice.getFinishReason();
        // Two finish reasons count as moderation, "moderationFlagged" and "content_filter". One
        // matching choice is enough to flag the whole chunk.
        if ("moderationFlagged".equals(finishReason) || "content_filter".equals(finishReason)) {
          isFlagged = true;
          break;
        }
      }
    }
    return isFlagged;
  }

  
  /**
   * @return <code>true</code> if one of the completion choices has run out of tokens.
   */
  @JsonIgnore
  public boolean isIncompleteCompletion() {
    boolean isIncomplete = false;
    
    if(this.choices != null) {
      for (CompletionChoice completionChoice : this.choices) {
        String finishReason = completionChoice.getFinishReason();
        if ("length".equals(finishReason)) {
          isIncomplete = true;
          break;
        }
      }
    }
    return isIncomplete;
  }
  
  
  /**
   * <p>Returns the finish reason for the current completion response.</p>
   * 
   * @return The finish reason for this completion chunk
   */
  @JsonIgnore
  public String getFinishReason() {
    String theFinishReason = null;
    // Returns the first non-null finish reason in list order. Returns null when there are no
    // choices or no choice has a reason.
    if (this.choices != null && !this.choices.isEmpty()) {	
	    for (CompletionChoice completionChoice : this.choices) {
	    	theFinishReason = completionChoice.getFinishReason();
	    	
	    	if (theFinishReason != null) {
	    		break;
	    	}
	    }
    }
    
    return theFinishReason;
  }
  
  
  /**
   * <p>Sets the finish reason for this completion chunk.</p>
   * 
   * @param finishReason The finish reason. 
   */
  @JsonIgnore
  public void setFinishReason(String finishReason) {
	  // Overwrites the reason on every choice. With no choices nothing is stored, so
	  // getFinishReason still returns null.
	  if (this.choices != null && !this.choices.isEmpty()) {
		  for (CompletionChoice completionChoice : this.choices) {
			  completionChoice.setFinishReason(finishReason);
			}
		  }
	  }
  
  
  /**
   * @return <code>true</code> if the server sent tool calls, which must be executed.
   */
  @JsonIgnore
  public boolean hasToolCalls() {
    // Only the first choice is checked for tool calls. The finish-reason helpers scan every
    // choice.
    return  this.choices != null && 
            !this.choices.isEmpty() &&
            this.choices.get(0).getMessage() != null &&
            this.choices.get(0).getMessage().getToolCalls() != null && 
            !this.choices.get(0).getMessage().getToolCalls().isEmpty();
  }  
}
