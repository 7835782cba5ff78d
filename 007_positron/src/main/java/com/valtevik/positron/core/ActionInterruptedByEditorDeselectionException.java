package com.valtevik.positron.core;

import com.valtevik.positron.core.plugin.Translator;

/**
 * Exception thrown when an action is interrupted because the editor became inactive.
 */
public class ActionInterruptedByEditorDeselectionException extends Exception {
  @Override
  public String getMessage() {
    // The message is looked up on each call, so it follows the translation in effect when it is
    // read.
    return Translator.getInstance().getTranslation("Action_interrupted_because_editor_became_inactive");
  }
}
