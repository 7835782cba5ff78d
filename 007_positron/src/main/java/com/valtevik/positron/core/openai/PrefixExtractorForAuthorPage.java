package com.valtevik.positron.core.openai;

import com.valtevik.positron.core.interactions.AuthorStylesProvider;
import com.valtevik.positron.core.interactions.AuthorStylesProviderOverAuthorPage;
import com.valtevik.positron.core.interactions.ContextInfo;
import com.valtevik.positron.core.interactions.DocumentContentInteractor;
import com.valtevik.positron.core.util.AuthorTextUtil;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.List;
import java.util.Optional;

import javax.swing.text.BadLocationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.io.IOUtil;
import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.ecss.extensions.api.AuthorSelectionModel;
import ro.sync.ecss.extensions.api.ContentInterval;
import ro.sync.ecss.extensions.api.content.OffsetInformation;
import ro.sync.ecss.extensions.api.node.AuthorDocument;
import ro.sync.ecss.extensions.api.node.AuthorDocumentFragment;
import ro.sync.ecss.extensions.api.node.AuthorElement;
import ro.sync.ecss.extensions.api.node.AuthorNode;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;

/**
 * Reads the context from an Author Page.
 */
public abstract class PrefixExtractorForAuthorPage implements DocumentContentInteractor {

  /**
   * An utility class for reading Author content.
   */
  private AuthorTextUtil authorTextUtil;

  /**
   * The document controller.
   */
  private AuthorDocumentController controller;

  /**
   * The Author Page.
   */
  private WSAuthorEditorPage authorPage;

  /**
   * The selection model from the author page.
   */
  private AuthorSelectionModel selectionModel;

  /**
   * Logger for Positron
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(PrefixExtractorForAuthorPage.class);

  /**
   * Constructor.
   * 
   * @param controller           The document controller.
   * @param authorEditorPage     The Author Page.
   */
  protected PrefixExtractorForAuthorPage(AuthorDocumentController controller,
      WSAuthorEditorPage authorEditorPage) {

    this.authorPage = authorEditorPage;
    this.controller = controller;

    this.selectionModel = authorPage.getAuthorSelectionModel();

    // This overridable factory is called from the constructor, so an override runs before the
    // subclass's own fields are set.
    authorTextUtil = createAuthorTextUtil(controller, new AuthorStylesProviderOverAuthorPage(authorEditorPage));
  }

  /**
   * Creates the author text util.
   * 
   * @param controller The document's controller.
   * @param stylesProvider A provider for the author page styles.
   * 
   * @return the text util
   */
  protected AuthorTextUtil createAuthorTextUtil(AuthorDocumentController controller, AuthorStylesProvider stylesProvider) {
    return new AuthorTextUtil(controller, stylesProvider);
  }

  /**
   * This builds a string from a context selection that contains newlines between block siblings, but for inline nodes it just
   * concatenates their text.
   * 
   * @param endOffset Selection end offset.
   * @param blockNode The block node (P, LI, etc) which will be the last block which we touch.
   * 
   * @return Text between blocks with newlines.
   * @throws BadLocationException Bad offset.
   */
  protected String getTextWithNewlinesBetweenBlocks(int endOffset, AuthorNode blockNode) throws BadLocationException {
    // The text runs from the block's start to the given end offset, and the end is inclusive.
    return getTextWithNewlinesBetweenBlocks(blockNode.getStartOffset(), endOffset);
  }

  /**
   * This builds a string from a context selection that contains newlines between block siblings, but for inline nodes it just
   * concatenates their text.
   * 
   * @param startOffset Selection start offset.
   * @param endOffset   Selection end offset.
   * 
   * @return Text between blocks with newlines.
   * @throws BadLocationException Bad offset.
   */
  public String getTextWithNewlinesBetweenBlocks(int startOffset, int endOffset) throws BadLocationException {
    return authorTextUtil.getTextWithNewlinesBetweenBlocks(startOffset, endOffset);
  }

  @Override
  public String computePromptTextFromCaret(int offset) throws BadLocationException {
    return null;
  }

  @Override
  public ContextInfo getCurrentContextInfo(boolean shouldContainMarkup, boolean fallbackToEntireDocument) throws BadLocationException {
    // This changes the user's visible selection before reading it. A multi-range selection becomes
    // one range, with any gaps between the ranges included.
    collapseSelectionIntervals(selectionModel);
    ContentInterval selectionInterval = selectionModel.getSelectionInterval();

    // Returns the offsets that delimits the selection as a balanced selection.
    int startOffset = selectionInterval.getStartOffset();
    int endOffset = selectionInterval.getEndOffset();
    // Widening to balanced offsets means the fragment or text never cuts an element in half.
    int[] balancedIndices = authorPage.getBalancedSelection(startOffset, endOffset);
    // Use the balanced offsets.
    startOffset = balancedIndices[0];
    endOffset = balancedIndices[1];

    // The whole document is used for an empty selection when fallback is allowed, or whenever the
    // range covers the root element.
    if ((fallbackToEntireDocument && startOffset == endOffset) || isRootSelected(startOffset, endOffset)) {
      return getEntireDocumentContent(shouldContainMarkup);
    } else {
      String usableText = null;
      if(shouldContainMarkup) {
        try {
          // The selection end is one past the last selected offset, while the fragment end is
          // inclusive, hence endOffset - 1.
          usableText = serializeXMLFragment(startOffset, endOffset - 1);
        } catch (BadLocationException e) {
          // On failure usableText stays null, and the ContextInfo still carries the offsets.
          LOGGER.debug(e.getMessage(), e);
        }
      } else {
        usableText = authorTextUtil.getTextWithNewlinesBetweenBlocks(startOffset, endOffset - 1);
      }
      return new ContextInfo(usableText, startOffset, endOffset);
    }
  }

  /**
   * Get XML string from fragment of document.
   *
   * @param startOffset Start offset.
   * @param endOffset   End offset.
   * 
   * @return XML string from fragment of document.
   */
  private String serializeXMLFragment(int startOffset, int endOffset) throws BadLocationException {
    AuthorDocumentFragment fragment = controller.createDocumentFragment(startOffset, endOffset, true);
    // Serialize the fragment to XML
    return controller.serializeFragmentToXML(fragment);
  }
  
  /**
   * Get XML string from fragment of document.
   *
   * @param node node.
   * 
   * @return XML string from fragment of document.
   */
  private String serializeXMLFragment(AuthorNode node) throws BadLocationException {
    AuthorDocumentFragment fragment = controller.createDocumentFragment(node.getStartOffset(), node.getEndOffset(), true);
    // Serialize the fragment to XML
    return controller.serializeFragmentToXML(fragment);
  }

  /**
   * If we have a selection with multiple ranges, the server API can not handle it. So we collapse them together and we
   * do a selection between the first and last offsets.
   * 
   * @param selectionModel The selection model to check and fix.
   */
  private static void collapseSelectionIntervals(AuthorSelectionModel selectionModel) {
    List<ContentInterval> selectionIntervals = selectionModel.getSelectionIntervals();
    if (selectionIntervals != null && selectionIntervals.size() > 1) {
      // With at least two intervals the loop always replaces both sentinels.
      int min = Integer.MAX_VALUE;
      int max = Integer.MIN_VALUE;
      for (ContentInterval contentInterval : selectionIntervals) {
        min = Math.min(min, contentInterval.getStartOffset());
        max = Math.max(max, contentInterval.getEndOffset());
      }

      selectionModel.setSelection(min, max);
    }
  }

  @Override
  public ContextInfo getEntireDocumentContent(boolean shouldContainMarkup) throws BadLocationException {
    AuthorDocument authorDocumentNode = controller.getAuthorDocumentNode();
    int startOffset = authorDocumentNode.getStartOffset();
    int endOffset = authorDocumentNode.getEndOffset();
    String usableText = null;
    if(shouldContainMarkup) {
      // The editor's full content is preferred. Only if reading it fails is the document node
      // range serialized instead.
      Reader contentReader = authorPage.getParentEditor().createContentReader();
      try {
        usableText = IOUtil.read(contentReader).toString();
      } catch (IOException e) {
        usableText = serializeXMLFragment(startOffset, endOffset);
      }
    } else {
      // Unlike the selection path, the node's end offset is passed as is, with no - 1.
      usableText = authorTextUtil.getTextWithNewlinesBetweenBlocks(startOffset, endOffset);
    }
    return new ContextInfo(usableText, startOffset, endOffset);
  }
  
  @Override
  public ContextInfo getCurrentNodeContent(boolean shouldContainMarkup) {
    return null;
  }
  
  @Override
  public String getContentAroundCaret(int maxNumberOfChars) throws BadLocationException {
    String toReturn;
    
    Optional<AuthorNode> contextBlockNode = getBlockNode(authorPage);
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Current node: {}", contextBlockNode);
    }
    // Without a block node (no caret node, or only inline ancestors) the context is empty.
    if (contextBlockNode.isEmpty()) {
      return "";
    }
    
    // Check if we're in the selection, of we have the caret inside a node.
    if (authorPage.hasSelection()
        && contextBlockNode.get().getStartOffset() == authorPage.getSelectionStart()
        && contextBlockNode.get().getEndOffset() == authorPage.getSelectionEnd() - 1) {
      // This branch runs only when the selection covers exactly the block node, since the
      // selection end is exclusive. The block is then framed by its sibling blocks.
      Optional<AuthorNode> leftNode = getLeftNode();
      StringBuilder context = new StringBuilder();
      if (leftNode.isPresent()) {
        context.append("#CONTEXT BEFORE SELECTION #\n");
        String leftContent = serializeXMLFragment(leftNode.get());
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Left content: {}", leftContent);
        }
        context.append(leftContent);
      }

      // The separator is added only after left context, so the text never starts with a blank
      // line.
      if(context.length() > 0) {
        context.append("\n");
      }
      
      // add block content
      context.append("#CURRENT SELECTION #\n");
      String contextBlockContent = serializeXMLFragment(contextBlockNode.get());
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Left content: {}", contextBlockContent);
      }
      context.append(contextBlockContent);
      
      Optional<AuthorNode> rightNode = getRightNode(contextBlockNode.get());
      if (rightNode.isPresent()) {
        String rightContent = serializeXMLFragment(rightNode.get());
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Right content: {}", rightContent);
        }
        context.append("\n#CONTEXT AFTER SELECTION #\n");
        context.append(rightContent);
      }

      toReturn = context.toString();
    } else {
      // A caret or partial selection yields only the enclosing block, with no neighbours.
      String contextContent = serializeXMLFragment(contextBlockNode.get());
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Context for caret: {}", contextContent);
      }
      toReturn = contextContent;
    }

    return toReturn;
  }

  /**
   * @param contextBlockNode node.
   * 
   * @return the right node, null otherwise.
   * 
   * @throws BadLocationException bad location.
   */
  private Optional<AuthorNode> getRightNode(AuthorNode contextBlockNode) throws BadLocationException {
    AuthorDocumentController ctrl = authorPage.getDocumentController();
    int endOffset = ctrl.getAuthorDocumentNode().getEndOffset();
    // Scanning starts just past the block's end marker.
    int offset = contextBlockNode.getEndOffset() + 1;

    // The scan moves forward until it meets a node start marker or reaches the document end.
    OffsetInformation info = ctrl.getContentInformationAtOffset(offset);
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Right detection: {} nm: {} n: {}", info.getPositionType(), info.getNodeForMarkerOffset(), info.getNodeForOffset());
    }

    // Position type 1 is the start marker of a node.
    while (info.getPositionType() != 1
        && offset < endOffset) {
      offset++;

      info = ctrl.getContentInformationAtOffset(offset);
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Right detection: {} nm: {} n: {}", info.getPositionType(), info.getNodeForMarkerOffset(), info.getNodeForOffset());
      }
    }

    // If the document end is reached without a start marker, there is no right node.
    return Optional.ofNullable(info.getPositionType() == 1 ? 
        info.getNodeForMarkerOffset() : 
        null);
  }

  /**
   * @return the left node.
   * @throws BadLocationException bad location.
   */
  private Optional<AuthorNode> getLeftNode() throws BadLocationException {
    AuthorDocumentController ctrl = authorPage.getDocumentController();
    // Scanning starts just before the selection and moves back, at most down to offset 0.
    int offset = authorPage.getSelectionStart() - 1;

    OffsetInformation info = ctrl.getContentInformationAtOffset(offset);
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Left detection: {} nm: {} n: {}", info.getPositionType(), info.getNodeForMarkerOffset(), info.getNodeForOffset());
    }

    // Position type 2 is the end marker of a node.
    while (info.getPositionType() != 2
        && offset > 0) {
      offset--;

      info = ctrl.getContentInformationAtOffset(offset);
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Left detection: {} nm: {} n: {}", info.getPositionType(), info.getNodeForMarkerOffset(), info.getNodeForOffset());
      }
    }

    // If offset 0 is reached without an end marker, there is no left node.
    return Optional.ofNullable(info.getPositionType() == 2 ? info.getNodeForMarkerOffset() : null);
  }

  /**
   * Get the current node from caret position. If the caret is in inline, return the parent.
   * 
   * @param authorPage The author component.
   * 
   * @return The current node from caret position.
   * @throws BadLocationException Bad caret position.
   */
  private static Optional<AuthorNode> getBlockNode(WSAuthorEditorPage authorPage) throws BadLocationException {
    // A fully selected node takes precedence over the node at the caret.
    AuthorNode currentNode = authorPage.getFullySelectedNode();
    if (currentNode == null) {
      currentNode = authorPage.getDocumentController().getNodeAtOffset(authorPage.getCaretOffset());
    }

    // The loop climbs out of inline nodes. If no block ancestor exists, the result is empty.
    while (currentNode != null && authorPage.getStyles(currentNode).isInline()) {
      currentNode = currentNode.getParent();
    }

    return Optional.ofNullable(currentNode);
  }

  @Override
  public boolean hasSelection() {
    return selectionModel.hasSelection();
  }

  @Override
  public void prepareSelectionForReplaceAction() {
    // Select the root element if we do not have a selection.
    if (!this.hasSelection()) {
      AuthorElement rootElement = controller.getAuthorDocumentNode().getRootElement();
      // The + 1 includes the root's end marker, because the selection end is exclusive.
      authorPage.select(rootElement.getStartOffset(), rootElement.getEndOffset() + 1);
    }
  }

  @Override
  public int getCaretOffset() {
    ContentInterval selectionInterval = selectionModel.getSelectionInterval();
    // The caret is taken as the selection end, so with a selection it points at its end, not its
    // start.
    return selectionInterval.getEndOffset();
  }

  /**
   * Check if the selection contains the whole document.
   *
   * @param startOffset Start offset.
   * @param endOffset   End offset.
   * 
   * @return True if the selection contains the whole document.
   */
  boolean isRootSelected(int startOffset, int endOffset) {
    AuthorElement rootElement = controller.getAuthorDocumentNode().getRootElement();
    // A missing root element means no root selection. Otherwise the range must cover both of the
    // root's markers.
    return rootElement != null
        && startOffset <= rootElement.getStartOffset()
        && rootElement.getEndOffset() <= endOffset;
  }


  @Override
  public URL getEditorLocation() {
    return authorPage.getAuthorAccess().getEditorAccess().getEditorLocation();
  }

  @Override
  public void cleanUp() {
  }

  @Override
  public void reloadContent(String content, boolean shouldMarkAsClean) throws IOException {
    if(authorPage.isEditable()) {
      authorPage.getParentEditor().reloadContent(new StringReader(content), false);
      
      if(shouldMarkAsClean) {
        // The modified flag is cleared only on request. Otherwise a reload leaves the document
        // marked as changed.
        authorPage.getParentEditor().setModified(false);
      }
    } else {
      // A read-only page is never reloaded, and the caller gets an IOException instead.
      throw new IOException("Document is not editable.");
    }
  }

  @Override
  public boolean isConcurrentEditingEnabled() {
    return false;
  }
}
