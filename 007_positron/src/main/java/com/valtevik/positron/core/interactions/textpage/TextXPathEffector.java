package com.valtevik.positron.core.interactions.textpage;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.BadLocationException;

import ro.sync.exml.workspace.api.editor.page.text.WSTextEditorPage;
import ro.sync.exml.workspace.api.editor.page.text.xml.WSXMLTextEditorPage;
import ro.sync.exml.workspace.api.editor.page.text.xml.WSXMLTextNodeRange;
import ro.sync.exml.workspace.api.editor.page.text.xml.XPathException;

/**
 * Runs XPath queries on a text page. Non-XML pages yield empty results rather than errors.
 */
public class TextXPathEffector {
  
	private WSTextEditorPage textEditorPage;

	/**
	 * Finds the offsets of the elements matched by an XPath.
	 * @param xpathExpression The XPath.
	 * @return The offsets of the matched elements, empty if the page is not an XML page.
	 * 
	 * @throws BadLocationException
	 * @throws XPathException
	 */
  public List<NodeOffset> findNodeOffsetsByXPath(String xpathExpression) throws BadLocationException, XPathException {
    List<NodeOffset> offsets = new ArrayList<NodeOffset>();
    if (textEditorPage instanceof WSXMLTextEditorPage) {
      WSXMLTextEditorPage wsxmlTextEditorPage = (WSXMLTextEditorPage) textEditorPage;
      WSXMLTextNodeRange[] findElementsByXPath = wsxmlTextEditorPage.findElementsByXPath(xpathExpression);
      for (WSXMLTextNodeRange range : findElementsByXPath) {

        // Columns are 1-based, hence the -1. Example: a line starting at offset 120 with column 5
        // gives offset 124. The end offset is derived the same way.
        int start = wsxmlTextEditorPage.getOffsetOfLineStart(range.getStartLine()) + range.getStartColumn() - 1;
        int end = wsxmlTextEditorPage.getOffsetOfLineStart(range.getEndLine()) + range.getEndColumn() - 1;

        offsets.add(new NodeOffset(start, end));
      }
    }
    return offsets;
  }

  /**
   * Evaluate XPath.
   * @param xpathExpression The XPath.
   * @return The XPath results, empty if the page is not an XML page.
   * 
   * @throws BadLocationException
   * @throws XPathException
   */
  public Object[] evaluateXPath(String xpathExpression) throws BadLocationException, XPathException {
    if (textEditorPage instanceof WSXMLTextEditorPage) {
      WSXMLTextEditorPage wsxmlTextEditorPage = (WSXMLTextEditorPage) textEditorPage;
      return wsxmlTextEditorPage.evaluateXPath(xpathExpression);
    }
    // Returned for non-XML pages, so callers never receive null.
    return new Object[0];
  }
	
  public TextXPathEffector(WSTextEditorPage textEditorPage) {
    this.textEditorPage = textEditorPage;
  }
}
