package com.valtevik.positron.enterprise.licenseserver;

/**
 * The response from a call to the license server.
 */
public class LicenseServerAPIResponse {
	
	/** The response code, for example LIC_GRANTED. */
	private final String responseCode;
	
	/** The session ID. */
  private final String sessionID;
  
	/** Oxygen License Key string value */
	private final String licenseText;
	
	/** The license refresh interval. */
	private final String licenseRefreshInterval;
	
	/** The license server version. */
	private final String licenseServerVersion;
	
  /**
   * For responses without the LIC_GRANTED prefix, this holds the whole raw response body. All
   * other fields are then null.
   */
  public String getResponseCode() {
    return responseCode;
  }

  public String getSessionID() {
    return sessionID;
  }

  public String getLicenseText() {
    return licenseText;
  }

  public String getLicenseRefreshInterval() {
    return licenseRefreshInterval;
  }
	
  public String getLicenseServerVersion() {
    return licenseServerVersion;
  }

  @Override
  public String toString() {
    return "LicenseServerAPIResponse(responseCode=" + getResponseCode() + ", sessionID=" + getSessionID()
        + ", licenseText=" + getLicenseText() + ", licenseRefreshInterval=" + getLicenseRefreshInterval()
        + ", licenseServerVersion=" + getLicenseServerVersion() + ")";
  }

	/**
	 * Only granted responses fill all five fields, in the order the server sends them, separated
	 * by tabs.
	 */
	public LicenseServerAPIResponse(String responseCode, String sessionID, String licenseText,
	    String licenseRefreshInterval, String licenseServerVersion) {
		super();
		this.responseCode = responseCode;
		this.sessionID = sessionID;
		this.licenseText = licenseText;
		this.licenseRefreshInterval = licenseRefreshInterval;
		this.licenseServerVersion = licenseServerVersion;
	}
	

}
