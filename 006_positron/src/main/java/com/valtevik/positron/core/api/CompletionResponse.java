package com.valtevik.positron.core.api;

import com.valtevik.positron.utilities.json.Message;

import java.util.List;

import lombok.Data;

@Data
public class CompletionResponse {

  protected List<ChatCompletionChoice> choices;
  /**
   * Information about how the current user has used the service.
   */
  private CreditsUsageInfo creditsUsageInfo;

   /**
   * Returns the message content for the specified choice index.
   * 
   * @param choiceIndex Choice index.
   * @return the message content
   */
  public String getCompletion(int choiceIndex) {
    // Choices are matched by their own index field, not by list position. The result is "" when
    // choices are null or no index matches.
    String completion = "";
    if (choices != null) {
      for (ChatCompletionChoice completionChoice : choices) {
        if (choiceIndex == completionChoice.getIndex()) {
          Message message = completionChoice.getMessage();
          if (message != null) {
            completion = message.getContent();
          }
          // The scan stops at the first choice with that index even when its message is null,
          // which leaves "".
          break;
        }
      }
    }
    return completion;
  }


  public List<ChatCompletionChoice> getChoices() {
    return choices;
  }

  public CreditsUsageInfo getCreditsUsageInfo() {
    return creditsUsageInfo;
  }

  public void setChoices(List<ChatCompletionChoice> choices) {
    this.choices = choices;
  }

  public void setCreditsUsageInfo(CreditsUsageInfo creditsUsageInfo) {
    this.creditsUsageInfo = creditsUsageInfo;
  }
}
