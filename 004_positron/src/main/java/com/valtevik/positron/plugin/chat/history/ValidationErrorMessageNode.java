package com.valtevik.positron.plugin.chat.history;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valtevik.positron.api.connector.dto.Message;
import com.valtevik.positron.api.connector.dto.MessageTextContent;
import com.valtevik.positron.api.connector.dto.RoleType;

/**
 * Represents a node for validation error messages in the message tree.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ValidationErrorMessageNode extends MessageNode {
  
  /**
   * Enum for status in which a validation error node can be.
   */
  public enum ValidationErrorStatus {
    /**
     * The validation error has just been detected.
     */
    DETECTED,
    
    /**
     * Waiting for the model to fix the validation error.
     */
    FIXING_IN_PROGRESS,
    
    /**
     * The fixes were applied by the model.
     */
    FIXES_APPLIED,
    
    /**
     * The fixes were aborted by the user.
     */
    FIXES_ABORTED
  }
  
  
  /**
   * Status in which the validation error node is.
   */
  private ValidationErrorStatus status;

  /**
   * Default constructor.
   */
  public ValidationErrorMessageNode() {
    // Used by Jackson. The status starts as DETECTED and is replaced only if the JSON holds a
    // status value.
    status = ValidationErrorStatus.DETECTED;
  }
  
  /**
   * Constructs a new instance of {@link ValidationErrorMessageNode}.
   *
   * @param validationErrors validationErrors.
   */
  public ValidationErrorMessageNode(String validationErrors) {
    // The errors are stored as a user-role text message, and no engine is recorded.
    super(new Message(RoleType.USER, new MessageTextContent(validationErrors)), null);
    status = ValidationErrorStatus.DETECTED;
  }
  
  /**
   * @return The validations errors.
   */
  public String getValidationErrors() {
    // Assumes the first content part is MessageTextContent, as the String constructor creates. A
    // node whose message is null throws NullPointerException here.
    return ((MessageTextContent)getMessage().getContent().get(0)).getText();
  }

  /**
   * @return The status of the validation error node.
   */
  public ValidationErrorStatus getStatus() {
    return status;
  }
  
  /**
   * Set the status of the node.
   * 
   * @param status The status.
   */
  public void setStatus(ValidationErrorStatus status) {
    this.status = status;
  }
}
