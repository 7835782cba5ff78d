package com.valtevik.positron.core.api;

/**
 * One server-sent event: the data of a "data:" line.
 */
public class SSE {
  
  /**
   * The data that ends the stream.
   */
  private static final String DONE_DATA = "[DONE]";
  
  /**
   * The event data.
   */
  private final String data;
  
  /**
   * @param data The event data, without the "data:" prefix.
   */
  public SSE(String data) {
    this.data = data;
  }
  
  /**
   * @return The event data.
   */
  public String getData() {
    return data;
  }
  
  /**
   * @return <code>true</code> if this event marks the end of the stream.
   */
  public boolean isDone() {
    return DONE_DATA.equals(data);
  }
}
