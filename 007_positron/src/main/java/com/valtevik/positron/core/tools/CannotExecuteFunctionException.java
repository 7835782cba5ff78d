/*
 * Checked failure of a tool call; Lombok generates accessors for the fatal flag, which defaults to
 * false.
 */
package com.valtevik.positron.core.tools;

import lombok.Data;

@Data
public class CannotExecuteFunctionException extends Exception {
  
  private boolean isFatal;
  
  public CannotExecuteFunctionException(String mesg) {
    this(mesg, false);
  }
  
  public CannotExecuteFunctionException(String mesg, boolean isFatal) {
    super(mesg);
    this.isFatal = isFatal;
  }
  
}
