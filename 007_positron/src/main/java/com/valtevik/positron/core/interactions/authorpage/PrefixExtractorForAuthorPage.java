package com.valtevik.positron.core.interactions.authorpage;

import com.valtevik.positron.core.aiignore.AiIgnoreManager;
import com.valtevik.positron.core.aiignore.AiIgnoreManagerProvider;
import com.valtevik.positron.core.aiignore.OperationCancelledByAiIgnoreException;
import com.valtevik.positron.core.interactions.AuthorStylesProvider;
import com.valtevik.positron.core.interactions.AuthorStylesProviderOverAuthorPage;
import com.valtevik.positron.core.interactions.ContextInfo;
import com.valtevik.positron.core.interactions.DocumentContentInteractor;
import com.valtevik.positron.core.tools.ContextInfoSession;
import com.valtevik.positron.core.util.AuthorTextUtil;
import com.valtevik.positron.utilities.json.InputContext;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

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
import ro.sync.ecss.extensions.api.node.AuthorParentNode;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;

/**
 * Extracts context information over an oXygen {@link WSAuthorEditorPage}.
 * 
 */
public abstract class PrefixExtractorForAuthorPage implements DocumentContentInteractor {
  /**
   * Class logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(PrefixExtractorForAuthorPage.class);

  /**
   * Oxygen's (author-mode) document controller
   */
  private AuthorDocumentController controller;

  /**
   * Oxygen's (author-mode) editor page
   */
  private WSAuthorEditorPage authorPage;

  /**
   * Oxygen's (author-mode) selection model 
   */
  private AuthorSelectionModel selectionModel;

  /**
   * Object to util methods over the document
   */
  private AuthorTextUtil authorTextUtil;
  
  protected PrefixExtractorForAuthorPage(AuthorDocumentController controller, WSAuthorEditorPage authorEditorPage) {
    this.authorPage = authorEditorPage;
    this.controller = controller;

    this.selectionModel = authorPage.getAuthorSelectionModel();
    // This overridable factory runs inside the constructor, so an override executes before any
    // subclass fields are initialized.
    this.authorTextUtil = createAuthorTextUtil(controller, new AuthorStylesProviderOverAuthorPage(authorEditorPage));
  }
  
  @Override
  public String computePromptTextFromCaret(int offset) throws BadLocationException {
    return null;
  }
  
  /**
   * Creates the author text util.
   * 
   * @param controller Oxygen's (author-mode) document controller.
   * @param stylesProvider Provider for view styles.
   * 
   * @return The author text util.
   */
  protected AuthorTextUtil createAuthorTextUtil(AuthorDocumentController controller,
      AuthorStylesProvider stylesProvider) {
    return new AuthorTextUtil(controller, stylesProvider);
  }

  /**
   * Get text up until given offset considering that there is a new line between 
   * siblings blocks.
   * 
   * @param endOffset The end offset.
   * @param blockNode The node that holds the offset.
   * 
   * @return The document text.
   * @throws BadLocationException
   */
  protected String getTextWithNewlinesBetweenBlocks(int endOffset, AuthorNode blockNode)
      throws BadLocationException {
    return getTextWithNewlinesBetweenBlocks(blockNode.getStartOffset(), endOffset);
  }

  /**
   * 
   * Compute the view content between the given offsets, so that block-level siblings are separated by a newline character.
   * 
   * This mirrors the view's getText() method, instead of {@link AuthorDocumentController#getTextContent(int, int)},
   * which, for example, doesn't add newline characters between Paragraph siblings
   * @throws BadLocationException 
   */
  public String getTextWithNewlinesBetweenBlocks(int startOffset, int endOffset) throws BadLocationException {
    return authorTextUtil.getTextWithNewlinesBetweenBlocks(startOffset, endOffset);
  }
  
  @Override
  public ContextInfo getCurrentContextInfo(boolean shouldContainMarkup,
      InputContext inputContext) throws BadLocationException, OperationCancelledByAiIgnoreException {
    
    // This must run before the single interval is read. Otherwise only one of several disjoint
    // ranges would be sent, instead of the extent covering all of them, including the gaps.
    collapseSelectionIntervals(selectionModel);

    ContentInterval selectionInterval = selectionModel.getSelectionInterval();
    int startOffset = selectionInterval.getStartOffset();
    int endOffset = selectionInterval.getEndOffset();

    // Get the balanced selection.
    int[] balancedIndices = authorPage.getBalancedSelection(startOffset, endOffset);
    startOffset = balancedIndices[0];
    endOffset = balancedIndices[1];

    // The selection is used unless DOCUMENT is requested, AUTO_SELECTION_DOCUMENT is requested
    // with an empty selection, or the root element lies inside the range. In those cases the whole
    // document is used.
    if (inputContext != InputContext.DOCUMENT && (
      inputContext != InputContext.AUTO_SELECTION_DOCUMENT || startOffset != endOffset) && 
        !isRootSelected(startOffset, endOffset)) {
      
      checkAiIgnoreInContext(controller, startOffset, endOffset);
      
      String usableText = null;
      if (shouldContainMarkup) {
        try {
          // The selection end is exclusive, while the fragment and text methods here take an
          // inclusive end, so one is subtracted. Nodes are passed with their own end offset
          // unchanged for the same reason.
          usableText = serializeXMLFragment(startOffset, endOffset - 1);
        } catch (BadLocationException e) {
          // A failure is only logged. The returned ContextInfo then carries null text with the
          // selection offsets.
          LOGGER.debug(e.getMessage(), e);
        }
      } else {
        usableText = authorTextUtil.getTextWithNewlinesBetweenBlocks(startOffset, endOffset - 1);
      }
      
      return new ContextInfo(usableText, startOffset, endOffset);
    } else {
      return getEntireDocumentContent(shouldContainMarkup);
    }
  }

  /**
   * Creates an XML fragment for the given startOffset and endOffset.
   * 
   * @param startOffset The start offset.
   * @param endOffset The end offset.
   * 
   * @return the serialized XML fragment. 
   * 
   * @throws BadLocationException
   */
  private String serializeXMLFragment(int startOffset, int endOffset) throws BadLocationException {
    AuthorDocumentFragment fragment = controller.createDocumentFragment(startOffset, endOffset, true);
    return controller.serializeFragmentToXML(fragment);
  }

  /**
   * Creates an XML fragment for the given node.
   * 
   * @param node The node which contains the fragment.
   * 
   * @return the serialized XML fragment. 
   * 
   * @throws BadLocationException
   */
  private String serializeXMLFragment(AuthorNode node) throws BadLocationException {
    AuthorDocumentFragment fragment = controller.createDocumentFragment(node.getStartOffset(), node.getEndOffset(), true);
    return controller.serializeFragmentToXML(fragment);
  }
  
  /**
   * <p>
   * Collapses the multiple selection intervals into a single one. The new interval will contain all the
   * individual intervals.
   * </p>
   */
  private static void collapseSelectionIntervals(AuthorSelectionModel selectionModel) {
    List<ContentInterval> selectionIntervals = selectionModel.getSelectionIntervals();
    // If with multiple intervals
    if (selectionIntervals != null && selectionIntervals.size() > 1) {
      int min = Integer.MAX_VALUE;
      int max = Integer.MIN_VALUE;
      // Compute the collapsed extent of all the selection intervals.
      for (ContentInterval contentInterval : selectionIntervals) {
        min = Math.min(min, contentInterval.getStartOffset());
        max = Math.max(max, contentInterval.getEndOffset());
      }
      // Change the selection.
      selectionModel.setSelection(min, max);
    }
  }
  
  @Override
  public ContextInfo getEntireDocumentContent(boolean shouldContainMarkup) throws BadLocationException, OperationCancelledByAiIgnoreException {
    AuthorDocument authorDocumentNode = controller.getAuthorDocumentNode();
    int startOffset = authorDocumentNode.getStartOffset();
    // The range spans the whole document node, so the AI Ignore check covers every node.
    int endOffset = authorDocumentNode.getEndOffset();
    
    checkAiIgnoreInContext(controller, startOffset, endOffset);
    
    String usableText = null;
    if (shouldContainMarkup) {
      // Falls back to serializing the document node's range when the editor content cannot be
      // read.
      try (Reader contentReader = authorPage.getParentEditor().createContentReader()) {
        usableText = IOUtil.read(contentReader).toString();
      } catch (IOException e) {
        usableText = serializeXMLFragment(startOffset, endOffset);
      }
    } else {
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
    // 1. Find current block node.
    //  - if there is a selection then select that node.
    Optional<AuthorNode> contextBlockNode = getBlockNode(authorPage);
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Current node: {}", contextBlockNode);
    }
    
    if (contextBlockNode.isEmpty()) {
      return "";
    }
    
    //  - also look before and after block if there is a selection.
    String toReturn = null;
    // This is true only when the selection covers exactly the block node: its end offset equals
    // the selection end minus one. Only then are the neighbouring nodes added around it.
    if (authorPage.hasSelection() 
        && contextBlockNode.get().getStartOffset() == authorPage.getSelectionStart()
    && contextBlockNode.get().getEndOffset() == authorPage.getSelectionEnd() - 1) {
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
      // The separator is added only when content from the left node precedes it.
      if (context.length()>0) {
        context.append("\n");
      }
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
      // 2. Serialize it. 
      String contextContent = serializeXMLFragment(contextBlockNode.get());
      
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Context for caret: {}", contextContent);
      }

      toReturn = contextContent;
    }
    
    return toReturn;

  }

  private Optional<AuthorNode> getRightNode(AuthorNode contextBlockNode) throws BadLocationException {
    AuthorDocumentController ctrl = authorPage.getDocumentController();
    int endOffset = ctrl.getAuthorDocumentNode().getEndOffset();
    // The search starts just after the block's last offset and is bounded by the document end. If
    // no matching offset is found, the result is empty.
    int offset = contextBlockNode.getEndOffset() + 1;
    OffsetInformation info = ctrl.getContentInformationAtOffset(offset);
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Right detection: {} nm: {} n: {}", 
          info.getPositionType(), info.getNodeForMarkerOffset(), info.getNodeForOffset());
    }
    // Move forward until an offset with position type 1 is found.
    while (info.getPositionType() != 1 && offset < endOffset) {
      offset ++;
      info = ctrl.getContentInformationAtOffset(offset);
      
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Right detection: {} nm: {} n: {}", 
            info.getPositionType(), info.getNodeForMarkerOffset(), info.getNodeForOffset());
      }
    }
    
    return Optional.ofNullable(info.getPositionType() == 1 ? info.getNodeForMarkerOffset() : null);
  }

  private Optional<AuthorNode> getLeftNode() throws BadLocationException {
    AuthorDocumentController ctrl = authorPage.getDocumentController();
    // The search starts just before the selection and walks back no further than offset 0. If no
    // matching offset is found, the result is empty.
    int offset = authorPage.getSelectionStart() - 1;
    OffsetInformation info = ctrl.getContentInformationAtOffset(offset);
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Left detection: {} nm: {} n: {}", 
          info.getPositionType(), info.getNodeForMarkerOffset(), info.getNodeForOffset());
    }
    // Move backward until an offset with position type 2 is found.
    while (info.getPositionType() != 2 && offset > 0) {
      offset --;
      info = ctrl.getContentInformationAtOffset(offset);
      
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Left detection: {} nm: {} n: {}", 
            info.getPositionType(), info.getNodeForMarkerOffset(), info.getNodeForOffset());
      }
    }
    
    return Optional.ofNullable(info.getPositionType() == 2 ? info.getNodeForMarkerOffset() : null);
  }

  /**
   * Looks for the block node in which current caret position (or current selection) resides in.
   * @param authorPage The author editor page.
   * @return The block author node.
   * @throws BadLocationException
   */
  private static Optional<AuthorNode> getBlockNode(WSAuthorEditorPage authorPage) throws BadLocationException {
    
    // A fully selected node takes precedence over the node at the caret.
    AuthorNode currentNode = authorPage.getFullySelectedNode();
    if (currentNode == null) {
      currentNode = authorPage.getDocumentController().getNodeAtOffset(authorPage.getCaretOffset());
    }

    currentNode = findFistParentBlockNode(authorPage, currentNode);
    return Optional.ofNullable(currentNode);
  }

  @Override
  public boolean hasSelection() {
    return selectionModel.hasSelection();
  }

  @Override
  public void prepareSelectionForReplaceAction(InputContext inputContext) {
   // With the replace action, a document-wide context, or an automatic one with nothing selected,
   // replaces the whole root element. One is added because selection ends are exclusive.
   if ((!hasSelection() && inputContext == InputContext.AUTO_SELECTION_DOCUMENT)
       || inputContext == InputContext.DOCUMENT) {
     AuthorElement rootElement = controller.getAuthorDocumentNode().getRootElement();
     authorPage.select(rootElement.getStartOffset(), rootElement.getEndOffset() + 1);
   } 
  }

  @Override
  public int getCaretOffset() {
    ContentInterval selectionInterval = selectionModel.getSelectionInterval();
    // With a selection, the caret is taken as the end of the selection interval.
    return selectionInterval.getEndOffset();
  }

  /**
   * Generic method for validating if the selection contains the root element.
   * 
   * @param startOffset Start offset of the selection.
   * @param endOffset   End offset of the selection.
   * 
   * @return <code>true</code> if the selection contains the root element.
   */
  boolean isRootSelected(int startOffset, int endOffset) {
    AuthorElement rootElement = controller.getAuthorDocumentNode().getRootElement();
  
    // Returns false when the document has no root element. The root must lie fully inside the
    // range.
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
    // Nothing here.
  }
  
  @Override
  public void reloadContent(String content, boolean shouldMarkAsClean) throws IOException {
    if (authorPage.isEditable()) {
      // After reloading, the document is marked unmodified only when requested. A page that is not
      // editable raises an IOException instead.
      authorPage.getParentEditor().reloadContent(new StringReader(content), false);
      
      if (shouldMarkAsClean) {
        authorPage.getParentEditor().setModified(false);
      }
    } else {
      throw new IOException("Document is not editable.");
    }
  }
  
  @Override
  public boolean isConcurrentEditingEnabled() {
    return false;
  }

  /**
   * Checks if AI Ignore allows sending the given range to the AI.
   * 
   * @throws OperationCancelledByAiIgnoreException If the range should not be sent to AI.
   */
  private static void checkAiIgnoreInContext(AuthorDocumentController ctrl, int startOffset, int endOffset)
      throws OperationCancelledByAiIgnoreException {
    AiIgnoreManager aiIgnoreChecker = AiIgnoreManagerProvider.getAiIgnoreChecker();
    // Without a checker, or for an empty range, nothing is checked and the range is allowed.
    if (aiIgnoreChecker != null && startOffset != endOffset) {
      try {
        // The search starts at the smallest node that holds the whole range, rather than at the
        // document root.
        AuthorNode commonParentNode = ctrl.getCommonParentNode(ctrl.getAuthorDocumentNode(), startOffset, endOffset);
        Set<String> alreadySafeURLs = new HashSet<>();
        if (isAiIgnored(commonParentNode, startOffset, endOffset, alreadySafeURLs)) {
          throw new OperationCancelledByAiIgnoreException();
        }
      } catch (BadLocationException e) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(e.getMessage(), e);
        }
      }
    }
  }

  /**
   * Search in the context range if there are nodes excluded from AI.
   * 
   * @param node                The node to analyze.
   * @param startOffset         Start offset.
   * @param endOffset           End offset.
   * @param alreadySafeURLs URLs that where already inspected.
   * 
   * @return <code>true</code> if the AI Ignore does not allow to send this range.
   */
  static boolean isAiIgnored(AuthorNode node, int startOffset, int endOffset, Set<String> alreadySafeURLs) {
    // The node's end offset is inclusive and the range end exclusive. For example, a node spanning
    // 10..20 intersects the range 20..25, but a node spanning 25..30 does not.
    boolean isNodeIntersectsSelection = startOffset <= node.getEndOffset() && endOffset > node.getStartOffset();
    if (isNodeIntersectsSelection) {
      URL baseUrl = node.getXMLBaseURL();
      if (baseUrl != null) {
        String baseURLString = baseUrl.toExternalForm();
        // Only URLs that were checked and found not ignored are cached. This way each base URL is
        // asked about once per check, across the whole recursion.
        if (!alreadySafeURLs.contains(baseURLString)) {
          if (AiIgnoreManagerProvider.getAiIgnoreChecker().isIgnoredFromAiIgnoreFile(baseUrl)) {
            return true;
          }
          alreadySafeURLs.add(baseURLString);
        }
      }
    }

    // Children are visited even when this node does not intersect the range, so every descendant
    // is checked.
    if (node instanceof AuthorParentNode) {
      AuthorParentNode authorElement = (AuthorParentNode) node;
      for (AuthorNode child : authorElement.getContentNodes()) {
        if (isAiIgnored(child, startOffset, endOffset, alreadySafeURLs)) {
          return true;
        }
      }
    }

    return false;
  }

  @Override
  public ContextInfo expandContext(ContextInfoSession contextInfoSession) throws BadLocationException, OperationCancelledByAiIgnoreException {
    ContextInfo previousContext = contextInfoSession.getPreviouslyUsedContext();
    ContextInfo originalContext = contextInfoSession.getOriginalContext();
    
    ContextInfo toRet = null;
    // If there is no previous context, the original one is expanded. If the previous context
    // equals the original, the original is expanded again. Otherwise the previous context is
    // expanded. When neither exists, the block at the caret is used.
    boolean fistFunctionCall = previousContext == null && originalContext != null;
    boolean originalContextWasNotEnough = previousContext != null && originalContext != null
        && originalContext.equals(previousContext);
    boolean fistFunctionCallButOriginalContextCouldNotBeExtracted = previousContext == null && originalContext == null;
    
    if (fistFunctionCallButOriginalContextCouldNotBeExtracted) {
      toRet = buildContextAtCaret();
    } else if (fistFunctionCall || originalContextWasNotEnough) {
      // Go back to the original context and select its parent block or inline element.
      toRet = expandCurrentContext(originalContext);
    } else {
      toRet = expandCurrentContext(previousContext);
    }
    
    checkAiIgnoreInContext(controller, toRet.getStartOffset(), toRet.getEndOffset());
    
    // The editor selection is moved to the returned range so that the next expansion or replace
    // action works on it.
    authorPage.select(toRet.getStartOffset(), toRet.getEndOffset());
    contextInfoSession.setPreviouslyUsedContext(toRet);
    
    return toRet;
  }

  private ContextInfo buildContextAtCaret() throws BadLocationException {
    Optional<AuthorNode> blockNode = getBlockNode(authorPage);
    AuthorNode authorNode;
    if (blockNode.isPresent()) {
      authorNode = blockNode.get();
    } else {
      authorNode = controller.getNodeAtOffset(getCaretOffset());
    }
    // The end is moved one past the node's end offset so the result follows the exclusive-end
    // convention used for selections.
    return new ContextInfo(serializeXMLFragment(authorNode), authorNode.getStartOffset(), authorNode.getEndOffset() + 1);
  }

  private ContextInfo expandCurrentContext(ContextInfo startContext) throws BadLocationException {
    AuthorNode authorNode = null;
    int startOffset = startContext.getStartOffset();
    int endOffset = startContext.getEndOffset();
    
    List<AuthorNode> nodesToSelect = controller.getNodesToSelect(startOffset, endOffset);
    if (nodesToSelect.size() > 0) {
      authorNode = nodesToSelect.get(0);
    } else {
      authorNode = controller.getNodeAtOffset(startOffset);
    }
    
    int authorNodeStart = authorNode.getStartOffset();
    int authorNodeEnd = authorNode.getEndOffset();
    // When the context covers this node exactly, the search moves up to the parent so each call
    // grows the context. For example, with a node spanning 5..9 and a context of 5..10, the parent
    // is used instead.
    if (startOffset == authorNodeStart && authorNodeEnd+1 == endOffset) {
      AuthorNode parent = authorNode.getParent();
      if (parent != null) {
        authorNode = parent;
      }
    }
    
    // After that step, inline nodes are skipped so the context always ends on a block, or on null
    // if no block ancestor exists.
    authorNode = findFistParentBlockNode(authorPage, authorNode);
    return new ContextInfo(serializeXMLFragment(authorNode), authorNode.getStartOffset(), authorNode.getEndOffset() + 1);
  }

  private static AuthorNode findFistParentBlockNode(WSAuthorEditorPage authorPage, AuthorNode currentNode) {
    while (true) {
      // Returns null when the start node is null, or when every ancestor up to the top is inline.
      if (currentNode == null) {
        break;
      } else if (authorPage.getStyles(currentNode).isInline()) {
        // Go up to the parent while the node is inline.
        currentNode = currentNode.getParent();
      } else {
        break;
      }
    }
    return currentNode;
  }

}
