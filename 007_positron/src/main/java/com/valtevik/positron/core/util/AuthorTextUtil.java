package com.valtevik.positron.core.util;

import com.valtevik.positron.core.interactions.AuthorStylesProvider;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.text.BadLocationException;
import javax.swing.text.Segment;

import ro.sync.ecss.css.CounterContent;
import ro.sync.ecss.css.LabelContent;
import ro.sync.ecss.css.StaticContent;
import ro.sync.ecss.css.StringContent;
import ro.sync.ecss.css.Styles;
import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.ecss.extensions.api.content.OffsetInformation;
import ro.sync.ecss.extensions.api.node.AuthorNode;
import ro.sync.ecss.extensions.api.node.AuthorParentNode;
import ro.sync.ecss.extensions.api.node.AuthorReferenceNode;
import ro.sync.exml.workspace.api.editor.page.WSTextBasedEditorPage;
import ro.sync.exml.workspace.api.editor.page.author.PseudoElementDescriptor;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;

/**
 * Util that extracts text from Author documents.
 */
public class AuthorTextUtil {

  /**
   * The document controller that we need to access.
   */
  private AuthorDocumentController controller;

  /**
   * Provider of styles associated with document nodes.
   */
  private AuthorStylesProvider stylesProvider;
  
  /**
   * Constructor.
   * 
   * @param controller The controller that is needed to know the document model.
   * @param stylesProvider The object that knows the CSS properties of each presentation node.
   */
  public AuthorTextUtil(AuthorDocumentController controller, AuthorStylesProvider stylesProvider) {
    this.controller = controller;
    this.stylesProvider = stylesProvider;
  }

  /**
   * Return the text contained between the @startOffset and @endOffset. The text only contains
   * newlines for the end of block elements.
   * 
   * @param startOffset The start.
   * @param endOffset   The end.
   * 
   * @return The text.
   * 
   * @throws BadLocationException
   */
  public String getTextWithNewlinesBetweenBlocks(int startOffset, int endOffset)
      throws BadLocationException {
    StringBuilder sb = new StringBuilder();
    Segment seg = new Segment();
    // Walks one character at a time, with endOffset included. Element boundaries appear in the
    // content as '\0' sentinels and are handled separately.
    for (int offset = startOffset; offset <= endOffset; offset++) {
      controller.getChars(offset, 1, seg);
      char character = seg.charAt(0);
      // Node sentinel
      if (character == '\0') {
        // A result of -1 means processing continues after the sentinel. Otherwise the offset jumps
        // to the ignored node's end, and the loop increment moves one past it, so nothing of that
        // node is emitted, not even its end sentinel.
        int offsetToSkipTo = treatSentinelWhenCollectingText(sb, offset);
        if (offsetToSkipTo != -1) {
          offset = offsetToSkipTo;
        }
        
      } else {
        sb.append(character);
      }
    }
    return sb.toString();
  }

  /**
   * Treats the sentinel in order to collect CSS content or to jump over ignored content.
   * 
   * @param sb The text being collected
   * @param offset The current offset ( a sentinel was just encountered).
   * 
   * @return Negative if the iteration should continue from the current offset or the end offset
   * of an ignored node. 
   * @throws BadLocationException
   */
  private int treatSentinelWhenCollectingText(StringBuilder sb, int offset)
      throws BadLocationException {
    int skipOffset = -1;
    OffsetInformation offsetInfo = controller.getContentInformationAtOffset(offset);
    // 1 - start sentinel
    if (offsetInfo.getPositionType() == 1) {
      // The position just after a start sentinel lies inside the node that sentinel opens, so this
      // returns that node.
      AuthorNode nodeForStartSentinel = controller.getNodeAtOffset(offset + 1);
      if (nodeForStartSentinel != null) {
        if (isIgnored(nodeForStartSentinel)) {
          // Jumping to the end offset drops the whole subtree of a node hidden by display:none or
          // filtered out.
          skipOffset = nodeForStartSentinel.getEndOffset();
        } else if(nodeForStartSentinel.getType() == 0) {
          // Element node
          treatNodeMixedContent(sb, nodeForStartSentinel);
        }
      }
    } else if (offsetInfo.getPositionType() == 2) {
      // 2 - end sentinel; node type 7 is a reference node
      AuthorNode nodeAtOffset = controller.getNodeAtOffset(offset);
      // A newline is added only at the end of a block element that is neither a reference node nor
      // directly inside one. It is never added twice in a row, so a paragraph closing inside a
      // list item yields a single line break.
      boolean isNonReferenceBlockElement = nodeAtOffset.getType() != 7 && !isInline(nodeAtOffset);
      boolean blockElemHasReferenceParent = nodeAtOffset.getParent() != null && nodeAtOffset.getParent().getType() == 7;
      boolean textEndsWithNewline = sb.length() > 0 && sb.charAt(sb.length() - 1) == '\n';
      if (isNonReferenceBlockElement && !blockElemHasReferenceParent && !textEndsWithNewline) {
        sb.append("\n");
      }
    }
    return skipOffset;
  }
  
  /**
   * Expand Mixed Content part of the CSS styles of the element represented by this node.
   * They can be static/label content to be added before/after the element content or counter/marker contents.
   * 
   * @param sb String builder where we add the result text.
   * @param node Current element node.
   */
  private void treatNodeMixedContent(StringBuilder sb, AuthorNode node) {
    Styles styles = stylesProvider.getStyles(node);
    
    if (styles.isListItem()) {
      // The list-item marker symbol is written before any ::before text of the same element.
      sb.append(getCounterSymbol(styles.getListStyleType()));
    }
    
    if (node instanceof AuthorParentNode) {
      addBeforeStaticText(sb, node);
    }

    StaticContent[] mixedContent = styles.getMixedContent();
    boolean isLink = styles.getLinkURL() != null;
    // An element holding no content has only its two sentinels, e.g. start 10 and end 11. For such
    // a link, the CSS string content stands in for the missing text.
    boolean isEmpty = node.getStartOffset() == node.getEndOffset() - 1;
    for (int i = 0; mixedContent != null && i < mixedContent.length; i++) {
      StaticContent staticContent = mixedContent[i];
      
      // 5 - label content
      if (staticContent.getType() == 5) {
        LabelContent labelContent = (LabelContent) staticContent;
        String labelText = (String) labelContent.getProperties().get("text");
        if (labelText != null) {
          // 4 - form control
          boolean isNextSiblingAFormControl = i + 1 < mixedContent.length
              && mixedContent[i + 1].getType() == 4;
          if (!isNextSiblingAFormControl) {// In this case the label is managed by the form control
            sb.append(labelText);
          }
        }
      } else if (isLink && isEmpty && staticContent.getType() == 0) {
        // 0 - string content
        StringContent stringContent = (StringContent) staticContent;
        sb.append(stringContent.getValue());
      }
    }
  }

  /**
   * Add the static text (or counters) that are added before the element with the given node.
   * 
   * @param sb The string where the result is added.
   * @param node The element.
   */
  private void addBeforeStaticText(StringBuilder sb, AuthorNode node) {
    Map<PseudoElementDescriptor, Styles> pseudoElementStyles =
        stylesProvider.getPseudoElementStyles((AuthorParentNode) node);
    
    if (pseudoElementStyles != null) {
      Iterator<Map.Entry<PseudoElementDescriptor, Styles>> iter = pseudoElementStyles.entrySet().iterator();
      while (iter.hasNext()) {
        Map.Entry<PseudoElementDescriptor, Styles> entry = iter.next();
        PseudoElementDescriptor.PsuedoElementType type = entry.getKey().getType();
        // Only ::before and marker pseudo-elements contribute; text generated after the element is
        // never collected.
        if (type == PseudoElementDescriptor.PsuedoElementType.BEFORE || type == PseudoElementDescriptor.PsuedoElementType.MARKER) {
          if (entry.getValue() != null) {
            computeBeforeAndMarkerStaticAncCounterText(sb, entry.getValue(), type);
          }
        }
      }
    }
  }

  /**
   * Static text and counters associated with a ::before pseudo-element or list-item marker.
   * 
   * @param sb The string builder where we add the content.
   * @param styles The CSS style of the current element which contains the ::before or marker properties.
   * @param type Only before and marker.
   */
  private static void computeBeforeAndMarkerStaticAncCounterText(StringBuilder sb, Styles styles,
      PseudoElementDescriptor.PsuedoElementType type) {
    StaticContent[] mixedContent = styles.getMixedContent();
    if (mixedContent != null) {
      for (int i = 0; i < mixedContent.length; i++) {
        StaticContent staticContent = mixedContent[i];
        // String content is taken only from ::before. A marker contributes only its counters.
        if (type == PseudoElementDescriptor.PsuedoElementType.BEFORE && staticContent.getType() == 0) {
          StringContent stringContent = (StringContent) staticContent;
          sb.append(stringContent.getValue());
        } else if (staticContent instanceof CounterContent) {
          CounterContent counterContent = (CounterContent) staticContent;
          sb.append(getCounterSymbol(counterContent.getListStyleType()));
        }
      }
    }
  }

  /**
   * Return a symbol used to represent the marker or the counter associated with the element. 
   * All list style types other than "none" and "decimal" are replaced with a minus.
   * 
   * @param listStyleType The list style type.
   * 
   * @return The simulated marker/counter.
   */
  private static String getCounterSymbol(String listStyleType) {
    if ("none".equals(listStyleType)) {
      return "";
    } else if ("decimal".equals(listStyleType)) {
      // No counter value is computed, so every decimal item renders as " 1. "; three items give "
      // 1.  1.  1. " in turn.
      return " 1. ";
    } else {
      return " - ";
    }
  }

  /**
   * @return <code>true</code> if the node is inline.
   */
  protected boolean isInline(AuthorNode node) {
    return stylesProvider.getStyles(node).isInline();
  }

  /**
   * @param node Node to check.
   * 
   * @return <code>true</code> if the node should be ignored (not included in payload).
   */
  private boolean isIgnored(AuthorNode node) {
    Styles styles = stylesProvider.getStyles(node);
    return "none".equals(styles.getDisplay()) || styles.isFilteredOut();
  }
  
  /**
   * Check if the selection is over an unresolved conref.
   * 
   * @param editorPage Current page.
   * @param startOffset The start offset.
   * @param endOffset The end offset.
   * 
   * @return <code>true</code> if the selection covers an unresolved conref.
   * 
   * @throws BadLocationException When the contents of the document cannot be retrieved.
   */
  public static boolean isSelectionOverUnresolvedConref(WSTextBasedEditorPage editorPage, int startOffset, int endOffset) throws BadLocationException {
    if (editorPage instanceof WSAuthorEditorPage) {
      WSAuthorEditorPage authorPage = (WSAuthorEditorPage) editorPage;
      // The search starts from the deepest node spanning the whole selection rather than from the
      // document root.
      AuthorNode commonParent = authorPage.getDocumentController().getCommonParentNode(authorPage.getDocumentController().getAuthorDocumentNode(), startOffset, endOffset);
      return selectionIsOverUnresolvedConref(commonParent, startOffset, endOffset);
    }
    
    // Pages other than Author pages always report false.
    return false;
  }
  
  /**
   * Recursively walk the document tree trying to find conref error.
   * 
   * @param currentNode Current node.
   * @param startOffset Start offset.
   * @param endOffset End offset. 
   * 
   * @return <code>true</code> if the selection points over an unresolved conref error.
   */
  private static boolean selectionIsOverUnresolvedConref(AuthorNode currentNode, int startOffset, int endOffset) {
    if (currentNode instanceof AuthorReferenceNode) {
      // Only reference nodes lying wholly inside the selection count. Reference nodes are not
      // descended into, so an #error node nested inside another reference is not reached.
      if (currentNode.getStartOffset() >= startOffset && currentNode.getEndOffset() <= endOffset) {
        // A reference node named #error marks an unresolved conref.
        if ("#error".equals(currentNode.getName())) 
          return true;
      }
    } else if (currentNode instanceof AuthorParentNode) {
      AuthorParentNode parent = (AuthorParentNode) currentNode;
      
      //check each AuthorNode of the parent
      List<AuthorNode> childNodes = parent.getContentNodes();
      for (AuthorNode authorNode : childNodes) {
        if (selectionIsOverUnresolvedConref(authorNode, startOffset, endOffset)) {
          return true;
        }
      }
    }
    return false;
  }
}
