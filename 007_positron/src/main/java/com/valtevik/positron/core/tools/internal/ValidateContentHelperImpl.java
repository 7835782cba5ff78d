package com.valtevik.positron.core.tools.internal;

import com.valtevik.positron.utilities.functions.ValidateContentHelper;
import com.valtevik.positron.utilities.functions.ValidationReportConfig;

import java.net.URL;
import java.util.Arrays;
import java.util.function.Function;

/**
 * Default implementation for a validate content helper.
 *
 */
public class ValidateContentHelperImpl implements ValidateContentHelper {

  @Override
  public String validate(URL url, String content, ValidationReportConfig config) {
    // No filtering, so the report lists every problem found in the content.
    return validate(url, content, new IncludeAllProblemFilter(), config);
  }

  @Override
  public String validate(URL url, String content, int startOffset, int endOffset, ValidationReportConfig config) {
    // Problems outside startOffset..endOffset, inclusive, are dropped as they are collected,
    // before the report is built.
    RangeProblemFilter problemFilter = new RangeProblemFilter(url, startOffset, endOffset);
    return validate(url, content, problemFilter, config);
  }

  /**
   * Validate a content using a filter and a given configuration.
   * @param url The url of the validated content. 
   * @param content The content.
   * @param filter The problem filter.
   * @param config The configuration.
   * 
   * @return The validation report.
   * 
   * @see ValidateContentHelper#validate(URL, String, ValidationReportConfig)
   * @see ValidateContentHelper#validate(URL, String, int, int, ValidationReportConfig)
   */
  private String validate(URL url, String content, IProblemFilter filter, ValidationReportConfig config) {
    // Each call gets its own collector and validator, so reports from separate calls never mix.
    DefaultProblemsCollector coll = new DefaultProblemsCollector();
    coll.setFilter(filter);
    FilesValidator fv = new FilesValidator(coll);
    
    // A null config leaves the report config null, which reports every problem with every field.
    if (config != null) {
      fv.setReportConfig(config);
    }
    
    // The same content is returned for any URL the validator requests, not only for url.
    fv.validate(Arrays.asList(new URL[] {url}), new Function<URL, String>() {
      
      @Override
      public String apply(URL requestedUrl) {
        // The content has been provided, so there is no need to check the 
        // content of the url.
        return content;
      }
    });
    // Null if serialization fails. An empty list when no problems remain or the API cannot
    // validate custom content.
    return fv.generateValidationReport();
  }
}
