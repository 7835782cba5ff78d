/* Part of the desktop host stand-in: the host's validation, in its plainest form (well-formedness checked by the
   JDK's XML parser; a JSON file checked by Jackson and, when a document type's rule matches it, against the type's
   schema with the everit JSON Schema library). */
package com.valtevik.positron.stubs.desktop;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

import org.everit.json.schema.Schema;
import org.everit.json.schema.ValidationException;
import org.everit.json.schema.loader.SchemaLoader;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import ro.sync.document.DocumentPositionedInfo;
import ro.sync.ecss.extensions.api.DocumentTypeCustomRuleMatcher;
import ro.sync.exml.workspace.api.util.validation.ValidatorProblemCollector;

/**
 * Checks that each resource is well-formed XML, or JSON valid against the schema of its document type, and reports
 * the problems found.
 */
public class DesktopValidation {

  private static final ObjectMapper MAPPER = new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

  /** The JSON document types the plugins declare, by name: each rule with the URI of its schema. */
  private static final Map<String, Map.Entry<DocumentTypeCustomRuleMatcher, String>> JSON_TYPES = new LinkedHashMap<>();

  /** The host's catalog, which resolves the schema URIs. */
  private static URIResolver catalog;

  /**
   * Adds a document type that a plugin declares. Called while the plugins are loaded, before any validation.
   */
  static void addDocumentType(String name, DocumentTypeCustomRuleMatcher rule, String schema, URIResolver resolver) {
    JSON_TYPES.put(name, Map.entry(rule, schema));
    catalog = resolver;
  }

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
      List<DocumentPositionedInfo> problems = url.toString().endsWith(".json") ? checkJSON(url.toString(), content)
          : check(url.toString(), content);
      collector.problemsFound(problems.toArray(new DocumentPositionedInfo[0]));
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
      // A well-formedness check: an external DTD, which the host would resolve through its catalogs, is not read.
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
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

  /**
   * Checks that the content is JSON and, when the rule of a document type matches it, valid against the type's
   * schema, which the catalog resolves.
   */
  private static List<DocumentPositionedInfo> checkJSON(String systemID, String content) {
    List<DocumentPositionedInfo> problems = new ArrayList<>();
    JsonNode root;
    try {
      root = MAPPER.readTree(content);
    } catch (JsonProcessingException e) {
      problems.add(problem(3, e.getOriginalMessage(), e.getLocation().getLineNr(), e.getLocation().getColumnNr(),
          systemID, content, "JSON parser"));
      return problems;
    }
    // The host shows a JSON file to the rules as an object root "JSON" or an array root "array", with the names of
    // its top properties (those of the first item, for an array).
    JsonNode top = root.isArray() ? root.path(0) : root;
    AttributesImpl attributes = new AttributesImpl();
    attributes.addAttribute("", "topProperties", "topProperties", "CDATA", String.join(" ", (Iterable<String>) top::fieldNames));
    String rootName = root.isArray() ? "array" : root.isObject() ? "JSON" : null;
    String schemaURI = null;
    for (Map.Entry<DocumentTypeCustomRuleMatcher, String> type : JSON_TYPES.values()) {
      if (schemaURI == null && type.getKey().matches(systemID, null, rootName, null, attributes)) {
        schemaURI = type.getValue();
      }
    }
    if (schemaURI != null) {
      try (InputStream in = resolve(schemaURI)) {
        Schema schema = SchemaLoader.builder().schemaClient(DesktopValidation::resolve)
            .schemaJson(new JSONObject(new JSONTokener(in))).build().load().build();
        schema.validate(new JSONTokener(content).nextValue());
      } catch (ValidationException e) {
        addViolations(e, locations(content), systemID, content, problems);
      } catch (Exception e) {
        problems.add(new DocumentPositionedInfo(3, e.getMessage(), systemID, -1, -1, -1, -1));
      }
    }
    return problems;
  }

  /**
   * Opens a schema through the host's catalog; no schema is read from outside this machine.
   */
  private static InputStream resolve(String uri) {
    try {
      Source source = catalog != null ? catalog.resolve(uri, null) : null;
      if (source == null) {
        throw new IOException("The catalog does not resolve " + uri);
      }
      return new URL(source.getSystemId()).openStream();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    } catch (TransformerException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  /**
   * @return The line and column of each value of the JSON content, by its JSON pointer.
   */
  private static Map<String, int[]> locations(String content) {
    Map<String, int[]> locations = new HashMap<>();
    try (JsonParser parser = MAPPER.getFactory().createParser(content)) {
      while (parser.nextToken() != null) {
        locations.putIfAbsent(parser.getParsingContext().pathAsPointer().toString(),
            new int[] {parser.getTokenLocation().getLineNr(), parser.getTokenLocation().getColumnNr()});
      }
    } catch (IOException ex) {
      // Parsed once already.
    }
    return locations;
  }

  /**
   * Adds a problem for each violation, at the value that the violation's pointer names.
   */
  private static void addViolations(ValidationException e, Map<String, int[]> locations, String systemID, String content,
      List<DocumentPositionedInfo> problems) {
    if (!e.getCausingExceptions().isEmpty()) {
      e.getCausingExceptions().forEach(cause -> addViolations(cause, locations, systemID, content, problems));
      return;
    }
    int[] location = locations.getOrDefault(e.getPointerToViolation().substring(1), new int[] {-1, -1});
    problems.add(problem(DocumentPositionedInfo.SEVERITY_ERROR, e.getMessage(), location[0], location[1], systemID, content,
        "JSON Schema validator"));
  }

  private static DocumentPositionedInfo problem(int severity, SAXParseException e, String systemID, String content) {
    return problem(severity, e.getMessage(), e.getLineNumber(), e.getColumnNumber(), systemID, content, "JDK XML parser");
  }

  /**
   * @return The problem with the range of its line, from the first non-blank character to the line's end, since the
   *         parsers give only a point; the point stays the problem's document offset.
   */
  private static DocumentPositionedInfo problem(int severity, String message, int lineNumber, int column, String systemID,
      String content, String engine) {
    int offset = 0;
    for (int line = 1; line < lineNumber && offset >= 0; line++) {
      offset = content.indexOf('\n', offset) + 1;
      offset = offset == 0 ? -1 : offset;
    }
    boolean inLine = offset >= 0 && column > 0;
    int start = Math.max(offset, 0);
    int lineEnd = content.indexOf('\n', start);
    int end = lineEnd < 0 ? content.length() : lineEnd;
    while (start < end && Character.isWhitespace(content.charAt(start))) {
      start++;
    }
    while (end > start && Character.isWhitespace(content.charAt(end - 1))) {
      end--;
    }
    DocumentPositionedInfo problem = new DocumentPositionedInfo(severity, message, systemID,
        lineNumber, inLine ? start - offset + 1 : column, lineNumber, inLine ? end - offset : column);
    problem.setEngineName(engine);
    if (inLine) {
      problem.setOffsets(Math.min(content.length(), offset + column - 1), 1);
    }
    return problem;
  }
}
