/*
 * Holds the messages and expanded parameters for an action execution; Lombok @Data generates its
 * accessors and equality methods.
 */
package com.valtevik.positron.plugin.actions.dto;

import com.valtevik.positron.api.connector.dto.Message;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class ExecuteActionRequest {
	private Map<String, String> expandedParams;
	private List<Message> messages;
}
