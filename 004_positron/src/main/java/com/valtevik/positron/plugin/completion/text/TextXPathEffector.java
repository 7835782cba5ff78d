package com.valtevik.positron.plugin.completion.text;

import com.valtevik.positron.core.interactions.textpage.NodeOffset;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.BadLocationException;

import ro.sync.exml.workspace.api.editor.page.text.WSTextEditorPage;
import ro.sync.exml.workspace.api.editor.page.text.xml.WSXMLTextEditorPage;
import ro.sync.exml.workspace.api.editor.page.text.xml.WSXMLTextNodeRange;
import ro.sync.exml.workspace.api.editor.page.text.xml.XPathException;

/**
 * Utility class for finding some content based on XPaths.
 */
public class TextXPathEffector {

  /**
   * The text editor page.
   */
  private WSTextEditorPage textEditorPage;
  
  /**
   * Evaluate the given XPath expression and obtain the document offsets of all
   * matching nodes.
   * 
   * @param xpathExpression XPath expression.
   * @return a list of start/end offset pairs corresponding to matching nodes
   * 
   * @throws BadLocationException
   * @throws XPathException
   */
  List<NodeOffset> findNodeOffsetsByXPath(String xpathExpression) throws BadLocationException, XPathException {
    // Only XML text pages can evaluate XPath. Any other page gives an empty list rather than an
    // error.
    List<NodeOffset> offsets = new ArrayList<>();
    if (textEditorPage instanceof WSXMLTextEditorPage) {
      WSXMLTextEditorPage wsxmlTextEditorPage = (WSXMLTextEditorPage) textEditorPage;
      WSXMLTextNodeRange[] findElementsByXPath = wsxmlTextEditorPage.findElementsByXPath(xpathExpression);
      for (WSXMLTextNodeRange range : findElementsByXPath) {
        // Columns are 1-based, hence the minus one. For example, a line starting at offset 120
        // with column 5 gives offset 124.
        int start = wsxmlTextEditorPage.getOffsetOfLineStart(range.getStartLine()) + range.getStartColumn() - 1;
        // The end offset is computed the same way, from the end line and end column.
        int end = wsxmlTextEditorPage.getOffsetOfLineStart(range.getEndLine()) + range.getEndColumn() - 1;
        offsets.add(new NodeOffset(start, end));
      }
    }
    return offsets;
  }

  /**
   * Evaluates an XPath expression in the context of the current document.
   * 
   * @param xpath
   *          XPath expression.
   * @return An array of results, empty if the page is not an XML text page.
   * @throws BadLocationException
   * @throws XPathException
   */
  Object[] evaluateXPath(String xpath) throws BadLocationException, XPathException {
    // As with node offsets, pages that are not XML text pages return an empty array instead of
    // evaluating.
    if (textEditorPage instanceof WSXMLTextEditorPage) {
      WSXMLTextEditorPage wsxmlTextEditorPage = (WSXMLTextEditorPage) textEditorPage;
      return wsxmlTextEditorPage.evaluateXPath(xpath);
    }
    return new Object[0];
  }

  /**
   * Constructor.
   * 
   * @param textEditorPage     The text editor page.
   */
  public TextXPathEffector(WSTextEditorPage textEditorPage) {
    super();
    this.textEditorPage = textEditorPage;
  }


}
