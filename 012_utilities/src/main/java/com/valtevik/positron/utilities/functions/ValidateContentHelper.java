package com.valtevik.positron.utilities.functions;

import java.net.URL;

/**
 * Provides validation services to the LLM. 
 */
public interface ValidateContentHelper {
  
  /**
   * Validates the content from the given resource.
   * Returns the errors as a JSON structure.
   * 
   * @param url The URL to configure XML schemas and other resources used for validation, also used as a document host.
   * @param content The content to be validated. A <code>null</code> value is permitted and will be interpreted as empty.
   * @param reportConfig The configuration for the report.
   * 
   * @return The JSON report with the validation messages.
   */
  String validate(URL url, String content, ValidationReportConfig reportConfig);
  
  
  /**
   * Validates the content from the given resource, for the given lines interval.
   * Returns the errors as a JSON structure.
   * 
   * @param url The URL to configure XML schemas and other resources used for validation, also used as a document host.
   * @param content The content to be validated. A <code>null</code> value is permitted and will be interpreted as empty.
   * @param startLine The start line of the content.
   * @param endLine The end line of the content.
   * @param reportConfig The configuration for the report.
   * 
   * @return The JSON report with the validation messages.
   */
  String validate(URL url, String content, int startLine, int endLine, ValidationReportConfig reportConfig);
}
