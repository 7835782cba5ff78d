package com.valtevik.positron.core.interactions;

import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.util.AuthorSelectionAndCaretModelUtil;
import com.valtevik.positron.core.util.TextUtils;
import com.valtevik.positron.utilities.json.InsertMode;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import javax.swing.text.BadLocationException;
import javax.swing.text.Position;
import javax.swing.undo.CannotUndoException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.io.IOUtil;
import ro.sync.basic.xml.BasicXmlUtil;
import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.ecss.extensions.api.AuthorOperationException;
import ro.sync.ecss.extensions.api.AuthorSelectionModel;
import ro.sync.ecss.extensions.api.highlights.AuthorHighlighter;
import ro.sync.ecss.extensions.api.highlights.ColorHighlightPainter;
import ro.sync.ecss.extensions.api.highlights.Highlight;
import ro.sync.ecss.extensions.api.node.AuthorDocument;
import ro.sync.ecss.extensions.api.node.AuthorDocumentFragment;
import ro.sync.ecss.extensions.api.node.AuthorElement;
import ro.sync.ecss.extensions.api.node.AuthorNode;
import ro.sync.ecss.extensions.api.node.AuthorParentNode;
import ro.sync.ecss.extensions.api.schemaaware.SchemaAwareHandlerResult;
import ro.sync.exml.view.graphics.Color;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.editor.documenttype.DocumentTypeInformation;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;
import ro.sync.util.editorvars.EditorVariables;

/**
 * Content inserter for Author page.
 */
public abstract class DefaultContentInserterForAuthorPage implements ContentInserter {
  /**
   * Logger.
   */
  private static final Logger logger = LoggerFactory.getLogger(DefaultContentInserterForAuthorPage.class);

  /**
   * Part of the name of the DITA framework
   */
  private static final String DITA_FRAMEWORK_NAME_PART = "DITA";

  /**
   * The target of the xml-model processing instruction.
   */
  private static final String XML_MODEL_PI_TARGET = "xml-model";
  /**
   * The controller.
   */
  private final AuthorDocumentController controller;

  /**
   * The selection model.
   */
  private AuthorSelectionModel selectionModel;

  /**
   * Error message consumer.
   */
  private Consumer<String> errorConsumer;
  /**
   * Document content type.
   */
  private String contentType;
  /**
   * Read Only controller.
   */
  private ReadOnlyController readOnlyController;
  
  /**
   * Highlighter.
   */
  private AuthorHighlighter highlighter;
  
  /**
   * The current highlight.
   */
  private Highlight insertionHighlight;
  
  /**
   * current document editor.
   */
  protected WSAuthorEditorPage authorPage;
  
  /**
   * Doc type info.
   */
  private DocumentTypeInformation documentTypeInfo;
  
  /**
   * Highlights
   */
  private Map<String, String> highlightsMap = null;
  
  /**
   * Constructor.
   * 
   * @param authorDocumentController Document controller.
   * @param authorEditorPage Current editor page.
   * @param errorConsumer Error consumer.
   * @param readOnlyController Read-only controller.
   */
  public DefaultContentInserterForAuthorPage(
      AuthorDocumentController authorDocumentController,
      WSAuthorEditorPage authorEditorPage, Consumer<String> errorConsumer,
      ReadOnlyController readOnlyController) {
    // Document type information and content type are read once here, so later changes to the
    // parent editor are not seen. The page and its parent editor must not be null.
    this.authorPage = authorEditorPage;
    
    this.controller = authorDocumentController;

    WSEditor parentEditor = authorPage.getParentEditor();
    this.documentTypeInfo = parentEditor.getDocumentTypeInformation();
    
    // Store the content type.
    contentType = parentEditor.getContentType();
    
    
    
    selectionModel = authorPage.getAuthorSelectionModel();
    highlighter = authorPage.getHighlighter();
    this.errorConsumer = errorConsumer;
    this.readOnlyController = readOnlyController;
  }
  
  @Override
  public int[] insert(
	          int startOffset, int endOffset, String source, List<InsertMode> insertModes, boolean asMarkup, boolean deleteSelection, boolean isCopilotInsertion)  {
    int[] toRet = {-1, -1};
    if(source != null) {
      // Groups the deletion and insertion into one undo step; a null source leaves the document
      // untouched and returns {-1, -1}.
      controller.beginCompoundEdit();
      
      try {
        toRet = insertInternal(startOffset, endOffset, source, insertModes, asMarkup, deleteSelection, isCopilotInsertion);
      } finally {
        controller.endCompoundEdit();
      }
    }
    
    return toRet;
  }
  
  /**
   * Insert the suggestion
   * 
   * @param startOffset The selection start offset.
   * @param endOffset  The selection end offset.
   * @param source The source, either a text or a markup.
   * @param insertModes The insert modes that specify where the content should be inserted.
   * @param asMarkup If the suggestion should be inserted as markup.
   * @param deleteSelection If the selection should be deleted.
   * 
   * @return The interval of nodes that needs to be scrolled into view.
   */
  private int[] insertInternal(
      int startOffset,
      int endOffset,
      String source,
      List<InsertMode> insertModes, 
      boolean asMarkup, boolean deleteSelection, boolean isCopilotInsertion) {
    
    int[] toRet = {-1, -1};

    // An empty source is treated like a null one: nothing is edited and {-1, -1} is returned.
    if(source != null && !source.isEmpty()) {
      // Insert
      if (logger.isDebugEnabled()) {
        logger.debug("Insert suggestion as markup {}", asMarkup);
        logger.debug("Interval start:" + startOffset 
            + " end: " + endOffset
            + " replace:" + deleteSelection 
            + " doc length " + controller.getAuthorDocumentNode().getLength()
            + " modes: " + insertModes);
      }

      if (asMarkup) {
        toRet = insertInternalAsMarkup(startOffset, endOffset, source, insertModes, deleteSelection, isCopilotInsertion);
      } else {
        // Delete the previous selection
        if(deleteSelection && endOffset > startOffset) {
          // The controller delete end is inclusive, so deleting offsets 10 to 14 for a selection
          // from 10 to 15 needs endOffset - 1.
          controller.delete(startOffset, endOffset - 1);
        }

        // After the deletion the text goes where the selection started; the returned range is the
        // inserted text, with an exclusive end.
        toRet = insertTextAndSelect(startOffset, source);
      }
    }

    return toRet;
  }

  /**
   * Insert the text as markup.
   * 
   * @param startOffset The start offset for insertion.
   * @param endOffset The end offset, used for deletion.
   * @param source The source to insert as markup.
   * @param insertModes The insert modes.
   * @param deleteSelection If the selection should be deleted.
   * 
   * @return The start and end offset for inserted text.
   */
  private int[] insertInternalAsMarkup(int startOffset, int endOffset, String source, List<InsertMode> insertModes,
		boolean deleteSelection, boolean isCopilotInsertion) {
    int[] toRet = {-1, -1};
    
    AuthorDocumentFragment frag = null;

    // Records that Track Changes was switched off here, so the finally block switches it back on
    // even when insertion fails.
    boolean wasChangeTrackingToggled = false;
    boolean editBegun = false;
    try {
      MarkupPreprocessor.PreprocessedTextInfo preprocessedTextInfo  = MarkupPreprocessor.preprocessText(source);

      controller.beginCompoundEdit();
      editBegun = true;

      // Copilot insertions leave Track Changes as it is.
      if (!isCopilotInsertion && authorPage != null && authorPage.getReviewController() != null && authorPage.getReviewController().isTrackingChanges()) {
        // We toggle Track Changes while we insert content as markup because otherwise the second insert is marked
        // as deleted because it happens on content inserted when Track Changes was enabled.
        authorPage.getReviewController().toggleTrackChanges();
        wasChangeTrackingToggled = true;
      }
      //Check if the root element is fully selected
      if (isRootSelected(startOffset, endOffset) && deleteSelection) {
        // The whole root is replaced: the doctype and the content before the root are updated
        // first, then the root itself.
        AuthorElement oldRootElement = controller.getAuthorDocumentNode().getRootElement();
        
        updateDoctypeAndTextBeforeRoot(preprocessedTextInfo, oldRootElement);
        
        // The fragment is parsed in the context just inside the old root's start tag.
        int contentOffset = oldRootElement.getStartOffset() + 1;
        frag = controller.createNewDocumentFragmentInContext(preprocessedTextInfo.processedText, contentOffset);
        // Replace the root with the new content
        controller.replaceRoot(frag);
        
        AuthorElement newRootElement = controller.getAuthorDocumentNode().getRootElement();
        // New root highlight offset
        int selAndHighlightStartOffset = newRootElement.getStartOffset();
        // Include the end offset into the selection.
        int selAndHighlightEndOffset = newRootElement.getEndOffset() + 1;
        
        // The end is one past the root's end offset, so the range includes the end tag;
        // addInsertionHighlight subtracts the one again.
        addInsertionHighlight(selAndHighlightStartOffset, selAndHighlightEndOffset);
        
        toRet = new int[] {selAndHighlightStartOffset, selAndHighlightEndOffset};
      } else {
        // Delete the previous selection
        if(deleteSelection && endOffset > startOffset) {
          controller.delete(startOffset, endOffset - 1);
        }
        
        // Get the insertion offset according to the insertion strategy
        int offset = applyInsertionStrategy(insertModes, startOffset);
        // The fragment is parsed in the context of startOffset, even when the insertion strategy
        // moved the target offset.
        frag = controller.createNewDocumentFragmentInContext(preprocessedTextInfo.processedText, startOffset);
        SchemaAwareHandlerResult result = controller.insertFragmentSchemaAware(offset, frag);
        
        if (result != null) {
          // The schema-aware handler may insert at a different offset than requested, so the
          // actual offset is read from the result. If the key is missing, intValue throws and the
          // catch block cancels the edit.
          Integer insertionOffset = (Integer) result.getResult("result.id.handle.insert.fragment.offset");
          // The end offset for selection and highlight.
          int selectionAndHighlightEndOffset = insertionOffset.intValue() + frag.getLength();
          
          addInsertionHighlight(insertionOffset, selectionAndHighlightEndOffset);
          
          toRet = new int[] {insertionOffset, selectionAndHighlightEndOffset};
        } else {
          // Without a handler result, the range assumes the fragment landed at the computed offset.
          toRet = new int[] {offset, offset + (frag != null ? frag.getLength() : 0)};
        }
      }
    } catch(Exception e) {
      logger.error(e.getMessage(), e);

      // Edits already made are rolled back. A null fragment means parsing failed, so the translated
      // message is shown.
      if(editBegun) {
        try {
          controller.cancelCompoundEdit();
        } catch (CannotUndoException ex) {
          logger.error(ex.getMessage(), e);
        }
      }
      if(frag == null) {
        // The fragment was not created
        Translator translator = Translator.getInstance();
        Optional.ofNullable(errorConsumer).ifPresent(
            t -> t.accept(MessageFormat.format(translator.getTranslation("Couldnt_insert_invalid_content"), e.getMessage())));
      } else {
        // Show the exception message.
        Optional.ofNullable(errorConsumer).ifPresent(t -> t.accept(e.getMessage()));
      }
    } finally {
      // Restores Track Changes on every path, including failures.
      if (wasChangeTrackingToggled) {
        authorPage.getReviewController().toggleTrackChanges();
      }
      
      if(editBegun) {
        controller.endCompoundEdit();
      }
    }

    return toRet;
  }

  /**
   * Update doctype and text before the root element.
   * 
   * @param preprocessedTextInfo Preprocessed text data, including doctype definition and text content 
   * 
   * @param newRootElement The root element. 
   */
  private void updateDoctypeAndTextBeforeRoot(
      MarkupPreprocessor.PreprocessedTextInfo preprocessedTextInfo,
      AuthorElement newRootElement) {
    
    // The doctype is set only when the new content declares one that differs from the current one.
    if (preprocessedTextInfo.doctype != null && !preprocessedTextInfo.doctype.equals(controller.getDoctype())) {
      controller.setDoctype(preprocessedTextInfo.doctype);
    }
    
    if (preprocessedTextInfo.insertBeforeRoot != null) {
      try {
        // The text before the root is parsed in the context just inside the root's start tag.
        AuthorDocumentFragment frag = controller.createNewDocumentFragmentInContext(preprocessedTextInfo.insertBeforeRoot, newRootElement.getStartOffset() + 1);
        
        AuthorParentNode doc = (AuthorParentNode) newRootElement.getParent();
        if (doc != null) {
          // Streams over a copy, so deleting nodes cannot alter the list being traversed. Only
          // xml-model PIs are deleted; comments and other PIs stay.
          List<AuthorNode> docChildren = new ArrayList<>(doc.getContentNodes());
          // Remove the existing XML model PIs before inserting the text before the root.
          docChildren.stream()
            .filter(DefaultContentInserterForAuthorPage::isXMLModelPI)
            .forEach(controller::deleteNode);
        }
        
        // Inserts at the root's start offset, which puts the content just before the root start
        // tag.
        controller.insertFragment(newRootElement.getStartOffset(), frag);
      } catch (AuthorOperationException ex) {
        // Failures are only logged; the root replacement still goes ahead without the new content
        // before the root.
        logger.error(ex.getMessage(), ex);
      }
    }
  }
  
  /**
   * @param authorNode The node to check.
   * @return <code>true</code> if the node is an XML Model PI.
   */
  private static boolean isXMLModelPI(AuthorNode authorNode) {
    boolean isXMLModelPI = false;
    
    try {
      // Matches PIs whose text starts with the xml-model target. A read failure counts as no
      // match.
      isXMLModelPI = authorNode.getType() == AuthorNode.NODE_TYPE_PI
          && authorNode.getTextContent() != null
          && authorNode.getTextContent().startsWith(XML_MODEL_PI_TARGET);
    } catch (BadLocationException ex) {
      logger.error(ex.getMessage(), ex);
    }
    
    return isXMLModelPI;
  }

  /**
   * Compute the insertion offset according to the insertion strategies.
   * 
   * @param insertStrategies The insertion modes order.
   * @param insertionOffset The current insertion offset.
   * @return The insertion offset.
   * @throws AuthorOperationException 
   */
  private int applyInsertionStrategy(List<InsertMode> insertStrategies, int insertionOffset) throws AuthorOperationException {
    // With no modes, the caller's offset is kept unchanged.
    if(insertStrategies == null || insertStrategies.isEmpty()) {
      return insertionOffset;
    }

    for (InsertMode insertMode : insertStrategies) {
      // Check if there is any condition on this mode 
      boolean isValidCondition = insertMode.getXPathCondition() == null;

      // Wrapping the condition in boolean() turns any XPath result into true or false; an empty
      // result counts as false.
      if(!isValidCondition) {
        // Execute the xPath with boolean()
        Object[] result = controller.evaluateXPath(
            "boolean("+ insertMode.getXPathCondition() + ")", 
            true,
            true,
            true
            );
        isValidCondition = result.length > 0 && Boolean.parseBoolean(result[0].toString());
      }

      // Modes whose condition fails, or that have no target location, are skipped.
      if(isValidCondition && !TextUtils.isNullOrBlank(insertMode.getTargetLocation())) {
        // Find the target node.
        AuthorNode[] targetNodes = controller.findNodesByXPath(
            insertMode.getTargetLocation(),
            true,
            true,
            true);

        // Only the first matching node is used, and only when it is an element; otherwise the next
        // mode is tried.
        if(targetNodes != null && targetNodes.length > 0 && targetNodes[0].getType() == AuthorNode.NODE_TYPE_ELEMENT) {
          AuthorElement targetNode = (AuthorElement) targetNodes[0];
          switch (insertMode.getAction()) {
          case "insert-after":
            // One past the element's end offset, so the content goes after its end tag.
            insertionOffset= targetNode.getEndOffset() + 1;
            break;

          case "insert-before":
            insertionOffset= targetNode.getStartOffset();
            break;

          case "replace":
            insertionOffset= targetNode.getStartOffset();
            // The target is deleted, and the content goes where the target started.
            controller.deleteNode(targetNode);
            break;

          default:
            break;
          }
          // The first mode with a matching element wins, even when its action is unknown and the
          // offset is kept.
          break;
        }
      }

    }

    return insertionOffset;
  }
  
  /**
   * Add a highlight on the inserted content.
   *
   * @param startOffset Start text highlight offset.
   * @param endOffset End text highlight offset.
   */
  private void addInsertionHighlight(int startOffset, int endOffset) {
    // Create highlight painter
    ColorHighlightPainter painter = new ColorHighlightPainter();
    painter.setBgColor(Color.COLOR_PASTE_HIGHLIGHT_YELLOW);
    painter.setTextDecoration(ColorHighlightPainter.TextDecoration.NONE);

    // The highlighter end is inclusive, so endOffset - 1 is passed. Only the latest highlight is
    // kept in the field, and cleanUp removes only that one.
    try {
      // Add the highlight
      insertionHighlight = highlighter.addHighlight(startOffset, endOffset - 1, painter, highlightsMap);
    } catch (BadLocationException e) {
      logger.error("Could not add highlight!", e);
    }
  }
  
  /**
   * Verify if the entire root element is included in the selection. 
   * 
   * @param startOffset The selection start offset.
   * @param endOffset The selection end offset.
   * @return <code>true</code> if the root element is fully selected.
   */
  public boolean isRootSelected(int startOffset, int endOffset) {
    // True when the selection covers both the root's start and end offsets, meaning both tags are
    // inside it.
    AuthorElement rootElement = controller.getAuthorDocumentNode().getRootElement();
    return startOffset <= rootElement.getStartOffset() &&
        rootElement.getEndOffset() <= endOffset;
  }

  /**
   * Insert the text from the given offset and select it.
   * 
   * @param offset The start insertion offset.
   * @param text The textual content to insert.
   * 
   * @return The start and end offset of the selection.
   */
  private int[] insertTextAndSelect(int offset, String text) {
    controller.insertText(offset, text);

    // The end is exclusive: inserting 5 characters at offset 10 returns {10, 15}.
    int endOffset = offset + text.length();
    addInsertionHighlight(offset, endOffset);

    return new int[] {offset, endOffset};
  }

  @Override
  public int[] replaceSelectionWithSuggestion(String suggestion, boolean asMarkup, int startOffset, int endOffset, boolean isCopilotReplace) {
    
    if(suggestion != null) {
      controller.beginCompoundEdit();
      
      // Because insert fragment or text operation from a compound edit refreshes selection back to its initial value,
      // we mark the selection here. 
      
      // In situations when the insertion is not consistent (the text to be inserted doesn't know the same markup
      // as the selected text) the document structure may be changed after the operation ends. So, doing the stretch
      // operation after the complete insertion (and the reindentation) may not select the desired text.
      controller.markSelection(
          null,
          -1,
          null,
          AuthorSelectionAndCaretModelUtil.convertSelectionIntervals(selectionModel.getSelectionIntervals()),
          authorPage.getCaretOffset(),
          selectionModel.getSelectionInterpretationMode()
          );

      try {
        // Replacement always deletes the selection and never applies insert modes.
        return insertInternal(startOffset, endOffset, suggestion, null, asMarkup, true, isCopilotReplace);
      } finally {
        controller.endCompoundEdit();
      }
    }
    
    // A null suggestion returns the unchanged range, whereas insert returns {-1, -1}.
    return new int[] {startOffset, endOffset};
  }
  
  /**
   * @return The content type.
   */
  @Override
  public Optional<String> getContentType() {
    return Optional.ofNullable(contentType);
  }
  
  @Override
  public ReadOnlyController getReadOnlyController() {
    return readOnlyController;
  }
  
  @Override
  public Optional<String> getDocumentTypeName() {
    // " DITA" is appended when the framework name lacks it but the root has the DITA architecture
    // attribute; for example "Custom" becomes "Custom DITA".
    return Optional.ofNullable(documentTypeInfo)
        .map(doctype -> {
          String doctypeName = doctype.getName();
          if (doctypeName != null && !doctypeName.contains(DITA_FRAMEWORK_NAME_PART) && isCurrentDocADITAResource()) {
              doctypeName = doctypeName + " " + DITA_FRAMEWORK_NAME_PART;
          }
          return doctypeName;
        })
        .or(Optional::empty);
  }
  
  @Override
  public void cleanUp() {
    removeInsertionHighlight();
  }

  protected void removeInsertionHighlight() {
    // Remove insertion highlight.
    if(highlighter != null && insertionHighlight != null) {
      highlighter.removeHighlight(insertionHighlight);
    }
  }
  
  @Override
  public abstract boolean previewReplaceSelectionWithSuggestion(String suggestion, boolean asMarkup, int startOffset, int endOffset);
  
  @Override
  public abstract boolean previewInsert(
      int startOffset, int endOffset, String source, List<InsertMode> insertModes,
      boolean asMarkup, boolean deleteSelection
  );
  
  @Override
  public Position createPosition(int offset) throws BadLocationException {
    return controller.createPositionInContent(offset);
  }
  
  @Override
  public String getEntireDocumentContent() {
  	// Returns null when reading the content fails.
  	try (Reader reader = authorPage.getParentEditor().createContentReader()) {
			return IOUtil.read(reader).toString();
		} catch (IOException e) {
			logger.error(String.valueOf(e), e);
		}
  	return null;
  }
  
  @Override
  public Reader createDocumentReader() {
    return authorPage.getParentEditor().createContentReader();
  }
  
  @Override
  public String getEditorLocation() {
    URL editorLocation = authorPage.getParentEditor().getEditorLocation();
    return editorLocation != null ? editorLocation.toString() : null;
  }

  @Override
  public URL getProjectRootURL() {
    return EditorVariables.getCurrentProjectURL(getEditorLocation());
  }
  
  @Override
  public int getSelectionStart() {
		return authorPage.getBalancedSelectionStart();
	}
  
  @Override
  public int getSelectionEnd() {
		return authorPage.getBalancedSelectionEnd();
	}

  /**
   * Set highlights map for attributes, used when adding the insertion highlight.
   */
	public void setAttributesHighlightsMap(Map<String, String> highligtsMap) {
		this.highlightsMap = highligtsMap;
	}

  /**
   * @return The root element' start offset.
   */
  @Override
  public int getRootStart() {
    return authorPage.getDocumentController().getAuthorDocumentNode().getRootElement().getStartOffset();
  }

  /**
   * @return The root element' end offset.
   */
  @Override
  public int getRootEnd() {
    int endOffset = authorPage.getDocumentController().getAuthorDocumentNode().getRootElement().getEndOffset();
    // Plus one makes the end exclusive, matching the ranges returned by insert.
    return endOffset + 1;
  }

  /**
   * Check if the document is a DITA resource.
   *
   * @return membership status.
   */
  private boolean isCurrentDocADITAResource() {
    boolean isDITAResource = false;

    if (authorPage != null && authorPage.getDocumentController() != null) {
      AuthorDocument doc = authorPage.getDocumentController().getAuthorDocumentNode();
      if (doc != null && doc.getRootElement() != null) {
        AuthorElement element = doc.getRootElement();
        if (element != null) {
          int length = element.getAttributesCount();
          for (int i = 0; i < length; i++) {
            String attrQName = element.getAttributeAtIndex(i);
            String attributeLocalName = BasicXmlUtil.getLocalName(attrQName);
            String namespace = element.getAttributeNamespace(BasicXmlUtil.getProxy(attrQName));
            // Matches on the local name and the DITA architecture namespace, so any prefix is
            // accepted.
            if ("DITAArchVersion".equals(attributeLocalName) && "http://dita.oasis-open.org/architecture/2005/".equals(namespace)) {
              isDITAResource = true;
              break;
            }
          }
        }
      }
    }

    return isDITAResource;
  }

}
