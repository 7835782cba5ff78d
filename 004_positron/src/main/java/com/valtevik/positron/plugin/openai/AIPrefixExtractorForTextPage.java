package com.valtevik.positron.plugin.openai;

import com.valtevik.positron.plugin.PrefixExtractorForTextPage;

import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * Extracts the document prefix for the current text page document.
 */
public class AIPrefixExtractorForTextPage extends PrefixExtractorForTextPage {

  /**
   * Constructor.
   * 
   * @param document The document to read from.
   * @param textComp The text component associated with the document.
   */
  public AIPrefixExtractorForTextPage(Document document, JTextComponent textComp) {
    // Adds no behaviour; all extraction comes from the superclass with the same document and
    // component.
    super(document, textComp);
  }
}
