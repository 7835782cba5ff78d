package com.valtevik.positron.api.connector.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * A model that a connector offers: its identifier, the label shown to the user and an optional
 * description.
 */
@Getter
@AllArgsConstructor
@ToString
public class ModelDescriptor {

  /**
   * The model identifier sent to the service.
   */
  private final String id;

  /**
   * The label shown to the user.
   */
  private final String uiLabel;

  /**
   * The description, or <code>null</code>.
   */
  private final String description;
}
