/* Part of the Eclipse host stand-in: an opened file, handed to the plugin 010 as the host's WSEditor, whose text page
   (WSTextEditorPage) is an SWT StyledText; its Swing Document is kept in step with the StyledText both ways. */
package com.valtevik.positron.stubs.eclipse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

import com.valtevik.positron.stubs.web.HostObjects;

import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.editor.page.WSEditorPage;
import ro.sync.exml.workspace.api.editor.page.text.WSTextEditorPage;
import ro.sync.exml.workspace.api.listeners.WSEditorListener;

/**
 * An opened file with its text page.
 */
public class EclipseTextEditor {

  private final URL location;
  private final StyledText text;
  private final PlainDocument document = new PlainDocument();
  private final WSEditor editor = HostObjects.implement(this, WSEditor.class);
  private final WSTextEditorPage page = HostObjects.implement(new Page(), WSTextEditorPage.class);
  private final List<WSEditorListener> listeners = new ArrayList<>();
  private boolean syncing;
  private boolean modified;
  private boolean editable = true;

  /**
   * @param location The file.
   * @param text     The text widget showing it.
   * @param content  The file's text.
   */
  public EclipseTextEditor(URL location, StyledText text, String content) {
    this.location = location;
    this.text = text;
    text.setText(content);
    insert(0, content);
    text.addModifyListener(e -> {
      if (!syncing) {
        syncing = true;
        try {
          document.remove(0, document.getLength());
          document.insertString(0, text.getText(), null);
        } catch (BadLocationException ex) {
          throw new IllegalStateException(ex);
        } finally {
          syncing = false;
        }
        modified = true;
      }
    });
    document.addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        onUi(() -> text.replaceTextRange(e.getOffset(), 0, textOf(e.getOffset(), e.getLength())));
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        onUi(() -> text.replaceTextRange(e.getOffset(), e.getLength(), ""));
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        // Attributes only.
      }
    });
  }

  private void insert(int offset, String content) {
    syncing = true;
    try {
      document.insertString(offset, content, null);
    } catch (BadLocationException e) {
      throw new IllegalStateException(e);
    } finally {
      syncing = false;
    }
  }

  private String textOf(int offset, int length) {
    try {
      return document.getText(offset, length);
    } catch (BadLocationException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Runs the change of the widget on the UI thread, unless it comes from the widget itself.
   */
  private void onUi(Runnable change) {
    if (!syncing) {
      modified = true;
      syncing = true;
      try {
        Display display = text.getDisplay();
        if (display.getThread() == Thread.currentThread()) {
          change.run();
        } else {
          display.syncExec(change);
        }
      } finally {
        syncing = false;
      }
    }
  }

  private <T> T ui(java.util.function.Supplier<T> read) {
    Display display = text.getDisplay();
    if (display.getThread() == Thread.currentThread()) {
      return read.get();
    }
    Object[] result = new Object[1];
    display.syncExec(() -> result[0] = read.get());
    @SuppressWarnings("unchecked")
    T value = (T) result[0];
    return value;
  }

  /**
   * @return The host's editor object.
   */
  public WSEditor getHost() {
    return editor;
  }

  public URL getEditorLocation() {
    return location;
  }

  public String getContentType() {
    String path = location.getPath();
    return path.endsWith(".xml") || path.endsWith(".dita") || path.endsWith(".ditamap") ? "text/xml" : "text/plain";
  }

  /**
   * @return null: the stand-in host detects no document type (framework) for a file.
   */
  public Object getDocumentTypeInformation() {
    return null;
  }

  public WSEditorPage getCurrentPage() {
    return page;
  }

  public String getCurrentPageID() {
    return "Text";
  }

  public Reader createContentReader() {
    return new StringReader(textOf(0, document.getLength()));
  }

  public InputStream createContentInputStream() throws IOException {
    return new ByteArrayInputStream(textOf(0, document.getLength()).getBytes(StandardCharsets.UTF_8));
  }

  /**
   * The discardUndoableEdits flag is ignored here because no undo history is kept. In Oxygen, it
   * decides whether earlier edits can still be undone after the reload.
   */
  public void reloadContent(Reader reader, boolean discardUndoableEdits) throws IOException {
    StringBuilder content = new StringBuilder();
    char[] buffer = new char[8192];
    for (int n; (n = reader.read(buffer)) > 0;) {
      content.append(buffer, 0, n);
    }
    try {
      document.replace(0, document.getLength(), content.toString(), null);
    } catch (BadLocationException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  public boolean isModified() {
    return modified;
  }

  public void setModified(boolean modified) {
    this.modified = modified;
  }

  /**
   * Listeners are only stored. This stub never calls them, unlike Oxygen, which tells its editor
   * listeners about saves and page changes.
   */
  public void addEditorListener(WSEditorListener listener) {
    listeners.add(listener);
  }

  public void removeEditorListener(WSEditorListener listener) {
    listeners.remove(listener);
  }

  public Object getComponent() {
    return text;
  }

  /**
   * The text page.
   */
  public class Page {
    public WSEditor getParentEditor() {
      return editor;
    }

    public Object getTextComponent() {
      return text;
    }

    public Document getDocument() {
      return document;
    }

    public int getCaretOffset() {
      return ui(text::getCaretOffset);
    }

    public int getSelectionStart() {
      return ui(() -> text.getSelection().x);
    }

    public int getSelectionEnd() {
      return ui(() -> text.getSelection().y);
    }

    public boolean hasSelection() {
      Point selection = ui(text::getSelection);
      return selection.x != selection.y;
    }

    public String getSelectedText() {
      return ui(text::getSelectionText);
    }

    public void select(int start, int end) {
      ui(() -> {
        text.setSelection(start, end);
        return null;
      });
    }

    public void setCaretPosition(int offset) {
      ui(() -> {
        text.setCaretOffset(offset);
        return null;
      });
    }

    public void scrollCaretToVisible() {
      ui(() -> {
        text.showSelection();
        return null;
      });
    }

    /**
     * A line past the last one gives a null element here, so the call throws a
     * NullPointerException. A line below 1 throws an array index error. Oxygen throws
     * BadLocationException for a line it does not have.
     */
    public int getOffsetOfLineStart(int line) throws BadLocationException {
      return document.getDefaultRootElement().getElement(line - 1).getStartOffset();
    }

    public void beginCompoundUndoableEdit() {
      // The stand-in keeps no undo history.
    }

    public void endCompoundUndoableEdit() {
      // The stand-in keeps no undo history.
    }

    public boolean isEditable() {
      return editable;
    }

    public void setEditable(boolean editable) {
      EclipseTextEditor.this.editable = editable;
      ui(() -> {
        text.setEditable(editable);
        return null;
      });
    }

    public void setReadOnly(String reason) {
      setEditable(reason == null);
    }
  }
}
