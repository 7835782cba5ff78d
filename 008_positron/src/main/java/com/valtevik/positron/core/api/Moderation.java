package com.valtevik.positron.core.api;

import lombok.Data;

/**
 * Moderation object.
 */
@Data
public class Moderation {
  /**
   * If flagged.
   */
  public boolean flagged;
}
