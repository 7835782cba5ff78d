package com.valtevik.positron.plugin;

/**
 * Option tags.
 */
public final class OptionTags {

  /**
   * Prefix for options.
   */
  public static final String OPTION_PREFIX = "oxygen.positron.plugin.";
  /**
   * OpenAI user ID option.
   */
  public static final String OXYGEN_POSITRON_OPENAI_USER_ID = OPTION_PREFIX + "openai.user.id";
  /**
   * Refresh token option.
   */
  public static final String OXYGEN_POSITRON_REFRESH_TOKEN = OPTION_PREFIX + "refresh.token";

  /**
   * Private constructor to prevent instantiation.
   */
  private OptionTags() {
    // Throwing here also blocks instantiation by reflection, which the private constructor alone
    // would not stop.
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
}
