package com.valtevik.positron.utilities.response;

/**
 * A named, described response format whose expected structure is exposed as a Java Class.
 */
public interface ResponseFormat{ 
	
	/**
   * @return Returns the name of this format.
   */
	public String getName();
	
	/**
   * @return Returns the description of this format.
   */
	public String getDescription();
	
	/**
   * @return Returns the structure of this format in a {@link Class}.
   */
	public Class<?> getResponseFormatStructure();
	
}
