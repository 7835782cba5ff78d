package com.valtevik.positron.core.actions;

import com.valtevik.positron.core.interactions.DocumentDetailsProvider;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.utilities.json.ActionParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import ro.sync.util.editorvars.EditorVariables;

/**
 * Class used to expand paramaters.
 * 
 */
public class ParamsExpander {
  
  /**
   * Constant used to split values that can exist multiple times: multi-combo, editable combo
   */
  public static final String VALS_SEPARATOR = "###---####";

  /**
   * contextInfo placeholder.
   */
  public static final String CONTEXT_INFO = "${contextInfo}";

  /**
   * Content type description placeholder.
   */
  public static final String CONTENT_TYPE_DESCRIPTION = "${contentTypeDescription}";
  
  /**
   * Translate to language parameter name.
   */
  public static final String TRANSLATION_LANGUAGE_PARAM_NAME = "translationLanguage";
  
  /**
   * Name for the single choice param.
   */
  public static final String SINGLE_CHOICE_PARAM_TYPE = "single-choice";
  
  /**
   * Name for the multi choice param.
   */
  public static final String MULTI_CHOICE_PARAM_TYPE = "multi-choice";
  
  /**
   * Name for the editable combo choice param.
   */
  public static final String EDITABLE_COMBO_CHOICE_PARAM_TYPE = "editable-combo-choice";
  
  /**
   * Expand the simple params:
   * - ${contextInfo}
   * - ${contentTypeDescription}
   * - editor variables
   * 
   * @param actionID The action id.
   * @param paramsToExpand Parameters to expand.
   * @param docDetailsProvider Document details provider.
   * @return The map of expanded parameters.
   */
  public static Map<String, String> expandParams(String actionID, List<ActionParam> paramsToExpand, DocumentDetailsProvider docDetailsProvider){
    // Keyed by parameter name, so a later parameter with the same name overwrites an earlier one.
    // A null list gives an empty map.
    Map<String, String> params = new HashMap<>();
    if(paramsToExpand != null) {
      for (ActionParam actionParam : paramsToExpand) {
        expandParam(actionID, actionParam, params, docDetailsProvider);
      }
    }
    return params;
  }
  
  public static void expandParam(String actionID, ActionParam actionParam, Map<String, String> params, DocumentDetailsProvider docDetailsProvider) {
    String paramValue = actionParam.getValue ();
    String expanded = paramValue;
    if(paramValue != null 
        && !paramValue.isEmpty()) {
      // The option defaults to "", so the placeholder is removed when no context info is stored.
      if(expanded.contains(CONTEXT_INFO)) {
        WSOptionsStorage optionsStorage = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
        expanded = expanded.replace(CONTEXT_INFO, optionsStorage.getOption("oxygen.positron.plugin.context.info", ""));
      }
      if(expanded.contains(CONTENT_TYPE_DESCRIPTION)) {
        expanded = expandContentTypeDescription(docDetailsProvider, expanded);
      }
      // Runs last, so editor variables inside the substituted context info or content type text
      // are expanded too.
      expanded = EditorVariables.expandEditorVariables(expanded, docDetailsProvider != null ? docDetailsProvider.getEditorLocation() : null);
    }
    if(actionID != null) {
      if(isChoiceParam(actionParam)) {
        // For the translate-to-any-language action, a non-empty configured value takes precedence
        // over the stored choice. Every other choice parameter uses the stored choice when one
        // exists.
        if(!actionID.equals(OpenAIActionsConstants.TRANSLATE_TO_ANY_LANG_ACTION_ID) 
            || actionParam.getValue() == null
            || actionParam.getValue().isEmpty()) {
          // If it is a choice/combo multi param check the preferences
          expanded = getChoiceParamStoredConfigValue(actionID, actionParam, expanded);
        }
      }
    }
    // A null value with no stored choice stays null, so that parameter is left out of the map.
    if(expanded != null) {
      params.put(actionParam.getName(), expanded);
    }
  }
  
  /**
   * Get the configurable params tooltip.
   * 
   * @param actionID The action id.
   * @param params The action parameters.
   * @return The tooltip listing the choice parameters and their values.
   */
  public static String getConfigurableParamsTooltip(String actionID, List<ActionParam> params) {
    StringBuilder tt = new StringBuilder();
    if(params == null) {
      return "";
    }
    for (ActionParam actionParam : params) {
      if(isChoiceParam(actionParam)) {
        // The first choice parameter adds an extra newline, so the list starts after a blank line.
        if(tt.length() == 0) {
          tt.append("\n");
        }
        String paramLabel = actionParam.getLabel() != null ? actionParam.getLabel() : actionParam.getName();
        tt.append("\n").append(paramLabel).append(": ");
        String value = actionParam.getValue() != null ? actionParam.getValue() : "";
        // actionID is dereferenced only when the value is not blank.
        if(value.isBlank() || !actionID.equals(OpenAIActionsConstants.TRANSLATE_TO_ANY_LANG_ACTION_ID)) {
          // For the translate to any language action a non-blank default value is kept
          value = getChoiceParamStoredConfigLabel(actionID, actionParam, value);
        }
        // Labels keep a trailing space from appendLabel. An empty result is shown as
        // "Unspecified".
        tt.append(value.isEmpty() ? Translator.getInstance().getTranslation("Unspecified") : value);
      }
    }
    return tt.toString();
  }
  
  private static String getChoiceParamStoredConfigValue(String actionID, ActionParam actionParam, String defaultValue) {
    String val = defaultValue;
    WSOptionsStorage optionsStorage = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
    // The key must match storeActionParams: action "a", param "p" gives
    // "oxygen.positron.plugin.a###---####p".
    String storedValue = optionsStorage.getOption("oxygen.positron.plugin." + actionID 
        + ParamsExpander.VALS_SEPARATOR + actionParam.getName(), "");
    if(storedValue != null && !storedValue.isEmpty()) {
      // We have stored value, replace the default value
      val = storedValue.replace(ParamsExpander.VALS_SEPARATOR, " ");
    }
    return val;
  }
  
  public static String getChoiceParamStoredConfigLabel(String actionID, ActionParam actionParam, String defaultValue) {
    List<String> vals = new ArrayList<String>();
    vals.add(defaultValue);
    WSOptionsStorage optionsStorage = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
    String storedValue = optionsStorage.getOption("oxygen.positron.plugin." + actionID 
        + ParamsExpander.VALS_SEPARATOR + actionParam.getName(), "");
    if(storedValue != null && !storedValue.isEmpty()) {
      // Stored values replace the default completely instead of adding to it.
      vals.clear();
      // We have stored values, replace the default value
      vals.addAll(Arrays.asList(storedValue.split(ParamsExpander.VALS_SEPARATOR)));
    }
    StringBuilder labels = new StringBuilder();
    for (String val : vals) {
      if(!val.isEmpty()) {
        appendLabel(actionParam, labels, val);
      }
    }
    return labels.toString();
  }

  public static void appendLabel(ActionParam actionParam, StringBuilder labels, String val) {
    // A label is matched by its position in the alternate values. If the label array is too short,
    // or the value is unknown, the raw value is used.
    String[] alts = actionParam.getAlternateValues();
    boolean identifiedLabel = false;
    if(alts != null) {
      for (int i = 0; i < alts.length; i++) {
        if(alts[i].equals(val)) {
          String label = val;
          String[] labelValues = actionParam.getAlternateValueLabels();
          if (labelValues != null && i < labelValues.length) {
            label = labelValues[i];
          }
          labels.append(label).append(" ");
          identifiedLabel = true;
          break;
        }
      }
    }
    if(!identifiedLabel) {
      labels.append(val).append(" ");
    }
  }

  /**
   * Store action params.
   * 
   * @param actionID Action ID.
   * @param params Parameters to store.
   */
  public static void storeActionParams(String actionID, Map<String, Set<String>> params) {
    // An empty set is stored as "", which readers treat as no stored value, so the default applies
    // again.
    Iterator<String> iter = params.keySet().iterator();
    while (iter.hasNext()) {
      String paramName = iter.next();
      Set<String> chosenVals = params.get(paramName);
      StringBuilder choice = new StringBuilder();
      // The set's iteration order decides the stored order.
      Iterator<String> valsIter = chosenVals.iterator();
      while (valsIter.hasNext()) {
        choice.append(valsIter.next());
        if(valsIter.hasNext()) {
          choice.append(VALS_SEPARATOR);
        }
      }
      WSOptionsStorage optionsStorage = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
      optionsStorage.setOption("oxygen.positron.plugin." + actionID 
          + ParamsExpander.VALS_SEPARATOR + paramName, choice.toString());
    }
  }
  
  /**
   * Is the parameter a choice param (single choice, multi choice, editable combo) ?
   * 
   * @param actionParam Parameters to expand.
   * 
   * @return <code>true</code> if this is a choice param.
   */
  public static boolean isChoiceParam(ActionParam actionParam) {
    String choiceType = actionParam.getChoiceType();
    // A null choice type gives false.
    return SINGLE_CHOICE_PARAM_TYPE.equals(choiceType) 
        || MULTI_CHOICE_PARAM_TYPE.equals(choiceType)
        || EDITABLE_COMBO_CHOICE_PARAM_TYPE.equals(choiceType);
  }

  private static String expandContentTypeDescription(DocumentDetailsProvider docDetailsProvider, String value) {
    String fileContentType = "";
    if(docDetailsProvider != null) {
      Optional<String> contentType = docDetailsProvider.getContentType();
      Optional<String> documentTypeName = docDetailsProvider.getDocumentTypeName();
      if(contentType.isPresent()) {
        fileContentType = contentType.get();
        // Schematron ignores the document type. For text/xml with type "DITA", the result is "DITA
        // valid XML elements ". Another content type becomes "DITA text/css", for example.
        if("text/sch".equals(contentType.get())) {
          fileContentType = "ISO Schematron";
        } else if(documentTypeName.isPresent()) {
          if("text/xml".equals(contentType.get())) {
            fileContentType = " valid XML elements ";
          }
          fileContentType = documentTypeName.get() + " " + fileContentType;
        }
      }
    }
    // With no provider or no content type, the placeholder is removed.
    return value.replace(CONTENT_TYPE_DESCRIPTION, fileContentType);
  }

}
