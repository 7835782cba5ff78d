/* Part of the desktop host stand-in: an editor of the host's main editing area, with a text page (a JTextArea
   holding the file) and an author page on the plain document model, both over the same text. */
package com.valtevik.positron.stubs.desktop;

import com.valtevik.positron.stubs.web.HostObjects;
import com.valtevik.positron.stubs.web.PlainAuthorDocument;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.Position;

import ro.sync.ecss.extensions.api.AuthorAccess;
import ro.sync.ecss.extensions.api.AuthorCaretEvent;
import ro.sync.ecss.extensions.api.AuthorCaretListener;
import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.ecss.extensions.api.AuthorSelectionModel;
import ro.sync.ecss.extensions.api.ContentInterval;
import ro.sync.ecss.extensions.api.access.AuthorEditorAccess;
import ro.sync.ecss.extensions.api.access.AuthorWorkspaceAccess;
import ro.sync.ecss.extensions.api.node.AuthorNode;
import ro.sync.exml.workspace.api.WorkspaceUtilities;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.editor.page.Anchor;
import ro.sync.exml.workspace.api.editor.page.WSEditorPage;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPageBase;
import ro.sync.exml.workspace.api.editor.page.text.WSTextEditorPage;
import ro.sync.exml.workspace.api.listeners.WSEditorListener;
import ro.sync.exml.workspace.api.standalone.actions.MenusAndToolbarsContributorCustomizer;

/**
 * One opened file. Saving writes the text back to the file.
 */
public class DesktopEditor {

  /** The page IDs, as the host names them. */
  public static final String PAGE_TEXT = "Text";
  public static final String PAGE_AUTHOR = "Author";

  private final DesktopWorkspace workspace;
  private final URL location;
  private final PlainAuthorDocument model;
  private final JTabbedPane pages = new JTabbedPane(JTabbedPane.BOTTOM);
  private final List<WSEditorListener> listeners = new ArrayList<>();
  private final TextPage textPage;
  private final AuthorPage authorPage;
  private final WSEditor editor = HostObjects.implement(this, WSEditor.class);
  private boolean modified;

  /**
   * @param workspace The workspace.
   * @param location  The file's location.
   * @param content   The file's text.
   */
  public DesktopEditor(DesktopWorkspace workspace, URL location, String content) {
    this.workspace = workspace;
    this.location = location;
    this.model = new PlainAuthorDocument(content);
    this.textPage = new TextPage();
    this.authorPage = new AuthorPage();
    pages.addTab(PAGE_TEXT, new JScrollPane(textPage.area));
    pages.addTab(PAGE_AUTHOR, new JScrollPane(authorPage.area));
    pages.addChangeListener(e -> {
      new ArrayList<>(listeners).forEach(WSEditorListener::editorPageChanged);
      workspace.fireEditorEvent(l -> l.editorPageChanged(location));
    });
    model.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        modified = true;
      }
      @Override
      public void removeUpdate(DocumentEvent e) {
        modified = true;
      }
      @Override
      public void changedUpdate(DocumentEvent e) {
        modified = true;
      }
    });
  }

  /**
   * @return The host's editor object.
   */
  public WSEditor getHost() {
    return editor;
  }

  /**
   * @return The component holding the pages.
   */
  public JTabbedPane getPages() {
    return pages;
  }

  /**
   * @return The text page.
   */
  public TextPage getTextPage() {
    return textPage;
  }

  /**
   * @return The author page.
   */
  public AuthorPage getAuthorPage() {
    return authorPage;
  }

  /**
   * Shows the page with the given ID.
   */
  public void changePage(String pageID) {
    pages.setSelectedIndex(PAGE_AUTHOR.equals(pageID) ? 1 : 0);
  }

  /**
   * Writes the text to the file and tells the listeners.
   */
  public void save() throws IOException, URISyntaxException {
    Files.writeString(new File(location.toURI()).toPath(), model.getText(), StandardCharsets.UTF_8);
    modified = false;
    new ArrayList<>(listeners).forEach(l -> l.editorSaved(0));
  }

  // The host's editor.

  public URL getEditorLocation() {
    return location;
  }

  public String getContentType() {
    return location.getPath().endsWith(".json") ? "application/json" : "text/xml";
  }

  public Reader createContentReader() {
    return new StringReader(model.getText());
  }

  public InputStream createContentInputStream() {
    return new ByteArrayInputStream(model.getText().getBytes(StandardCharsets.UTF_8));
  }

  public WSEditorPage getCurrentPage() {
    return pages.getSelectedIndex() == 1 ? authorPage.host : textPage.host;
  }

  public String getCurrentPageID() {
    return pages.getSelectedIndex() == 1 ? PAGE_AUTHOR : PAGE_TEXT;
  }

  public Object getDocumentTypeInformation() {
    return null;
  }

  public void reloadContent(Reader reader, boolean discardUndoableEdits) throws IOException {
    StringBuilder text = new StringBuilder();
    char[] buffer = new char[8192];
    for (int read; (read = reader.read(buffer)) != -1;) {
      text.append(buffer, 0, read);
    }
    textPage.area.setText(text.toString());
  }

  public void setModified(boolean modified) {
    this.modified = modified;
  }

  public boolean isModified() {
    return modified;
  }

  public void addEditorListener(WSEditorListener listener) {
    listeners.add(listener);
  }

  public void removeEditorListener(WSEditorListener listener) {
    listeners.remove(listener);
  }

  public Object getComponent() {
    return pages;
  }

  /**
   * What both pages answer: the selection and caret of their text area over the document.
   */
  public abstract class Page {
    protected final JTextArea area = new JTextArea(model.getDocument());
    private final String pageID;
    private String readOnlyReason;

    Page(String pageID) {
      this.pageID = pageID;
      area.addMouseListener(new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
          showPopup(e);
        }
        @Override
        public void mouseReleased(MouseEvent e) {
          showPopup(e);
        }
      });
    }

    private void showPopup(MouseEvent e) {
      if (e.isPopupTrigger()) {
        JPopupMenu popup = createContextMenu();
        popup.show(area, e.getX(), e.getY());
      }
    }

    /**
     * @return The context menu: the host's edit actions, then what the plugins contribute.
     */
    public JPopupMenu createContextMenu() {
      JPopupMenu popup = new JPopupMenu();
      popup.add(new DefaultEditorKit.CutAction()).setText("Cut");
      popup.add(new DefaultEditorKit.CopyAction()).setText("Copy");
      popup.add(new DefaultEditorKit.PasteAction()).setText("Paste");
      for (MenusAndToolbarsContributorCustomizer customizer : workspace.getPopupCustomizers()) {
        customize(customizer, popup);
      }
      return popup;
    }

    abstract void customize(MenusAndToolbarsContributorCustomizer customizer, JPopupMenu popup);

    /**
     * @return The page's text area.
     */
    public JTextArea getTextArea() {
      return area;
    }

    public WSEditor getParentEditor() {
      return editor;
    }

    public boolean isEditable() {
      return area.isEditable();
    }

    public void setEditable(boolean editable) {
      area.setEditable(editable);
    }

    public void setReadOnly(String reason) {
      readOnlyReason = reason;
      area.setEditable(reason == null);
    }

    public int getCaretOffset() {
      return area.getCaretPosition();
    }

    public int getSelectionStart() {
      return area.getSelectionStart();
    }

    public int getSelectionEnd() {
      return area.getSelectionEnd();
    }

    public boolean hasSelection() {
      return area.getSelectionStart() != area.getSelectionEnd();
    }

    public String getSelectedText() {
      String selected = area.getSelectedText();
      return selected == null ? "" : selected;
    }

    public void select(int start, int end) {
      area.select(start, end);
    }

    public void setCaretPosition(int offset) {
      area.setCaretPosition(offset);
    }

    public void scrollCaretToVisible() {
      try {
        Rectangle r = area.modelToView2D(area.getCaretPosition()).getBounds();
        area.scrollRectToVisible(r);
      } catch (BadLocationException e) {
        // The caret is always inside the document.
      }
    }

    public ro.sync.exml.view.graphics.Rectangle modelToViewRectangle(int offset) {
      try {
        Rectangle r = area.modelToView2D(offset).getBounds();
        return new ro.sync.exml.view.graphics.Rectangle(r.x, r.y, r.width, r.height);
      } catch (BadLocationException e) {
        return null;
      }
    }

    public Anchor createAnchor(int offset) throws BadLocationException {
      Position position = model.getDocument().createPosition(offset);
      return position::getOffset;
    }

    public int getOffsetForAnchor(Anchor anchor) {
      return anchor.getOffset();
    }

    /**
     * @return The reason the page was made read-only, or null.
     */
    public String getReadOnlyReason() {
      return readOnlyReason;
    }

    @Override
    public String toString() {
      return pageID + " page of " + location;
    }
  }

  /**
   * The text page: a JTextArea holding the file.
   */
  public class TextPage extends Page {
    private final WSTextEditorPage host = HostObjects.implement(this, WSTextEditorPage.class);

    TextPage() {
      super(PAGE_TEXT);
    }

    @Override
    void customize(MenusAndToolbarsContributorCustomizer customizer, JPopupMenu popup) {
      customizer.customizeTextPopUpMenu(popup, host);
    }

    /**
     * @return The host's text page object.
     */
    public WSTextEditorPage getHost() {
      return host;
    }

    public Object getTextComponent() {
      return area;
    }

    public Document getDocument() {
      return model.getDocument();
    }

    public int getOffsetOfLineStart(int line) throws BadLocationException {
      return area.getLineStartOffset(line - 1);
    }

    public void beginCompoundUndoableEdit() {
      // The stand-in keeps no undo history.
    }

    public void endCompoundUndoableEdit() {
      // The stand-in keeps no undo history.
    }
  }

  /**
   * The author page on the plain document model: offsets are offsets into the text.
   */
  public class AuthorPage extends Page {
    private final WSAuthorEditorPage host = HostObjects.implement(this, WSAuthorEditorPage.class, WSAuthorEditorPageBase.class);
    private final AuthorAccess authorAccess = HostObjects.implement(this, AuthorAccess.class);
    private final List<AuthorCaretListener> caretListeners = new ArrayList<>();

    AuthorPage() {
      super(PAGE_AUTHOR);
      area.setLineWrap(true);
      area.addCaretListener(e -> new ArrayList<>(caretListeners).forEach(l -> l.caretMoved(new AuthorCaretEvent(e.getDot()))));
    }

    @Override
    void customize(MenusAndToolbarsContributorCustomizer customizer, JPopupMenu popup) {
      customizer.customizeAuthorPopUpMenu(popup, authorAccess);
    }

    /**
     * @return The host's author page object.
     */
    public WSAuthorEditorPage getHost() {
      return host;
    }

    public AuthorAccess getAuthorAccess() {
      return authorAccess;
    }

    public AuthorDocumentController getDocumentController() {
      return model.getController();
    }

    public AuthorEditorAccess getEditorAccess() {
      return HostObjects.implement(this, AuthorEditorAccess.class);
    }

    public AuthorWorkspaceAccess getWorkspaceAccess() {
      return HostObjects.implement(workspace, AuthorWorkspaceAccess.class, WorkspaceUtilities.class);
    }

    public URL getEditorLocation() {
      return location;
    }

    public Object getAuthorComponent() {
      return area;
    }

    public boolean isModified() {
      return modified;
    }

    public void setModified(boolean modified) {
      DesktopEditor.this.modified = modified;
    }

    public Reader createContentReader() {
      return DesktopEditor.this.createContentReader();
    }

    public AuthorSelectionModel getAuthorSelectionModel() {
      return HostObjects.implement(this, AuthorSelectionModel.class);
    }

    public ContentInterval getSelectionInterval() {
      return new ContentInterval(getSelectionStart(), getSelectionEnd());
    }

    public List<ContentInterval> getSelectionIntervals() {
      return List.of(getSelectionInterval());
    }

    public void setSelection(int startOffset, int endOffset) {
      select(startOffset, endOffset);
    }

    public int getSelectionInterpretationMode() {
      return 0;
    }

    public int getBalancedSelectionStart() {
      return getSelectionStart();
    }

    public int getBalancedSelectionEnd() {
      return getSelectionEnd();
    }

    public int[] getBalancedSelection(int startOffset, int endOffset) {
      return new int[] {startOffset, endOffset};
    }

    /**
     * @return The element the selection covers exactly, or null.
     */
    public AuthorNode getFullySelectedNode() {
      if (!hasSelection()) {
        return null;
      }
      AuthorNode node = model.getCommonParentNode(null, getSelectionStart(), getSelectionEnd() - 1);
      return node != null && node.getStartOffset() == getSelectionStart() && node.getEndOffset() == getSelectionEnd() - 1 ? node : null;
    }

    public Object getStyles(AuthorNode node) {
      return null;
    }

    public void addAuthorCaretListener(AuthorCaretListener listener) {
      caretListeners.add(listener);
    }

    public void removeAuthorCaretListener(AuthorCaretListener listener) {
      caretListeners.remove(listener);
    }

    public void scrollToRectangle(ro.sync.exml.view.graphics.Rectangle rectangle) {
      area.scrollRectToVisible(new Rectangle(rectangle.x, rectangle.y, rectangle.width, rectangle.height));
    }
  }
}
