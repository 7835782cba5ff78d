package com.valtevik.positron.plugin.actions;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Contains supplemental information provided by the model during conversation.
 * This is used for sharing credits usage information (e.g. the "low credits" warning).
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class ChatMessageExtraDetails {
  /**
   * Status of credits notifications. 
   */
  @JsonProperty("creditsNotificationStatus")
  private int creditsNotificationStatus=0;
  
  /**
   * <code>true</code> if the webapp should notify the user about the remaining credits.
   */
  @JsonProperty("shouldNotifyAboutCreditsUsage")
  private boolean shouldNotifyAboutCreditsUsage;

  /**
   * @return The credits notification status. 
   */
  public int getCreditsNotificationStatus() {
    return creditsNotificationStatus;
  }

  /**
   * @return <code>true</code> if the webapp should notify the user about the remaining credits.
   */
  public boolean isShouldNotifyAboutCreditsUsage() {
    return shouldNotifyAboutCreditsUsage;
  }
  
  /**
   * @return An user friendly form of the object. 
   */
  @Override
  public String toString() {
    return "ChatMessageExtraDetails(creditsNotificationStatus="
        + this.getCreditsNotificationStatus() + ", shouldNotifyAboutCreditsUsage="
        + this.isShouldNotifyAboutCreditsUsage() + ")";
  }
  
  /**
   * Constructor used by Jackson.
   */
  public ChatMessageExtraDetails() {
  }
  
  /**
   * Constructor.
   * 
   * @param creditsNotificationStatus         The credits notification status.
   * @param shouldNotifyAboutCreditsUsage     <code>true</code> to notify about the remaining credits.
   */
  public ChatMessageExtraDetails(int creditsNotificationStatus, boolean shouldNotifyAboutCreditsUsage) {
    this.creditsNotificationStatus = creditsNotificationStatus;
    this.shouldNotifyAboutCreditsUsage = shouldNotifyAboutCreditsUsage;
  }
}
