package com.valtevik.positron.plugin.chat.history;

import java.io.IOException;

/**
 * Thrown when the import of an unknown action is detected.
 *
 */
public class UnknownActionToImportException extends IOException {
  
  /**
   * The invalid action ID.
   */
  private String invalidActionID;

  /**
   * Constructor.
   *
   * @param invalidID The invalid action ID.
   */
  public UnknownActionToImportException(String invalidID) {
    // No message is passed to IOException, so getMessage() returns null. The ID is only available
    // through getInvalidActionID.
    this.invalidActionID = invalidID;
  }
  
  /**
   * @return The invalid action ID.
   */
  public String getInvalidActionID() {
    return invalidActionID;
  }
  
  
  
}
