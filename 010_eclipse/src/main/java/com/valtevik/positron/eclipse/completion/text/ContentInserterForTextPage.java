package com.valtevik.positron.eclipse.completion.text;

import com.valtevik.editor.editors.IOxygenBaseEditor;
import com.valtevik.positron.core.interactions.BaseDocumentDetailsProvider;
import com.valtevik.positron.core.interactions.ContentInserter;
import com.valtevik.positron.core.interactions.ReadOnlyController;
import com.valtevik.positron.core.interactions.textpage.NodeOffset;
import com.valtevik.positron.core.interactions.textpage.TextXPathEffector;
import com.valtevik.positron.core.util.SelectionUtil;
import com.valtevik.positron.core.util.TextUtils;
import com.valtevik.positron.eclipse.completion.PreviewUtil;
import com.valtevik.positron.utilities.json.InsertMode;

import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.List;
import java.util.Optional;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Position;

import lombok.extern.slf4j.Slf4j;

import org.eclipse.jface.text.IUndoManager;
import org.eclipse.jface.text.ITextViewerExtension6;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.texteditor.AbstractDecoratedTextEditor;
import org.eclipse.ui.texteditor.AbstractTextEditor;

import ro.sync.exml.editor.xmleditor.operations.context.RelativeInsertPosition;
import ro.sync.exml.options.Options;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.editor.documenttype.DocumentTypeInformation;
import ro.sync.exml.workspace.api.editor.page.text.WSTextEditorPage;
import ro.sync.exml.workspace.api.editor.page.text.xml.TextDocumentController;
import ro.sync.exml.workspace.api.editor.page.text.xml.TextOperationException;
import ro.sync.exml.workspace.api.editor.page.text.xml.WSXMLTextEditorPage;
import ro.sync.exml.workspace.api.editor.page.text.xml.XPathException;

/**
 * Content inserter for text editor page.
 *
 */
@Slf4j
public class ContentInserterForTextPage extends BaseDocumentDetailsProvider implements ContentInserter {

	/**
	 * Document.
	 */
	private Document document;

	/**
	 * Content type of edited document.
	 */
	private String contentType;

	/**
	 * Read only controller.
	 */
	private ReadOnlyController readOnlyController;

	/**
	 * The Document Type for selected editor
	 */
	private DocumentTypeInformation dtInfo;

	/**
	 * The current page URL.
	 */
	private URL editorLocation;

	/**
	 * Text XPath Effector.
	 */
	private TextXPathEffector textXPathEffector;

	/**
	 * Document Controller.
	 */
	private TextDocumentController documentController;
	
	/**
	 * The parent text editor page.
	 */
	private WSTextEditorPage textEditorPage;

	/**
	 * Constructor.
	 * 
	 * @param textEditorPage        Current text editor page.
	 * @param readOnlyController    Read only controller.
	 * @param textXPathEffector     Text XPath Effector.
	 */
	public ContentInserterForTextPage(WSTextEditorPage textEditorPage, ReadOnlyController readOnlyController,
			TextXPathEffector textXPathEffector) {
		this.textEditorPage = textEditorPage;
		this.document = textEditorPage.getDocument();
		this.dtInfo = textEditorPage.getParentEditor().getDocumentTypeInformation();
		this.contentType = textEditorPage.getParentEditor().getContentType();
		this.editorLocation = textEditorPage.getParentEditor().getEditorLocation();
		// Only XML text pages expose a document controller. For other pages it stays null, so
		// insertAsXML never edits and every insertion goes through insertAsText.
		if (textEditorPage instanceof WSXMLTextEditorPage) {
			this.documentController = ((WSXMLTextEditorPage) textEditorPage).getDocumentController();
		}
		this.readOnlyController = readOnlyController;
		this.textXPathEffector = textXPathEffector;
	}

	/**
	 * Returns {start, end} of the inserted content, or {-1, -1} when the suggestion is null or
	 * empty or nothing could be inserted. The edit runs on the SWT UI thread through syncExec, so
	 * the caller blocks until it is done.
	 */
	@Override
	public int[] insert(int startOffset, int endOffset, String suggestion, List<InsertMode> insertModes,
			boolean asMarkup, boolean deleteSelection, boolean isCopilotInsertion) {
		int[] result = new int[] {-1, -1};
		if (suggestion != null) {
			Display.getDefault().syncExec(() -> {
				// Group all the editing actions under one 'undo' if more than one action was applied.
				textEditorPage.beginCompoundUndoableEdit();
				try {
					if (!suggestion.isEmpty()) {
						if (deleteSelection) {
							try {
								// Clear before we insert
								clearSelection(startOffset, endOffset);
							} catch (BadLocationException e) {
								log.error(e.getMessage(), e);
							}
						}
						
						// A first element of -1 means the markup path was not taken or failed, so
						// the raw suggestion is inserted as text at the insert offset instead.
						int insertOffset = deleteSelection ? Math.min(startOffset, endOffset) : startOffset;
						int[] insertLocation = insertAsXML(suggestion, insertModes, asMarkup, insertOffset);
						if (insertLocation[0] == -1) {
							insertLocation = insertAsText(insertOffset, suggestion);
						}
						result[0] = insertLocation[0];
						result[1] = insertLocation[1];
					}
					((StyledText) textEditorPage.getTextComponent()).setFocus();
				} finally {
					// This is closed in finally so that a failing edit never leaves the compound
					// undo group open.
					textEditorPage.endCompoundUndoableEdit();
				}
			});
		}
		return result;
	}

	/**
	 * Returns {-1, -1} when asMarkup is false, there is no controller, no insert mode applies, or
	 * an XML or XPath error occurs. With no insert modes, the result spans the suggestion length,
	 * e.g. offset 10 and a 5-char fragment give {10, 15}.
	 */
	private int[] insertAsXML(String suggestion, List<InsertMode> insertModes,
			boolean asMarkup, int insertOffset) {
		int[] toRet = {-1, -1};
		try {
			if (asMarkup && documentController != null) {
				if (insertModes == null || insertModes.isEmpty()) {
					log.debug("Insert at {} as xml {}", insertOffset, suggestion);
					documentController.insertXMLFragment(suggestion, insertOffset);
					toRet = new int[] {insertOffset, insertOffset + suggestion.length()};
				} else {
					setCaretPositionOnFirstElemWhenSelection();
					for (InsertMode insertMode : insertModes) {
						// A mode without a condition always applies. Otherwise the condition is
						// wrapped in boolean(), and it holds only if the first result reads
						// "true".
						boolean isValidCondition = insertMode.getXPathCondition() == null;
						if (!isValidCondition) {
							Object[] result = textXPathEffector.evaluateXPath("boolean(" + insertMode.getXPathCondition() + ")");
							isValidCondition = result.length > 0 && Boolean.parseBoolean(result[0].toString());
						}
						if (isValidCondition && !TextUtils.isNullOrBlank(insertMode.getTargetLocation())) {
							Position startSel = null;
							Position start = null;
							Position end = null;
							// Search a node having this xpath.
							List<NodeOffset> nodeOffsets = textXPathEffector
									.findNodeOffsetsByXPath(insertMode.getTargetLocation());
							// Positions are created before the fragment is inserted so that they
							// track the target node while the document shifts. startSel sits one
							// character before the node start, or at 0 for a node at the start.
							if(!nodeOffsets.isEmpty()) {
								NodeOffset nodeOffset = nodeOffsets.get(0);
								startSel = document.createPosition(Math.max(nodeOffset.getStart() - 1, 0));
								start = document.createPosition(nodeOffset.getStart());
								end = document.createPosition(nodeOffset.getEnd());
							}
							//Insert the fragment
							documentController.insertXMLFragment(suggestion, insertMode.getTargetLocation(), getRelativeInsertLocation(insertMode));
							if (start != null && end != null) {
								// The result is the range from one character before the target
								// node to the node start, as tracked after the insert.
								toRet = new int[] {startSel.getOffset(), start.getOffset()};
								//delete the node from the start to the end
								if ("replace".equals(insertMode.getAction())) {
									// For "replace" the fragment was inserted after the node, so
									// removing start..end deletes only the original node.
									document.remove(start.getOffset(), end.getOffset() - start.getOffset());
								}
							}
							// Only the first mode whose condition holds and whose target is
							// non-blank is applied.
							break;
						}
					}
				}
			}
		} catch (TextOperationException | BadLocationException | XPathException e) {
			// Errors are swallowed on purpose, so that insert() falls back to plain text
			// insertion.
			log.debug("Cannot insert fragment. Fallback to the document insert text method.", e);
		}
		return toRet;
	}
	
	/**
	 * In case of selection, moves the caret inside the first element that
	 * starts at or after the selection start, so the insertion is made
	 * relative to that element.
	 * 
	 * @throws BadLocationException
	 * @throws XPathException
	 */
	private void setCaretPositionOnFirstElemWhenSelection() throws BadLocationException, XPathException {
		int selectionStart = textEditorPage.getSelectionStart();
		int selectionEnd = textEditorPage.getSelectionEnd();
		if(selectionStart != selectionEnd) {
			// Set caret position on the smaller offset.
			int position =  selectionEnd < selectionStart ? selectionEnd : selectionStart;
			textEditorPage.setCaretPosition(position);
			// The XPath is evaluated after the caret moved to the selection start. The caret is
			// placed one past the start of the first node starting at or after it. If no such node
			// exists, the caret stays at the selection start.
			List<NodeOffset> nodeOffsets = textXPathEffector.findNodeOffsetsByXPath("descendant-or-self::*");
			for (NodeOffset nodeOffset : nodeOffsets) {
				if (position <= nodeOffset.getStart()) {
					textEditorPage.setCaretPosition(nodeOffset.getStart() + 1);
					break;
				}
			}  
		}
	}
	
	/**
	 * Converts the position where a node should be inserted (before, after) into a RelativeInsertLocation operation.
	 * 
	 * @param insertMode Insert mode.
	 * @return a RelativeInsertLocation operation.
	 */
	private RelativeInsertPosition getRelativeInsertLocation(InsertMode insertMode) {
		// Unknown actions are logged and keep the first-child default. The action must not be
		// null, because a switch on a null String throws NullPointerException.
		RelativeInsertPosition relativeInsertLocation = RelativeInsertPosition.INSERT_LOCATION_AS_FIRST_CHILD;
		switch (insertMode.getAction()) {
			case "insert-after":
				relativeInsertLocation = RelativeInsertPosition.INSERT_LOCATION_AFTER;
				break;
			case "insert-before":
				relativeInsertLocation = RelativeInsertPosition.INSERT_LOCATION_BEFORE;
				break;
			case "replace":
				// "replace" inserts after the old node so that insertAsXML can remove the node
				// afterwards.
				relativeInsertLocation = RelativeInsertPosition.INSERT_LOCATION_AFTER;
				break;
			default: {
				log.error("Action not implemented for text page: {} ", insertMode.getAction());
				break;
			}
		}
		return relativeInsertLocation;
	}

	/**
	 * The caret is moved to the end of the inserted text. Returns {-1, -1} for null or empty text
	 * or an invalid offset.
	 */
	private int[] insertAsText(int startOffset, String toInsert) {
		log.debug("Insert as text {}", toInsert);
		int[] result = new int[] {-1, -1};
		if (toInsert != null && !toInsert.isEmpty()) {
			try {
				document.insertString(startOffset, toInsert, null);
				int endOffset = startOffset + toInsert.length();
				textEditorPage.setCaretPosition(endOffset);
				result[0] = startOffset;
				result[1] = endOffset;
			} catch (BadLocationException e) {
				log.error(e.getMessage(), e);
			}
		}
		log.debug("Inserted!");
		return result;
	}

	/**
	 * Remove the selected text.
	 * 
	 * @param startOffset Selection start.
	 * @param endOffset   Selection end.
	 * 
	 * @throws BadLocationException
	 */
	private void clearSelection(int startOffset, int endOffset) throws BadLocationException {
		// Equal offsets mean there is no selection, so nothing is removed.
		if (startOffset != endOffset) {
			// normalize to leave the smallest in start
			if (endOffset < startOffset) {
				int tmp = endOffset;
				endOffset = startOffset;
				startOffset = tmp;
			}
			int start = startOffset;
			int end = endOffset;
			BadLocationException[] ex = new BadLocationException[1];
			// The exception cannot escape the lambda, so it is carried out in a one-element array
			// and rethrown on the calling thread. When called from insert, this already runs on
			// the UI thread, where syncExec executes the runnable directly.
			Display.getDefault().syncExec(() -> {
				try {
					document.remove(start, end - start);
				} catch (BadLocationException e) {
					ex[0] = e;
				}
			});

			if (ex[0] != null) {
				throw ex[0];
			}
		}
	}

	@Override
	public int[] replaceSelectionWithSuggestion(String suggestion, boolean asMarkup,
			int startOffset, int endOffset, boolean isCopilotReplace) {
		// This always deletes the start..end range first and requests an insertion at the
		// offset with no insert modes, as markup when asMarkup is set.
		return insert(startOffset, endOffset, suggestion, null, asMarkup, true, isCopilotReplace);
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
		Optional<String> toRet = Optional.empty();
		if (dtInfo != null) {
			toRet = Optional.ofNullable(dtInfo.getName());
		}
		return toRet;
	}

	@Override
	public void cleanUp() {
		// Nothing to clean.
	}

	@Override
	public Position createPosition(int offset) throws BadLocationException {
		return document.createPosition(offset);
	}
	
	@Override
	public String getEntireDocumentContent() {
		try {
			return document.getText(0, document.getLength());
		} catch (BadLocationException e) {
			log.error(e.getMessage(), e);
		}
		
		return null;
	}

	/**
	 * The insert is applied for real, and a before/after diff is shown with undo as its callback.
	 * This always returns false.
	 */
	@Override
	public boolean previewInsert(int startOffset, int endOffset, String suggestion, List<InsertMode> insertModes, boolean asMarkup,
			boolean deleteSelection) {
		String originalContent = getContent(textEditorPage);
		insert(startOffset, endOffset, suggestion, insertModes, asMarkup, deleteSelection, false);
		doPreview(originalContent);
		// Return false, the content is not accepted.
		return false;
	}

	@Override
	public boolean previewReplaceSelectionWithSuggestion(String suggestion, boolean interpretingCompletionAsMarkup, int startOffset, int endOffset) {
		String originalContent = getContent(textEditorPage);
		replaceSelectionWithSuggestion(suggestion, interpretingCompletionAsMarkup, startOffset, endOffset, false);
		doPreview(originalContent);
		// Return false, the content is not accepted.
		return false;
	}

	/**
	 * @param editorPage Text editor page.
	 * 
	 * @return The text from the editor page.
	 */
	private String getContent(WSTextEditorPage editorPage) {
		// An unreadable document yields an empty string, so the preview then compares against
		// empty content.
		Document doc = editorPage.getDocument();
		try {
			return doc.getText(0, doc.getLength());
		} catch (BadLocationException e) {
			// Should not happen
			return "";
		}
	}
	
	private void doPreview(String originalContent) {
		// The option is forced off only for the preview and is restored in finally, even if the
		// preview throws.
		boolean previous = Options.getInstance().getBooleanProperty("diff.enable.file.comparison.in.author.mode");
		try {
			Options.getInstance().setBooleanProperty("diff.enable.file.comparison.in.author.mode", false);
			String modifiedContent = getContent(textEditorPage);
			// The undo callback reverts the preview edit. Since insert grouped it as one compound
			// edit, a single undo is enough.
			PreviewUtil.previewChanges(PreviewUtil.getEditedResource(textEditorPage.getParentEditor()), originalContent, modifiedContent,
					() -> undo(textEditorPage.getParentEditor()));
		} finally {
			Options.getInstance().setBooleanProperty("diff.enable.file.comparison.in.author.mode", previous);
		}
	}
	
	/**
	 * Undo last action.
	 */
	private void undo(WSEditor editor) {
		// Oxygen editors expose their undo manager directly, and plain Eclipse text editors need
		// reflection. For any other editor, nothing is undone.
		IUndoManager undoManager = null;
		Object realEditor = editor.getComponent();
		if (realEditor instanceof IOxygenBaseEditor) {
			IOxygenBaseEditor obe = (IOxygenBaseEditor) realEditor;
			undoManager = obe.getOxygenBaseEditor().getUndoManager();
		} else if (realEditor instanceof AbstractDecoratedTextEditor) {
			AbstractDecoratedTextEditor adte = (AbstractDecoratedTextEditor) realEditor;
			undoManager = getUndoManager(adte);
		}
		if (undoManager != null) {
			undoManager.undo();
		}
		
	}
	
	
	public static IUndoManager getUndoManager(AbstractDecoratedTextEditor editor) {
		Method m;
		try {
			// getSourceViewer is not public on AbstractTextEditor, hence the
			// reflective lookup with setAccessible. Any reflection failure is logged and yields
			// null.
			m = AbstractTextEditor.class
					.getDeclaredMethod("getSourceViewer");
			m.setAccessible(true);
			Object viewer = m.invoke(editor);
			if (!(viewer instanceof ITextViewerExtension6)) {
				return null;
			}
			// The undo manager connected to the editor's viewer is used.
			return ((ITextViewerExtension6) viewer).getUndoManager();
		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}
	

	@Override
	public String getEditorLocation() {
		return editorLocation != null ? editorLocation.toString() : null;
	}

	@Override
	public int getSelectionStart() {
		return textEditorPage.getSelectionStart();
	}

	@Override
	public int getSelectionEnd() {
		return textEditorPage.getSelectionEnd();
	}
	
	@Override
	public int getRootEnd() {
		return findRoot().getEnd();
	}

	@Override
	public int getRootStart() {
		return findRoot().getStart();
	}
	
	/**
	 * Find the root element of the document.
	 * 
	 * @return the root element of the document.
	 */
	private NodeOffset findRoot() {
		if (textXPathEffector != null) {
			try {
				List<NodeOffset> findNodeOffsetsByXPath = textXPathEffector.findNodeOffsetsByXPath("/*");
				if (findNodeOffsetsByXPath.size() == 1) {
					return findNodeOffsetsByXPath.get(0);
				}
			} catch (BadLocationException | XPathException e) {
				if (log.isDebugEnabled()) {
					log.debug(e.getMessage(), e);
				}
			}
		}
		return new NodeOffset(0, document.getLength());
	}

	@Override
	public Reader createDocumentReader() {
		return new StringReader(getEntireDocumentContent());
	}
	
	@Override
	public String getCaretSelectionInfo() {
	    return SelectionUtil.getCaretSelectioInfo(textEditorPage);
	}
}
