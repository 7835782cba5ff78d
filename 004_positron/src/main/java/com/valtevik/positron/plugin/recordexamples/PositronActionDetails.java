package com.valtevik.positron.plugin.recordexamples;

import java.io.File;

/**
 * Positron action details: name, description, action type.
 *
 */
public class PositronActionDetails {
  
  /**
   * Positron action type.
   */
  public enum PositronActionType {
    /**
     * Action that replaces the content.
     */
    REPLACE_CONTENT, 
    
    /**
     * Action that inserts content in document.
     */
    INSERT_CONTENT
  }
  
  /**
   * Positron action type.
   */
  private PositronActionType actionType = PositronActionType.INSERT_CONTENT;
  
  /**
   * Positron action name.
   */
  private String name;
  /**
   * Positron action description.
   */
  private String description;
  /**
   * Positron action file.
   */
  private File actionFile;
  
  /**
   * Constructor.
   * 
   * @param name Name of action.
   * @param description Description of actions.
   * @param actionFile File where the Positron actions configuration file is saved.
   */
  public PositronActionDetails(String name, String description, File actionFile) {
    // The action type is not set here. It stays INSERT_CONTENT until setActionType is called.
    this.name = name;
    this.description = description;
    this.actionFile = actionFile;
  }

  /**
   * @return The name of action.
   */
  public String getName() {
    return name;
  }

  /**
   * @return The description of action.
   */
  public String getDescription() {
    return description;
  }

  /**
   * @return The file where the Positron actions configuration file is saved.
   */
  public File getActionFile() {
    return actionFile;
  }
  

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // Includes the action type, which the constructor does not take.
    return "PositronActionDetails ["
        + "name=" + name 
        + ", description=" + description 
        + ", actonFile=" + actionFile 
        + ", actonType=" + actionType 
        + "]";
  }

  /**
   * @return The action type.
   */
  public PositronActionType getActionType() {
    return actionType;
  }

  /**
   * Set action type.
   * 
   * @param actionType Action type.
   */
  public void setActionType(PositronActionType actionType) {
    // InstructionsSaver sets this from the dialog choice before saving. In the JSON, any value
    // other than REPLACE_CONTENT is written as an insert action.
    this.actionType = actionType;
  }
}
