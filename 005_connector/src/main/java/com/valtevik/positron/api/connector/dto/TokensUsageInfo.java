package com.valtevik.positron.api.connector.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The token usage that an answer reports (the OpenAI <code>usage</code> object).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TokensUsageInfo {
}
