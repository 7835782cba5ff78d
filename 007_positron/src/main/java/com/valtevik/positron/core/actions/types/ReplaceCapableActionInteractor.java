package com.valtevik.positron.core.actions.types;

import com.valtevik.positron.utilities.json.AIActionDetails;

/**
 * Base of the action interactors that replace the content the action was given with the AI
 * response.
 */
public abstract class ReplaceCapableActionInteractor extends BaseActionInteractor {
  
  /**
   * The content sent to the AI, which the response replaces.
   */
  private String userInput;

  /**
   * Constructor.
   * 
   * @param details Action details.
   */
  protected ReplaceCapableActionInteractor(AIActionDetails details) {
    super(details);
  }
  
  @Override
  public String getActionChangeType() {
    return TRANSLATOR.getTranslation("Replace");
  }

  @Override
  public String getActionChangeIconPath() {
    return "/images/ReplaceQuickFix16.png";
  }

  /**
   * @param userInput The content sent to the AI, which the response replaces.
   */
  public void setUserInput(String userInput) {
    this.userInput = userInput;
  }
  
  /**
   * @return <code>true</code> if the AI response is the same as the content it would replace, so
   * replacing would change nothing.
   */
  public boolean isAIResponseIdenticalToInput() {
    return userInput != null && initialSuggestion != null 
        && userInput.trim().equals(initialSuggestion.trim());
  }
}
