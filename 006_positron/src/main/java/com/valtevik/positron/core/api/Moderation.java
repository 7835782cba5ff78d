package com.valtevik.positron.core.api;

import lombok.Data;

@Data
public class Moderation {

  /**
   * Whether or not a given category flagged a given input. 
   */
  public boolean flagged;
}
