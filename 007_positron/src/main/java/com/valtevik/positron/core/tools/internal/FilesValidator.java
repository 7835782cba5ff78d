package com.valtevik.positron.core.tools.internal;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.positron.utilities.functions.ValidationReportConfig;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.URLUtil;
import ro.sync.document.DocumentPositionedInfo;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.util.validation.ValidationUtilAccess;
import ro.sync.exml.workspace.api.util.validation.ValidatorProblemCollector;

/**
 * Validates a list of files and collects (using a {@link DefaultProblemsCollector}
 * by default) the resulting problems.
 * 
 */
public class FilesValidator implements IValidator {

  /**
   * Problem collector.
   */
  private IValidationCollector collector;

  /**
   * Logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(FilesValidator.class);
  
  /**
   * The validation report configuration.
   */
  private ValidationReportConfig reportConfig;
  
  /**
   * Constructor.
   */
  public FilesValidator() {
    this(new DefaultProblemsCollector());
  }

  /**
   * Constructor.
   * @param collector - line/column problems collector.
   */
  public FilesValidator(IValidationCollector collector) {
    this.collector = collector;
  }
  
  /**
   * Constructor.
   * @param collector Line/column problems collector.
   * @param reportConfig The validation report configuration.
   */
  public FilesValidator(IValidationCollector collector, ValidationReportConfig reportConfig) {
    this.collector = collector;
    this.reportConfig = reportConfig;
  }
  
  /**
   * Set the validation report config.
   * @param reportConfig The report configuration.
   */
  public void setReportConfig(ValidationReportConfig reportConfig) {
    this.reportConfig = reportConfig;
  }
  
  @Override
  public void validate(List<URL> files) {
    // Clearing first keeps problems from an earlier run out of the report and out of
    // isValidationFailed, since both read the same collector.
    collector.reset();
    try {
      PluginWorkspace pluginWorkspaceAccess = PluginWorkspaceProvider.getPluginWorkspace();
      // With no validation access nothing is validated and the collector stays empty, so the
      // report is an empty list.
      Optional.ofNullable(pluginWorkspaceAccess.getValidationUtilAccess())
      .ifPresent(validator -> validator.validateResources(files.iterator(), false, collector));
    } catch (IllegalArgumentException e) {
      // The URL is not ok.
      LOGGER.error(e.getMessage(), e);
    }
  }
  
  @Override
  public void validate(List<URL> files, Function<URL, String> contentProvider) {
    collector.reset();
    
    // When the API lacks the content-provider overload nothing runs, and the collector stays empty
    // after the reset above.
    if (allowsValidationWithCustomContent()) {
      try {
        PluginWorkspace pluginWorkspaceAccess = PluginWorkspaceProvider.getPluginWorkspace();
        if (pluginWorkspaceAccess != null && pluginWorkspaceAccess.getValidationUtilAccess() != null) {
          ValidationUtilAccess validationUtilAccess= pluginWorkspaceAccess.getValidationUtilAccess();
          
          // The method is found by reflection so this works against API versions without it. The
          // parameter types must match the list in allowsValidationWithCustomContent exactly.
          Method validateMethod = validationUtilAccess.getClass().getMethod("validateResources", 
              new Class[] {Iterator.class, Function.class, boolean.class, ValidatorProblemCollector.class});
          validateMethod.invoke(validationUtilAccess, files.iterator(), contentProvider, false, collector);
        }
      } catch (Exception e) {
        // Reflection failures and exceptions thrown by the validation itself are logged and
        // swallowed. Callers see only what the collector holds.
        LOGGER.error(e.getMessage(), e);
      }
    }
  }
  
  /**
   * Generate a validation report from the collected problems.
   * 
   * @return The JSON for the validation report.
   */
  public String generateValidationReport() {
    // Stays null if serialization fails, so callers must accept a null report.
    String report = null;
    DocumentPositionedInfo problems[] = collector.getAll();
    List<Map<String, Object>> allProblemsAsJSON = new ArrayList<Map<String, Object>>();
    for (int i = 0; i < problems.length; i++) {
      // Ignored error keys are dropped from the report only. isValidationFailed still counts those
      // problems.
      if( reportConfig == null 
          || !reportConfig.isIgnoredProblem(problems[i].getErrorKey()) ) {
        allProblemsAsJSON.add(toJSON(problems[i]));
      }
    }
    try {
      report = new ObjectMapper().writeValueAsString(allProblemsAsJSON);
    } catch (IOException e) {
      LOGGER.error(e.getMessage(), e);
    }
    return report;
  }
  
  /**
   * Check if the validation failed (has problems of severity error or fatal error).
   * @return <code>true</code> if validation failed.
   */
  public boolean isValidationFailed() {
    // True as soon as one problem has severity 2 or 3; an empty collector gives false.
    DocumentPositionedInfo[] problems = collector.getAll();
    // Severity 2 is error, 3 is fatal error.
    return !Arrays.asList(problems).stream()
          .filter(problem -> problem.getSeverity() == 2
                          || problem.getSeverity() == 3)
          .collect(Collectors.toList()).isEmpty();
  }

  /**
   * Convert a DocumentPositionedInfo to a JSON map.
   * 
   * @param dpi A problem.
   * 
   * @return The JSON result.
   */
  private Map<String, Object> toJSON(DocumentPositionedInfo dpi) {
    Map<String, Object> report = new HashMap<String, Object>();
    // Without a config every optional field is written. Otherwise each field depends on its own
    // flag.
    if( reportConfig == null || reportConfig.isIncludeEngine()) {
      report.put("engine", dpi.getEngineName());
    }
    report.put("severity", dpi.getSeverityAsString());
    String message = dpi.getMessage();
    if (message != null && message.length() > 0) {
      report.put("description", message);
      
      // The match is the highlighted part of the message, kept only when the range lies wholly
      // inside it. Example: "Element x not allowed" with offset 8 and length 1 gives "x". A
      // highlight as long as the whole message is not reported.
      if (dpi.getMessageHighlightOffset() >= 0 && dpi.getLength() > 0 && dpi.getLength() < message.length()
          && dpi.getMessageHighlightOffset() < message.length()
          && dpi.getMessageHighlightOffset() + dpi.getLength() <= message.length()) {
        report.put("match", message.substring(dpi.getMessageHighlightOffset(),
            dpi.getMessageHighlightOffset() + dpi.getLength()));
      }
    }
    if (reportConfig == null || reportConfig.isIncludeSystemId()) {
      if (dpi.getSystemID() != null && dpi.getSystemID().length() > 0) {
        // If URLUtil.clearUserInfo yields null, the systemID key is left out.
        URL url = URLUtil.clearUserInfo(dpi.getSystemID());
    
        if (url != null) {
          report.put("systemID", url);
        }
      }
    }
    
    if (reportConfig == null || reportConfig.isIncludeLocation()) {
      addLocation(dpi, report);
    }
    
    // Additional info that contains the internal help address is not reported.
    if (dpi.getAdditionalInfo() != null && !dpi.getAdditionalInfo().toString().contains("http://www.valtevik.com/internalHelp/")) {
      report.put("additionalInfo", dpi.getAdditionalInfo().toString());
    }
    return report;
  }

  /**
   * Add the location from a DPI to the report as 2D coordinates and offset.
   * @param dpi The DPI.
   * @param report The report to be updated.
   */
  private static void addLocation(DocumentPositionedInfo dpi, Map<String, Object> report) {
    // -1 marks an unknown line, column or offset. An unknown column with a known line becomes 0.
    // All values are written as strings, and the location key is omitted when nothing is known.
    Map<String, Object> location = new HashMap<String, Object>();
    if (dpi.getLine() != -1) {
      Map<String, String> startObject = new HashMap<String, String>();
      startObject.put("line", String.valueOf(dpi.getLine()));
      startObject.put("column", String.valueOf((dpi.getColumn() != -1) ? dpi.getColumn() : 0));
      location.put("start", startObject);
    }
    if (dpi.getEndLine() != -1) {
      Map<String, String> endObject = new HashMap<String, String>();
      endObject.put("line", String.valueOf(dpi.getEndLine()));
      endObject.put("column", String.valueOf((dpi.getEndColumn() != -1) ? dpi.getEndColumn() : 0));
      location.put("end", endObject);
    }
    if (dpi.getOffset() != -1) {
      location.put("offset", String.valueOf(dpi.getOffset()));
    }
    if (dpi.getLength() > 0) {
      location.put("length", String.valueOf(dpi.getLength()));
    }
    if (!location.isEmpty()) {
      report.put("location", location);
    }
  }
  
  /**
   * Test if the current version of the API supports validation with a custom content.
   * 
   * @return <code>true</code> if validation with a custom content can be performed. 
   */
  public static boolean allowsValidationWithCustomContent() {
    
    PluginWorkspace pluginWorkspaceAccess = PluginWorkspaceProvider.getPluginWorkspace();
    if (pluginWorkspaceAccess != null) {
      ValidationUtilAccess validationUtilAccess= pluginWorkspaceAccess.getValidationUtilAccess();
      if (validationUtilAccess != null) {
        try {
          // getMethod throws rather than returning null when the overload is absent, so the catch
          // is what yields false.
          return validationUtilAccess.getClass().getMethod("validateResources", 
              new Class[] {Iterator.class, Function.class, boolean.class, ValidatorProblemCollector.class}) != null;
        } catch (Exception e) {
          return false;
        }
      }
    }
    
    return false;
  }

}
