/* Part of the web host stand-in: the plain document model over the XML text that stands in for the host's author document controller. */
package com.valtevik.positron.stubs.web;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;
import javax.swing.text.Position;
import javax.swing.text.Segment;

import ro.sync.ecss.css.Styles;
import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.ecss.extensions.api.AuthorOperationException;
import ro.sync.ecss.extensions.api.node.AuthorDocument;
import ro.sync.ecss.extensions.api.node.AuthorDocumentFragment;
import ro.sync.ecss.extensions.api.node.AuthorElement;
import ro.sync.ecss.extensions.api.node.AuthorNode;
import ro.sync.ecss.extensions.api.node.AuthorParentNode;
import ro.sync.ecss.extensions.api.content.TextContentIterator;
import ro.sync.ecss.extensions.api.content.TextContext;
import ro.sync.ecss.extensions.api.schemaaware.SchemaAwareHandlerResult;

/**
 * The document as XML text. Offsets are offsets into the text, end offsets are inclusive as in the
 * host API, positions move with edits, fragments are inserted as text and the nodes are the
 * elements found in the current text.
 */
public class PlainAuthorDocument {

  /** Tags, comments, processing instructions, CDATA sections and the DOCTYPE. */
  private static final Pattern MARKUP = Pattern.compile(
      "<!--.*?-->|<\\?.*?\\?>|<!\\[CDATA\\[.*?]]>|<!DOCTYPE[^>]*>|<(/?)([\\w:.-]+)((?:[^>\"']|\"[^\"]*\"|'[^']*')*?)(/?)>", Pattern.DOTALL);
  private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:.-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')");

  private final PlainDocument text = new PlainDocument();
  private final AuthorDocumentController controller;
  private java.net.URL location;
  private String compoundEditStart;
  private int compoundEditDepth;

  /**
   * @param content The XML text.
   */
  public PlainAuthorDocument(String content) {
    insertText(0, content);
    controller = HostObjects.implement(this, AuthorDocumentController.class);
  }

  /**
   * There is no CSS here: an element with text beside it in its parent (mixed content) is inline, any other a block.
   */
  public Styles getStyles(AuthorNode node) {
    String ownText = "";
    try {
      if (node.getParent() instanceof AuthorParentNode) {
        ownText = node.getParent().getTextContent();
        for (AuthorNode sibling : ((AuthorParentNode) node.getParent()).getContentNodes()) {
          ownText = ownText.replace(sibling.getTextContent(), "");
        }
      }
    } catch (BadLocationException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
    return new Styles(ownText.isBlank() ? "block" : "inline", null, null, false, null);
  }

  /**
   * Sets the document's location, the base URL of its nodes.
   */
  public void setLocation(java.net.URL location) {
    this.location = location;
  }

  /**
   * @return The host controller over this document.
   */
  public AuthorDocumentController getController() {
    return controller;
  }

  /**
   * @return The Swing document holding the text (the desktop host's pages show it).
   */
  public javax.swing.text.Document getDocument() {
    return text;
  }

  /**
   * @return The current text.
   */
  public String getText() {
    try {
      return text.getText(0, text.getLength());
    } catch (BadLocationException e) {
      throw new IllegalStateException(e);
    }
  }

  public Position createPositionInContent(int offset) throws BadLocationException {
    return text.createPosition(offset);
  }

  public void getChars(int offset, int length, Segment segment) throws BadLocationException {
    text.getText(offset, length, segment);
  }

  public void insertText(int offset, String content) {
    try {
      text.insertString(offset, content, null);
    } catch (BadLocationException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  public void insertXMLFragment(String xmlFragment, int offset) throws AuthorOperationException {
    if (offset < 0 || offset > text.getLength()) {
      throw new AuthorOperationException("Offset outside the document: " + offset);
    }
    insertText(offset, xmlFragment);
  }

  public void insertFragment(int offset, AuthorDocumentFragment fragment) {
    insertText(offset, serializeFragmentToXML(fragment));
  }

  /**
   * Inserts the fragment's XML text at the offset: the plain model checks no schema, so the fragment goes where
   * it was asked to.
   */
  public SchemaAwareHandlerResult insertFragmentSchemaAware(int offset, AuthorDocumentFragment fragment)
      throws AuthorOperationException {
    insertXMLFragment(serializeFragmentToXML(fragment), offset);
    return key -> "result.id.handle.insert.fragment.offset".equals(key) ? offset : null;
  }

  public boolean delete(int startOffset, int endOffset) {
    try {
      text.remove(startOffset, endOffset - startOffset + 1);
      return true;
    } catch (BadLocationException e) {
      return false;
    }
  }

  public AuthorDocumentFragment createDocumentFragment(int startOffset, int endOffset) throws BadLocationException {
    return createDocumentFragment(startOffset, endOffset, true);
  }

  public AuthorDocumentFragment createDocumentFragment(int startOffset, int endOffset, boolean copyContent) throws BadLocationException {
    return HostObjects.implement(new Fragment(text.getText(startOffset, endOffset - startOffset + 1)), AuthorDocumentFragment.class);
  }

  public AuthorDocumentFragment createNewDocumentFragmentInContext(String xmlFragment, int offset) {
    return HostObjects.implement(new Fragment(xmlFragment), AuthorDocumentFragment.class);
  }

  public String serializeFragmentToXML(AuthorDocumentFragment fragment) {
    return HostObjects.<Fragment>targetOf(fragment).xml;
  }

  public void beginCompoundEdit() {
    if (compoundEditDepth++ == 0) {
      compoundEditStart = getText();
    }
  }

  public void endCompoundEdit() {
    compoundEditDepth = Math.max(0, compoundEditDepth - 1);
  }

  /**
   * Nothing to restore: the session's selection is held by positions that move with the edits.
   */
  public void markSelection(Position selectionStart, int selectionStartOffset, Position selectionEnd,
      int[][] selectionIntervals, int caretOffset, int selectionInterpretationMode) {
    // The selection stays where the edits moved it.
  }

  public void cancelCompoundEdit() {
    if (compoundEditDepth > 0 && compoundEditStart != null) {
      delete(0, text.getLength() - 1);
      insertText(0, compoundEditStart);
    }
    endCompoundEdit();
  }

  public AuthorDocument getAuthorDocumentNode() {
    return (AuthorDocument) parse().host;
  }

  public AuthorNode getNodeAtOffset(int offset) throws BadLocationException {
    if (offset < 0 || offset > text.getLength()) {
      throw new BadLocationException("Offset outside the document", offset);
    }
    return deepest(parse(), offset, offset).host;
  }

  public AuthorNode getCommonParentNode(AuthorDocument document, int startOffset, int endOffset) {
    return deepest(parse(), startOffset, endOffset).host;
  }

  public List<AuthorNode> getNodesToSelect(int startOffset, int endOffset) {
    List<AuthorNode> nodes = new ArrayList<>();
    collectInside(parse(), startOffset, endOffset, nodes);
    return nodes;
  }

  /**
   * @return The text between the tags of the interval, one run per text node, with the element holding it.
   */
  public TextContentIterator getTextContentIterator(int startOffset, int endOffset) {
    String content = getText();
    Node document = parse();
    List<TextContext> runs = new ArrayList<>();
    Matcher matcher = MARKUP.matcher(content);
    int runStart = 0;
    while (runStart < content.length()) {
      int runEnd = matcher.find() ? matcher.start() : content.length();
      int from = Math.max(runStart, startOffset);
      int to = Math.min(runEnd, endOffset);
      if (from < to) {
        runs.add(new TextContext(content.substring(from, to), deepest(document, from, to - 1).host));
      }
      runStart = runEnd < content.length() ? matcher.end() : runEnd;
    }
    Iterator<TextContext> iterator = runs.iterator();
    return new TextContentIterator() {
      @Override
      public boolean hasNext() {
        return iterator.hasNext();
      }

      @Override
      public TextContext next() {
        return iterator.next();
      }
    };
  }

  private static Node deepest(Node node, int start, int end) {
    for (Node child : node.children) {
      if (child.start <= start && end <= child.end) {
        return deepest(child, start, end);
      }
    }
    return node;
  }

  private static void collectInside(Node node, int start, int end, List<AuthorNode> collector) {
    for (Node child : node.children) {
      if (start <= child.start && child.end <= end) {
        collector.add(child.host);
      } else {
        collectInside(child, start, end, collector);
      }
    }
  }

  /**
   * @return The document node of the elements in the current text.
   */
  private Node parse() {
    String content = getText();
    Node document = new Node(null, "#document", 0, Math.max(0, content.length() - 1), "");
    document.baseURL = location;
    Node current = document;
    Matcher matcher = MARKUP.matcher(content);
    while (matcher.find()) {
      if (matcher.group(2) == null) {
        continue;
      }
      if (!matcher.group(1).isEmpty()) {
        current.end = matcher.end() - 1;
        current = current.parent != null ? current.parent : document;
      } else {
        Node element = new Node(current, matcher.group(2), matcher.start(), matcher.end() - 1, matcher.group(3));
        current.children.add(element);
        if (matcher.group(4).isEmpty()) {
          current = element;
        }
      }
    }
    document.text = content;
    return document;
  }

  /**
   * A fragment of XML text.
   */
  public static class Fragment {
    private final String xml;

    Fragment(String xml) {
      this.xml = xml;
    }

    public int getLength() {
      return xml.length();
    }

    @Override
    public String toString() {
      return xml;
    }
  }

  /**
   * An element, or the document node, of the current text.
   */
  public static class Node {
    private final Node parent;
    private final String name;
    private final int start;
    private int end;
    private final String attributes;
    private final List<Node> children = new ArrayList<>();
    private final AuthorNode host;
    private String text;
    private java.net.URL baseURL;

    Node(Node parent, String name, int start, int end, String attributes) {
      this.parent = parent;
      this.name = name;
      this.start = start;
      this.end = end;
      this.attributes = attributes;
      this.host = HostObjects.implement(this, parent == null ? AuthorDocument.class : AuthorElement.class);
    }

    private Node document() {
      return parent == null ? this : parent.document();
    }

    public String getName() {
      return name;
    }

    public String getDisplayName() {
      return name;
    }

    public java.net.URL getXMLBaseURL() {
      return document().baseURL;
    }

    public int getStartOffset() {
      return start;
    }

    public int getEndOffset() {
      return end;
    }

    public int getLength() {
      return end - start + 1;
    }

    public AuthorNode getParent() {
      return parent == null ? null : parent.host;
    }

    public List<AuthorNode> getContentNodes() {
      List<AuthorNode> nodes = new ArrayList<>();
      children.forEach(child -> nodes.add(child.host));
      return nodes;
    }

    public AuthorElement getRootElement() {
      return children.isEmpty() ? null : (AuthorElement) children.get(0).host;
    }

    public String getTextContent() {
      String content = document().text;
      return content.substring(start, Math.min(content.length(), end + 1)).replaceAll("<[^>]*>", "");
    }

    /**
     * @return The attributes written in the start tag.
     */
    public Map<String, String> getAttributeValues() {
      Map<String, String> values = new LinkedHashMap<>();
      Matcher matcher = ATTRIBUTE.matcher(attributes);
      while (matcher.find()) {
        values.put(matcher.group(1), matcher.group(3) != null ? matcher.group(3) : matcher.group(4));
      }
      return values;
    }

    @Override
    public String toString() {
      return name + "[" + start + "," + end + "]";
    }
  }
}
