/*
 * Lombok @Data generates accessors, equals, hashCode and toString for these two fields.
 */
package com.valtevik.positron.author.operations.dto;

import java.util.Map;

import lombok.Data;

@Data
public class GetInputForPositronResponse {
  
  private String usableContent;
  private Map<String, String> actionExpandedParams;
}
