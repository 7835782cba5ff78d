package com.valtevik.positron.plugin;

import com.valtevik.positron.core.openai.json.InsertHint;
import com.valtevik.positron.core.util.AuthorSelectionAndCaretModelUtil;
import com.valtevik.positron.plugin.util.AuthorTextUtil;

import java.awt.Component;
import java.util.Optional;
import java.util.function.Consumer;

import javax.swing.text.BadLocationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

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
 * Inserts generated content into an Author page as plain text or as XML markup. It highlights what
 * was inserted and removes that highlight on the next caret move.
 */
public class ContentInserterForAuthorPage implements ContentInserter{

	private static final Logger logger = LoggerFactory.getLogger(ContentInserterForAuthorPage.class);
	
	
	/**
	 * Offers access to Author document modification API.
	 */
	private final AuthorDocumentController controller;
	/**
	 * Selection model of the author page.
	 */
	private final AuthorSelectionModel selectionModel;
	/**
	 * Component to focus after insertion 
	 */
	private Component compToFocus;
	/**
	 * Utility for extracting text from the author document.
	 */
	private AuthorTextUtil authorTextUtil;
	/**
	 * Error consumer.
	 */
	private Consumer<String> errorConsumer;
	/**
	 * Specifies the type of content
	 */
	private String contentType;
	private ReadOnlyController readOnlyController;
	private AuthorHighlighter highlighter;
	/**
	 * Only the highlight from the most recent insertion is tracked. Each new insertion overwrites
	 * it.
	 */
	private Highlight insertionHighlight;
	/**
	 * Current author page.
	 */
	private WSAuthorEditorPage authorPage;
	/**
	 * Caret listener to remove the insertion highlight.
	 */
	private AuthorCaretListener caretListener = caretEvent -> removeInsertionHighlight();
	/**
	 * Document type information.
	 */
	private DocumentTypeInformation documentTypeInfo;
	
	/**
	 * Constructor to create a content inserter for Author page
	 * @param controller
	 * @param authorEditorPage
	 */
	public ContentInserterForAuthorPage(AuthorDocumentController controller, WSAuthorEditorPage authorEditorPage, Consumer<String> errorConsumer, ReadOnlyController readOnlyController) {
		super();
		this.authorPage = authorEditorPage;
		this.controller = controller;
		
		WSEditor parentEditor = authorPage.getParentEditor();
		this.documentTypeInfo = parentEditor.getDocumentTypeInformation();
		this.contentType = parentEditor.getContentType();

		this.errorConsumer = errorConsumer;

		// The page must be a WSAuthorEditorPageBase, otherwise this cast throws
		// ClassCastException. Styles are read through the bound page each time the utility asks
		// for them.
		this.authorTextUtil = new AuthorTextUtil(controller, ((WSAuthorEditorPageBase)this.authorPage)::getStyles);
		this.selectionModel = authorPage.getAuthorSelectionModel();
		this.compToFocus = (Component) parentEditor.getComponent();
		this.readOnlyController = readOnlyController;
		this.highlighter = authorPage.getHighlighter();
		
		// The page keeps this listener, and through it this inserter, until cleanUp unregisters
		// it.
		authorPage.addAuthorCaretListener(caretListener);
	}

	/**
	 * Insert as markup or text
	 * 
	 * @param toInsert     The text to insert.
	 * @param asMarkup     <code>true</code> to insert as markup, <code>false</code> to
	 *                     insert as text.
	 * @param hint         Hint where to insert the generated content. Can be <code>null</code>.
	 */
	@Override
	public void insert(int startOffset, int endOffset, String toInsert, InsertHint hint, boolean asMarkup, boolean deleteSelection) {
		// A null text does nothing and does not move focus. An empty text still opens and closes
		// an edit and requests focus, but inserts nothing.
		if (toInsert != null) {
			// Wraps deletion, hint handling and insertion so they undo as one step. The markup
			// path opens a nested compound edit inside this one.
			controller.beginCompoundEdit();
			try {
				insertInternal(startOffset, endOffset, toInsert, hint, asMarkup, deleteSelection);
			} finally {
				controller.endCompoundEdit();
			}

			// Focus is requested only after the compound edit is closed.
			compToFocus.requestFocus();
		}
	}

	private void insertInternal(int startOffset, int endOffset, String toInsert, InsertHint hint, boolean asMarkup, boolean deleteSelection) {
		if (toInsert != null && !toInsert.isEmpty()) {
			logger.debug("Insert {} as markup {}", toInsert, asMarkup);
			if (asMarkup) {
				insertInternalAsMarkup(startOffset, endOffset, toInsert, hint, deleteSelection);
			} else {
				insertInternalAsText(startOffset, endOffset, toInsert, deleteSelection);
			}
			logger.debug("Inserted!");
		}
	}

	/**
	 * Insert text.
	 * 
	 * @param toInsert The text.
	 */
	private void insertInternalAsText(int startOffset, int endOffset, String toInsert, boolean deleteSelection) {
		// Deleting from startOffset leaves startOffset as a valid insertion point. This requires
		// startOffset <= endOffset, because this path never swaps them.
		if (deleteSelection) {
			clearSelection(startOffset, endOffset);
		}
		insertTextAndSelect(startOffset, toInsert);	
	}

	/**
	 * Insert text.
	 * 
	 * @param toInsert The text.
	 * @param hint          Hint where to insert the generated content.
	 * @param deleteSelection 
	 */
	private void insertInternalAsMarkup(int startOffset, int endOffset, String toInsert, InsertHint hint, boolean deleteSelection) {
		
		// frag stays null until parsing succeeds, and beginCompoundEdit runs only after that. The
		// catch and finally blocks use frag == null to tell whether an edit is open.
		AuthorDocumentFragment frag = null;
		try {
			// Escape entities
			toInsert = escapeDanglingAmps(toInsert);

			// Create document fragment from XML in the context.
			frag = controller.createNewDocumentFragmentInContext(toInsert, 
					isRootSelected(startOffset, endOffset) ? 
							this.controller.getAuthorDocumentNode().getRootElement().getStartOffset() + 1 : startOffset);
			
			
			
			// Begin compound now because we want to cancel any algorithm that does some modifications in the document
			// if the generated content is invalid.
			controller.beginCompoundEdit();
			// A whole-root selection is replaced only when deleting. Otherwise the fragment goes
			// through the normal path at startOffset or at the hint's offset.
			if (isRootSelected(startOffset, endOffset) && deleteSelection) {
				// Root selected, replace it.
				controller.replaceRoot(frag);

				AuthorElement newRootElement = controller.getAuthorDocumentNode().getRootElement();
				int selAndHighlightStartOffset = newRootElement.getStartOffset();
				// The highlight end is exclusive, so +1 makes it cover the root element's end
				// offset too.
				int selAndHighlightEndOffset = newRootElement.getEndOffset() + 1;
				
				addInsertionHighlight(selAndHighlightStartOffset, selAndHighlightEndOffset);
			} else {
				if (deleteSelection) {
					clearSelection(startOffset, endOffset);
				}
				
				// Follow insertion hint.
				int offset = followInsertionHint(hint, startOffset);

				// Insert fragment at the computed offset.
				SchemaAwareHandlerResult result = controller.insertFragmentSchemaAware(offset, frag);
				// Highlight the inserted text.
				Integer insertionOffset = (Integer) result.getResult("result.id.handle.insert.fragment.offset");
				
				// It is better that we select everything that was
				// inserted even if there are matching tags and stuff included
				int selectionAndHighlightEndOffset = insertionOffset + frag.getLength();
				// The highlight covers the fragment's full length from where it landed. For
				// example, a 25-long fragment placed at 10 is highlighted from 10 to 35.
				addInsertionHighlight(insertionOffset, selectionAndHighlightEndOffset);
			}
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			// A null frag means escaping or parsing failed before any edit was opened. Only a
			// generic localized message is reported, and errorConsumer may be null.
			if (frag == null) {
				// Arrived here because of an error before we called controller.beginCompoundEdit();
				StandalonePluginWorkspace pluginWorkspace = (StandalonePluginWorkspace) PluginWorkspaceProvider.getPluginWorkspace();
				PluginResourceBundle resourceBundle = pluginWorkspace.getResourceBundle();
				Optional.ofNullable(errorConsumer).ifPresent(consumer -> consumer.accept(resourceBundle.getMessage("Couldnt_insert_invalid_content")));
			} else {
				// Reverts any deletion or insertion already made in this edit, including a node
				// removed by the replace hint.
				controller.cancelCompoundEdit();
				Optional.ofNullable(errorConsumer).ifPresent(consumer -> consumer.accept(e.getMessage()));
			}
		} finally {
			// Ends the edit only when one was begun. This also runs after cancelCompoundEdit.
			if (frag != null) {
				controller.endCompoundEdit();
			}
		}
	}

	/**
	 * Follow the suggestion to insert in the document.
	 * 
	 * @param hint      Hint to follow.
	 * @param caretPos  Caret offset on insertion.
	 * 
	 * @return The new insertion point.
	 * 
	 * @throws AuthorOperationException
	 */
	private int followInsertionHint(InsertHint hint, int caretPos) throws AuthorOperationException {
		// The replace hint takes precedence over the target hint. Only the first XPath match is
		// used, and it must be an element. With no hint, or no usable match, the caret position is
		// returned unchanged.
		int insertionOffset = caretPos;
		if (hint != null) {
			boolean foundToReplace = false;
			if (hint.getReplaceXPath() != null) {
				// Check if this XPath specified in hint can be inserted.
				AuthorNode[] toReplaceNodes = controller.findNodesByXPath(hint.getReplaceXPath(), true, true, true);
				// Node type 0 is an element.
				if (toReplaceNodes != null && toReplaceNodes.length > 0 && toReplaceNodes[0].getType() == 0) {
					AuthorElement toReplace = (AuthorElement) toReplaceNodes[0];
					// Position the cursor there.
					insertionOffset = toReplace.getStartOffset();
					// Now delete the element.
					controller.deleteNode(toReplace);

					// The target hint is then ignored, even if it is set.
					foundToReplace = true;
				}
			}
			if (!foundToReplace) {
				if (hint.getTargetXPath() != null) {
					// Check if we can insert after the specified XPath.
					AuthorNode[] targetNodes = controller.findNodesByXPath(hint.getTargetXPath(), true, true, true);
					if (targetNodes != null && targetNodes.length > 0 && targetNodes[0].getType() == 0) {
						// Only the "after" anchor moves the offset, to just past the target
						// element. Any other anchor keeps caretPos.
						if ("after".equals(hint.getTargetAnchor())) {
							insertionOffset = targetNodes[0].getEndOffset() + 1;
						} 
					}
				}
			}
		}
		return insertionOffset;
	}

	/**
	 * A failure to highlight is logged and does not undo the insertion.
	 */
	private void addInsertionHighlight(int insertionOffset, int selectionAndHighlightEndOffset) {
		ColorHighlightPainter painter = new ColorHighlightPainter();
		painter.setBgColor(Color.COLOR_PASTE_HIGHLIGHT_YELLOW);
		painter.setTextDecoration(ColorHighlightPainter.TextDecoration.NONE);
		try {
			insertionHighlight = highlighter.addHighlight(insertionOffset, selectionAndHighlightEndOffset, painter, null);
		} catch (BadLocationException e) {
			logger.error("Could not add highlight!", e);
		}
	}

	/**
	 * Test if root is selected.
	 * 
	 * @param caretOffset  Caret offset.
	 * @param selectionEnd Selection end offset.
	 * 
	 * @return <code>true</code> if this is root selection.
	 */
	private boolean isRootSelected(int caretOffset, int selectionEnd) {
		AuthorElement rootElement = controller.getAuthorDocumentNode().getRootElement();
		// True only when the selection spans the whole root element, from its start offset through
		// its end offset.
		return caretOffset <= rootElement.getStartOffset() && rootElement.getEndOffset() <= selectionEnd;
	}

	/**
	 * Escape the ampersand character.
	 * 
	 * @param xmlBt XML text.
	 * 
	 * @return Processed text.
	 */
	private String escapeDanglingAmps(String xmlBt) {
		// Only an ampersand followed by a space is escaped, so "A & B" becomes "A &amp; B". Entity
		// references such as "&lt;" and a trailing "&" are left as they are.
		return xmlBt.replace("& ", "&amp; ");
	}
	
	/**
	 * Insert some text and highlights the inserted text.
	 * 
	 * @param insertionOffset Offset where to insert the text.
	 * @param toInsert        Test to insert.
	 */
	private void insertTextAndSelect(int insertionOffset, String toInsert) {
		controller.insertText(insertionOffset, toInsert);

		int selectionAndHighlightEndOffset = insertionOffset + toInsert.length();
		addInsertionHighlight(insertionOffset, selectionAndHighlightEndOffset);
	}

	private void clearSelection(int startOffset, int endOffset) {
		// If there is no selection, do not perform any deletions.
		if (startOffset != endOffset) {
			// endOffset is exclusive, so a selection from 5 to 9 deletes offsets 5 through 8.
			// Equal offsets delete nothing.
			controller.delete(startOffset, endOffset - 1);
		}
	}

	@Override
	public void replaceSelectionWithSuggestion(String chatRespStr, boolean asMarkup, int startOffset, int endOffset) {
		if (chatRespStr != null) {
			controller.beginCompoundEdit();
			// Records the current selection intervals, caret and interpretation mode inside the
			// same compound edit as the replacement that follows.
			controller.markSelection(null, -1, null, AuthorSelectionAndCaretModelUtil.convertSelectionIntervals(selectionModel.getSelectionIntervals()), authorPage.getCaretOffset(), selectionModel.getSelectionInterpretationMode());
			try {
				insertInternal(startOffset, endOffset, chatRespStr, null, asMarkup, true);
			} finally {
				controller.endCompoundEdit();
			}

			// Focus in the page after marking the selection in the author page, because
			// the graphical selection will be lost if we focus the component in the middle
			// of calling the markSelection plugin operation
			compToFocus.requestFocus();
		}
	}
	
	@Override
	public ContextInfo getCurrentContextInfo(boolean shouldContainMarkup) {
		ContentInterval selectionInterval = selectionModel.getSelectionInterval();
		int startOffset = selectionInterval.getStartOffset();
		int endOffset = selectionInterval.getEndOffset();

		// A selection covering the root is normalized to exactly the root element's bounds.
		if (isRootSelected(startOffset, endOffset)) {
			startOffset = this.controller.getAuthorDocumentNode().getRootElement().getStartOffset();
			endOffset = this.controller.getAuthorDocumentNode().getRootElement().getEndOffset() + 1;
		}

		String usableText = null;
		if (shouldContainMarkup) {
			try {
				// endOffset is exclusive, hence the -1. If serialization fails the content stays
				// null, and ContextInfo.isEmpty then reports true.
				AuthorDocumentFragment fragment = controller.createDocumentFragment(startOffset, endOffset - 1);
				usableText = controller.serializeFragmentToXML(fragment);
			} catch (BadLocationException e) {
				logger.debug(e.getMessage(), e);
			}
		} else {
			usableText = authorTextUtil.getTextWithNewlinesBetweenBlocks(startOffset, endOffset - 1);
		}

		return new ContextInfo(usableText, startOffset, endOffset);
	}

	@Override
	public int getCaretOffset() {
		ContentInterval selectionInterval = selectionModel.getSelectionInterval();
		
		// Returns the selection end, which is not necessarily where the caret sits.
		return selectionInterval.getEndOffset();
	}
	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public ReadOnlyController getReadOnlyController() {
		return readOnlyController;
	}

	@Override
	public DocumentTypeInformation getDocumentType() {
		return documentTypeInfo;
	}
	
	/**
	 * Must be called when the inserter is discarded, so the page no longer references it.
	 */
	@Override
	public void cleanUp() {
		removeInsertionHighlight();
		authorPage.removeAuthorCaretListener(caretListener);
	}

	private void removeInsertionHighlight() {
		if (highlighter != null && insertionHighlight != null) {
			highlighter.removeHighlight(insertionHighlight);
		}
	}
}
