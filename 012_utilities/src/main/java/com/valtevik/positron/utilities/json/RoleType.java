package com.valtevik.positron.utilities.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;
import java.util.stream.Stream;

/**
 * Message role.
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public enum RoleType {

  /**
   * The system role.
   */
  @JsonProperty("system")
  SYSTEM("system"),

  /**
   * The user role.
   */
  @JsonProperty("user")
  USER("user"),
  
  /**
   * The assistant role. The response.
   */
  @JsonProperty("assistant")
  ASSISTANT("assistant"),

  /**
   * The tool role: the result of a tool call.
   */
  @JsonProperty("tool")
  TOOL("tool");
  
  /**
   * Constructor.
   * 
   * @param id The role id.
   */
  private RoleType(String id) {
    this.id = id;
  }

  /**
   * The id.
   */
  private final String id;
  
  /**
   * Maps from string to object.
   * 
   * @param id The role id.
   * 
   * @return The associated object.
   */
  @JsonCreator
  public static RoleType fromString(String id) {
    // equalsIgnoreCase returns false for null, so a null id falls through to USER like any unknown
    // one.
    Optional<RoleType> type = Stream.of(RoleType.values()).filter(t -> t.id.equalsIgnoreCase(id)).findFirst();
    if(type.isPresent()) {
      return type.get();
    }
    
    // Unknown roles default to USER instead of failing deserialization.
    return USER;
  }
  
}
