/* Part of the desktop host stand-in: the host's validation, in its plainest form (well-formedness checked by the
   JDK's XML parser). */
package com.valtevik.positron.stubs.desktop;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import ro.sync.document.DocumentPositionedInfo;
import ro.sync.exml.workspace.api.util.validation.ValidatorProblemCollector;

/**
 * Checks that each resource is well-formed XML and reports the problems the parser finds.
 */
public class DesktopValidation {

  public void validateResources(Iterator<URL> resources, boolean showValidationStatus, ValidatorProblemCollector collector) {
    validateResources(resources, null, showValidationStatus, collector);
  }

  public void validateResources(Iterator<URL> resources, Function<URL, String> contentProvider,
      boolean showValidationStatus, ValidatorProblemCollector collector) {
    while (resources.hasNext()) {
      URL url = resources.next();
      String content = contentProvider != null ? contentProvider.apply(url) : null;
      if (content == null) {
        try (InputStream in = url.openStream()) {
          content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
          collector.problemsFound(new DocumentPositionedInfo[] {
              new DocumentPositionedInfo(DocumentPositionedInfo.SEVERITY_ERROR, e.getMessage(), url.toString(), -1, -1, -1, -1)});
          continue;
        }
      }
      collector.problemsFound(check(url.toString(), content).toArray(new DocumentPositionedInfo[0]));
    }
  }

  private static List<DocumentPositionedInfo> check(String systemID, String content) {
    List<DocumentPositionedInfo> problems = new ArrayList<>();
    DefaultHandler handler = new DefaultHandler() {
      @Override
      public void warning(SAXParseException e) {
        problems.add(problem(1, e, systemID, content));
      }

      @Override
      public void error(SAXParseException e) {
        problems.add(problem(DocumentPositionedInfo.SEVERITY_ERROR, e, systemID, content));
      }

      @Override
      public void fatalError(SAXParseException e) {
        problems.add(problem(3, e, systemID, content));
      }
    };
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(true);
      InputSource source = new InputSource(new StringReader(content));
      source.setSystemId(systemID);
      factory.newSAXParser().parse(source, handler);
    } catch (SAXParseException e) {
      // Reported to the handler already.
    } catch (Exception e) {
      problems.add(new DocumentPositionedInfo(3, e.getMessage(), systemID, -1, -1, -1, -1));
    }
    return problems;
  }

  private static DocumentPositionedInfo problem(int severity, SAXParseException e, String systemID, String content) {
    DocumentPositionedInfo problem = new DocumentPositionedInfo(severity, e.getMessage(), systemID,
        e.getLineNumber(), e.getColumnNumber(), e.getLineNumber(), e.getColumnNumber());
    problem.setEngineName("JDK XML parser");
    int offset = 0;
    for (int line = 1; line < e.getLineNumber() && offset >= 0; line++) {
      offset = content.indexOf('\n', offset) + 1;
      offset = offset == 0 ? -1 : offset;
    }
    if (offset >= 0 && e.getColumnNumber() > 0) {
      problem.setOffsets(Math.min(content.length(), offset + e.getColumnNumber() - 1), 1);
    }
    return problem;
  }
}
