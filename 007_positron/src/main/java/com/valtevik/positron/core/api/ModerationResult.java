package com.valtevik.positron.core.api;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * The answer of a moderation request.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ModerationResult {
  /**
   * One result for each moderated input.
   */
  private List<Moderation> results;
}
