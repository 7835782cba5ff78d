/* Part of the web host stand-in: the plain document model over the XML text that stands in for the host's author document controller. */
package com.valtevik.positron.stubs.web;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;
import javax.swing.text.Position;
import javax.swing.text.Segment;

import ro.sync.ecss.css.StaticContent;
import ro.sync.ecss.css.Styles;
import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.ecss.extensions.api.AuthorOperationException;
import ro.sync.ecss.extensions.api.node.AuthorDocument;
import ro.sync.ecss.extensions.api.node.AuthorDocumentFragment;
import ro.sync.ecss.extensions.api.node.AuthorElement;
import ro.sync.ecss.extensions.api.node.AuthorNode;
import ro.sync.ecss.extensions.api.content.OffsetInformation;
import ro.sync.ecss.extensions.api.content.TextContentIterator;
import ro.sync.ecss.extensions.api.content.TextContext;
import ro.sync.ecss.extensions.api.schemaaware.SchemaAwareHandlerResult;

/**
 * The document as XML text. Offsets are offsets into the text, end offsets are inclusive as in the
 * host API, positions move with edits, fragments are inserted as text and the nodes are the
 * elements found in the current text. The content's characters are the text without markup: an
 * element's first and last offsets are its start and end sentinels, as in the host.
 */
public class PlainAuthorDocument {

  /** Tags, comments, processing instructions, CDATA sections (whose characters are text) and the DOCTYPE. */
  private static final Pattern MARKUP = Pattern.compile(
      "<!--.*?-->|<\\?.*?\\?>|<!\\[CDATA\\[.*?]]>|<!DOCTYPE[^>]*>|<(/?)([\\w:.-]+)((?:[^>\"']|\"[^\"]*\"|'[^']*')*?)(/?)>", Pattern.DOTALL);
  /** The character and predefined entity references, which the content holds as the characters they stand for. */
  private static final Pattern REFERENCE = Pattern.compile("&(#x\\p{XDigit}+|#\\d+|amp|lt|gt|quot|apos);");
  private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:.-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')");

  private final PlainDocument text = new PlainDocument();
  private final AuthorDocumentController controller;
  private java.net.URL location;
  private String compoundEditStart;
  private int compoundEditDepth;
  private volatile Node parsed;

  /**
   * @param content The XML text.
   */
  public PlainAuthorDocument(String content) {
    insertText(0, content);
    controller = HostObjects.implement(this, AuthorDocumentController.class);
    text.addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        parsed = null;
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        parsed = null;
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        // Attributes only: the text is the same.
      }
    });
  }

  /**
   * There is no CSS here: an element with text beside it in its parent (mixed content) is inline, any other a block.
   */
  public Styles getStyles(AuthorNode node) {
    Node parent = HostObjects.<Node>targetOf(node).parent;
    return new Styles(parent != null && parent.mixed ? "inline" : "block", null, null, false, new StaticContent[0]);
  }

  /**
   * Sets the document's location, the base URL of its nodes.
   */
  public void setLocation(java.net.URL location) {
    this.location = location;
    parsed = null;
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

  /**
   * The host's content is the text without markup, with a '\0' sentinel where a node starts and ends: here each
   * character of markup, and the whitespace between elements that holds no text, reads '\0'.
   */
  public void getChars(int offset, int length, Segment segment) throws BadLocationException {
    char[] content = parse().content;
    if (offset < 0 || length < 0 || offset + length > content.length) {
      throw new BadLocationException("Outside the document", offset);
    }
    // The parse's content is not changed after the parse: the segment shares it, as Swing's documents do.
    segment.array = content;
    segment.offset = offset;
    segment.count = length;
  }

  /**
   * @return 1 on an element's first offset (its start sentinel), 2 on its last (its end sentinel), else 0.
   */
  public OffsetInformation getContentInformationAtOffset(int offset) throws BadLocationException {
    Node node = deepest(parse(), offset, offset);
    int type = node.parent == null ? 0 : offset == node.start ? 1 : offset == node.end ? 2 : 0;
    return new OffsetInformation(type, type == 0 ? null : node.host, getNodeAtOffset(offset));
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

  /**
   * Inserts the fragment "Before", "After", "Inside as first child" or "Inside as last child" of the node.
   */
  public void insertXMLFragment(String xmlFragment, AuthorNode relativeTo, String relativePosition)
      throws AuthorOperationException {
    int start = relativeTo.getStartOffset();
    int end = relativeTo.getEndOffset();
    String content = getText();
    if ("Before".equals(relativePosition)) {
      insertXMLFragment(xmlFragment, start);
    } else if ("After".equals(relativePosition)) {
      insertXMLFragment(xmlFragment, end + 1);
    } else if (content.charAt(end - 1) == '/') {
      // An empty element written as <x/> is opened to hold the fragment.
      delete(end - 1, end - 1);
      insertXMLFragment(xmlFragment + "</" + relativeTo.getName() + ">", end);
    } else {
      insertXMLFragment(xmlFragment, "Inside as first child".equals(relativePosition)
          ? content.indexOf('>', start) + 1 : content.lastIndexOf("</", end));
    }
  }

  /**
   * @return <code>true</code>: the plain model has no read-only parts.
   */
  public boolean isEditable(AuthorNode node) {
    return true;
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
    if (parsed != null) {
      return parsed;
    }
    String content = getText();
    Node document = new Node(null, "#document", 0, Math.max(0, content.length() - 1), "");
    document.baseURL = location;
    document.content = content.toCharArray();
    Node current = document;
    Matcher matcher = MARKUP.matcher(content);
    int textStart = 0;
    while (matcher.find()) {
      current.addText(content, textStart, matcher.start());
      textStart = matcher.end();
      if (content.startsWith("<![CDATA[", matcher.start())) {
        // A CDATA section's characters are text, as in the host's model: only its delimiters are markup.
        Arrays.fill(document.content, matcher.start(), matcher.start() + 9, '\0');
        Arrays.fill(document.content, matcher.end() - 3, matcher.end(), '\0');
        current.mixed |= !content.substring(matcher.start() + 9, matcher.end() - 3).isBlank();
        continue;
      }
      Arrays.fill(document.content, matcher.start(), matcher.end(), '\0');
      if (matcher.group(2) == null) {
        continue;
      }
      if (!matcher.group(1).isEmpty()) {
        current.end = matcher.end() - 1;
        current.dropBlankTextUnlessMixed();
        current = current.parent != null ? current.parent : document;
      } else {
        Node element = new Node(current, matcher.group(2), matcher.start(), matcher.end() - 1, matcher.group(3));
        current.children.add(element);
        if (matcher.group(4).isEmpty()) {
          current = element;
        }
      }
    }
    current.addText(content, textStart, content.length());
    document.dropBlankTextUnlessMixed();
    document.text = content;
    parsed = document;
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
    private char[] content;
    private java.net.URL baseURL;
    private final List<int[]> blankText = new ArrayList<>();
    private boolean mixed;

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

    private void addText(String content, int from, int to) {
      Matcher reference = REFERENCE.matcher(content).region(from, to);
      while (reference.find()) {
        String name = reference.group(1);
        int code = name.startsWith("#x") ? Integer.parseInt(name.substring(2), 16)
            : name.startsWith("#") ? Integer.parseInt(name.substring(1))
            : "&<>\"'".charAt(List.of("amp", "lt", "gt", "quot", "apos").indexOf(name));
        Arrays.fill(document().content, reference.start(), reference.end(), '\0');
        char[] decoded = Character.toChars(code);
        System.arraycopy(decoded, 0, document().content, reference.start(), decoded.length);
      }
      if (content.substring(from, to).isBlank()) {
        blankText.add(new int[] {from, to});
      } else {
        mixed = true;
      }
    }

    /**
     * The whitespace between elements where there is no text (element-only content) is not content.
     */
    private void dropBlankTextUnlessMixed() {
      if (!mixed) {
        blankText.forEach(run -> Arrays.fill(document().content, run[0], run[1], '\0'));
      }
    }

    public int getType() {
      return parent == null ? 2 : AuthorNode.NODE_TYPE_ELEMENT;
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

    public ro.sync.ecss.extensions.api.node.AttrValue getAttribute(String qName) {
      String value = getAttributeValues().get(qName);
      return value == null ? null : new ro.sync.ecss.extensions.api.node.AttrValue(value);
    }

    @Override
    public String toString() {
      return name + "[" + start + "," + end + "]";
    }
  }
}
