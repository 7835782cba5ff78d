package com.valtevik.positron.plugin;

import com.valtevik.positron.plugin.diff.PreviewUtil;
import com.valtevik.positron.plugin.util.AuthorTextUtil;
import com.valtevik.positron.plugin.util.TextUtils;
import com.valtevik.positron.utilities.json.InsertMode;

import java.awt.Component;
import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javax.swing.text.BadLocationException;
import javax.swing.text.Position;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.io.IOUtil;
import ro.sync.ecss.extensions.api.AuthorCaretEvent;
import ro.sync.ecss.extensions.api.AuthorCaretListener;
import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.ecss.extensions.api.AuthorOperationException;
import ro.sync.ecss.extensions.api.AuthorSelectionModel;
import ro.sync.ecss.extensions.api.ContentInterval;
import ro.sync.ecss.extensions.api.highlights.AuthorHighlighter;
import ro.sync.ecss.extensions.api.highlights.ColorHighlightPainter;
import ro.sync.ecss.extensions.api.highlights.Highlight;
import ro.sync.ecss.extensions.api.node.AuthorDocumentFragment;
import ro.sync.ecss.extensions.api.node.AuthorElement;
import ro.sync.ecss.extensions.api.node.AuthorNode;
import ro.sync.ecss.extensions.api.schemaaware.SchemaAwareHandlerResult;
import ro.sync.exml.view.graphics.Color;
import ro.sync.exml.workspace.api.PluginResourceBundle;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.editor.documenttype.DocumentTypeInformation;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPageBase;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Inserter for author page.
 */
public class ContentInserterForAuthorPage implements ContentInserter {

  private static final Logger logger = LoggerFactory.getLogger(ContentInserterForAuthorPage.class);

  private final AuthorDocumentController controller;
  private AuthorSelectionModel selectionModel;
  private Component compToFocus;
  private AuthorTextUtil authorTextUtil;
  private Consumer<String> errorConsumer;
  private String contentType;
  private ReadOnlyController readOnlyController;
  private AuthorHighlighter highlighter;
  private Highlight insertionHighlight;

  /*
   * The caret listener used to remove the insertion highlight when the caret offset is changed.
   */
  private AuthorCaretListener caretListener = new AuthorCaretListener() {
    @Override
    public void caretUpdated(AuthorCaretEvent caretEvent) {
      removeInsertionHighlight();
    }
  };
  private WSAuthorEditorPage authorPage;
  private DocumentTypeInformation documentTypeInfo;

  /**
   * Constructor
   * @param controller Author document controller.
   * @param authorEditorPage Author page.
   * @param errorConsumer Consumer of error messages.
   * @param readOnlyController Read only controller.
   */
  public ContentInserterForAuthorPage(AuthorDocumentController controller, WSAuthorEditorPage authorEditorPage, Consumer<String> errorConsumer, ReadOnlyController readOnlyController) {
    this.authorPage = authorEditorPage;
    this.controller = controller;
    WSEditor parentEditor = authorPage.getParentEditor();
    documentTypeInfo = parentEditor.getDocumentTypeInformation();
    contentType = parentEditor.getContentType();
    compToFocus = (Component) parentEditor.getComponent();
    authorTextUtil = new AuthorTextUtil(controller, ((WSAuthorEditorPageBase) authorPage)::getStyles);
    this.selectionModel = authorPage.getAuthorSelectionModel();
    this.highlighter = authorPage.getHighlighter();
    // The listener stays on the page until cleanUp removes it, so every instance must be cleaned
    // up once it is no longer used.
    authorPage.addAuthorCaretListener(caretListener);
    this.errorConsumer = errorConsumer;
    this.readOnlyController = readOnlyController;
  }
  
  @Override
  public void insert(int startOffset, int endOffset, String toInsert, List<InsertMode> insertModes, boolean asMarkup, boolean deleteSelection) {
    // A null suggestion does nothing at all. An empty one still opens and closes the compound edit
    // and moves the focus.
    if(toInsert != null) {
      // The whole insertion is one undoable step. The edit is closed in the finally block so it
      // ends even if the insertion throws.
      controller.beginCompoundEdit();
      try {
        insertInternal(startOffset, endOffset, toInsert, insertModes, asMarkup, deleteSelection);
      } finally {
        controller.endCompoundEdit();
      }
      compToFocus.requestFocus();
    }
  }

  /**
   * Internal method for inserting the suggestion either as markup either as text.
   * @param startOffset      Start offset.
   * @param endOffset        End offset.
   * @param toInsert         The content to insert.
   * @param insertModes      Explicit insert modes.
   * @param asMarkup         <code>true</code> to insert them as markup.
   * @param deleteSelection  <code>true</code> to delete existing selection.
   */
  private void insertInternal(int startOffset, int endOffset, String toInsert, List<InsertMode> insertModes, boolean asMarkup, boolean deleteSelection) {
    // An empty string changes nothing.
    if(toInsert != null && !toInsert.isEmpty()) {
      logger.debug("Insert {} as markup {}", toInsert, asMarkup);
      if(asMarkup) {
        insertInternalAsMarkup(startOffset, endOffset, toInsert, insertModes, deleteSelection);
      } else {
        insertInternalAsText(startOffset, endOffset, toInsert, deleteSelection);
      }
    }
  }
  
  /**
   * Internal method for inserting text.
   * 
   * @param startOffset      Start offset.
   * @param endOffset        End offset.
   * @param toInsert         The content to insert.
   * @param deleteSelection  <code>true</code> to delete existing selection.
   */
  private void insertInternalAsText(int startOffset, int endOffset, String toInsert, boolean deleteSelection) {
    if(deleteSelection) {
      clearSelection(startOffset, endOffset);
    }
    insertTextAndSelect(startOffset, toInsert);
  }

  /**
   * Internal method for inserting as markup.
   * @param startOffset      Start offset.
   * @param endOffset        End offset.
   * @param toInsert         The content to insert.
   * @param insertModes      The insert modes,
   * @param deleteSelection  <code>true</code> to delete existing selection.
   */
  private void insertInternalAsMarkup(int startOffset, int endOffset, String toInsert, List<InsertMode> insertModes, boolean deleteSelection) {
    AuthorDocumentFragment frag = null;
    try {
      // This runs before parsing. Only an ampersand followed by a space is escaped: "A & B"
      // becomes "A &amp; B", while "A&B" is left as it is.
      toInsert = escapeDanglingAmps(toInsert);
      // When the whole root is selected, startOffset may lie before the root, so the fragment is
      // parsed in the context just inside the root's start.
      frag = controller.createNewDocumentFragmentInContext(toInsert, 
          isRootSelected(startOffset, endOffset) ? controller.getAuthorDocumentNode().getRootElement().getStartOffset() + 1 : startOffset);
      // The compound edit starts only after the fragment is parsed. A null frag therefore means no
      // edit was opened, and the catch and finally blocks rely on that.
      controller.beginCompoundEdit();
      if(isRootSelected(startOffset, endOffset) && deleteSelection) {
        // When the whole root is replaced, no insertion mode is applied and the entire new root is
        // highlighted.
        controller.replaceRoot(frag);
        // Highlight fragment
        AuthorElement newRootElement = controller.getAuthorDocumentNode().getRootElement();
        int selAndHighlightStartOffset = newRootElement.getStartOffset();
        // The root's end offset is its last position, so +1 gives an exclusive end: a root at
        // 0..10 is highlighted over 0..11.
        int selAndHighlightEndOffset = newRootElement.getEndOffset() + 1;
        addInsertionHighlight(selAndHighlightStartOffset, selAndHighlightEndOffset);
      } else {
        if(deleteSelection) {
          clearSelection(startOffset, endOffset);
        }
        int offset = startOffset;
        // An insertion mode may move the offset or delete a target node, so it runs after the
        // selection is cleared.
        offset = applyInsertionStrategy(insertModes, offset);

        SchemaAwareHandlerResult result = controller.insertFragmentSchemaAware(offset, frag);
        
        // Get actual insertion offset. It might be different from 'offset',
        // depending on node indentation in the document.
        Integer insertionOffset = (Integer) result.getResult("result.id.handle.insert.fragment.offset");
        
        // The highlight is measured from the offset actually used, because it may differ from the
        // requested one.
        int selectionAndHighlightEndOffset = insertionOffset + frag.getLength();
        // Highlight fragment.
        addInsertionHighlight(insertionOffset, selectionAndHighlightEndOffset);
      }
    } catch (Exception e) {
      logger.debug(e.getMessage(), e);
      // A null frag means the content could not be parsed. No edit was opened, so the user gets a
      // generic invalid-content message and the focus stays where it is.
      if(frag == null) {
        StandalonePluginWorkspace pluginWorkspace = (StandalonePluginWorkspace) PluginWorkspaceProvider.getPluginWorkspace();
        PluginResourceBundle rb = pluginWorkspace.getResourceBundle();
        Optional.ofNullable(errorConsumer).ifPresent(t -> t.accept(rb.getMessage("Couldnt_insert_invalid_content")));
        // Do not move the focus to the editor component.
      } else {
        // Undoes any partial changes made inside the edit before the error is reported.
        controller.cancelCompoundEdit();
        Optional.ofNullable(errorConsumer).ifPresent(t -> t.accept(e.getMessage()));
      }
    } finally {
      // The edit is ended only when it was begun, which is exactly when frag was created.
      if(frag != null) {
        controller.endCompoundEdit();
      }
    }
  }
  
  /**
   * Insert XML content taking into consideration the explicit indications from 
   * the user - the keywords relevant to the positioning of the suggestion.
   *  
   * @param insertStrategies   The validated insertion strategies.
   * @param insertionOffset    Initial insertion offset.
   * @throws AuthorOperationException If it fails.
   */
  private int applyInsertionStrategy(List<InsertMode> insertStrategies, int insertionOffset) throws AuthorOperationException {
    // The first mode whose condition holds and whose target resolves to an element decides the
    // offset. Later modes are ignored. A null or empty list keeps the given offset.
    if (insertStrategies != null && !insertStrategies.isEmpty()) {
      for(InsertMode insertMode : insertStrategies) {
        // A mode with no XPath condition always counts as satisfied.
        boolean isValidCondition = insertMode.getXPathCondition() == null;
        if(!isValidCondition) {
          // The condition is wrapped in boolean() so any XPath result reduces to a single
          // true/false value.
          Object[] result = controller.evaluateXPath("boolean(" + insertMode.getXPathCondition() + ")", true, true, true);
          isValidCondition = result.length > 0 && Boolean.parseBoolean(result[0].toString());
        }
        if(isValidCondition && !TextUtils.isNullOrEmpty(insertMode.getTargetLocation())) {
          AuthorNode[] targetNodes = controller.findNodesByXPath(insertMode.getTargetLocation(), true, true, true);
          // Type 0 is an element node.
          if(targetNodes != null && targetNodes.length > 0 && targetNodes[0].getType() == 0) {
            AuthorElement targetNode = (AuthorElement) targetNodes[0];
            switch(insertMode.getAction()) {
              case "insert-after": 
                // The end offset is the element's last position, so +1 points just after it.
                insertionOffset = targetNode.getEndOffset() + 1;
                break;
              case "insert-before": 
                insertionOffset = targetNode.getStartOffset();
                break;
              case "replace": 
                // The fragment goes where the deleted node started.
                insertionOffset = targetNode.getStartOffset();
                controller.deleteNode(targetNode);
                break;
            }
            // Stops after the first element target, even when the action is unknown and the offset
            // stays unchanged.
            break;
          }
        }
      }
    }
    return insertionOffset;
  }

  /**
   * Add a highlight over the inserted content.
   * @param insertionOffset    Insertion offset.
   * @param endSelectionOffset End offset of the inserted content.
   */
  private void addInsertionHighlight(int insertionOffset, int endSelectionOffset) {
    ColorHighlightPainter painter = new ColorHighlightPainter();
    painter.setBgColor(Color.COLOR_PASTE_HIGHLIGHT_YELLOW);
    painter.setTextDecoration(ColorHighlightPainter.TextDecoration.NONE);
    try {
      // Only the most recent highlight is kept in the field, and the caret listener and cleanUp
      // remove that one.
      insertionHighlight = highlighter.addHighlight(insertionOffset, endSelectionOffset, painter, null);
    } catch (BadLocationException e) {
      logger.error("Could not add highlight!", e);
    }
  }

  /**
   * Returns true if the entire root element is selected.
   * 
   * @param startOffset Start offset.
   * @param endOffset End offset.
   * 
   * @return true if the entire root element is selected.
   */
  private boolean isRootSelected(int startOffset, int endOffset) {
    AuthorElement rootElement = controller.getAuthorDocumentNode().getRootElement();
    // True when the range starts at or before the root and reaches at least the root's end offset.
    boolean rootSelected = startOffset <= rootElement.getStartOffset() 
        && rootElement.getEndOffset() <= endOffset;
    return rootSelected;
  }

  /**
   * Escapes every dangling ampersand.
   * 
   * @param toInsert The content to insert.
   * 
   * @return The XML content with every dangling ampersand escaped.
   */
  private String escapeDanglingAmps(String toInsert) {
    return toInsert.replace("& ", "&amp; ");
  }

  /**
   * Inserts and highlights the specified text at the specified offset.
   * 
   * @param offset Offset.
   * @param text   Text.
   */
  private void insertTextAndSelect(int offset, String text) {
    controller.insertText(offset,  text);
    // The highlight spans exactly the inserted characters.
    int endOffset = offset + text.length();
    addInsertionHighlight(offset, endOffset);
  }


  /**
   * Clear any selection present.
   * @param startOffset Start offset.
   * @param endOffset   End offset.
   */
  private void clearSelection(int startOffset, int endOffset) {
    // An empty range deletes nothing.
    if(startOffset != endOffset) {
      int[] balancedSelection = authorPage.getBalancedSelection(startOffset, endOffset);
      // The delete here takes an inclusive end, so the balanced exclusive end is reduced by one.
      controller.delete(balancedSelection[0], balancedSelection[1] - 1);
    }
  }
  
  @Override
  public void replaceSelectionWithSuggestion(String suggestion, boolean asMarkup, int startOffset, int endOffset) {
    if(suggestion != null) {
      controller.beginCompoundEdit();
      // The current selection and caret are marked inside the same compound edit, before anything
      // is changed.
      controller.markSelection(
          null, 
          -1, 
          null,  
          AuthorSelectionAndCaretModelUtil.convertSelectionIntervals(selectionModel.getSelectionIntervals()), 
          authorPage.getCaretOffset(),
          selectionModel.getSelectionInterpretationMode());
      try {
        insertInternal(
            startOffset, 
            endOffset, 
            suggestion, 
            null, 
            asMarkup,
            true);
      } finally {
        controller.endCompoundEdit();
      }

      // The constructor always sets this field from the parent editor's component.
      if(compToFocus != null) {
        compToFocus.requestFocus();
      }
    }
  }

  @Override
  public ContextInfo getCurrentContextInfo(boolean shouldContainMarkup, boolean fallbackOnEntireDoc) {
    ContentInterval selectionInterval = selectionModel.getSelectionInterval();
    int startOffset = selectionInterval.getStartOffset();
    int endOffset = selectionInterval.getEndOffset();
    
    /* If there is no selection and the fallback is requested, or the root is selected,
     * then retrieve the entire document.  
     */
    if ((fallbackOnEntireDoc && startOffset == endOffset) || isRootSelected(startOffset, endOffset)) {
      startOffset = controller.getAuthorDocumentNode().getRootElement().getStartOffset();
      endOffset = controller.getAuthorDocumentNode().getRootElement().getEndOffset() + 1;
    }
    
    String usableText = null;
    if (shouldContainMarkup) {
      try {
        AuthorDocumentFragment fragment = controller.createDocumentFragment(startOffset, endOffset - 1);
        usableText = controller.serializeFragmentToXML(fragment);
      } catch (BadLocationException e) {
        // If serialization fails, usableText stays null, so the returned ContextInfo reports
        // itself as empty.
        logger.debug(e.getMessage(), e);
      }
    } else {
      usableText = authorTextUtil.getTextWithNewlinesBetweenBlocks(
          startOffset, 
          endOffset - 1);
    }
    return new ContextInfo(usableText, startOffset, endOffset);
  }
  
  @Override
  public int getCaretOffset() {
    ContentInterval selectionInterval = selectionModel.getSelectionInterval();
    // The end of the selection serves as the caret offset, not the actual caret position.
    return selectionInterval.getEndOffset();
  }
  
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
    Optional<String> toRet = Optional.empty();
    if (documentTypeInfo != null) {
      toRet = Optional.ofNullable(documentTypeInfo.getName());
    }
    return toRet;
  }

  @Override
  public void cleanUp() {
    removeInsertionHighlight();
    authorPage.removeAuthorCaretListener(caretListener);
  }
  
  /**
   * Remove an existing insertion highlight, if there is one.
   */
  private void removeInsertionHighlight() {
    if(highlighter != null && insertionHighlight != null) {
      highlighter.removeHighlight(insertionHighlight);
    }
  }

  @Override
  public void previewReplaceSelectionWithSuggestion(String suggestion, boolean interpretingCompletionAsMarkup, int startOffset, int endOffset) {
    PreviewUtil.previewReplaceSelectionWithSuggestion(authorPage, suggestion, interpretingCompletionAsMarkup, startOffset, endOffset);
  }

  @Override
  public void previewInsert(int startOffset, int endOffset, String toInsert, List<InsertMode> insertModes, boolean asMarkup, boolean deleteSelection) {
    PreviewUtil.previewInsert(authorPage, startOffset, endOffset, toInsert, insertModes, asMarkup, deleteSelection);
  }

  @Override
  public Position createPosition(int offset) throws BadLocationException {
    return controller.createPositionInContent(offset);
  }

  @Override
  public String getEntireDocumentContent() {
    Reader reader = authorPage.getParentEditor().createContentReader();
    try {
      // Reads the parent editor's full content, not only the Author page text. Returns null on I/O
      // failure.
      return IOUtil.read(reader).toString();
    } catch (IOException e) {
      logger.error(e.getMessage(), e);
      return null;
    }
  }

  @Override
  public boolean allowsPreview() {
    return true;
  }

  @Override
  public String getEditorLocation() {
    URL editorLocation = authorPage.getParentEditor().getEditorLocation();
    return editorLocation != null ?  editorLocation.toString() : null;
  }
}
