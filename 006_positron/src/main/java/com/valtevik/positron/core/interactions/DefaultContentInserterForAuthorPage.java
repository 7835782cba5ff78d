package com.valtevik.positron.core.interactions;

import com.valtevik.positron.core.constants.InsertModeConstants;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.util.AuthorSelectionAndCaretModelUtil;
import com.valtevik.positron.core.util.TextUtils;
import com.valtevik.positron.utilities.json.InsertMode;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import javax.swing.text.BadLocationException;
import javax.swing.text.Position;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.io.IOUtil;
import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.ecss.extensions.api.AuthorOperationException;
import ro.sync.ecss.extensions.api.AuthorSelectionModel;
import ro.sync.ecss.extensions.api.highlights.AuthorHighlighter;
import ro.sync.ecss.extensions.api.highlights.ColorHighlightPainter;
import ro.sync.ecss.extensions.api.highlights.Highlight;
import ro.sync.ecss.extensions.api.node.AuthorDocumentFragment;
import ro.sync.ecss.extensions.api.node.AuthorElement;
import ro.sync.ecss.extensions.api.node.AuthorNode;
import ro.sync.ecss.extensions.api.schemaaware.SchemaAwareHandlerResult;
import ro.sync.exml.view.graphics.Color;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.editor.documenttype.DocumentTypeInformation;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;

/**
 * Default insert implementation for all author pages.
 */
public abstract class DefaultContentInserterForAuthorPage implements ContentInserter {
  /**
   * Logger for logging.
   */
  private static final Logger logger = LoggerFactory.getLogger(DefaultContentInserterForAuthorPage.class);

  /**
   * The document controller.
   */
  private final AuthorDocumentController controller;

  /**
   * Author page selection model.
   */
  private AuthorSelectionModel selectionModel;

  /**
   * The content type of the document associated with the current editor.
   */
  private String contentType;

  /**
   * The controller responsible for managing the read-only state of the editor.
   */
  private ReadOnlyController readOnlyController;

  /**
   * The highlighter applied to the document.
   */
  private AuthorHighlighter highlighter;

  /**
   * Highlights the inserted content.
   */
  private Highlight insertionHighlight;

  /**
   * The author page.
   */
  protected WSAuthorEditorPage authorPage;

  /**
   * Information about the document type.
   */
  private DocumentTypeInformation documentTypeInfo;

  /**
   * Map containing the relationship between the identified attributes and 
   * their values that are highlighted.
   */
  private Map<String, String> highlightsMap = null;
  
  /**
   * A consumer that handles error messages.
   */
  private Consumer<String> errorConsumer;
  
  /**
   * Constructor.
   * 
   * @param controller           The document controller.
   * @param authorEditorPage       Represents the author page.
   * @param errorConsumer        A consumer that handles error messages.
   * @param readOnlyController   Controller that manages the editor's read-only state.
   */
  public DefaultContentInserterForAuthorPage(AuthorDocumentController controller, WSAuthorEditorPage authorEditorPage,
      Consumer<String> errorConsumer, ReadOnlyController readOnlyController) {
    this.authorPage = authorEditorPage;
    this.controller = controller;
    // Content type, document type, selection model and highlighter are read once here. Getters
    // report the values from construction time.
    WSEditor parentEditor = this.authorPage.getParentEditor();
    this.documentTypeInfo = parentEditor.getDocumentTypeInformation();
    this.contentType = parentEditor.getContentType();
    this.selectionModel = authorPage.getAuthorSelectionModel();
    this.highlighter = authorPage.getHighlighter();
    this.errorConsumer = errorConsumer;
    this.readOnlyController = readOnlyController;
  }


  @Override
  public void insert(int startOffset, int endOffset, String suggestion, List<InsertMode> insertModes, 
      boolean asMarkup, boolean deleteSelection) {
    // A null suggestion does nothing and opens no compound edit. The finally block closes the edit
    // even if insertInternal throws.
    if (suggestion != null) {
      controller.beginCompoundEdit();
      try {
        insertInternal(startOffset, endOffset, suggestion, insertModes, asMarkup, deleteSelection);
      } finally {
        controller.endCompoundEdit();
      }
    }
  }

/**
   * Inserts the specified string at a given position.
   * 
   * @param startOffset   The start position in the document where the string will 
   *                      be inserted.
   * @param endOffset     The end position in the document of the selection into which 
   *                      the text will be inserted. If {@code deleteSelection} is <code>true</code>, 
   *                      the selection is replaced; otherwise, this position marks the insertion point.
   * @param text          The text to be inserted at the specified position.
   * @param insertModes   Describes where the content is inserted relative to specified XPath expresions.
   * @param asMarkup      <code>true</code> if the suggestion should be inserted as markup content, 
   *                      <code>false</code> if it is a raw text suggestion.
   * @param deleteSelection   <code>true</code> if the current selection should be replaced by the inserted content,
   *                      <code>false</code> to append the content at the specified position without deleting the selected text.
   */
  private void insertInternal(int startOffset, int endOffset, String text, List<InsertMode> insertModes, boolean asMarkup,
      boolean deleteSelection) {
    // Empty text leaves the document untouched even when deleteSelection is true, so the selection
    // is not deleted.
    if (text != null && !text.isEmpty()) {
      logger.debug("Insert {} as markup {}", text, asMarkup);
      if (asMarkup) {
        insertInternalAsMarkup(startOffset, endOffset, text, insertModes, deleteSelection);
      } else {
        if (deleteSelection && endOffset > startOffset) {
          // The delete end offset is inclusive, hence endOffset - 1. A selection 10..15 removes
          // offsets 10 to 14.
          controller.delete(startOffset, endOffset - 1);
        }
        // After the deletion the text goes in at the former selection start.
        insertTextAndSelect(startOffset, text);
      }
    }
  }

  /**
   * Inserts the specified text as markup at a given position in the document.
   * 
   * @param startOffset   The start position in the document where the text will 
   *                      be inserted.
   * @param endOffset     The end position in the document of the selection into which 
   *                      the text will be inserted. If {@code deleteSelection} is <code>true</code>, 
   *                      this range is replaced; otherwise, the position marks a single insertion point.
   * @param text          The text to be inserted as markup at the specified position.
   * @param insertModes   Describes where the content is inserted relative to specified XPath expresions.
   * @param deleteSelection   <code>true</code> if the current selection should be replaced by the inserted content,
   *                      <code>false</code> to append the content at the specified position without deleting the selected text.
   */
  private void insertInternalAsMarkup(int startOffset, int endOffset, String text, List<InsertMode> insertModes, boolean deleteSelection) {
    AuthorDocumentFragment frag = null;
    try {
      // Only an ampersand followed by a space is escaped. "A & B" becomes "A &amp; B", while
      // "&amp;" and a trailing "&" stay as they are.
      text = escapeDanglingAmps(text);
      
      // When the root is selected, startOffset lies at or before the root start. Root start + 1 is
      // the first offset inside the root, so the fragment is parsed in that context.
      frag = controller.createNewDocumentFragmentInContext(
          text,
          isRootSelected(startOffset, endOffset) ? 
              controller.getAuthorDocumentNode().getRootElement().getStartOffset() + 1 : 
              startOffset
          );
      // The edit is opened only after the fragment parses. This matches the finally block, which
      // ends it only when frag is non-null.
      controller.beginCompoundEdit();
  
      if (isRootSelected(startOffset, endOffset) && deleteSelection) {
        controller.replaceRoot(frag);
        
        AuthorElement newRootElement = controller.getAuthorDocumentNode().getRootElement();
        int selAndHighlightStartOffset = newRootElement.getStartOffset();
        // The +1 offsets the -1 in addInsertionHighlight, so the highlight ends on the new root's
        // end offset.
        int selAndHighlightEndOffset = newRootElement.getEndOffset() + 1;
        addInsertionHighlight(selAndHighlightStartOffset, selAndHighlightEndOffset);
      } else {
        if(deleteSelection) {
          // Deletion runs only for a non-empty range, because an inclusive end of startOffset - 1
          // would precede the start.
          if(endOffset > startOffset) {
            controller.delete(startOffset, endOffset - 1);
          }
        }
       
        // The strategies run after the deletion, so their XPath expressions see the document
        // without the removed selection. They may also delete a target node.
        int offset = applyInsertionStrategy(insertModes, startOffset);
        SchemaAwareHandlerResult result = controller.insertFragmentSchemaAware(offset, frag);
        // The schema-aware insertion can place the fragment at a different offset, so the real
        // offset is read from the result. If the key is absent, unboxing it below throws and the
        // catch block handles it.
        Integer insertionOffset = (Integer)result.getResult("result.id.handle.insert.fragment.offset");
        
        // The end is exclusive. A fragment of length 12 inserted at 40 gives 52, highlighted as
        // 40..51.
        int selectionAndHighlightEndOffset = insertionOffset + frag.getLength();
        addInsertionHighlight(insertionOffset, selectionAndHighlightEndOffset);
      }
    } catch (Exception e) {
      logger.debug(e.getMessage(), e);
      
      // A null frag means parsing failed before any change or compound edit. The message is then
      // wrapped in the translated "invalid content" text.
      boolean invalidFragment = frag == null;
      if (invalidFragment) {
        Translator translator = Translator.getInstance();
        // Without an error consumer the failure is only logged at debug level.
        Optional
            .ofNullable(errorConsumer)
            .ifPresent(t -> 
                t.accept(MessageFormat.format(translator.getTranslation("Couldnt_insert_invalid_content"), e.getMessage()))
            );
      } else {
        // This cancels the compound edit opened above. The finally block still ends it, since frag
        // is set.
        controller.cancelCompoundEdit();
        Optional
            .ofNullable(errorConsumer)
            .ifPresent(t -> t.accept(e.getMessage()));
      }
    } finally {
      if (frag != null) {
        controller.endCompoundEdit();
      }
    }
  }
  
  /**
   * Applies the specified insertion strategies, modifying the insertion offset based on conditions determined by XPath evaluations.
   * 
   * @param insertStrategies The list of {@link InsertMode} instances, each containing an XPath expression that determines
   *                         if a strategy should be applied and what action to take at a given location in the document.
   * @param insertionOffset  The initial insertion offset to be modified by the applicable strategies.
   * @return The modified insertion offset, or the initial offset if no changes were made.
   * @throws AuthorOperationException If an error occurs during XPath evaluation.
   */
  private int applyInsertionStrategy(List<InsertMode> insertStrategies, int insertionOffset) throws AuthorOperationException {
    // A null or empty list returns the offset unchanged.
    if(insertStrategies != null && !insertStrategies.isEmpty()) {
      for (InsertMode insertMode : insertStrategies) {
        // A mode without an XPath condition always applies.
        boolean isValidCondition = insertMode.getXPathCondition() == null;
        if (!isValidCondition) {
          // Evaluate the current XPath condition
          Object[] result = controller.evaluateXPath("boolean(" + insertMode.getXPathCondition() + ")", true, true, true);
          isValidCondition = result.length > 0 && Boolean.parseBoolean(result[0].toString());
        }

        // If the XPath condition evaluated to true...
        if (isValidCondition && !TextUtils.isNullOrEmpty(insertMode.getTargetLocation())) {
          // and a target location was provided, get the nodes found at this location, if any
          AuthorNode[] targetNodes = controller.findNodesByXPath(insertMode.getTargetLocation(), true, true, true);
          // Only the first match is used, and only if it is an element. Otherwise this mode is
          // skipped and the next one is tried.
          if(targetNodes != null && targetNodes.length > 0 && targetNodes[0].getType() == AuthorNode.NODE_TYPE_ELEMENT) {
            // We take the first node and after we are done with it we exit the loop.
            AuthorElement targetNode = (AuthorElement)targetNodes[0];

            // An unknown action keeps the offset, but the break below still ends the loop. The
            // first mode whose target resolves to an element always wins.
            switch (insertMode.getAction()) {
            case InsertModeConstants.ACTION_INSERT_AFTER:
              // End offset + 1 is the first position after the element's closing.
              insertionOffset = targetNode.getEndOffset() + 1;
              break;
            case InsertModeConstants.ACTION_INSERT_BEFORE:
              insertionOffset = targetNode.getStartOffset();
              break;
            case InsertModeConstants.ACTION_REPLACE:
              // The start offset is taken before deleting the node. After deletion the following
              // content moves to that offset.
              insertionOffset = targetNode.getStartOffset();
              controller.deleteNode(targetNode);
              break;
            default:
              break;
            }

            break;
          }

        } 
      }
      
      return insertionOffset;
    } 
    
    return insertionOffset;
  }


  /**
   * Adds a highlight to indicate the inserted content. 
   * 
   * @param startOffset The start position of the inserted content in the document.
   * @param endOffset   The end position of the inserted content in the document.
   */
  private void addInsertionHighlight(int startOffset, int endOffset) {
    // endOffset is exclusive, while the highlighter takes an inclusive end, hence endOffset - 1
    // below.
    ColorHighlightPainter painter = new ColorHighlightPainter();
    painter.setBgColor(Color.COLOR_PASTE_HIGHLIGHT_YELLOW);
    painter.setTextDecoration(ColorHighlightPainter.TextDecoration.NONE);
    
    try {
      // Only the latest highlight is kept in the field, so cleanUp removes only that one.
      // highlightsMap may be null.
      insertionHighlight = highlighter.addHighlight(startOffset, endOffset - 1, painter, highlightsMap);
    } catch (BadLocationException e) {
      logger.error("Could not add highlight!", e);
    }
  }

  /**
   * Checks whether the entirety of the document is selected.
   * 
   * @param startOffset The start offset of the selection in the document.
   * @param endOffset   The end offset of the selection in the document.
   * @return {@code true} if the start offset is less than or equal to 
   *         the root element's start offset and the end offset is greater 
   *         than or equal to the root element's end offset; {@code false} otherwise.
   */
  public boolean isRootSelected(int startOffset, int endOffset) {
    // Both bounds are inclusive. With a root spanning 1..100, selections 1..100 and 0..101 both
    // count as selecting the root.
    AuthorElement rootElement = controller.getAuthorDocumentNode().getRootElement();
    return startOffset <= rootElement.getStartOffset() && rootElement.getEndOffset() <= endOffset;
  }
  

  /**
   * Escapes the dangling ampersand '&' found in the given text.
   * 
   * @param text  The text to be escaped.
   * @return The escaped text with dangling ampersands replaced appropriately.
   */
  private String escapeDanglingAmps(String text) {
    // An '&' followed by a space is a dangling ampersand; replace it with '&amp;'
    return text.replace("& ", "&amp; ");
  }

  /**
   * Inserts the provided text at the specified offset in the document and 
   * highlights the newly inserted content.
   * 
   * @param offset  The position in the document where the text should be inserted.
   * @param text  The text to insert into the document.
   */
  private void insertTextAndSelect(int offset, String text) {
    controller.insertText(offset, text);
    int endOffset = offset + text.length();
    
    addInsertionHighlight(offset, endOffset);
  }
  
  /**
   * Replaces the currently selected text with the specified suggestion 
   * while preserving the selection interval.
   * 
   * @param suggestion  The new text to replace the selected text.
   * @param asMarkup    <code>true</code> if the suggestion should be treated as markup content,
   *                        <code>false</code> if it is a raw text suggestion.
   * @param startOffset   The start offset (in characters) of the selection 
   *                      into which the content should be inserted.
   * @param endOffset     The end offset (in characters) of the selection.
   */
  @Override
  public void replaceSelectionWithSuggestion(String suggestion, boolean asMarkup, int startOffset, int endOffset) {
    if (suggestion != null) {
      controller.beginCompoundEdit();
      // The current selection intervals and caret are marked inside the compound edit before
      // anything changes.
      controller.markSelection(
          null,
          -1,
          null,
          AuthorSelectionAndCaretModelUtil.convertSelectionIntervals(selectionModel.getSelectionIntervals()),
          authorPage.getCaretOffset(),
          selectionModel.getSelectionInterpretationMode());
      try {
        // No insert modes are applied, and the selection is always replaced.
        insertInternal(startOffset, endOffset, suggestion, null, asMarkup, true);
      } finally {
        controller.endCompoundEdit();
      }
    }
  }

  @Override
  public Optional<String> getContentType() {
    return Optional.ofNullable(contentType);
  }

  @Override
  public ReadOnlyController getReadOnlyController() {
    return this.readOnlyController;
  }
  
  @Override
  public Optional<String> getDocumentTypeName() {
    return Optional.ofNullable(documentTypeInfo)
      .map(DocumentTypeInformation::getName)
      .or(Optional::empty);
  }

  @Override
  public void cleanUp() {
    removeInsertionHighlight();
  }
  

  /**
   * Removes the highlight that was added to indicate inserted content.
   */
  protected void removeInsertionHighlight() {
    // insertionHighlight stays null until something has been inserted.
    if (highlighter != null && insertionHighlight != null) {
      highlighter.removeHighlight(insertionHighlight);
    }
  }

  @Override
  public abstract void previewReplaceSelectionWithSuggestion(String suggestion, boolean asMarkup, int startOffset, int endOffset);

  @Override
  public abstract void previewInsert(int startOffset, int endOffset, String suggestion, List<InsertMode> insertModes, boolean asMarkup,
      boolean deleteSelection);
  
  @Override
  public Position createPosition(int offset) throws BadLocationException {
    return controller.createPositionInContent(offset);
  }
  
  @Override
  public String getEntireDocumentContent() {
    try (Reader reader = authorPage.getParentEditor().createContentReader()) {
      // On an IOException the error is logged and null is returned.
      return IOUtil.read(reader).toString();
    } catch (IOException e) {
      logger.error(e.getMessage(), e);
    }
    return null;
  }

  @Override
  public boolean allowsPreview() {
    return true;
  }
  
  @Override
  public String getEditorLocation() {
    URL editorLocation = authorPage.getParentEditor().getEditorLocation();
    // Null when the editor has no location.
    return editorLocation != null ? editorLocation.toString() : null;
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
   * Sets attributes highlights map.
   * @param highligtsMap map of identified values to highlight.
   */
  public void setAttributesHighlightsMap(Map<String, String> highligtsMap) {
    // The map is attached to highlights added from now on. Highlights already added keep the map
    // given to them.
    this.highlightsMap = highligtsMap;
  }
}
