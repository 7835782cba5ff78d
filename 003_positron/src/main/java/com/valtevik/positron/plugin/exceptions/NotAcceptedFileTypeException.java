package com.valtevik.positron.plugin.exceptions;

import java.io.IOException;

/**
 * Exception indicating that the file type is not accepted.
 */
public class NotAcceptedFileTypeException extends IOException{

  /**
   * Extends IOException, so callers that handle I/O failures also catch a rejected file type.
   */
  public NotAcceptedFileTypeException(String message) {
    super(message);
  }
}
