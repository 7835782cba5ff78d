package com.valtevik.positron.plugin.framework;

/**
 * Recognizes Positron Action definitions (JSON format) represented by one action object.
 */
public class ActionDefinitionJSONCustomRuleMatcher extends BaseActionDefinitionJSONCustomRuleMatcher {
  /**
   * Reports no array support, so only a single action object can match.
   */
  @Override
  protected boolean matchJSONArray() {
	  return false;
  }

  
}
