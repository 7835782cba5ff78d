package com.valtevik.positron.api.connector.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

/**
 * Class used for Speech to Text requests.
 */
@EqualsAndHashCode
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@ToString
public class SpeechToTextRequest {

  /**
   * Audio input.
   */
  @NonNull
  byte[] input;
  
  /**
   * Number of recorded seconds.
   */
  int recordedSeconds;
  
  /**
   * MIME type.
   */
  @NonNull
  String mimeType;
  
  
  /**
   * Text language, if available.
   */
  String language;
  
}
