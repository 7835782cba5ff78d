/* Part of the web host stand-in: the document opened in the web editor for one session, with its page, selection, highlights and editing-session context. */
package com.valtevik.positron.stubs.web;

import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.text.BadLocationException;
import javax.swing.text.Position;

import ro.sync.ecss.css.Styles;
import ro.sync.ecss.extensions.api.AuthorAccess;
import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.ecss.extensions.api.AuthorReviewController;
import ro.sync.ecss.extensions.api.AuthorSelectionModel;
import ro.sync.ecss.extensions.api.ContentInterval;
import ro.sync.ecss.extensions.api.access.AuthorEditorAccess;
import ro.sync.ecss.extensions.api.access.AuthorWorkspaceAccess;
import ro.sync.ecss.extensions.api.access.EditingSessionContext;
import ro.sync.ecss.extensions.api.highlights.AuthorHighlighter;
import ro.sync.ecss.extensions.api.highlights.ColorHighlightPainter;
import ro.sync.ecss.extensions.api.highlights.Highlight;
import ro.sync.ecss.extensions.api.node.AuthorNode;
import ro.sync.ecss.extensions.api.node.AuthorParentNode;
import ro.sync.ecss.extensions.api.webapp.AuthorDocumentModel;
import ro.sync.exml.workspace.api.WorkspaceUtilities;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.editor.documenttype.DocumentTypeInformation;
import ro.sync.exml.workspace.api.editor.page.WSEditorPage;
import ro.sync.exml.workspace.api.editor.page.author.PseudoElementDescriptor;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPageBase;

/**
 * An opened document: the plain document model, the author page over it, the selection (the caret
 * is at its end), the highlights and the editing-session context. The host objects handed to the
 * plugin forward their calls to this object.
 */
public class WebEditingSession {

  private final PlainAuthorDocument document;
  private final URL location;
  private final String documentType;
  private final EditingSessionContext editingContext = new EditingSessionContext();
  private final List<Object[]> highlights = new ArrayList<>();
  private final List<String> shownMessages = new ArrayList<>();
  private String reviewerName;
  private Position selectionStart;
  private Position selectionEnd;

  private final AuthorAccess authorAccess = HostObjects.implement(this, AuthorAccess.class);
  private final WSAuthorEditorPage page = HostObjects.implement(this, WSAuthorEditorPage.class, WSAuthorEditorPageBase.class);
  private final WSEditor editor = HostObjects.implement(this, WSEditor.class);
  private final AuthorDocumentModel model = new AuthorDocumentModel() {
    @Override
    public AuthorAccess getAuthorAccess() {
      return authorAccess;
    }

    @Override
    public AuthorDocumentController getAuthorDocumentController() {
      return getDocumentController();
    }

    @Override
    public WSEditor getWSEditor() {
      return editor;
    }

    @Override
    public AuthorReviewController getReviewController() {
      return WebEditingSession.this.getReviewController();
    }

    @Override
    public Reader createReader() {
      return createContentReader();
    }
  };

  /**
   * @param content      The XML text.
   * @param location     The document URL.
   * @param documentType The name of the document type (framework), or null.
   * @param reviewerName The user editing the document.
   */
  public WebEditingSession(String content, URL location, String documentType, String reviewerName) {
    this.document = new PlainAuthorDocument(content);
    this.location = location;
    this.documentType = documentType;
    this.reviewerName = reviewerName;
    setSelection(0, 0);
  }

  /**
   * @return The model handed to the author operations.
   */
  public AuthorDocumentModel getModel() {
    return model;
  }

  /**
   * @return The current text.
   */
  public String getText() {
    return document.getText();
  }

  /**
   * @return The highlights as [start, end, additional data] triples.
   */
  public List<Object[]> describeHighlights() {
    List<Object[]> described = new ArrayList<>();
    for (Object[] highlight : highlights) {
      described.add(new Object[] {((Position) highlight[0]).getOffset(), ((Position) highlight[1]).getOffset(), highlight[2]});
    }
    return described;
  }

  /**
   * @return The messages the plugin showed to the user.
   */
  public List<String> getShownMessages() {
    return shownMessages;
  }

  // Author access, editor access and page.

  public AuthorEditorAccess getEditorAccess() {
    return HostObjects.implement(this, AuthorEditorAccess.class);
  }

  public AuthorWorkspaceAccess getWorkspaceAccess() {
    return HostObjects.implement(this, AuthorWorkspaceAccess.class, WorkspaceUtilities.class);
  }

  public void showErrorMessage(String message) {
    shownMessages.add(message);
  }

  public AuthorReviewController getReviewController() {
    return HostObjects.implement(this, AuthorReviewController.class);
  }

  public String getReviewerAuthorName() {
    return reviewerName;
  }

  public void setReviewerAuthorName(String reviewerName) {
    this.reviewerName = reviewerName;
  }

  public boolean isTrackingChanges() {
    return false;
  }

  public AuthorDocumentController getDocumentController() {
    return document.getController();
  }

  public EditingSessionContext getEditingContext() {
    return editingContext;
  }

  public DocumentTypeInformation getDocumentTypeInformation() {
    return documentType == null ? null : HostObjects.implement(this, DocumentTypeInformation.class);
  }

  public String getName() {
    return documentType;
  }

  public URL getEditorLocation() {
    return location;
  }

  public AuthorAccess getAuthorAccess() {
    return authorAccess;
  }

  public WSEditor getParentEditor() {
    return editor;
  }

  public boolean isEditable() {
    return true;
  }

  /**
   * There is no CSS here: an element with text beside it in its parent (mixed content) is inline, any other a block.
   */
  public Styles getStyles(AuthorNode node) {
    return document.getStyles(node);
  }

  /**
   * No CSS, so no pseudo-elements.
   */
  public Map<PseudoElementDescriptor, Styles> getPseudoElementStyles(AuthorParentNode node) {
    return null;
  }

  public String getContentType() {
    return "text/xml";
  }

  public Reader createContentReader() {
    return new StringReader(document.getText());
  }

  public WSEditorPage getCurrentPage() {
    return page;
  }

  // Selection.

  public AuthorSelectionModel getAuthorSelectionModel() {
    return HostObjects.implement(this, AuthorSelectionModel.class);
  }

  /**
   * Selects [start, end); the caret is at the end.
   */
  public void setSelection(int startOffset, int endOffset) {
    try {
      selectionStart = document.createPositionInContent(Math.min(startOffset, endOffset));
      selectionEnd = document.createPositionInContent(Math.max(startOffset, endOffset));
    } catch (BadLocationException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  public void select(int startOffset, int endOffset) {
    setSelection(startOffset, endOffset);
  }

  public boolean hasSelection() {
    return selectionStart.getOffset() != selectionEnd.getOffset();
  }

  public ContentInterval getSelectionInterval() {
    return new ContentInterval(selectionStart.getOffset(), selectionEnd.getOffset());
  }

  public List<ContentInterval> getSelectionIntervals() {
    return List.of(getSelectionInterval());
  }

  public int getSelectionInterpretationMode() {
    return 0;
  }

  public int getSelectionStart() {
    return selectionStart.getOffset();
  }

  public int getSelectionEnd() {
    return selectionEnd.getOffset();
  }

  public int getCaretOffset() {
    return selectionEnd.getOffset();
  }

  /**
   * @return [start, end) widened so that it cuts no element: an end falling inside an element that the other end
   *         is outside of moves to that element's edge.
   */
  public int[] getBalancedSelection(int startOffset, int endOffset) {
    int start = startOffset;
    int end = endOffset;
    AuthorNode parent = document.getCommonParentNode(null, startOffset, Math.max(startOffset, endOffset - 1));
    for (AuthorNode child : ((AuthorParentNode) parent).getContentNodes()) {
      if (child.getStartOffset() < start && start <= child.getEndOffset()) {
        start = child.getStartOffset();
      }
      if (child.getStartOffset() < end && end <= child.getEndOffset()) {
        end = child.getEndOffset() + 1;
      }
    }
    return new int[] {start, end};
  }

  /**
   * @return The element the selection covers exactly, or null.
   */
  public AuthorNode getFullySelectedNode() {
    if (!hasSelection()) {
      return null;
    }
    AuthorNode node = document.getCommonParentNode(null, getSelectionStart(), getSelectionEnd() - 1);
    return node.getStartOffset() == getSelectionStart() && node.getEndOffset() == getSelectionEnd() - 1 ? node : null;
  }

  public int getBalancedSelectionStart() {
    return getBalancedSelection(getSelectionStart(), getSelectionEnd())[0];
  }

  public int getBalancedSelectionEnd() {
    return getBalancedSelection(getSelectionStart(), getSelectionEnd())[1];
  }

  public String getSelectedText() {
    return document.getText().substring(getSelectionStart(), getSelectionEnd());
  }

  // Highlights.

  public AuthorHighlighter getHighlighter() {
    return HostObjects.implement(this, AuthorHighlighter.class);
  }

  public Highlight addHighlight(int startOffset, int endOffset, ColorHighlightPainter painter, Map<String, String> additionalData)
      throws BadLocationException {
    Object[] highlight = {document.createPositionInContent(startOffset), document.createPositionInContent(endOffset), additionalData};
    highlights.add(highlight);
    return HostObjects.implement(new HighlightView(highlight), Highlight.class);
  }

  public Highlight[] getHighlights() {
    return highlights.stream().map(h -> HostObjects.implement(new HighlightView(h), Highlight.class)).toArray(Highlight[]::new);
  }

  public void removeHighlight(Highlight highlight) {
    highlights.remove(HostObjects.<HighlightView>targetOf(highlight).highlight);
  }

  /**
   * What a highlight answers.
   */
  public static class HighlightView {
    private final Object[] highlight;

    HighlightView(Object[] highlight) {
      this.highlight = highlight;
    }

    public int getStartOffset() {
      return ((Position) highlight[0]).getOffset();
    }

    public int getEndOffset() {
      return ((Position) highlight[1]).getOffset();
    }

    public Object getAdditionalData() {
      return highlight[2];
    }
  }
}
