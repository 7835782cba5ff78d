package com.valtevik.positron.utilities.functions;

import java.util.Set;

/**
 * Validation report configuration.
 * For example, you may not want to include location information.
 */
public class ValidationReportConfig {
  
  /**
   * Keys of known DITA validation issues that are excluded from the validation result.
   */
  private static final Set<String> KEYS_OF_ERRORS_TO_EXCLUDE_FROM_VALIDATION = Set.of(
    "dmv.key.ref.empty",
    "dmv.key.undef",
    "dmv.incorect.capit.ref",
    "dmv.bad.id.ref",
    "dmv.invalid.ref.id.path",
    "dmv.invalid.ref.id.path.keyref.elemid",
    "dmv.invalid.ref.id",
    "dmv.invalid.ref.topic.id",
    "dmv.invalid.parse.dita.content",
    "dmv.dup.topic",
    "dmv.dup.topic.id",
    "dmv.dup.el.id",
    "dmv.not.used.key.defs",
    "dmv.not.used.reusable.component",
    "dmv.recursive.ref",
    "dmv.folder.ref",
    "dmv.file.not.found"
    );
  
  /**
   * A configuration that excludes including location details from the result.
   */
  public static final ValidationReportConfig NO_LOCATION_DETAILS = new ValidationReportConfig(false, false, false);
  
  /**
   * A configuration that excludes resource and engine details from the result, but includes location details.
   */
  public static final ValidationReportConfig NO_RESOURCE_DETAILS = new ValidationReportConfig(false, true, false);

  /**
   * Include resource detail? For example, its system ID.
   */
  private boolean includeSystemId;
  
  /**
   * Include location detail?
   */
  private boolean includeLocation;
  
  /**
   * Include engine detail?
   */
  private boolean includeEngine;
  
  /**
   * Constructor.
   */
  public ValidationReportConfig() {
    // The no-argument form reports everything: system ID, location and engine details.
    this(true,  true, true);
  }

  /**
   * Constructor.
   * 
   * @param includeSystemId Include resource detail? For example, its system ID.
   * @param includeLocation Include location detail?
   */
  public ValidationReportConfig(boolean includeSystemId, boolean includeLocation) {
    // Callers of the two-flag form always get engine details. Use the three-flag constructor to
    // drop them.
    this(includeSystemId, includeLocation, true);
  }
  
  /**
   * Constructor.
   * 
   * @param includeSystemId Include resource detail? For example, its system ID.
   * @param includeLocation Include location detail?
   * @param includeEngine Include engine detail?
   */
  public ValidationReportConfig(boolean includeSystemId, boolean includeLocation, boolean includeEngine) {
    // Flags stay mutable through the setters. Changing a shared instance such as
    // NO_LOCATION_DETAILS therefore alters every report that uses it.
    this.includeSystemId = includeSystemId;
    this.includeLocation = includeLocation;
    this.includeEngine = includeEngine;
  }

  /**
   * @return <code>true</code> to include the system ID of the resource in the validation report.
   */
  public boolean isIncludeSystemId() {
    return includeSystemId;
  }

  /**
   * @param includeSystemId <code>true</code> to include the system ID of the resource in the validation report.
   */
  public void setIncludeSystemId(boolean includeSystemId) {
    this.includeSystemId = includeSystemId;
  }

  /**
   * @return <code>true</code> to include location information in the validation report.
   */
  public boolean isIncludeLocation() {
    return includeLocation;
  }

  /**
   * @param includeLocation <code>true</code> to include location information in the validation report.
   */
  public void setIncludeLocation(boolean includeLocation) {
    this.includeLocation = includeLocation;
  }
  
  /**
   * @return <code>true</code> to include engine information.
   */
  public boolean isIncludeEngine() {
    return includeEngine;
  }

  /**
   * @param includeEngine <code>true</code> to include engines information.
   */
  public void setIncludeEngine(boolean includeEngine) {
    this.includeEngine = includeEngine;
  }
  
  /**
   * @param errorKey The key of the issue encountered during validation.
   * 
   * @return <code>true</code> if the issue should be excluded from the validation result.
   */
  public boolean isIgnoredProblem(String errorKey) {
    // The exclusion list is static, so every configuration drops the same keys whatever its flags.
    // A null key is never ignored. Matching is exact and case-sensitive, so "DMV.KEY.UNDEF" is
    // still reported.
    return errorKey != null ? KEYS_OF_ERRORS_TO_EXCLUDE_FROM_VALIDATION.contains(errorKey) : false;
  }
}
