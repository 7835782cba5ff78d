package com.valtevik.positron.plugin.framework;

/**
 * Recognizes Positron Action definitions (JSON format) represented by an array of actions.
 */
public class ActionsDefinitionJSONCustomRuleMatcher extends BaseActionDefinitionJSONCustomRuleMatcher {

  /**
   * Match array.
   */
  @Override
  protected boolean matchJSONArray() {
    // With root attributes only an array root matches; without them this alone decides.
    return true;
  }
}
