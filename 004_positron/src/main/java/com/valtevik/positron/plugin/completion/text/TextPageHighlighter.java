package com.valtevik.positron.plugin.completion.text;

import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.exml.view.graphics.Color;

/**
 * Manages the highlight of a text range in a text component.
 */
public class TextPageHighlighter {

  /**
   * Logger used by the class.
   */
  private static final Logger logger = LoggerFactory.getLogger(TextPageHighlighter.class.getName());

  /**
   * Text page.
   */
  private JTextComponent textComponent;
  
  /**
   * Used highlighter.
   */
  private Highlighter highlighter;
  
  /**
   * Current highlight.
   */
  private Object insertionHighlight;

  /**
   * Removes the current highlight when the caret moves.
   */
  private CaretListener caretListener;

  /**
   * Constructor.
   * 
   * @param textComponent Text component.
   */
  public TextPageHighlighter(JTextComponent textComponent) {
    // Any caret movement, including one caused by editing, removes the current highlight.
    this.caretListener = (CaretEvent ce) -> removeCurrentHighlight();
    this.textComponent = textComponent;
    this.textComponent.addCaretListener(this.caretListener);
  }

  /**
   * Highlight the text between given interval.
   * 
   * @param startOffset Start offset of the text. 
   * @param endOffset End offset of the text. 
   */
  void addHighlight(int startOffset, int endOffset) {
    Color oxyColor = Color.COLOR_PASTE_HIGHLIGHT_YELLOW;
    // The platform colour is copied component by component, alpha included, into an AWT colour for
    // the Swing painter.
    java.awt.Color highlightColor = new java.awt.Color(oxyColor.getRed(), oxyColor.getGreen(), oxyColor.getBlue(), oxyColor.getAlpha());

    highlighter = textComponent.getHighlighter();
    // At most one highlight is shown: the previous one is removed before the new one is added. A
    // bad range is only logged at debug level.
    removeCurrentHighlight();
    try {
      insertionHighlight = highlighter.addHighlight(startOffset, endOffset, new DefaultHighlighter.DefaultHighlightPainter(highlightColor));
    } catch (BadLocationException e) {
      logger.debug(e.getMessage(), e);
    }
  }
  
  /**
   * Remove the current highlight.
   */
  private void removeCurrentHighlight() {
    if (highlighter != null) {
      if (insertionHighlight != null) {
        highlighter.removeHighlight(insertionHighlight);
      }
    }
  }

  /**
   * Clean up.
   */
  public void cleanUp() {
    removeCurrentHighlight();
    // After this, caret moves no longer touch the highlight.
    textComponent.removeCaretListener(this.caretListener);
  }

}
