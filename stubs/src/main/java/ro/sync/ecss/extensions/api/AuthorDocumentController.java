/* Stand-in for the host editor's API type AuthorDocumentController, members called by the plugin only. */
package ro.sync.ecss.extensions.api;

import java.util.List;

import javax.swing.text.BadLocationException;
import javax.swing.text.Position;
import javax.swing.text.Segment;

import ro.sync.ecss.extensions.api.content.OffsetInformation;
import ro.sync.ecss.extensions.api.content.TextContentIterator;
import ro.sync.ecss.extensions.api.node.AuthorDocument;
import ro.sync.ecss.extensions.api.node.AuthorDocumentFragment;
import ro.sync.ecss.extensions.api.node.AuthorNode;
import ro.sync.ecss.extensions.api.schemaaware.SchemaAwareHandlerResult;

/**
 * Declares only part of the host's public AuthorDocumentController interface: node lookup by
 * offset, XPath, fragments, inserts and deletes, and compound edits. Code built against it cannot
 * call members the public interface has and this one lacks, such as setAttribute and
 * removeAttribute.
 */
public interface AuthorDocumentController {
  AuthorDocument getAuthorDocumentNode();

  AuthorNode getNodeAtOffset(int offset) throws BadLocationException;

  AuthorNode getCommonParentNode(AuthorDocument document, int startOffset, int endOffset) throws BadLocationException;

  List<AuthorNode> getNodesToSelect(int startOffset, int endOffset) throws BadLocationException;

  OffsetInformation getContentInformationAtOffset(int offset) throws BadLocationException;

  void getChars(int offset, int length, Segment segment) throws BadLocationException;

  TextContentIterator getTextContentIterator(int startOffset, int endOffset);

  Position createPositionInContent(int offset) throws BadLocationException;

  AuthorNode[] findNodesByXPath(String xpathExpression, boolean ignoreTexts, boolean ignoreCData, boolean ignoreComments) throws AuthorOperationException;

  Object[] evaluateXPath(String xpathExpression, boolean ignoreTexts, boolean ignoreCData, boolean ignoreComments) throws AuthorOperationException;

  AuthorDocumentFragment createDocumentFragment(int startOffset, int endOffset) throws BadLocationException;

  AuthorDocumentFragment createDocumentFragment(int startOffset, int endOffset, boolean copyContent) throws BadLocationException;

  AuthorDocumentFragment createNewDocumentFragmentInContext(String xmlFragment, int offset) throws AuthorOperationException;

  String serializeFragmentToXML(AuthorDocumentFragment fragment) throws BadLocationException;

  void insertText(int offset, String text);

  void insertXMLFragment(String xmlFragment, int offset) throws AuthorOperationException;

  void insertXMLFragment(String xmlFragment, AuthorNode relativeTo, String relativePosition) throws AuthorOperationException;

  void insertFragment(int offset, AuthorDocumentFragment fragment);

  SchemaAwareHandlerResult insertFragmentSchemaAware(int offset, AuthorDocumentFragment fragment) throws AuthorOperationException;

  void replaceRoot(AuthorDocumentFragment fragment);

  boolean delete(int startOffset, int endOffset);

  boolean deleteNode(AuthorNode node);

  boolean isEditable(AuthorNode node);

  AuthorDocumentType getDoctype();

  void setDoctype(AuthorDocumentType doctype);

  void beginCompoundEdit();

  void endCompoundEdit();

  void cancelCompoundEdit();

  /**
   * Marks the selection and caret to restore after the current compound edit.
   *
   * @param selectionIntervals Start and end offset of each selected interval.
   */
  void markSelection(Position selectionStart, int selectionStartOffset, Position selectionEnd,
      int[][] selectionIntervals, int caretOffset, int selectionInterpretationMode);

  javax.swing.undo.UndoManager getUndoManager();
}
