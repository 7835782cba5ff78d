package com.valtevik.positron.plugin;

import com.valtevik.positron.core.plugin.Translator;

/**
 * Interface that contains different information about Positron depending on the Oxygen version.
 */
public interface AIPositronInfo {
  
  /**
   * @return A boolean informing if the oxygen editor is configured as Enterprise.
   */
  boolean isEnterprise();

  /**
   * @return <code>true</code> if Positron is conflicting with another AI Assistant.
   */
  boolean isConflicting();

  /**
   * @return The ID of the side view component.
   */
  String getSideViewID();

  /**
   * @return The key of the preferences page.
   */
  String getPreferencesPageKey();

  /**
   * @return The key of the AI Service Configuration preferences page.
   */
  default String getAIServiceConfigurationPageKey() {
    // Enterprise uses its own engine page key. The choice follows isEnterprise at each call.
    return isEnterprise() ? "Positron_enterprise_addon_preferences_engine_page" : "Positron_addon_preferences_engine_page";
  }
  
  /**
   * @return The name of the product.
   */
  default String getProductName() {
    // Resolved through the translator on each call, not cached.
    return Translator.getInstance().getTranslation("AI_Assistant");
  }
  
  /**
   * @return The key of the RAG preferences page.
   */
  default String getRAGConfigurationPageKey() {
    return "Positron_addon_rag_config_page";
  }
}
