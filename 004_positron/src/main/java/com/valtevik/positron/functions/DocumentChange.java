/*
 * One proposed edit: the document URL, its content before and after, and whether the change can be
 * discarded.
 */
package com.valtevik.positron.functions;

import java.net.URL;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Lombok generates accessors, toString, and equals/hashCode over all four fields, leaving out the
 * superclass.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class DocumentChange {

  private URL docURL;
  private String previousContent;
  private String newContent;
  private boolean canDiscardChange;
  
  public DocumentChange(URL docURL, String previousContent, String newContent, boolean canDiscardChange) {
    super();
    this.docURL = docURL;
    this.previousContent = previousContent;
    this.newContent = newContent;
    this.canDiscardChange = canDiscardChange;
  }
  
}
