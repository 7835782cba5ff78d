/*
 * A Jackson-mapped holder for one required string, an XML element that references other content;
 * Lombok generates its accessors.
 */
package com.valtevik.positron.utilities.functions;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import lombok.Data;

@Data
public class XMLElement {

	@JsonPropertyDescription("The XML element which references other content")
	@JsonProperty(required = true)
	public String xmlElement;
}
