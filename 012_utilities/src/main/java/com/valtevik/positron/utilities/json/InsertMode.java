package com.valtevik.positron.utilities.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Insert hint.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InsertMode implements Cloneable {
	/**
	 * XPath condition
	 */
	@JsonProperty("xpath-condition")
	private String xpathCondition;
	
	/**
	 * Target location (UI name) for the insertion.
	 */
	@JsonProperty("target-location")
	private String targetLocation;
	
	/**
	 * The action of the hint.
	 */
	@JsonProperty("action")
	private String action;


	/**
	 * @return The name/location of the insert hint.
	 */
	public String getTargetLocation() {
		// There are no setters. Jackson fills the fields through their annotations.
		return targetLocation;
	}

	/**
	 * @return The XPath condition.
	 */
	public String getXPathCondition() {
		return xpathCondition;
	}
	
	
	/**
	 * @return The action of the hint.
	 */
	public String getAction() {
		return action;
	}

	@Override
	public String toString() {
		return String.format("Insert Hint [xpath-condition=%s, target-location=%s, action=%s]", getXPathCondition(),
				getTargetLocation(), getAction());
	}
	
	@Override
	public InsertMode clone() throws CloneNotSupportedException {
		// A shallow copy is enough because all three fields are Strings. AIActionDetails.clone
		// relies on this when copying its insert modes one by one.
		return (InsertMode) super.clone();
	}
}
