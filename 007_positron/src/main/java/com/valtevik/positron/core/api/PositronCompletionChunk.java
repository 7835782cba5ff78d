package com.valtevik.positron.core.api;

import com.valtevik.positron.api.connector.dto.CompletionChunk;

/**
 * Small chunk of a streamed completion.
 */
public class PositronCompletionChunk extends CompletionChunk {

  /**
   * The credits usage information for this chunk.
   */
  private CreditsUsageInfo creditsUsageInfo;
  
  /**
   * @return The credits usage information for this chunk. Can be <code>null</code>
   * if the server did not send this info.
   */
  public CreditsUsageInfo getCreditsUsageInfo() {
    // The class declares no setter, so this stays null unless the field is filled directly, for
    // example by deserialization.
    return creditsUsageInfo;
  }
}
