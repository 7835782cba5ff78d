/*
 * Holds add-on and host product names and versions and formats them into a User-Agent value.
 */
package com.valtevik.positron.core.service.config;

public class UserAgentInfo {

  private String oxygenName;
  private String oxygenProductVersion;
  private String addOnName;
  private String addOnVersion;
  
  public UserAgentInfo(String addOnName, String addOnVersion, String oxygenName, String oxygenVersion) {
    this.addOnName = addOnName;
    this.addOnVersion = addOnVersion;
    this.oxygenName = oxygenName;
    this.oxygenProductVersion = oxygenVersion;
  }

  /**
   * For instance, add-on "A" version "1" on host "B" version "2" gives "A/1 (B 2)". A null field
   * is appended as the text "null".
   */
  public String getUserAgentString() {
    StringBuilder userAgent = new StringBuilder();
    userAgent.append(addOnName).append("/");
    userAgent.append(addOnVersion).append(" (");
    userAgent.append(oxygenName).append(" ");
    userAgent.append(oxygenProductVersion).append(")");
    
    return userAgent.toString();
  }

}
