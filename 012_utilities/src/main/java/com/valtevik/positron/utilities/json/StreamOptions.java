package com.valtevik.positron.utilities.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * Options for streaming response. Only set this when you set stream: true.
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@ToString
@Builder
public class StreamOptions {

    /**
     * If set, an additional chunk will be streamed before the data: [DONE] message. 
     * The usage field on this chunk shows the token usage statistics for the entire request,
     * and the choices field will always be an empty array. All other chunks will also include 
     * a usage field, but with a null value.
     */
    @JsonProperty("include_usage")
    private Boolean includeTokenUsage;
}
