package com.valtevik.positron.plugin.license.validate;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Represents the information available in a direct connection license key.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DirectConnectionLicenseInfo{
	/**
	 * Property names must match the keys in the license text exactly, since loadLicense turns
	 * those properties into JSON.
	 */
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
	 * Numeric fields arrive as strings and are converted to int. A non-numeric value makes loading
	 * fail as an invalid format.
	 */
	@JsonProperty("Number_of_Licenses")
	private int noOfLicenses;
	
	@JsonProperty("Date")
	private String date;
	
	@JsonProperty("Subscription")
	private int duration;
	
	@JsonProperty("Trial")
	private int trialDuration;
	
	/**
	 * Base64 signature over the other fields. It is not part of the signed text.
	 */
	@JsonProperty("SGN")
	private String signature;
	
	/**
	 * Checks if the license is trial.
	 * 
	 * @return true if the license is a trial one.
	 */
	@JsonIgnore
	public boolean isTrial() {
		// A key with both durations at 0 is not a trial. It expires after its issue date.
		return duration == 0 && trialDuration > 0;
	}


	/**
	 * @return the registrationName
	 */
	public String getRegistrationName() {
		return registrationName;
	}



	/**
	 * @return the company
	 */
	public String getCompany() {
		return company;
	}



	/**
	 * @return the category
	 */
	public String getCategory() {
		return category;
	}



	/**
	 * @return the component
	 */
	public String getComponent() {
		return component;
	}



	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}



	/**
	 * @return the noOfLicenses
	 */
	public int getNoOfLicenses() {
		return noOfLicenses;
	}



	/**
	 * @return the date
	 */
	public String getDate() {
		return date;
	}



	/**
	 * @return the duration
	 */
	public int getDuration() {
		return duration;
	}



	/**
	 * @return the trialDuration
	 */
	public int getTrialDuration() {
		return trialDuration;
	}



	/**
	 * @return the signature
	 */
	public String getSignature() {
		return signature;
	}



	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Includes the signature.
		return "DirectConnectionLicenseInfo(registrationName=" + this.getRegistrationName() + ", company="
				+ this.getCompany() + ", category=" + this.getCategory() + ", component=" + this.getComponent()
				+ ", version=" + this.getVersion() + ", noOfLicenses=" + this.getNoOfLicenses() + ", date="
				+ this.getDate() + ", duration=" + this.getDuration() + ", trialDuration=" + this.getTrialDuration()
				+ ", signature=" + this.getSignature() + ")";
	}
}
