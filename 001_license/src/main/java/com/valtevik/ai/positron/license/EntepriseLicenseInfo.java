/*
 * Holds one license's fields as Jackson binds them from a JSON object whose keys match the
 * JsonProperty names. The checker reads them through the getters to rebuild the signed text,
 * choose the expiry duration and match the component. There are no setters, so the fields are
 * filled only by Jackson's binding.
 */
package com.valtevik.ai.positron.license;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unknown keys are skipped, so a license carrying extra properties still loads.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EntepriseLicenseInfo {
  @JsonProperty("Registration_Name")
  private String registrationName;

  @JsonProperty("Company")
  private String company;

  @JsonProperty("Category")
  private String category;

  @JsonProperty("Component")
  private String component;

  @JsonProperty("Version")
  private String version;

  /**
   * Values arrive as strings and Jackson coerces them to int; a missing key leaves zero.
   */
  @JsonProperty("Number_of_Licenses")
  private int noOfLicenses;

  @JsonProperty("Date")
  private String date;

  /**
   * Days added to Date for a paid license; zero here, together with a positive Trial, marks a
   * trial.
   */
  @JsonProperty("Subscription")
  private int duration;

  @JsonProperty("Trial")
  private int trialDuration;

  @JsonProperty("SGN")
  private String signature;

  /**
   * @return If the license is trial or not.
   */
  @JsonIgnore
  public boolean isTrial() {
    // Subscription=0 and Trial=30 gives true; Subscription=365 gives false whatever Trial holds;
    // both zero gives false.
    return this.duration == 0 && this.trialDuration > 0;
  }

  public String getRegistrationName() {
    return registrationName;
  }

  public String getCompany() {
    return company;
  }

  public String getCategory() {
    return category;
  }

  public String getComponent() {
    return component;
  }

  public String getVersion() {
    return version;
  }

  public int getNoOfLicenses() {
    return noOfLicenses;
  }

  public String getDate() {
    return date;
  }

  public int getDuration() {
    return duration;
  }

  public int getTrialDuration() {
    return trialDuration;
  }

  public String getSignature() {
    return signature;
  }

  @Override
  public String toString() {
    return "EntepriseLicenseInfo(" +
        "registrationName=" + getRegistrationName() +
        ", company=" + getCompany() +
        ", category=" + getCategory() +
        ", component=" + getComponent() +
        ", version=" + getVersion() +
        ", noOfLicenses=" + getNoOfLicenses() +
        ", date=" + getDate() +
        ", duration=" + getDuration() +
        ", trialDuration=" + getTrialDuration() +
        ", signature=" + getSignature() +
        ")";
  }
}
