package com.valtevik.positron.core.responses;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

/**
 * You can use structured Outputs to ensure model responds to queries with a group of fields you define. 
 * 
 * In this case you will separate codeblock and the details that the model uses to describe 
 * what it did to synthesize the response.
 */
public class CodeblockWithDetails {	
	
	/**
	 * The description is sent to the model as guidance for this field. Required makes the field
	 * mandatory in the structured output.
	 */
	@JsonPropertyDescription("The codeblock resulting from instructions")
	@JsonProperty(required = true)
	public String codeblock;
	
	@JsonPropertyDescription("Describe how you obtained the answer.")
	@JsonProperty(required = true)
	public String details;
	
}
