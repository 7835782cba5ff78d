package com.valtevik.positron.api.connector.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;
import java.util.stream.Stream;

/**
 * Enum for valid roles.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public enum RoleType {
  @JsonProperty("system")
  SYSTEM("system"),
  @JsonProperty("developer")
  DEVELOPER("developer"),
  @JsonProperty("user")
  USER("user"),
  @JsonProperty("assistant")
  ASSISTANT("assistant"),
  @JsonProperty("tool")
  TOOL("tool");

  private final String id;

  RoleType(final String id) {
    this.id = id;
  }

  /**
   * @param id  The role type id.
   * 
   * @return The role type that matches the given id, or {@link #USER} when none matches.
   */
  @JsonCreator
  public static RoleType fromString(final String id) {
    // Matching ignores case, so "User" and "USER" both resolve to USER. A null id matches nothing.
    final Optional<RoleType> type = Stream.of(values()).filter(t -> t.id.equalsIgnoreCase(id)).findFirst();
    if (type.isPresent()) {
      return type.get();
    }
    // Unknown or null ids fall back to USER instead of failing deserialization.
    return RoleType.USER;
  }
}
