package com.valtevik.positron.core.actions;

import com.valtevik.positron.core.SafeUIExecutor;
import com.valtevik.positron.core.interactions.DocumentDetailsProvider;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.util.OutlineComponentsUtil;
import com.valtevik.positron.core.util.OutlineNamespacesUtil;
import com.valtevik.positron.utilities.action.ActionsUtil;
import com.valtevik.positron.utilities.json.ActionParam;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.io.IOUtil;
import ro.sync.basic.util.URLUtil;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.editor.page.WSEditorPage;
import ro.sync.exml.workspace.api.editor.page.text.xml.WSXMLTextEditorPage;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import ro.sync.util.editorvars.EditorVariables;

/**
 * Expands parameters values that contain special editor variables like
 * {@link com.valtevik.positron.core.actions.ParamsExpander#CONTENT_TYPE_DESCRIPTION}
 * 
 *
 */
public class ParamsExpander {

  /**
   * Logger for logging.
   */
  private static final Logger logger = LoggerFactory.getLogger(ParamsExpander.class.getName());

  /**
   * Used both to join the values of a multi-choice parameter in stored options and to join the
   * action ID and parameter name in the option key.
   */
  public static final String VALS_SEPARATOR = "###---####";

  /**
   * The entry under this name must already be in the params map before the parameter holding
   * ${contextPrompt} is expanded. Otherwise it is not included.
   */
  public static final String EXTRA_CONTEXT_INFO_PARAM = "extraContextInfo";
  
  /**
   * Expands to a description of the content type of the current document.
   */
  public static final String CONTENT_TYPE_DESCRIPTION = "${contentTypeDescription}";
  
  /**
   * Expand the XPath in the context info
   */
  public static final String CONTEXT_XPATH= "${contextXPath}";

  
  /**
   * Expand the outline components and attributes in the XML document.
   */
  public static final String CONTEXT_COMPONENT_OUTLINE= "${contextComponentOutline}";
  
  /**
   * Expand the outline of the namespaces in the XML document.
   */
  public static final String CONTEXT_NAMESPACE_OUTLINE= "${contextNamespaceOutline}";
  
  
  /**
   * Resolves to the project root folder.
   */
  public static final String PROJECT_DIR_OXY_EDITOR_VARIABLE = "${pdu}";
  
  /**
   * Resolves to the URL of the currently open editor.
   */
  public static final String CURRENT_EDITOR_OXY_EDITOR_VARIABLE = "${currentFileURL}";

  public static final String TRANSLATION_LANGUAGE_PARAM_NAME = "translationLanguage";
  
  public static final String SINGLE_CHOICE_PARAM_TYPE = "single-choice";
  public static final String MULTI_CHOICE_PARAM_TYPE = "multi-choice";
  public static final String EDITABLE_COMBO_CHOICE_PARAM_TYPE = "editable-combo-choice";

  /**
   * Expand special variables in parameters values
   * 
   * @param paramsToExpand Collection of parameters to expand
   * @param docDetailsProvider  Provides details about the document currently open in the editor.
   * @return Collection of expand parameters with non-null values.
   */
  public static Map<String, String> expandParams(String actionID,
      List<ActionParam> paramsToExpand, DocumentDetailsProvider docDetailsProvider) {
    Map<String, String> params = new HashMap<>();
    expandParams(actionID, paramsToExpand, docDetailsProvider, params);
    return params;
  }
  
  /**
   * Expand special variables in parameters values
   * 
   * @param paramsToExpand Collection of parameters to expand
   * @param docDetailsProvider  Provides details about the document currently open in the editor.
   * @param params Map that receives the expanded parameters with non-null values.
   */
  public static void expandParams(String actionID,
      List<ActionParam> paramsToExpand, DocumentDetailsProvider docDetailsProvider, Map<String, String> params) {
    // A null list adds nothing to the map.
    if (paramsToExpand != null) {
      for (ActionParam actionParam : paramsToExpand) {
        expandParam(actionID, actionParam, params, docDetailsProvider);
      }
    }
  }

  /**
   * Expands a parameter. First the context info is expanded, then the XPath expression if available
   * and the content type description. 
   * @param actionParam ActionParam to expand.
   * @param params Map that will hold the parameter name as a key and the parameter value(s) as the value of the entry.
   * @param docDetailsProvider  Provides details about the document currently open in the editor.
   */
  public static void expandParam(String actionID, ActionParam actionParam, Map<String, String> params,
      DocumentDetailsProvider docDetailsProvider) {
    String paramValue = actionParam.getValue();
    String expanded = paramValue;
    // Null or empty values skip all expansion. A choice parameter can still get its stored value
    // below.
    if (paramValue != null && !paramValue.isEmpty()) {

      if (paramValue.contains("${contextPrompt}")) {
        PluginWorkspace pluginWS = PluginWorkspaceProvider.getPluginWorkspace();
        if (pluginWS != null) {
          WSOptionsStorage optionsStorage = pluginWS.getOptionsStorage();
          if(optionsStorage != null) {
            //Prepare context file
            String expandValue = optionsStorage.getOption("oxygen.positron.plugin.context.info",
                "");
            // Add any selected snippet, opened diff context file and referenced file contents
            if (params.containsKey(EXTRA_CONTEXT_INFO_PARAM)) {
              // Extra context goes before the configured context info. It is removed so it is not
              // passed on as a parameter of its own, and it is consumed by the first parameter
              // that uses ${contextPrompt}.
              expandValue = params.get(EXTRA_CONTEXT_INFO_PARAM) + "\n" + expandValue;
              params.remove(EXTRA_CONTEXT_INFO_PARAM);
            }
            // Add any project context file content.
            expandValue = addAIContextFileContents(pluginWS, optionsStorage, expandValue);
            
            // Add current persisted memory to the context.
            expandValue = addPersistentMemoryToContext(optionsStorage, expandValue);
            // String.replace throws on a null replacement, so null becomes "".
            if(expandValue == null) {
              expandValue = "";
            }
            // Context prompt text is inserted before the other steps, so placeholders it contains
            // also go through the expansions below.
            expanded = expanded.replace("${contextPrompt}", expandValue);
          }
        }
      }
      
      if (expanded.contains(CONTENT_TYPE_DESCRIPTION)) {
        expanded = expandContentTypeDescription(docDetailsProvider, expanded, "valid XML elements ");
      }
      
      if(expanded.contains(CONTEXT_XPATH)) {
        String contextXPath = expandContextXPath();
        if(contextXPath!= null && !contextXPath.isEmpty()) {
          // Remove bottom comment() part from the context XPath since it makes if difficult for the AI to extrapolate the XPath'
          // We want to remove comment() part only when is at the end of the XPath (not print comment-param)
          int lastIndexOfSlash = contextXPath.lastIndexOf('/');
          if(lastIndexOfSlash != -1) {
            if(contextXPath.substring(lastIndexOfSlash).contains("comment()")) {
              contextXPath = contextXPath.substring(0, lastIndexOfSlash);
            }
          }
        }
        // A null XPath becomes "", so the placeholder never stays in the text.
        expanded = expanded.replace(CONTEXT_XPATH, contextXPath == null ? "" : contextXPath);
      }
      
      if(expanded.contains(CONTEXT_COMPONENT_OUTLINE)) {
        // If building the outline fails, the placeholder stays in the text and the error is logged
        // at debug level only.
        try {
          expanded = expanded.replace(CONTEXT_COMPONENT_OUTLINE, OutlineComponentsUtil.buildComponentOutline());
        } catch (Exception e) {
          logger.debug(e.getMessage(), e);
        }
      }
      
      if(expanded.contains(CONTEXT_NAMESPACE_OUTLINE)) {
        try {
          expanded = expanded.replace(CONTEXT_NAMESPACE_OUTLINE, OutlineNamespacesUtil.buildNamespaceOutline());
        } catch (Exception e) {
          logger.debug(e.getMessage(), e);
        }
      }
      
      // Project and editor URLs are replaced first, with user info removed. If there is no details
      // provider, ${pdu} is left for the general editor variable expansion below.
      expanded = expandProjectURL(docDetailsProvider, expanded);
      expanded = expandCurrentEditorLocation(docDetailsProvider, expanded);
      // Expand rest of Oxygen variables
      URL processedEditorLocation = null;
      if(docDetailsProvider != null) {
        // User info is cleared so credentials in the editor URL do not reach the expanded text.
        processedEditorLocation = URLUtil.clearUserInfo(docDetailsProvider.getEditorLocation());
      }
      expanded = EditorVariables.expandEditorVariables(expanded, processedEditorLocation != null ? processedEditorLocation.toExternalForm() : null);
      
      // Add prefix to the value
      String prefixValue = actionParam.getPrefix();
      // The prefix is added only to a non-empty expansion, so an empty result stays empty.
      if(prefixValue != null && !prefixValue.isEmpty()) {
        if(expanded != null && !expanded.isEmpty()) {
          expanded = prefixValue + expanded;
        }
      }
    }
    
    // Initialize choice params from their stored setting
    if(actionID != null && isChoiceParam(actionParam)) {
      // For the translate action, a value set on the parameter takes precedence over the stored one.
      if(!actionID.equals("action.translate.to.lang") || actionParam.getValue() == null || actionParam.getValue().isEmpty()) {
        // A stored choice replaces the whole expanded text, prefix included. It also applies when
        // the parameter value is null or empty, so such a parameter can still end up in the map.
        expanded = getChoiceParamStoredConfigValue(actionID, actionParam, expanded);
      }
    }
        
    // Only put non-null values in the map.
    if (expanded != null) {
      // Null results are not put, so any earlier entry under the same name is kept.
      params.put(actionParam.getName(), expanded);
    }
  }

  /**
   * Checks whether persisted memory is enabled and appends its content to context.
   * @param optionsStorage The options storage.
   * @param expandValue The context passed to the action.
   */
  private static String addPersistentMemoryToContext(WSOptionsStorage optionsStorage, String expandValue) {
    // Memory is on by default. Boolean.valueOf returns false for any value other than "true",
    // ignoring case.
    if(Boolean.valueOf(optionsStorage.getOption("oxygen.positron.plugin.enable.memory", "true"))) {
      
      String memoryContext = optionsStorage.getOption("oxygen.positron.plugin.memory", "");
      if(memoryContext != null && !memoryContext.isEmpty() && !"".equals(memoryContext)) {
        // A blank line separates the memory from earlier context, but only when there is earlier
        // context.
        if(!expandValue.isEmpty()) {
          expandValue += ("\n" + "\n");
        }
        expandValue += memoryContext;
      }
    }
    return expandValue;
  }

  /**
   * Check the existence of the additional context file and adds the content of the file to the context file
   * @param pluginWS The workspace.
   * @param optionsStorage The Oxygen options storage.
   * @param expandValue The context passed to the action.
   */
  private static String addAIContextFileContents(PluginWorkspace pluginWS, WSOptionsStorage optionsStorage,
      String expandValue) {
    
    // The default path is relative to ${pd}, which is resolved below by the workspace utilities.
    String additionalContextFile = optionsStorage.getOption("oxygen.positron.plugin.additional.context.file", "${pd}/positron-ai-actions/ai-context.md");
    if(additionalContextFile != null
        && !additionalContextFile.trim().isEmpty()) {
      if(pluginWS.getUtilAccess() != null) {

        try {
        // Resolve expressions like ${pd}
          additionalContextFile = pluginWS.getUtilAccess().expandEditorVariables(additionalContextFile, null);
          if(additionalContextFile != null) {
            File extraContextFile = new File(additionalContextFile);
            // A missing context file is skipped silently and the context is returned unchanged.
            if (extraContextFile.exists()) {
              
              if(expandValue == null) {
                expandValue = "";
              }
              if(!expandValue.isEmpty()) {
                expandValue += ("\n" + "\n");
              }
              try {
                // The file is read as UTF-8.
                expandValue += ActionsUtil.unescapeEditorVariables(IOUtil.readFile(extraContextFile, "UTF-8"));
              } catch (IOException e) {
                logger.error("Could not obtain content of context file " + e.getMessage(), e);
              }
            }
          }
        } catch (AccessControlException ex) {
          logger.info("Could not load context from actions folder, probably running in WebAuthor with limited access control " + ex.getMessage());

          if (logger.isDebugEnabled()) {
            logger.debug(ex.getMessage(), ex);
          }
        }
      }
    }
    return expandValue;
  }

  /**
   * Expands the current editor location variable.
   * 
   * @param docDetailsProvider Allows obtaining data about the document in the current editor.
   * @param toExpand Text potentially containing the expandable variables.
   * 
   * @return The text with the expanded variables.
   */
  private static String expandCurrentEditorLocation(
      DocumentDetailsProvider docDetailsProvider,
      String toExpand) {
    URL processedEditorLocation = null;
    if(docDetailsProvider != null) {
      processedEditorLocation = URLUtil.clearUserInfo(docDetailsProvider.getEditorLocation());
    }
    if (toExpand.contains(CURRENT_EDITOR_OXY_EDITOR_VARIABLE)) {
      // This placeholder text is used when no document location is available.
      String expandedEditor = "NO_DOCUMENT_OPEN_IN_EDITOR";
      if(processedEditorLocation != null) {
        expandedEditor = processedEditorLocation.toExternalForm();
      }
      toExpand = toExpand.replace(CURRENT_EDITOR_OXY_EDITOR_VARIABLE, expandedEditor);
    }
    return toExpand;
  }

  /**
   * Expands the project URL variable.
   * 
   * @param docDetailsProvider Allows obtaining data about the document in the current editor.
   * @param toExpand Text potentially containing the expandable variables.
   * 
   * @return The text with the expanded variables.
   */
  private static String expandProjectURL(DocumentDetailsProvider docDetailsProvider, String toExpand) {
    // With no details provider, ${pdu} is left unchanged. With no project root it becomes "".
    if (toExpand.contains(PROJECT_DIR_OXY_EDITOR_VARIABLE) && docDetailsProvider != null) {
      URL projectURL = null;
      if(docDetailsProvider.getProjectRootURL() != null) {
        // We clear the userInfo part of the URL because this should never get exposed.
        projectURL = URLUtil.clearUserInfo(docDetailsProvider.getProjectRootURL());
      }
      toExpand = toExpand.replace(PROJECT_DIR_OXY_EDITOR_VARIABLE, projectURL != null ? projectURL.toExternalForm() :"");
    }
    return toExpand;
  }
  
  /**
   * Updates action parameters that contain the currently open file URL or project URL.
   * 
   * @param actionParams       Collection of parameters to expand
   * @param docDetailsProvider Provides details about the document currently open in the editor.
   * @param expandedParamsToUpdate Collection of parameters that are already expanded and will be updated with the
   *  new values.
   */
  public static void updateDocumentLocationParams(List<ActionParam> actionParams,
      DocumentDetailsProvider docDetailsProvider, Map<String, String> expandedParamsToUpdate) {
    if(actionParams != null && expandedParamsToUpdate != null) {
      for (ActionParam actionParam : actionParams) {
        String paramValue = actionParam.getValue();
        if (paramValue != null && !paramValue.isEmpty()) {
          if (paramValue.contains(CURRENT_EDITOR_OXY_EDITOR_VARIABLE)
              || paramValue.contains(PROJECT_DIR_OXY_EDITOR_VARIABLE)) {
            String expanded = expandCurrentEditorLocation(docDetailsProvider, paramValue);
            expanded = expandProjectURL(docDetailsProvider, expanded);
            // This overwrites the earlier entry with the raw value, with only these two variables
            // expanded. Other placeholders and the prefix are not applied here.
            expandedParamsToUpdate.put(actionParam.getName(), expanded);
          }
        }
      }
    }
  }
  
  /**
   * Get tooltip description for configurable parameters that will be saved accross editing sessions.
   * 
   * @param params The parameters of an action.
   * 
   * @return The tooltip description.
   */
  public static String getConfigurableParamsTooltip(String actionID, List<ActionParam> params) {
    StringBuilder tt = new StringBuilder();
    if(params == null) {
      return "";
    }
    
    for (ActionParam actionParam : params) {
      if(isChoiceParam(actionParam)) {
        // The tooltip begins with a blank line before the first choice. For example, "\n\nTone:
        // Formal ". Labels keep their trailing space.
        if(tt.length() == 0) {
          tt.append("\n");
        }
        String paramLabel = actionParam.getLabel() != null ? actionParam.getLabel() : actionParam.getName();
        tt.append("\n").append(paramLabel).append(": ");
        
        String value = actionParam.getValue()!= null ? actionParam.getValue() : "";
        // actionID must not be null when the list holds a choice parameter. For the translate
        // action, a non-blank configured value is shown instead of the stored one.
        if(!value.isBlank() && actionID.equals("action.translate.to.lang")) {
        	// Ignore stored value in case of translate action to lang when the parameter has a value.
        } else {
        	value = getChoiceParamStoredConfigLabel(actionID, actionParam, value);
        }
        tt.append(value.isEmpty() ? Translator.getInstance().getTranslation("Unspecified") : value);
      }
    }
    return tt.toString();
  }

  /**
   * Get the stored configuration of the choice parameter.
   * 
   * @param actionID The action ID.
   * @param actionParam The action parameter.
   * @param defaultValue The default value that will be used if no persisted value is available.
   * 
   * @return the default value or the stored value if available. In case of multi-valued parameters 
   * the values are separated by spaces.
   */
  private static String getChoiceParamStoredConfigValue(String actionID, ActionParam actionParam,
      String defaultValue) {
    // Init with default vals
    String val = defaultValue; 
    
    // Load persisted value.
    WSOptionsStorage optionsStorage = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
    
    // The option key joins the action ID and parameter name with VALS_SEPARATOR; for action "x"
    // and parameter "tone" it is "oxygen.positron.plugin.x###---####tone". storeActionParams must
    // build the same key.
    String storedValue = optionsStorage.getOption(
        "oxygen.positron.plugin." + actionID + VALS_SEPARATOR + actionParam.getName(), "");
    if(storedValue != null && !storedValue.isEmpty()) {
      // Multiple stored choices come back joined by single spaces, so "a###---####b" becomes "a
      // b".
      val = storedValue.replace(VALS_SEPARATOR, " ");
    }
    
    return val;
  }
  
  /**
   * Get the stored configuration of the choice parameter.
   * 
   * @param actionID The action ID.
   * @param actionParam The action parameter.
   * @param defaultValue The default value that will be used if no persisted value is available.
   * 
   * @return the default text description corresponding to the values  
   * or the stored value if available. Each label is followed by a space.
   */
  public static String getChoiceParamStoredConfigLabel(String actionID, ActionParam actionParam,
      String defaultValue) {
    // Init with default vals
    List<String> vals = new ArrayList<>();
    vals.add(defaultValue);
    
    // Load persisted value.
    WSOptionsStorage optionsStorage = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
    String storedValue = optionsStorage.getOption("oxygen.positron.plugin." + actionID + VALS_SEPARATOR + actionParam.getName(), "");
    if(storedValue != null && !storedValue.isEmpty()) {
      vals.clear();
      // VALS_SEPARATOR holds only '#' and '-', which are not regex metacharacters, so String.split
      // treats it literally here.
      vals.addAll(Arrays.asList(storedValue.split(VALS_SEPARATOR)));
    }
    StringBuilder labels = new StringBuilder();
    for (String val : vals) {
      // Empty values are skipped, so an empty default with nothing stored yields "".
      if(!val.isEmpty()) {
        appendLabel(actionParam, labels, val);
      }
    }
    return labels.toString();
  }

  public static void appendLabel(ActionParam actionParam, StringBuilder labels, String val) {
    // Use the label of the matching alternate value, if any
    String[] alts = actionParam.getAlternateValues();
    boolean identifiedLabel = false;
    if(alts != null) {
      for (int i = 0; i < alts.length; i++) {
        // Matching is exact. The label is taken by index, and the raw value is used if the labels
        // array is shorter or missing.
        if(alts[i].equals(val)) {
          // We have a match
          String label = val; 
          String[] labelValues = actionParam.getAlternateValueLabels();
          if(labelValues != null && i < labelValues.length) {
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
   * Store parameter vals to persisted settings
   * 
   * @param actionID The action ID.
   * @param params   Key is the param name and value holds the chosen vals
   */
  public static void storeActionParams(String actionID, Map<String, Set<String>> params) {
    Iterator<String> iter = params.keySet().iterator();
    while (iter.hasNext()) {
      String paramName = iter.next();
      Set<String> chosenVals = params.get(paramName);
      StringBuilder choice = new StringBuilder();
      Iterator<String> valsIter = chosenVals.iterator();
      while (valsIter.hasNext()) {
        choice.append(valsIter.next());
        if (valsIter.hasNext()) {
          choice.append(VALS_SEPARATOR);
        }
      }
      // An empty set stores "", which readers treat as no stored value, so the parameter's default
      // applies again. Stored order follows the set's iteration order.
      PluginWorkspaceProvider.getPluginWorkspace()
          .getOptionsStorage()
          .setOption("oxygen.positron.plugin." + actionID + VALS_SEPARATOR + paramName, choice.toString());
    }
  }

  /**
   * A null choice type is not a choice parameter.
   */
  public static boolean isChoiceParam(ActionParam actionParam) {
    String choiceType = actionParam.getChoiceType();
    return SINGLE_CHOICE_PARAM_TYPE.equals(choiceType) || MULTI_CHOICE_PARAM_TYPE.equals(choiceType) || EDITABLE_COMBO_CHOICE_PARAM_TYPE.equals(choiceType);
  }

  /**
   * Expand the description of the ${contentTypeDescription} param
   * 
   * @param docDetailsProvider Provides details about the document currently open in the editor.
   * @param value The ${contentTypeDescription} parameter value to expand.
   * @param xmlCTSuffix A suffix to append to the XML content type expansion
   * 
   * @return The expanded parameter.
   */
  public static String expandContentTypeDescription(DocumentDetailsProvider docDetailsProvider, String value, String xmlCTSuffix) {
    String fileContentType = "";
    if(docDetailsProvider != null) {
      Optional<String> contentType = docDetailsProvider.getContentType();
      Optional<String> documentTypeName = docDetailsProvider.getDocumentTypeName();
      // For example, "text/sch" gives "ISO Schematron". "text/xml" with document type "DITA" gives
      // "DITA valid XML elements ". "text/css" with type "X" gives "X text/css". No document type
      // gives the raw content type, and no content type gives "".
      if(contentType.isPresent()) {
        fileContentType = contentType.get();
        if ("text/sch".equals(contentType.get())) {
          fileContentType = "ISO Schematron";
        } else {
          if (documentTypeName.isPresent()) {
            if("text/xml".equals(contentType.get())) {
              fileContentType = xmlCTSuffix;
            } 
            fileContentType = documentTypeName.get() + " " + fileContentType;
          }
        }
      }
    }
    return value.replace(CONTENT_TYPE_DESCRIPTION, fileContentType);
  }

  /**
   * Get XPath of context location in the XML document.
   * 
   * @return The XPath as a string.
   */
  private static String expandContextXPath() {
    PluginWorkspace pluginWorkspace = PluginWorkspaceProvider.getPluginWorkspace();
    
    String expandedValue = "";
    if(pluginWorkspace != null) {
      try {
        WSEditor editor = pluginWorkspace.getCurrentEditorAccess(PluginWorkspace.MAIN_EDITING_AREA);
        if(editor != null) {
          WSEditorPage currentPage = editor.getCurrentPage();
          if(currentPage instanceof WSXMLTextEditorPage) {
            WSXMLTextEditorPage wsxmlCurentPage = (WSXMLTextEditorPage) currentPage;
            try {
              // getDeclaredMethod only finds a method declared on the page's own runtime class,
              // not one it inherits. When none is found the XPath stays "" and this is logged at
              // debug level only.
              Method getXPath = wsxmlCurentPage.getClass().getDeclaredMethod("getXPath", new Class[] {int.class, boolean.class});
              if(getXPath != null) {
                int[] caretOffs = new int[1];
                // The caret offset is read on the UI thread through syncExec. The one-element
                // array lets the lambda hand the value back.
                SafeUIExecutor.getInstance().syncExec(() -> caretOffs[0] = wsxmlCurentPage.getCaretOffset());
                expandedValue = (String) getXPath.invoke(wsxmlCurentPage, new Object[] {caretOffs[0], true});
              }
            } catch (NoSuchMethodException e) {
              logger.debug(e.getMessage());
            } 
          }
        }
      } catch (Exception e) {
        // Any other failure is logged and "" is returned.
        logger.error(e.getMessage(), e);
      }
    }
    return expandedValue;
  }
}
