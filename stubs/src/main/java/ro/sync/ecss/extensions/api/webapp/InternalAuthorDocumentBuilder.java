/* Stand-in for the web host's API type ro.sync.ecss.extensions.api.webapp.InternalAuthorDocumentBuilder, members called by the plugin only. */
package ro.sync.ecss.extensions.api.webapp;

import com.valtevik.positron.stubs.web.WebEditingSession;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds a document model from XML content, outside any editor.
 */
public class InternalAuthorDocumentBuilder {

  private Reader content;
  private URL systemId;
  private boolean background;

  public InternalAuthorDocumentBuilder setBackground(boolean background) {
    this.background = background;
    return this;
  }

  public InternalAuthorDocumentBuilder setContent(Reader content) {
    this.content = content;
    return this;
  }

  public InternalAuthorDocumentBuilder setSystemId(URL systemId) {
    this.systemId = systemId;
    return this;
  }

  /**
   * @return The model of the content.
   *
   * @throws SAXException when the content is not well-formed XML.
   * @throws IOException  when the content cannot be read.
   */
  public AuthorDocumentModel build() throws SAXException, IOException {
    StringBuilder text = new StringBuilder();
    char[] buffer = new char[8192];
    for (int read; (read = content.read(buffer)) != -1;) {
      text.append(buffer, 0, read);
    }
    InputSource source = new InputSource(new StringReader(text.toString()));
    if (systemId != null) {
      source.setSystemId(systemId.toExternalForm());
    }
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      factory.newSAXParser().parse(source, new DefaultHandler());
    } catch (ParserConfigurationException e) {
      throw new SAXException(e);
    }
    return new WebEditingSession(text.toString(), systemId, null, null).getModel();
  }
}
