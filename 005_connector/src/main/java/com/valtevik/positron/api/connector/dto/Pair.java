package com.valtevik.positron.api.connector.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Two values kept together, written as <code>{"first":…,"second":…}</code>.
 *
 * @param <F> The type of the first value.
 * @param <S> The type of the second value.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Pair<F, S> {

  /**
   * The first value.
   */
  @JsonProperty("first")
  private F first;

  /**
   * The second value.
   */
  @JsonProperty("second")
  private S second;

  /**
   * Constructor for deserialization.
   */
  public Pair() {
  }

  /**
   * Constructor.
   *
   * @param first  The first value.
   * @param second The second value.
   */
  public Pair(F first, S second) {
    this.first = first;
    this.second = second;
  }

  /**
   * @return The first value.
   */
  public F getFirst() {
    return first;
  }

  /**
   * @return The second value.
   */
  public S getSecond() {
    return second;
  }

  /**
   * @param second The second value to set.
   */
  public void setSecond(S second) {
    this.second = second;
  }

  @Override
  public String toString() {
    return "Pair(first=" + first + ", second=" + second + ")";
  }
}
