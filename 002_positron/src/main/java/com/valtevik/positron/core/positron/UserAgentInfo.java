package com.valtevik.positron.core.positron;

/**
 * Holds information about the Add On / Oxygen products: names and versions
 * to be used for generating the User-Agent.
 */
public class UserAgentInfo {
  
  /**
   * Holds the name of the Oxygen product.
   */
  private String oxygenName;

  /**
   * Holds the version of the Oxygen product.
   */
  private String oxygenProductVersion;
  
  /**
   * Holds the name of the AddOn.
   */
  private String addOnName;
  
  /**
   * Holds the version of the AddOn.
   */
  private String addOnVersion;

  /**
   * Constructor. 
   *
   * @param addOnName
   * @param addOnVersion
   * @param oxygenName
   * @param oxygenVersion
   */
  public UserAgentInfo(String addOnName, String addOnVersion, String oxygenName, String oxygenVersion) {
    super();
    // Arguments come add-on first, then the Oxygen product, unlike the field order. Swapping them
    // swaps the two halves of the User-Agent header.
    this.addOnName = addOnName;
    this.addOnVersion = addOnVersion;
    this.oxygenName = oxygenName;
    this.oxygenProductVersion = oxygenVersion;
  }

  public String getAddOnName() {
    return addOnName;
  }

  public String getAddOnVersion() {
    return addOnVersion;
  }

  public String getOxygenName() {
    return oxygenName;
  }

  public String getOxygenVersion() {
    return oxygenProductVersion;
  }
}
