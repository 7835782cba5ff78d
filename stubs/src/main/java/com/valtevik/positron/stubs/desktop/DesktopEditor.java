/* Part of the desktop host stand-in: an editor of the host's main editing area, with a text page (a JTextArea
   holding the file) and an author page on the plain document model, both over the same text. */
package com.valtevik.positron.stubs.desktop;

import com.valtevik.positron.stubs.web.HostObjects;
import com.valtevik.positron.stubs.web.PlainAuthorDocument;

import java.awt.Rectangle;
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
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

import ro.sync.ecss.extensions.api.AuthorAccess;
import ro.sync.ecss.extensions.api.AuthorCaretEvent;
import ro.sync.ecss.extensions.api.AuthorCaretListener;
import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.ecss.extensions.api.AuthorSelectionModel;
import ro.sync.ecss.extensions.api.ContentInterval;
import ro.sync.ecss.extensions.api.access.AuthorEditorAccess;
import ro.sync.ecss.extensions.api.access.AuthorWorkspaceAccess;
import ro.sync.ecss.extensions.api.highlights.AuthorPersistentHighlight;
import ro.sync.ecss.extensions.api.node.AuthorNode;
import ro.sync.exml.editor.quickassist.IQuickAssistProposal;
import ro.sync.exml.editor.quickassist.SimpleQuickAssistProcessor;
import ro.sync.exml.editor.xmleditor.operations.context.RelativeInsertPosition;
import ro.sync.exml.workspace.api.WorkspaceUtilities;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.editor.page.Anchor;
import ro.sync.exml.workspace.api.editor.page.WSEditorPage;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPageBase;
import ro.sync.exml.workspace.api.editor.page.text.WSTextEditorPage;
import ro.sync.exml.workspace.api.editor.page.text.xml.TextDocumentController;
import ro.sync.exml.workspace.api.editor.page.text.xml.TextOperationException;
import ro.sync.exml.workspace.api.editor.page.text.xml.WSXMLTextEditorPage;
import ro.sync.exml.workspace.api.editor.page.text.xml.WSXMLTextNodeRange;
import ro.sync.exml.workspace.api.editor.page.text.xml.XPathException;
import ro.sync.exml.workspace.api.listeners.WSEditorListener;
import ro.sync.exml.workspace.api.standalone.actions.MenusAndToolbarsContributorCustomizer;

/**
 * One opened file. Saving writes the text back to the file.
 */
public class DesktopEditor {

  /** The page IDs, as the host names them. */
  public static final String PAGE_TEXT = "Text";
  public static final String PAGE_AUTHOR = "Author";

  /** The XPath evaluation of the text pages of XML files. */
  private static final Processor SAXON = new Processor(false);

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
    model.setLocation(location);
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
    // Every file not ending in .json is reported as text/xml here, whereas the host detects the
    // content type of each file, so other types such as CSS or plain text still count as XML in
    // this stub.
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
    // Always null in this stub; the host gives the editor's document type (framework) information
    // when the document matches one, and null only when none is associated.
    return null;
  }

  public void reloadContent(Reader reader, boolean discardUndoableEdits) throws IOException {
    StringBuilder text = new StringBuilder();
    char[] buffer = new char[8192];
    for (int read; (read = reader.read(buffer)) != -1;) {
      text.append(buffer, 0, read);
    }
    // The discardUndoableEdits argument is ignored in this stub, which keeps no undo history; the
    // host clears its undo history when the argument is true. Setting the text here also fires the
    // document listener, so the editor becomes modified.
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
   * The host's quick assist on the pages, which the plugins reach by name.
   */
  public interface QuickAssistHost {
    void addQuickAssistProcessor(SimpleQuickAssistProcessor processor);

    void removeQuickAssistProcessor(SimpleQuickAssistProcessor processor);
  }

  /**
   * What both pages answer: the selection and caret of their text area over the document.
   */
  public abstract class Page {
    protected final JTextArea area = new JTextArea(model.getDocument());
    private final String pageID;
    private String readOnlyReason;
    private final List<SimpleQuickAssistProcessor> quickAssistProcessors = new ArrayList<>();

    Page(String pageID) {
      this.pageID = pageID;
      area.getInputMap().put(KeyStroke.getKeyStroke("alt 1"), "quickAssist");
      area.getActionMap().put("quickAssist", new AbstractAction() {
        @Override
        public void actionPerformed(java.awt.event.ActionEvent e) {
          ro.sync.exml.view.graphics.Rectangle caret = modelToViewRectangle(getCaretOffset());
          createQuickAssistMenu().show(area, caret.x, caret.y + caret.height);
        }
      });
      DesktopWindow.onPopupTrigger(area, e -> createContextMenu().show(area, e.getX(), e.getY()));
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

    public void addQuickAssistProcessor(SimpleQuickAssistProcessor processor) {
      quickAssistProcessors.add(processor);
    }

    public void removeQuickAssistProcessor(SimpleQuickAssistProcessor processor) {
      quickAssistProcessors.remove(processor);
    }

    /**
     * @return The quick assist menu (Alt+1) at the caret: the proposals of the processors that can assist there,
     *         under the name of their group.
     */
    public JPopupMenu createQuickAssistMenu() {
      JPopupMenu menu = new JPopupMenu();
      int offset = getCaretOffset();
      String group = null;
      for (SimpleQuickAssistProcessor processor : new ArrayList<>(quickAssistProcessors)) {
        if (processor.canAssist(offset)) {
          for (IQuickAssistProposal proposal : processor.computeQuickAssistProposals(offset)) {
            if (proposal.getParentGroup() != null && !proposal.getParentGroup().getName().equals(group)) {
              group = proposal.getParentGroup().getName();
              menu.add(group).setEnabled(false);
            }
            JMenuItem item = menu.add(proposal.getRenderString());
            item.setToolTipText(proposal.getDocumentation());
            item.addActionListener(e -> proposal.apply());
          }
        }
      }
      return menu;
    }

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
     * @return The start and end offsets of the problem's range (lines and columns from 1, end column included).
     */
    public int[] getStartEndOffsets(ro.sync.document.DocumentPositionedInfo dpi) throws BadLocationException {
      return new int[] {area.getLineStartOffset(dpi.getLine() - 1) + dpi.getColumn() - 1,
          area.getLineStartOffset(dpi.getEndLine() - 1) + dpi.getEndColumn()};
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
   * The text page: a JTextArea holding the file. That of an XML file evaluates XPath over the text, from the element
   * at the caret.
   */
  public class TextPage extends Page {
    private final WSTextEditorPage host = HostObjects.implement(this,
        "text/xml".equals(getContentType()) ? WSXMLTextEditorPage.class : WSTextEditorPage.class, QuickAssistHost.class);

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

    /**
     * @return The ranges of the matched elements: lines and columns from 1, the end just after the element.
     */
    public WSXMLTextNodeRange[] findElementsByXPath(String xpathExpression) throws XPathException {
      List<WSXMLTextNodeRange> ranges = new ArrayList<>();
      Element lines = model.getDocument().getDefaultRootElement();
      for (int[] element : findElements(xpathExpression)) {
        int startLine = lines.getElementIndex(element[0]);
        int endLine = lines.getElementIndex(element[2]);
        int[] range = {startLine + 1, element[0] - lines.getElement(startLine).getStartOffset() + 1, endLine + 1,
            element[2] - lines.getElement(endLine).getStartOffset() + 1};
        ranges.add(new WSXMLTextNodeRange() {
          @Override
          public int getStartLine() {
            return range[0];
          }
          @Override
          public int getStartColumn() {
            return range[1];
          }
          @Override
          public int getEndLine() {
            return range[2];
          }
          @Override
          public int getEndColumn() {
            return range[3];
          }
        });
      }
      return ranges.toArray(new WSXMLTextNodeRange[0]);
    }

    /**
     * @return The result's items: atomic values as Java values, nodes as their XML.
     */
    public Object[] evaluateXPath(String xpathExpression) throws XPathException {
      return evaluate(xpathExpression, new HashMap<>()).stream()
          .map(item -> item.isAtomicValue() ? ((XdmAtomicValue) item).getValue() : item.toString()).toArray();
    }

    public TextDocumentController getDocumentController() {
      return HostObjects.implement(this, TextDocumentController.class);
    }

    /**
     * Inserts the fragment at the offset and puts the caret after it.
     */
    public void insertXMLFragment(String xmlFragment, int offset) throws BadLocationException {
      model.getDocument().insertString(offset, xmlFragment, null);
      area.setCaretPosition(offset + xmlFragment.length());
    }

    /**
     * Inserts the fragment relative to the first element that the XPath matches.
     */
    public void insertXMLFragment(String xmlFragment, String xpathLocation, RelativeInsertPosition relativePosition)
        throws TextOperationException, XPathException {
      List<int[]> found = findElements(xpathLocation);
      if (found.isEmpty()) {
        throw new TextOperationException("No element matches " + xpathLocation);
      }
      int[] element = found.get(0);
      try {
        if (relativePosition == RelativeInsertPosition.INSERT_LOCATION_BEFORE) {
          insertXMLFragment(xmlFragment, element[0]);
        } else if (relativePosition == RelativeInsertPosition.INSERT_LOCATION_AFTER) {
          insertXMLFragment(xmlFragment, element[2]);
        } else if (element[1] == element[2]) {
          // An empty element written as <x/> is opened to hold the fragment.
          String name = model.getText().substring(element[0] + 1).split("[\\s/>]", 2)[0];
          model.getDocument().remove(element[2] - 2, 2);
          insertXMLFragment(">" + xmlFragment + "</" + name + ">", element[2] - 2);
        } else {
          insertXMLFragment(xmlFragment, relativePosition == RelativeInsertPosition.INSERT_LOCATION_AS_FIRST_CHILD
              ? element[1] : model.getText().lastIndexOf("</", element[2]));
        }
      } catch (BadLocationException e) {
        throw new TextOperationException(e.getMessage());
      }
    }

    /**
     * @return The elements that the XPath matches, as {start, end of the start tag, end} offsets (end excluded).
     */
    private List<int[]> findElements(String xpathExpression) throws XPathException {
      Map<XdmItem, int[]> elements = new HashMap<>();
      List<int[]> found = new ArrayList<>();
      for (XdmItem item : evaluate(xpathExpression, elements)) {
        if (elements.containsKey(item)) {
          found.add(elements.get(item));
        }
      }
      return found;
    }

    /**
     * Parses the text, keeping the offsets of each element, and evaluates the XPath from the innermost element that
     * holds the caret (the document when none does).
     *
     * @param elements Receives each element with its {start, end of the start tag, end} offsets.
     */
    private XdmValue evaluate(String xpathExpression, Map<XdmItem, int[]> elements) throws XPathException {
      String text = model.getText();
      Element lines = model.getDocument().getDefaultRootElement();
      List<int[]> ranges = new ArrayList<>();
      try {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XMLReader parser = factory.newSAXParser().getXMLReader();
        // The host resolves DTDs through its catalogs; here an external DTD is not read.
        parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        XMLFilterImpl offsets = new XMLFilterImpl(parser) {
          private final Deque<int[]> open = new ArrayDeque<>();
          private Locator locator;

          @Override
          public void setDocumentLocator(Locator locator) {
            this.locator = locator;
            super.setDocumentLocator(locator);
          }

          @Override
          public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            int tagEnd = offset();
            open.push(new int[] {text.lastIndexOf('<', tagEnd - 1), tagEnd, tagEnd});
            ranges.add(open.peek());
            super.startElement(uri, localName, qName, atts);
          }

          @Override
          public void endElement(String uri, String localName, String qName) throws SAXException {
            open.pop()[2] = offset();
            super.endElement(uri, localName, qName);
          }

          private int offset() {
            return lines.getElement(locator.getLineNumber() - 1).getStartOffset() + locator.getColumnNumber() - 1;
          }
        };
        XdmNode document = SAXON.newDocumentBuilder().build(new SAXSource(offsets, new InputSource(new StringReader(text))));
        XPathCompiler compiler = SAXON.newXPathCompiler();
        XdmValue all = compiler.evaluate("//*", document);
        XdmItem context = document;
        for (int i = 0; i < ranges.size(); i++) {
          elements.put(all.itemAt(i), ranges.get(i));
          if (ranges.get(i)[0] < getCaretOffset() && getCaretOffset() < ranges.get(i)[2]) {
            context = all.itemAt(i);
          }
        }
        return compiler.evaluate(xpathExpression, context);
      } catch (SaxonApiException | SAXException | ParserConfigurationException e) {
        throw new XPathException(e.getMessage());
      }
    }
  }

  /**
   * A highlight of the author page: the text area's highlight and the data the plugin gave it.
   */
  private static final class PageHighlight implements ro.sync.ecss.extensions.api.highlights.Highlight {
    private final Object tag;
    private final Object additionalData;

    PageHighlight(Object tag, Object additionalData) {
      this.tag = tag;
      this.additionalData = additionalData;
    }

    @Override
    public Object getAdditionalData() {
      return additionalData;
    }
  }

  /**
   * The author page on the plain document model: offsets are offsets into the text.
   */
  public class AuthorPage extends Page {
    private final WSAuthorEditorPage host = HostObjects.implement(this, WSAuthorEditorPage.class, WSAuthorEditorPageBase.class,
        QuickAssistHost.class);
    private final AuthorAccess authorAccess = HostObjects.implement(this, AuthorAccess.class);
    private final DesktopReview review = new DesktopReview(area, authorAccess);
    private final List<PageHighlight> highlights = new ArrayList<>();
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
     * @return The context menu, with the host's "Add Comment..." and the callout actions of the comments at the caret.
     */
    @Override
    public JPopupMenu createContextMenu() {
      JPopupMenu popup = super.createContextMenu();
      popup.addSeparator();
      popup.add(new AbstractAction("Add Comment...") {
        @Override
        public void actionPerformed(java.awt.event.ActionEvent e) {
          String text = JOptionPane.showInputDialog(area, "Comment:");
          if (text != null && hasSelection()) {
            try {
              review.addComment(getSelectionStart(), getSelectionEnd() - 1, text);
            } catch (BadLocationException ex) {
              // The selection is always inside the document.
            }
          }
        }
      });
      for (AuthorPersistentHighlight comment : review.getCommentsAt(getCaretOffset())) {
        popup.addSeparator();
        review.getCalloutActions(comment).forEach(a -> {
          if (a == null) {
            popup.addSeparator();
          } else {
            popup.add(a);
          }
        });
      }
      return popup;
    }

    /**
     * @return The review of this page.
     */
    public DesktopReview getReview() {
      return review;
    }

    public ro.sync.ecss.extensions.api.AuthorReviewController getReviewController() {
      return review.getHost();
    }

    public ro.sync.ecss.extensions.api.highlights.AuthorHighlighter getHighlighter() {
      return HostObjects.implement(this, ro.sync.ecss.extensions.api.highlights.AuthorHighlighter.class);
    }

    /**
     * Highlights the content from start to end (inclusive), painted in the painter's background color.
     */
    public ro.sync.ecss.extensions.api.highlights.Highlight addHighlight(int startOffset, int endOffset,
        ro.sync.ecss.extensions.api.highlights.ColorHighlightPainter painter, java.util.Map<String, String> additionalData)
        throws BadLocationException {
      ro.sync.exml.view.graphics.Color c = painter == null ? null : painter.getBgColor();
      Object tag = area.getHighlighter().addHighlight(startOffset, endOffset + 1, new javax.swing.text.DefaultHighlighter.DefaultHighlightPainter(
          c == null ? java.awt.Color.YELLOW : new java.awt.Color(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha())));
      PageHighlight highlight = new PageHighlight(tag, additionalData);
      highlights.add(highlight);
      return highlight;
    }

    public void removeHighlight(ro.sync.ecss.extensions.api.highlights.Highlight highlight) {
      if (highlights.remove(highlight)) {
        area.getHighlighter().removeHighlight(((PageHighlight) highlight).tag);
      }
    }

    public ro.sync.ecss.extensions.api.highlights.Highlight[] getHighlights() {
      return highlights.toArray(new ro.sync.ecss.extensions.api.highlights.Highlight[0]);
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
      // Only the single Swing selection is returned in this stub, whereas the host's author page
      // can hold several selection intervals at once and lists each of them.
      return List.of(getSelectionInterval());
    }

    public void setSelection(int startOffset, int endOffset) {
      select(startOffset, endOffset);
    }

    public int getSelectionInterpretationMode() {
      return 0;
    }

    /**
     * The raw selection start is returned in this stub; the host widens the selection to whole
     * nodes when it balances it, so a selection that starts inside an element can start earlier
     * there.
     */
    public int getBalancedSelectionStart() {
      return getSelectionStart();
    }

    public int getBalancedSelectionEnd() {
      return getSelectionEnd();
    }

    /**
     * The offsets come back unchanged in this stub, whereas the host adjusts them so that the
     * interval covers whole nodes.
     */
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

    public ro.sync.ecss.css.Styles getStyles(AuthorNode node) {
      return model.getStyles(node);
    }

    /**
     * No CSS, so no pseudo-elements.
     */
    public java.util.Map<ro.sync.exml.workspace.api.editor.page.author.PseudoElementDescriptor, ro.sync.ecss.css.Styles>
        getPseudoElementStyles(ro.sync.ecss.extensions.api.node.AuthorParentNode node) {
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
