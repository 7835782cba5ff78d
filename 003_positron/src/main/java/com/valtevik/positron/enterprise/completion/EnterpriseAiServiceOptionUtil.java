package com.valtevik.positron.enterprise.completion;

import com.valtevik.positron.core.util.PositronOptionsUtil;

import java.util.Optional;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Provides enterprise utilities for Positron options.
 * 
 */
public class EnterpriseAiServiceOptionUtil {
  
  /**
   * Constructor.
   */
  private EnterpriseAiServiceOptionUtil() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

  /**
   * Compute the identifier for the provided connector option tag and its suffix.
   * 
   * @param connectorId   The connector ID.
   * @param optionTag     The option tag string.
   * 
   * @return              The external AI service option key. 
   */
  public static String getAiServiceOptionKey(String connectorId, String optionTag) {
    // Keys are scoped by connector ID, so the same option tag under different connectors maps to
    // separate options.
    return PositronOptionsUtil.computeOptionIdentifier(EnterpriseOptionTags.EXTERNAL_AI_SERVICE_PARAM_PREFIX, connectorId, optionTag);
  }
  
  /**
   * Returns user friendly values for the provided parameters.
   * 
   * @param paramId The parameter ID.
   * @param originalValue The original value.
   * 
   * @return the resolved user friendly value.
   */
  public static Object getResolvedParameterValue(String paramId, Object originalValue) {
    Object returnValue = originalValue;
    // Parameters not listed here are returned unchanged.
    switch (paramId) {
      case "enable_text_moderation_param":
        // Only the strings "on" and "true" become Boolean.TRUE. Any other value, including a
        // non-String one, becomes Boolean.FALSE.
        returnValue = Optional.ofNullable(originalValue)
            .filter(t -> "on".equals(t) || "true".equals(t))
            .map(t -> Boolean.TRUE)
            .orElse(Boolean.FALSE);
        break;
        case "ai_key_param":
          // Only String values are decrypted; other types pass through as they are.
          if (originalValue instanceof String) {
            returnValue = PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess().decrypt((String) originalValue);
          }
          break;
      default:
        break;
    }
    return returnValue;
  }

}
