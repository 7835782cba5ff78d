package com.valtevik.positron.plugin.util;

import com.valtevik.positron.plugin.AuthorStylesheet;

import javax.swing.text.BadLocationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.ecss.extensions.api.content.OffsetInformation;
import ro.sync.ecss.extensions.api.content.TextContentIterator;
import ro.sync.ecss.extensions.api.content.TextContext;
import ro.sync.ecss.extensions.api.node.AuthorNode;

/**
 * Offers utilities for getting text from the current document
 */
public class AuthorTextUtil {

  /**
   * Logger for logging.
   */
  private static final Logger logger = LoggerFactory.getLogger(AuthorTextUtil.class.getName());

  /**
   * Provides access to the document content and information, including XML structure.
   */
  private AuthorDocumentController controller;

  /**
   * The CSS stylesheet used to determine the display properties of the document's content.
   */
  private AuthorStylesheet stylesheet;

  /**
   * Constructor
   * 
   * @param controller The author document controller that offers means for getting text from
   *                   current document.
   * @param stylesheet The document stylesheet
   */
  public AuthorTextUtil(AuthorDocumentController controller, AuthorStylesheet stylesheet) {
    this.controller = controller;
    this.stylesheet = stylesheet;
  }

    /**
     * Collects the text between the given offsets, adding new lines after block nodes.
     *
     * @param startOffset The start offset.
     * @param endOffset The end offset.
     * @return all text from input offsets
     */
  public String getTextWithNewlinesBetweenBlocks(int startOffset, int endOffset) {
    StringBuilder sb = collectText(startOffset, endOffset);
    return sb.toString();
  }

  /**
   * Checks if a node is inline. An inline node that ends right before its parent's end
   * is considered inline only if the parent is inline too.
   * 
   * @param node The node to check.
   * 
   * @return <code>true</code> if the node is inline.
   */
  protected boolean isInline(final AuthorNode node) {
    boolean inline = stylesheet.getStyles(node).isInline();
    if (inline) {
      final AuthorNode parent = node.getParent();
      // An end offset one less than the parent's means the node is the parent's last content. Such
      // a trailing inline node takes the parent's inline state, so one ending a block counts as
      // block and gets a newline after it.
      if (parent != null && parent.getEndOffset() == node.getEndOffset() + 1) {
        inline = isInline(parent);
      }
    }

    return inline;
  }

  /**
   * Appends each text chunk from the iterator in order. A newline follows a chunk only when its
   * node is a block that ends before endOffset, so the result never gets a trailing newline for
   * the block that closes the range.
   */
  private StringBuilder collectText(int startOffset, int endOffset) {
    TextContentIterator textContentIterator = controller.getTextContentIterator(startOffset, endOffset);
    StringBuilder sb = new StringBuilder();
    while (textContentIterator.hasNext()) {
      TextContext text = textContentIterator.next();
      AuthorNode node = text.getNode();
      boolean inline = isInline(node);
      
      if(inline) {
        logger.debug("The node is inline {}", node);
        sb.append(text.getText());
      } else {
        logger.debug("The node is block {}", node);
        sb.append(text.getText());
        // A block ending at or past endOffset is the last one in the range and gets no newline.
        if (node.getEndOffset() < endOffset) {
          sb.append('\n'); // <- Add new line between two block level elements.
        }
      }
    }
    return sb;
  }

  /**
   * Walk up the dom tree starting from the node at the given offset until we find the closest block.
   * 
   * @param offset The offset.
   * 
   * @return The closest block to the caret.
   * @throws BadLocationException
   */
  public AuthorNode determineNearestBlockIfPossible(int offset) throws BadLocationException {
    OffsetInformation offsetInformation = controller.getContentInformationAtOffset(offset);
    AuthorNode node = offsetInformation.getNodeForOffset();
    
    // Climbs ancestors while their style is inline and returns the first non-inline one. The start
    // node itself is returned when it is already a block.
    while (stylesheet.getStyles(node).isInline()) {
      node = node.getParent();
    }
    
    logger.info("The nearest block to the caret is {}", node);
    return node;
  }

}
