package com.valtevik.positron.core.interactions.textpage;

import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.exml.view.graphics.Color;

/**
 * Highlights ranges inside a text component. 
 * 
 *
 */
public class TextPageHighlighter {
	
	private static final Logger logger = LoggerFactory.getLogger(TextPageHighlighter.class.getName());  
	
	private JTextComponent textComponent;
	private Highlighter highlighter;
	
	/**
	 * The highlight we are inserting.
	 */
  private Object insertionHighlight;

  /**
   * Cursor listener.
   */
	private CaretListener caretListener = e ->
		// Remove the highlight.
		removeCurrentHighlight();

	/**
	 * Constructor.
	 * 
	 * @param textComponent Text component to highlight content inside.
	 */
	public TextPageHighlighter(JTextComponent textComponent) {
		this.textComponent = textComponent;
		// cleanUp must be called to detach this listener. Otherwise the component keeps this
		// object reachable.
		this.textComponent.addCaretListener(caretListener);
	}
	
	/**
	 * Highlights some offsets.
	 * 
	 * @param startOffset Start offset to highlight.
	 * @param endOffset End offset to highlight.
	 */
	public void addHighlight(int startOffset, int endOffset) {
		// Get the color.
		Color oxyColor = Color.COLOR_PASTE_HIGHLIGHT_YELLOW;
		// Converts to an AWT color, keeping the alpha channel.
		java.awt.Color highlightColor = new java.awt.Color(oxyColor.getRed(), 
				oxyColor.getGreen(), oxyColor.getBlue(), oxyColor.getAlpha());
		
	  // Only one highlight exists at a time. The previous one is removed before adding the new
	  // one, and the highlighter must be set first because removal checks it.
	  highlighter = textComponent.getHighlighter();
    
    // Remove the current highlight.
    removeCurrentHighlight();
		try {
			insertionHighlight = highlighter.addHighlight(startOffset,
					endOffset,
					new DefaultHighlighter.DefaultHighlightPainter(highlightColor));
		} catch (BadLocationException e) {
			// Silent.
			logger.debug(e.getMessage(), e);
		}
	}

	/**
	 * Remove current highlight.
	 */
	private void removeCurrentHighlight() {
		if (highlighter != null && insertionHighlight != null) {
		  highlighter.removeHighlight(insertionHighlight);
		}
	}

	/**
	 * Clean listeners and internal state.
	 */
	public void cleanUp() {
    // Remove current highlight.
		removeCurrentHighlight();
		
		textComponent.removeCaretListener(caretListener);
	}
}
