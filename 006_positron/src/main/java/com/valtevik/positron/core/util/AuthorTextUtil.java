package com.valtevik.positron.core.util;

import com.valtevik.positron.core.interactions.AuthorStylesProvider;

import javax.swing.text.BadLocationException;
import javax.swing.text.Segment;

import ro.sync.ecss.css.LabelContent;
import ro.sync.ecss.css.StaticContent;
import ro.sync.ecss.css.StringContent;
import ro.sync.ecss.css.Styles;
import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.ecss.extensions.api.content.OffsetInformation;
import ro.sync.ecss.extensions.api.node.AuthorNode;

/**
 * Text utilities.
 */
public class AuthorTextUtil {
  /**
   * The author controller.
   */
  private AuthorDocumentController controller;

  /**
   * The component that offers access to computed styles.
   */
  private AuthorStylesProvider stylesProvider;

  /**
   * Constructor. 
   * 
   * @param controller The author controller.
   * @param stylesProvider The component that offers access to computed styles.
   */
  public AuthorTextUtil(AuthorDocumentController controller, AuthorStylesProvider stylesProvider) {
    this.controller = controller;
    this.stylesProvider = stylesProvider;
  }
  
  /**
   * <p>Collects the text between the given offsets, inserting new-lines between
   * block elements.</p>
   * <p>
   *   The two sentinels mark the beginning and the end of a node. A new line is
   *   inserted when the end sentinel of a block element is found, unless the element
   *   is a reference or has a reference parent, or the text already ends with a new line.
   *   Label content of elements is also collected.
   * </p>
   * 
   * @param startOffset The start selection offset.
   * @param endOffset The end selection offset.
   * @return The text from the selection, with new-lines to improve clarity.
   * 
   * @throws BadLocationException When a bad location is used.
   */
  public String getTextWithNewlinesBetweenBlocks(int startOffset, int endOffset) throws BadLocationException {
    
    StringBuilder sb = new StringBuilder();
    Segment seg = new Segment();
    
    // The end offset is inclusive, and each position is read as a single character so that
    // sentinels can be told apart from text.
    for (int offset = startOffset; offset <= endOffset; offset++) {
      this.controller.getChars(offset, 1, seg);
      
      char ch = seg.charAt(0);
      // A '\0' character marks a node boundary (a sentinel). It is never copied into the text; it
      // only decides whether label text or a new line is added.
      if(ch == '\0') {
        treatSentinelWhenCollectingText(sb, offset);
      } else {
        sb.append(ch);
      }
    }
    
    return sb.toString();
  }

  /**
   * The offset is placed at the location of a sentinel.
   *  
   * @param sb The buffer where we are generating the text.
   * @param offset The offset.
   * 
   * @throws BadLocationException When a bad offset is encountered.
   */
  private void treatSentinelWhenCollectingText(StringBuilder sb, int offset)
      throws BadLocationException {
    OffsetInformation offsetInfo = this.controller.getContentInformationAtOffset(offset);
    
    // 1 - start sentinel position.
    if (offsetInfo.getPositionType() == 1) {
      // The node is looked up one position after the start sentinel, inside the node that the
      // sentinel opens.
      AuthorNode nodeForStartSentinel = this.controller.getNodeAtOffset(offset + 1);
      // 0 - element node.
      if (nodeForStartSentinel.getType() == 0) {
        treatNodeMixedContent(sb, nodeForStartSentinel);
      }
    // 2 - end sentinel position.
    } else if (offsetInfo.getPositionType() == 2) {
      AuthorNode nodeAtOffset = this.controller.getNodeAtOffset(offset);
      
      // 7 - reference node.
      boolean isNonReferenceBlockElement = 
          nodeAtOffset.getType() != 7
              && !isInline(nodeAtOffset);
      boolean blockElemHasReferenceParent = nodeAtOffset.getParent() != null && 
          nodeAtOffset.getParent().getType() == 7;
      // This keeps several block elements that end together from adding more than one new line.
      // With an empty buffer it is false, so a first end sentinel can still add a new line.
      boolean textEndsWithNewline = sb.length() > 0 && sb.charAt(sb.length() - 1) == '\n';
      
      if (isNonReferenceBlockElement && !blockElemHasReferenceParent && !textEndsWithNewline) {
        // We only add a new line one element to it's parent. 
        // Don't add new lines for elements that are inline.
        sb.append("\n");
      }
    }
  }
  
  /**
   * Treat mixed content. 
   * 
   * @param sb The buffer where we are generating the text.
   * @param node The node whose mixed content we are treating.
   */
  private void treatNodeMixedContent(StringBuilder sb, AuthorNode node) {
    // Check to see if the node has mixed content. If so, get the text and append it.
    Styles styles = stylesProvider.getStyles(node);
    StaticContent[] mixedContent = styles.getMixedContent();
    boolean isLink = styles.getLinkURL() != null;
    // Start and end sentinels are adjacent, so there is no content between them.
    boolean isEmpty = node.getStartOffset() == node.getEndOffset() - 1;
    
    for (int i = 0; i < mixedContent.length; i++) {
      StaticContent staticContent = mixedContent[i];
      
      // 5 - label content.
      if (staticContent.getType() == 5) {
        LabelContent labelContent = (LabelContent) staticContent;
        
        String labelText = (String) labelContent.getProperties().get("text");
        if (labelText != null) {
          // 4 - form control content.
          boolean isNextSiblingAFormControl = i + 1 < mixedContent.length && 
              mixedContent[i + 1].getType() == 4;
          
          // A label directly followed by form control content in the mixed content is skipped, so
          // only labels that stand alone are collected.
          if (!isNextSiblingAFormControl) {
            sb.append(labelText);
          }
        }
      // 0 - string content.
      } else if (isLink && isEmpty && staticContent.getType() == 0) {
        // Empty link node. Add the content.
        StringContent stringContent = (StringContent) staticContent;
        // An empty link has no text of its own, so its static string content is used instead.
        // Otherwise the link would add nothing to the text.
        sb.append(stringContent.getValue());
      }
    }
  }

  /**
   * @param node A node.
   * @return <code>true</code> if the styles of the node are inline. 
   */
  protected boolean isInline(AuthorNode node) {
    return stylesProvider.getStyles(node).isInline();
  }  
  
}
