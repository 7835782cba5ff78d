/*
 * Holds the argument of the key-reference lookup tool: the product names whose DITA keyrefs are
 * wanted.
 */
package com.valtevik.positron.utilities.functions;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.util.List;

import lombok.Data;

/**
 * Product names data.
 */
@Data
public class ProductNames {
  
  /**
   * Required in the generated schema, so the model must always send the list.
   */
  @JsonPropertyDescription("The product names to search for")
  @JsonProperty(required=true)
  public List<String> productNames;
}
