package com.valtevik.positron.plugin.chat;

/**
 * The short and long descriptions that start a chat for a translation to a language.
 */
public class GenericTranslationChatStartMessage {

  private final String shortDescription;
  private final String longDescription;

  /**
   * Constructor.
   * 
   * @param shortDescription The short description.
   * @param longDescription The long description.
   */
  public GenericTranslationChatStartMessage(String shortDescription, String longDescription) {
    this.shortDescription = shortDescription;
    this.longDescription = longDescription;
  }

  public String getShortDescription() {
    return shortDescription;
  }

  public String getLongDescription() {
    return longDescription;
  }
}
