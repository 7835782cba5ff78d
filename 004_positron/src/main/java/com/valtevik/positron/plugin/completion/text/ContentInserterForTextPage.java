/*
 * Inserts completion text into a text editor page. It first tries to place the text as an XML
 * fragment through the page's document controller, and falls back to plain text at an offset.
 * insert wraps the selection deletion and the insertion in one compound undoable edit. insertAsXML
 * tries the insert modes, evaluating each XPath condition, and returns the inserted interval, or
 * {-1, -1} to trigger the text fallback. Inserted ranges are highlighted through a
 * TextPageHighlighter that cleanUp releases. The remaining methods expose document content,
 * selection, root element offsets, editor location and previews to callers.
 */
package com.valtevik.positron.plugin.completion.text;

import com.valtevik.positron.core.interactions.ContentInserter;
import com.valtevik.positron.core.interactions.ReadOnlyController;
import com.valtevik.positron.core.interactions.textpage.NodeOffset;
import com.valtevik.positron.core.interactions.textpage.TextPageHighlighter;
import com.valtevik.positron.core.interactions.textpage.TextXPathEffector;
import com.valtevik.positron.core.util.TextUtils;
import com.valtevik.positron.plugin.diff.PreviewUtil;
import com.valtevik.positron.utilities.json.InsertMode;

import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.List;
import java.util.Optional;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.exml.editor.xmleditor.operations.context.RelativeInsertPosition;
import ro.sync.exml.workspace.api.editor.documenttype.DocumentTypeInformation;
import ro.sync.exml.workspace.api.editor.page.text.WSTextEditorPage;
import ro.sync.exml.workspace.api.editor.page.text.xml.TextDocumentController;
import ro.sync.exml.workspace.api.editor.page.text.xml.TextOperationException;
import ro.sync.exml.workspace.api.editor.page.text.xml.WSXMLTextEditorPage;
import ro.sync.exml.workspace.api.editor.page.text.xml.XPathException;
import ro.sync.util.editorvars.EditorVariables;

/**
 * 
 * Take the content and places it into one of the text page. 
 * 
 *
 */
public class ContentInserterForTextPage implements ContentInserter {
	/**
	 * Logger.
	 */
	private static final Logger logger = LoggerFactory.getLogger(ContentInserterForTextPage.class);
	/**
	 * The document where we are inserting the encoded results.
	 */
	private Document document;
	/**
	 * The text component
	 */
	private JTextComponent textComponent;
	/**
	 * Content type.
	 */
	private String contentType;
	/**
	 * Read only test controlled.
	 */
	private ReadOnlyController readOnlyController;
	/**
	 * Document type info, content type and editor location are read from the parent editor once,
	 * in the constructor, and are not refreshed afterwards.
	 */
	private DocumentTypeInformation dtInfo;
	/**
	 * Holds the insertion highlights; it is created on the text component in the constructor and
	 * released by cleanUp.
	 */
	private TextPageHighlighter highlighter;
	private URL editorLocation;
	private TextXPathEffector textXPathEffector;
	/**
	 * Set only when the page is an XML text page; otherwise it stays null, and insertAsXML then
	 * skips fragment insertion entirely.
	 */
	private TextDocumentController documentController;
	private WSTextEditorPage textEditorPage;
	

	/**
	 * Constructor.
	 * 
	 * @param textEditorPage WSTextEditorPage
	 * @param readOnlyController readOnlyController
	 * @param textXPathEffector XPath evaluator for the text page
	 */
	public ContentInserterForTextPage(WSTextEditorPage textEditorPage, ReadOnlyController readOnlyController, TextXPathEffector textXPathEffector) {
		this.textEditorPage = textEditorPage;
		document = textEditorPage.getDocument();
		textComponent = (JTextComponent) textEditorPage.getTextComponent();
		this.dtInfo = textEditorPage.getParentEditor().getDocumentTypeInformation();
		this.contentType = textEditorPage.getParentEditor().getContentType();
		this.editorLocation = textEditorPage.getParentEditor().getEditorLocation();
		if(textEditorPage instanceof WSXMLTextEditorPage) {
			this.documentController = ((WSXMLTextEditorPage)textEditorPage).getDocumentController();
		}
		this.readOnlyController = readOnlyController;
		this.textXPathEffector = textXPathEffector;
		this.highlighter = new TextPageHighlighter(textComponent);
	}

	@Override
	public int[] insert(int startOffset, int endOffset, String suggestion, List<InsertMode> insertModes, boolean asMarkup,
			boolean deleteSelection, boolean isCopilotInsertion) {
		int[] result = {-1, -1};
		 // A null suggestion skips the undo edit and returns {-1, -1}; an empty one opens and
		 // closes the edit but inserts nothing.
		 if (suggestion != null) {
		      // register as one undo for text editors
		      textEditorPage.beginCompoundUndoableEdit();
		      try {
	          
	    	  if (!suggestion.isEmpty()) {
                if (deleteSelection)  {
                  try {
                    clearSelection(startOffset, endOffset);
                  } catch (BadLocationException e) {
                    logger.error(e.getMessage(), e);
                  }
                  // After deletion the lower offset is where the removed text began. For example,
                  // a backward selection 20..12 collapses to offset 12, so the insertion lands in
                  // the gap.
                  startOffset = Math.min(startOffset, endOffset);
                }
                // A first value of -1 means no XML interval was recorded, so the suggestion is
                // inserted as plain text at the same offset.
                int[] insertLocation = insertAsXML(suggestion, insertModes, asMarkup, startOffset);
                if (insertLocation[0] == -1) {
                  // Insert as plain text.
                	result = insertAsText(startOffset, suggestion);
                } else {
                	result = insertLocation;
                }
              }

	          // restore focus
	          textComponent.requestFocus();
		      } finally {
		        // Runs even when insertion throws, so the page is never left inside an open
		        // compound edit.
		        textEditorPage.endCompoundUndoableEdit();
		      }
		    }
		 	return result;
	}
	
	/**
	 * Tries to insert the suggestion as an XML fragment. 
	 * 
	 * @param suggestion the suggestion
	 * @param insertModes the insert modes, tried in order
	 * @param asMarkup whether the suggestion is markup
	 * @param insertOffset the offset used when there is no insert mode
	 * @return the inserted interval, or {-1, -1} if the content was not inserted as XML.
	 */
	private int[] insertAsXML(String suggestion, List<InsertMode> insertModes, boolean asMarkup, int insertOffset) {
	  int[] toRet = {-1, -1};
		// Caught failures are logged at debug level and return toRet as it stood; a failure before
		// any assignment yields {-1, -1} and the caller's text fallback.
		try {
		  // The XML path needs markup content and an XML document controller; without both,
		  // nothing is inserted here.
		  if (asMarkup && documentController != null) {
		    if(insertModes != null && !insertModes.isEmpty()) {
		      // When text is selected, this moves the caret into the first element at or after the
		      // selection start before the conditions are evaluated.
		      setCaretPositionOnFirstElemWhenSelection();
		      
			  for (InsertMode insertMode : insertModes) {
			    // A mode without a condition passes this check. Otherwise the condition is wrapped
			    // in boolean() and passes only if the first result's string parses as true.
			    boolean isValidCondition = insertMode.getXPathCondition() == null;

			    if(!isValidCondition) {
			      Object[] result = textXPathEffector.evaluateXPath("boolean("+ insertMode.getXPathCondition() + ")");
			      isValidCondition = result.length > 0 && Boolean.parseBoolean(result[0].toString());
			    }

			    // Use the first mode with a valid condition and a target location
			    if (isValidCondition && !TextUtils.isNullOrBlank(insertMode.getTargetLocation())) {
			        Position startSel = null;
			        Position start = null;
			        Position end = null;
			        List<NodeOffset> nodeOffsets = textXPathEffector.findNodeOffsetsByXPath(insertMode.getTargetLocation());
			        if(!nodeOffsets.isEmpty()) {
			          NodeOffset nodeOffset = nodeOffsets.get(0);
			          // Swing Positions follow edits, so the offsets read after insertXMLFragment
			          // reflect the changed document rather than the values computed here.
			          // startSel is one character before the target start, clamped at 0; for
			          // example, a target at 50 gives 49.
			          startSel = document.createPosition(Math.max(nodeOffset.getStart() - 1, 0));
			          start = document.createPosition(nodeOffset.getStart());
			          end = document.createPosition(nodeOffset.getEnd());
			        }
			        // The fragment is placed relative to the target XPath itself. The matched node
			        // offsets only feed the returned interval, the highlight and the replace
			        // removal.
			        documentController.insertXMLFragment(
			            suggestion,
			            insertMode.getTargetLocation(),
			            getRelativeInsertLocation(insertMode));
			        if (start != null && end != null) { 
			        	toRet = new int[]{startSel.getOffset(), end.getOffset()};
			        	highlighter.addHighlight(startSel.getOffset(), start.getOffset());
			        	// For the replace action, the text between the current start and end
			        	// positions is removed after the fragment has been inserted.
			        	if("replace".equals(insertMode.getAction())) {
			        		document.remove(start.getOffset(), end.getOffset() - start.getOffset());
			        	}
			        }
			      // Only the first mode with a passing condition and a non-blank target is
			      // applied; later modes are not tried.
			      break;
			    }
			  }
		    } else {
		      // No insert mode
		      
		      // insert as XML in the position where we call the action
		      documentController.insertXMLFragment(suggestion, insertOffset);
		      // Assumes the fragment occupies exactly its own length at insertOffset; for example,
		      // 10 characters at 100 give {100, 110}.
		      toRet = new int[]{insertOffset, insertOffset + suggestion.length()}; 
		    }
		  }
		} catch (TextOperationException | BadLocationException | XPathException e) {
			// We failed to insert as XML fragment.
			logger.debug("Cannot insert fragment. Fallback to the document insert text method.", e);
		}
		return toRet;
	}
	
 /**
  * With a selection, puts the caret at the selection start, then one character past the start of
  * the first element at or after it. For example, a selection 30..45 with elements starting at 25
  * and 40 moves the caret to 41. Without a selection the caret is left alone.
  */
 private void setCaretPositionOnFirstElemWhenSelection() throws BadLocationException, XPathException {
   int selectionStart = textComponent.getSelectionStart();
   int selectionEnd = textComponent.getSelectionEnd();
   if (selectionStart != selectionEnd) {
     int position = selectionEnd < selectionStart? selectionEnd: selectionStart;
     textComponent.setCaretPosition(position);
     List<NodeOffset> nodeOffsets = textXPathEffector.findNodeOffsetsByXPath("descendant-or-self::*");
     for (NodeOffset nodeOffset : nodeOffsets) {
		if (position <= nodeOffset.getStart()) {
			textComponent.setCaretPosition(nodeOffset.getStart() + 1);
			break;
		}
	}
     
   }
  }

	/**
	 * Maps the mode's action to a placement relative to the target: insert-after and replace go
	 * after it, and insert-before goes before it. Any other action is logged and falls back to
	 * first child.
	 */
	private RelativeInsertPosition getRelativeInsertLocation(InsertMode insertMode) {
		RelativeInsertPosition relativeInsertLocation = RelativeInsertPosition.INSERT_LOCATION_AS_FIRST_CHILD;
		switch (insertMode.getAction()) {
		case "insert-after":
			relativeInsertLocation = RelativeInsertPosition.INSERT_LOCATION_AFTER;
			break;
		case "insert-before":
			relativeInsertLocation = RelativeInsertPosition.INSERT_LOCATION_BEFORE;
			break;
		case "replace":
			relativeInsertLocation = RelativeInsertPosition.INSERT_LOCATION_AFTER;
			break;
		default:
			logger.error("Action not implemented for text page: {} ",insertMode.getAction());
			break;
		}
		return relativeInsertLocation;
	}

	/**
	 * Insert as plain text.
	 * 
	 * @param startOffset the insertion offset
	 * @param toInsert the text to insert
	 * @return the inserted interval, or {-1, -1} if nothing was inserted
	 */
	private int[]  insertAsText(int startOffset, String toInsert) {
		logger.debug("Insert as text {}", toInsert);
		int[] result = {-1, -1};
		// A null or empty string leaves the document untouched and returns {-1, -1}.
		if (toInsert != null && !toInsert.isEmpty() ) {
			try {
				document.insertString(startOffset, toInsert, null);
				
				int endOffset = startOffset + toInsert.length();
				// The caret moves to the end of the inserted text; for example, 5 characters at
				// 100 put it at 105. The same range is highlighted and returned.
				textComponent.setCaretPosition(endOffset);
				
				highlighter.addHighlight(startOffset, endOffset);
				result = new int[] {startOffset, endOffset};
			} catch (BadLocationException e) {
				logger.error(e.getMessage(), e);
			}
		}
		logger.debug("Inserted!");
		return result;
	}

	/**
	 * Accepts offsets in either order and does nothing when they are equal; for example, 20..12
	 * removes 8 characters starting at 12.
	 */
	private void clearSelection(int startOffset, int endOffset) throws BadLocationException {
		if (startOffset != endOffset) {
			// Delete the entire selected text.
			if (endOffset < startOffset) {
				// If we selected from the end towards the beginning of the
				// document in the editor, we reverse to have the offsets ordered
				// correctly and do the following operations all the same.
				int tmp = endOffset;
				endOffset = startOffset;
				startOffset = tmp;
			}
			document.remove(startOffset, endOffset - startOffset);
		}
	}
	
	/**
	 * Delegates with deleteSelection set to true, so replacement gets the same undo grouping and
	 * XML-then-text fallback as insert.
	 */
	@Override
	public int[] replaceSelectionWithSuggestion(String suggestion, boolean asMarkup, int startOffset, int endOffset, boolean isCopilotReplace) {
		// The suggestion is treated as markup when asMarkup is set, with no insert modes,
		// and the selection is deleted first.
		return insert(startOffset, endOffset, suggestion, null, asMarkup, true, isCopilotReplace);
	}

	/**
	 * Empty when the parent editor reported no content type at construction.
	 */
	public Optional<String> getContentType() {
		return Optional.ofNullable(contentType);
	}

	public ReadOnlyController getReadOnlyController() {
		return readOnlyController;
	}
	
	/**
	 * Empty when there is no document type information or it has no name.
	 */
	public Optional<String> getDocumentTypeName() {
		Optional<String> toRet = Optional.empty();
		if (dtInfo != null) {
			toRet = Optional.ofNullable(dtInfo.getName());
		}
		return toRet;
	}

  /**
   * Removes the highlights this inserter added; the document and component references are kept.
   */
  @Override
  public void cleanUp() {
    highlighter.cleanUp();
  }
  
  /**
   * The returned Position shifts with later edits, letting callers track an offset across
   * insertions.
   */
  public Position createPosition(int offset) throws BadLocationException {
	  return document.createPosition(offset);
  }

	/**
	 * Returns null when the document text cannot be read.
	 */
	public String getEntireDocumentContent() {
		try {
			return document.getText(0, document.getLength());
		} catch (BadLocationException e1) {
			logger.error(e1.getMessage(), e1);
		}
		return null;
	}

	/**
	 * Delegates to PreviewUtil with the text page; this method itself does not edit the document.
	 */
	public boolean previewInsert(int startOffset, int endOffset, String suggestion, List<InsertMode> insertModes,
			boolean asMarkup, boolean deleteSelection) {
		return PreviewUtil.previewInsert(textEditorPage, startOffset, endOffset, suggestion, insertModes, asMarkup, deleteSelection);
	}
	
	public boolean previewReplaceSelectionWithSuggestion(
			String suggestion, boolean interpretingCompletionAsMarkup,
			int startOffset, int endOffset
	) {
		return PreviewUtil.previewReplaceSelectionWithSuggestion(textEditorPage, suggestion, interpretingCompletionAsMarkup, startOffset, endOffset);
	}
	
	@Override
	public String getEditorLocation() {
		// Null when the editor has no location; getProjectRootURL passes this value on unchanged.
		return editorLocation != null ? editorLocation.toString() : null;
    }
	
	public URL getProjectRootURL() {
		return EditorVariables.getCurrentProjectURL(getEditorLocation());
	}
	
	/**
	 * These are live values from the text component, not the offsets passed to insert.
	 */
	public int getSelectionStart() {
		return textComponent.getSelectionStart();
	}
	public int getSelectionEnd() {
	 return textComponent.getSelectionEnd() ;
	}
	
	public int getRootEnd() {
		return findRoot().getEnd();
	}
	public int getRootStart() {
		return findRoot().getStart();
	}

	private NodeOffset findRoot() {
		if(textXPathEffector != null) {
			try {
				List<NodeOffset> findNodeOffsetsByXPath = textXPathEffector.findNodeOffsetsByXPath("/*");
				if(findNodeOffsetsByXPath.size() == 1) {
					return findNodeOffsetsByXPath.get(0);
				}
			} catch (BadLocationException | XPathException e1) {
				if(logger.isDebugEnabled()) {
					logger.debug(e1.getMessage(), e1);
				}
			}
		}
		return new NodeOffset(0, textComponent.getDocument().getLength());
	}

	/**
	 * Takes a snapshot of the text at call time; later edits do not reach the reader.
	 */
	public Reader createDocumentReader() {
		return new StringReader(getEntireDocumentContent());
	}

}
