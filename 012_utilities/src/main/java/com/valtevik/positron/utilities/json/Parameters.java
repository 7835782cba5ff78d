package com.valtevik.positron.utilities.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.valtevik.positron.api.connector.dto.ResponseJsonSchemaDTO;
import com.valtevik.positron.utilities.AIProviderConstants;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON mapping of request parameters; unknown keys are ignored when reading, so extra fields in
 * the input do not fail deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
@Data
public class Parameters implements Cloneable {
	
	/**
	 * Logger for logging.
	 */
	private static final Logger log = LoggerFactory.getLogger(Parameters.class);
	
	/**
	 * The engine object
	 */
	@JsonProperty("engine")
	private Engine engine;

	/**
	 * The sampling temperature.
	 */
	@JsonProperty("temperature")
	private float temperature = 0f;
	
	/**
	 * Max number of tokens.
	 */
	@JsonProperty("max_tokens")
	private int maxTokens = 0;
	
	/**
	 * Max number of completion tokens.
	 */
	@JsonProperty("max_completion_tokens")
	private Integer maxCompletionTokens;

	/**
	 * Reasoning effort parameter.
	 */
	@JsonProperty("reasoning_effort")
	private String reasoningEffort;
	
	/**
	 * A weight between 0 and 1 that indicates the proportion of 
	 * (MAX_TOKENS_LIMIT - input) tokens reserved for the response. 
	 * The actual number of response tokens will vary within the range defined by this weight.
	 */
	@JsonProperty("max_tokens_response_weight")
	private float maxTokensWeight = 0.5f;
	
	/**
	 * List of stopping strings.
	 * Generation should stop if any of the strings is generated.
	 */
	@JsonProperty("stop")
	private List<String> stop;
	
	/**
	 * The response JSON schema.
	 */
	@JsonProperty("response_format_schema")
	private ResponseJsonSchemaDTO responseFormatSchema;

	/**
	 * The response structural format reference.
	 */
	@JsonProperty("response_format_ref")
	private String responseFormatRef;

	/**
	 * The chat function references list.
	 */
	@JsonProperty("function_refs")
	private List<ChatFunctionRef> functionRefs;

	/**
	 * This function returns the engine or a default engine when the engine
	 * information from the parameters is null.
	 * 
	 * @return the engine from the parameters or the default one if the engine
	 *         information is missing.
	 */
	@JsonIgnore
	public Engine getEngineWithDefault() {
		// Start from the default so that only a usable engine overrides it.
		Engine toRetEngine = AIProviderConstants.DEFAULT_ENGINE;
		
		// An engine without an ID counts as missing, just like a null engine.
		if (engine == null || engine.getId() == null) {
			// The engine name from the parameters is null.
			// Will use the default one.
			log.debug("The engine name from the parameters is null. Will use the default one.");
		} else {
			// try to get the engine from the parameters.
			toRetEngine = engine;
		}
		
		return toRetEngine;
		
	}

	/**
	 * Gives a copy whose engine, stop list and function references can be changed without
	 * affecting this instance.
	 */
	@Override
    protected Parameters clone() throws CloneNotSupportedException {
        // The base clone copies every field by reference; fields not reassigned below, such as
        // responseFormatSchema, stay shared with the original.
        Parameters cloned = (Parameters) super.clone();

        if (engine != null) {
            cloned.engine = engine.clone();
        }

        if (stop != null) {
            // A new list is enough here because the strings themselves are never modified.
            cloned.stop = new ArrayList<>(stop);
        }

        if (functionRefs != null) {
            // Each reference is cloned too, so editing one in the copy leaves the original list
            // untouched.
            cloned.functionRefs = new ArrayList<>(functionRefs.size());
            for (ChatFunctionRef ref : functionRefs) {
                cloned.functionRefs.add(ref.clone());
            }
        }

        return cloned;
    }

}
