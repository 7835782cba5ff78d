package com.valtevik.positron.plugin.chat;

/**
 * The position of a message among its alternative versions, counted from 1.
 */
public class ChatMessageNavigationLevel {

  private final int currentLevel;
  private final int maxLevel;

  /**
   * Constructor.
   * 
   * @param currentLevel The current version, from 1.
   * @param maxLevel The number of versions.
   */
  public ChatMessageNavigationLevel(int currentLevel, int maxLevel) {
    this.currentLevel = currentLevel;
    this.maxLevel = maxLevel;
  }

  public int getCurrentLevel() {
    return currentLevel;
  }

  public int getMaxLevel() {
    return maxLevel;
  }
}
