package com.valtevik.positron.utilities.exceptions;

import com.valtevik.positron.api.connector.dto.Message;
import com.valtevik.positron.api.connector.dto.MessageImageUrlContent;

import java.util.List;

/**
 * The number of tokens for model prefix is exceeded
 */
public class ModelTokensLimitExcededException extends Exception {

  /**
   * Maximum total tokens<br/>
   * (i.e. prefix tokens + AI answer tokens)
   */
  private final int maxTotalTokens;
  
  /**
   * How much of the total tokens are reserved for the AI answer
   */
  private final int aiAnswerTokens;
  
  /**
   * How much of the total tokens will be used for the prefix (i.e. prompt + user input)
   */
  private final int prefixTokens;
  
  private final List<Message> requestMessages;
  
  /**
   * Constructor
   * @param maxTotalTokens  Maximum total tokens<br/> (i.e. prefix tokens + AI answer tokens)
   * @param aiAnswerTokens  How much of the total tokens are reserved for the AI answer
   * @param prefixTokens    How much of the total tokens will be used for the prefix (i.e. prompt + user input)
   * @param requestMessages The messages sent to the model
   */
  public ModelTokensLimitExcededException(int maxTotalTokens, int aiAnswerTokens, int prefixTokens, List<Message> requestMessages) {
    // The excess is prefix + answer - maximum. For example, 3000 + 1000 - 3500 gives 500 tokens
    // over. Nothing here checks that the result is positive.
    super("The number of tokens in the prefix (i.e. prompt + user input) is too large."
        + "\nPrefix tokens: " + prefixTokens + "."
        + "\nReserved-for-AI-answer tokens: " + aiAnswerTokens + "."
        + "\nMaximum total tokens: " + maxTotalTokens + "."
        + "\nThe maximum has been exceeded by " + (prefixTokens + aiAnswerTokens - maxTotalTokens) + " tokens.");
    
    this.maxTotalTokens = maxTotalTokens;
    this.aiAnswerTokens = aiAnswerTokens;
    this.prefixTokens = prefixTokens;
    // getExcessInfoMessage streams this list and each message's content, so neither may be null
    // when that method is called.
    this.requestMessages = requestMessages;
  }
  
  /**
   * @return A formatted message with the information about how much the maximum number of tokens is exceeded, suitable for displaying to the end-users
   */
  public String getExcessInfoMessage() {
    String infoMessage = "";
    // This is the same excess formula as the constructor message, recomputed from the stored
    // fields.
    int exceedingNoOfTokens = prefixTokens + aiAnswerTokens - maxTotalTokens;
    
    // get the type of the input: if it's image, text, ...
    boolean hasImage = requestMessages.stream().anyMatch(m -> m.getContent().stream().anyMatch(MessageImageUrlContent.class::isInstance));

    // One image part in any message switches to token wording, because the
    // four-characters-per-token estimate only applies to text.
    if (hasImage) {
      infoMessage = "The input contains too many tokens. It exceeds the maximum allowed number of tokens by " + exceedingNoOfTokens + ".";
    } else {
      // probably is text; approximately 4 characters per token
      int exceedingNoOfChars = Math.round(exceedingNoOfTokens * 4.0f);
      // For example, 500 excess tokens are reported as 2000 characters.
      infoMessage = "The input text contains too many characters. It exceeds the maximum allowed length by " + exceedingNoOfChars + " characters.";
    }
    return infoMessage;
  }

  /**
   * Getter for the maximum total tokens (i.e. prefix tokens + AI answer tokens)
   * @return the maximum total tokens
   */
  public int getMaxTotalTokens() {
    return maxTotalTokens;
  }

  /**
   * 
   * @return  How much of the total tokens are reserved for the AI answer
   */
  public int getAiAnswerTokens() {
    return aiAnswerTokens;
  }

  /**
   * How much of the total tokens will be used for the prefix (i.e. prompt + user input)
   * @return prefix tokens
   */
  public int getPrefixTokens() {
    return prefixTokens;
  }

  /**
   * Returns the messages sent to model.
   */
  public List<Message> getRequestMessages() {
    return requestMessages;
  }

}
