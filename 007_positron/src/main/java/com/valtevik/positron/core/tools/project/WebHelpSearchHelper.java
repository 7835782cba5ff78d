package com.valtevik.positron.core.tools.project;

import com.valtevik.positron.core.util.TextUtils;
import com.valtevik.positron.utilities.AIRequestUtil;
import com.valtevik.positron.utilities.functions.RAGException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.io.IOUtil;

/**
 * We search for most relevant web help pages using the feedback platform search.
 * 
 *
 */
public class WebHelpSearchHelper {
  /**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(WebHelpSearchHelper.class);
  
  /**
   * Stylesheet that will help us transform the web html page into a similar DITA-friendly content.
   */
  private static final String WEBHELP_TO_DITA_XSLT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + 
      "<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"\n" + 
      "    xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"\n" + 
      "    xmlns:math=\"http://www.w3.org/2005/xpath-functions/math\"\n" + 
      "    exclude-result-prefixes=\"xs math\"\n" + 
      "    version=\"2.0\">\n" + 
      "    \n" + 
      "    <xsl:output omit-xml-declaration=\"yes\"/>\n" + 
      "    \n" + 
      "    <xsl:template match=\"node() | @*\">\n" + 
      "        <xsl:copy>\n" + 
      "            <xsl:apply-templates select=\"node() | @*\"/>\n" + 
      "        </xsl:copy>\n" + 
      "    </xsl:template>\n" + 
      "    \n" + 
      "    <xsl:template match=\"*[@class = ('edit-link', 'wh-label-container')]\" priority=\"101\"/>\n" + 
      "    <xsl:template match=\"*[contains(@class, 'author')]\" priority=\"101\"/>\n" + 
      "    \n" + 
      "    <xsl:template match=\"*\" priority=\"100\">\n" + 
      "        <xsl:choose>\n" + 
      "            <xsl:when test=\"matches(@class, '(.*) (.+\\S)title(.*\\S)$')\">\n" + 
      "                <!-- For titles the DITA OT adds an extra class value like '- topic/title title sectiontitle' -->\n" + 
      "                <title>\n" + 
      "                    <xsl:apply-templates select=\"@href\"/>\n" + 
      "                    <xsl:apply-templates select=\"node()\"/>\n" + 
      "                </title>\n" + 
      "            </xsl:when>\n" + 
      "            <xsl:when test=\"matches(@class, '(.*) (.+\\S)note(.*\\S)$')\">\n" + 
      "                <!-- For notes the DITA OT adds an extra class value like '- topic/note note tip note_tip' -->\n" + 
      "                <note>\n" + 
      "                    <xsl:apply-templates select=\"@href\"/>\n" + 
      "                    <xsl:apply-templates select=\"node()\"/>\n" + 
      "                </note>\n" + 
      "            </xsl:when>\n" + 
      "            <xsl:when test=\"contains(@class, 'topic/')\">\n" + 
      "                <xsl:variable name=\"name\">\n" + 
      "                    <xsl:value-of select=\"tokenize(normalize-space(@class), ' ')[last()]\"/>\n" + 
      "                </xsl:variable>\n" + 
      "                <xsl:element name=\"{$name}\">\n" + 
      "                    <xsl:apply-templates select=\"@href\"/>\n" + 
      "                    <xsl:apply-templates select=\"node()\"/>\n" + 
      "                </xsl:element>\n" + 
      "            </xsl:when>\n" + 
      "            <xsl:otherwise>\n" + 
      "                <xsl:apply-templates select=\"node()\"/>\n" + 
      "            </xsl:otherwise>\n" + 
      "        </xsl:choose>\n" + 
      "    </xsl:template>\n" + 
      "</xsl:stylesheet>";
  
  /**
   * Utility class.
   */
  private WebHelpSearchHelper() {
    // Nothing
  }
  
  /**
   * OutputStream creator.
   */
  private static OutputStreamCreator osCreator = new OutputStreamCreator() {
    // By default the connection's own output stream is used. setOsCreator replaces it.
    @Override
    public OutputStream createOutputStream(URLConnection connection) throws IOException {
      return connection.getOutputStream();
    }
  };
  
  /**
   * Compute and return the content of the web help pages related to the given keywords.
   * 
   * @param feedbackToken The feedback token or the full search URL.
   * @param keywords The keywords to search for.
   * 
   * @param limit The maximum number of characters to return.
   * 
   * @return The content with the related topic of the provided token and keywords.
   * @throws RAGException If it fails.
   */
  public static String getRelatedWebHelpContent(String feedbackToken, String keywords, int limit) throws RAGException {
    
    try {
      // A null token sends no request and returns null.
      if (feedbackToken != null) {
        // The token may be a full search URL or a bare token.
        URL url = computeFeedbackURL(feedbackToken);
        URLConnection connection = url.openConnection();
        // Method and headers are set only for HTTP connections. Setting doOutput must happen
        // before the stream is requested, or URLConnection.getOutputStream throws.
        if (connection instanceof HttpURLConnection) {
          HttpURLConnection conn = (HttpURLConnection)connection;
          conn.setRequestMethod("POST");
          conn.setRequestProperty("Content-Type", "application/json; utf-8");
          conn.setRequestProperty("Accept", "application/json");
          // Setup the doInput and doOutput as well because they seem to not be set initially as true.
          conn.setDoOutput(true);
          conn.setDoInput(true);
        }
        
        // Closing the stream ends the request body before the response is read.
        try (OutputStream os = osCreator.createOutputStream(connection)) {
          StringWriter sw = new StringWriter();
          // Serializing through the mapper escapes quotes and backslashes in the keywords. A null
          // value becomes the JSON literal null.
          AIRequestUtil.defaultObjectMapper().writeValue(sw, keywords);
          sw.close();
          String kwJsonValue = sw.toString();
          
          // Use default values for some fields
          String jsonRequest= "{\"searchQuery\":" + kwJsonValue + ",\"currentPage\":1,\"pageSize\":5,\"exactSearch\":false,\"defaultJoinOperator\":\"OR\"}";
          // This asks for the first page of 5 results, with the keywords joined by OR and no exact
          // matching.
          os.write(jsonRequest.getBytes(StandardCharsets.UTF_8));
          
        }
        InputStream is = connection.getInputStream();
        String jsonResponse = IOUtil.readFromStream(false, is, "UTF-8");
        
        @SuppressWarnings("unchecked")
        Map<String, Object> response = AIRequestUtil.defaultObjectMapper().readValue(jsonResponse, Map.class);
  
        @SuppressWarnings("unchecked")
        List<Object> docs = (List<Object>) response.get("documents");
        if (docs != null) {
          StringBuilder responseBuilder = new StringBuilder();
          
          for (Object obj: docs) {
            @SuppressWarnings("unchecked")
            Map<String, Object> document = (Map<String, Object>) obj;
            
            @SuppressWarnings("unchecked")
            Map<String, Object> fields = (Map<String, Object>) document.get("fields");        
            // Each document is expected to hold fields.uri, the page to fetch.
            String uri = (String) fields.get("uri");
            
            responseBuilder.append(readAndFilterContent(uri, limit));
            
            // The check runs after appending, so the total is not trimmed. With a limit of 60000,
            // pages of 40000 and 30000 characters give 70000 before the loop stops.
            if (responseBuilder.length() > limit) {
              break;
            }
          }
          return responseBuilder.toString();
        }
      }
      return null;
    } catch (Throwable ex) {
      throw new RAGException(ex.getMessage(), ex);
    }
  }

  /**
   * Create the URL towards feedback Search API that will give us a set of relevant pages.
   * 
   * @param feedbackToken The token.
   * 
   * @return The feedback URL.
   * 
   * @throws MalformedURLException If the constructed URL is malformed.
   */
  private static URL computeFeedbackURL(String feedbackToken) throws MalformedURLException {
    // If the token parses as a URL, it is used as is. Otherwise it is appended unencoded to the
    // search endpoint, so "abc" becomes "...search?token=abc".
    URL url = null;
    try {
      // The token is a full URL
      url = new URL(feedbackToken);
    } catch (MalformedURLException ex) {            
      // We provide only the token    
      url = new URL("https://feedback.vendor.example/api/html-content/search?token=" + feedbackToken);
    }
    return url;
  }

  /**
   * We extract the <code>&lt;main&gt;</code> content from the web page, and try to convert it to a
   * DITA-friendly content using a XSLT stylesheet.
   * 
   * @param uri   The URL address.
   * @param limit The maximum number of characters.
   * 
   * @return The DITA-friendly content.
   * 
   * @throws IOException When it cannot be read.
   */
  private static String readAndFilterContent(String uri, int limit) throws IOException {
    StringBuilder content = new StringBuilder();
    
    String htmlContent = IOUtil.readURL(new URL(uri), "UTF-8");
    
    // The first "<main" is used. Its start tag ends at the first '>' after it, and the content
    // ends at the first "</main>" after that.
    int mainIndex = htmlContent.indexOf("<main");
    if (mainIndex != -1) {
      int mainStartTagEnd = htmlContent.indexOf('>', mainIndex);
      if (mainStartTagEnd != -1) {
        int mainEnd = htmlContent.indexOf("</main>", mainStartTagEnd);
        if (mainEnd != -1) {
          // For example, "<main id='m'><p>x</p></main>" gives "<p>x</p>".
          String mainContent = htmlContent.substring(mainStartTagEnd+1, mainEnd);
          
          try {
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            // Secure processing is enabled before the stylesheet is compiled.
            transformerFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            
            StreamSource xslt = new StreamSource(new StringReader(WEBHELP_TO_DITA_XSLT));
            
            Transformer transformer = transformerFactory.newTransformer(xslt);
            StringWriter sw = new StringWriter();
            StreamResult result = new StreamResult(sw);
            // The main content is parsed as XML. HTML that is not well-formed fails here and falls
            // back to stripping the markup.
            transformer.transform(new StreamSource(new StringReader(mainContent)), result);
            sw.close();
            
            // Only transformed output gets the "Content:" prefix.
            content.append("Content:\n" + sw.toString());
          } catch (TransformerException | TransformerFactoryConfigurationError e) {
            content.append(TextUtils.removeMarkup(mainContent));
            
            log.debug(e.getMessage(), e);
          }
          
          // Truncation applies only on this path. Pages without a usable <main> are returned at
          // full length.
          if (content.length() > limit) {
            content.delete(limit, content.length());
          }
        } else {
          // The </main> end tag is missing so we just remove the markup.
          content.append(TextUtils.removeMarkup(htmlContent));
        }
      } else {
        // The <main start tag is not closed so we just remove the markup.
        content.append(TextUtils.removeMarkup(htmlContent));
      }
    } else {
      // The HTML content does not have a <main> tag so we just remove the markup.
      log.error("Could not determine content <main> tag in " + htmlContent);
      content.append(TextUtils.removeMarkup(htmlContent));
    }
    
    
    // The URL header is added after truncation, so a page's text can exceed the limit by the
    // header's length.
    if (content.length() > 0) {
      // Put the URL at the head of the content if we were able to extract any content.
      content.insert(0, "\nURL: " + uri + "\n");
    }
    
    return content.toString();
  }
  
  /**
   * Sets the creator of the request output stream.
   * 
   * @param outputStreamCreator Sets the OutputStream creator 
   */
  public static void setOsCreator(OutputStreamCreator outputStreamCreator) {
    // This is static, so it changes the stream used by every later request from this class.
    osCreator = outputStreamCreator;
  }
}
