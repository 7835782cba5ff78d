package com.valtevik.positron.core.openai.json;

/**
 * Additional info that might come along from the server
 * 
 *
 */
public class AdditionalInfoConstants {

  /**
   * The type of format and language of completion
   */
  public static final String FILE_EXTENSION = "file_extension";



}
