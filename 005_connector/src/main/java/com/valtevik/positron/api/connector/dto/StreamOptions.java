package com.valtevik.positron.api.connector.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * Unknown fields in incoming JSON are ignored. The Boolean wrapper lets the include_usage flag
 * stay null, unset, instead of defaulting to false.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Builder
@ToString()
public class StreamOptions {

	/**
	 * If set, an additional chunk will be streamed before the data: [DONE] message.
	 * The usage field on this chunk shows the token usage statistics for the entire
	 * request, and the choices field will always be an empty array.
	 * All other chunks will also include a usage field, but with a null value.
	 * NOTE: If the stream is interrupted, you may not receive the final usage chunk which contains the total token usage for the request.
	 */
	@JsonProperty(value = "include_usage")
	private Boolean includeTokenUsage;
	
}
