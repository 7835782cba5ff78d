package com.valtevik.positron.utilities.json;

/**
 * {@link AIActionDetails}'s {@link AdditionalInfo} properties constants.
 */
public class AdditionalInfoConstants {
  
  /**
   * Holds the file extension of the edited file.
   */
  public static final String FILE_EXTENSION = "file_extension";
  
  /**
   * Key in the additional-info properties. With the value DOCUMENT, it sets the input context when
   * "input" is absent.
   */
  public static final String INPUT_CONTENT = "input_content";
	public static final String SELECTION = "selection";
	public static final String DOCUMENT = "document";
	public static final String NODE = "node";
	
  /**
   * Same string as DOCUMENT.
   */
  public static final String ENTIRE_DOCUMENT_CONTEXT_VALUE = "document";

  public static final String INPUT_FLAVOR_PROPERTY = "input_flavor";
  
	public static final String INPUT_FLAVOR_LINE_NUMBERS_VALUE = "line_numbers";
}
