package com.valtevik.positron.plugin.diff;

/**
 * Version identifier
 */
public class VersionIdentifier {
  /** The diff is compared with the modified document 
   *  and it's in edit mode. 
   */
  public static final String CURRENT = "current";
  
  /** The diff is compared with the modified document 
   *  and it's in read only mode. 
   */
  public static final String MODIFIED_READONLY = "modified";

  /** 
   * Identifier of the editable modified version.
   */
  public static final String MODIFIED_EDITABLE = "modifiededitable";
  
  /**
   * Don't let anyone instantiate this class.
   */
  private VersionIdentifier() {
  }
}
