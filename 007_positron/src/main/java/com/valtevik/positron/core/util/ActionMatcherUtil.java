package com.valtevik.positron.core.util;

import com.google.common.collect.ImmutableSet;
import com.valtevik.positron.core.interactions.DocumentDetailsProvider;
import com.valtevik.positron.utilities.json.AIActionDetails;
import com.valtevik.positron.utilities.json.ActionType;

import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.application.ApplicationType;

/**
 * Decides whether an AI action is offered, based on the application type and the current document.
 */
public class ActionMatcherUtil {

  /**
   * Constant regex value that matches any kind of string pattern.
   */
  private static final String ACCEPT_ANY_STRING = ".*?";
  
  /**
   * The actions to introduce in the list even when are no opened editors
   */
  private static final Set<ActionType> ACTION_TYPES_FOR_NO_EDITOR_OPEN = 
      ImmutableSet.of(ActionType.CREATE_NEW_DOCUMENT_FROM_TEXT, ActionType.PROMPT_USER, ActionType.PSEUDO);
  
  /**
   * Application type.
   */
  private static ApplicationType appType;
  
  /**
   * Get current application type.
   * 
   * @return The application type.
   */
  private static ApplicationType getApplicationType() {
    // The result is cached. If no workspace is available, XML_EDITOR is used and cached as well,
    // so a workspace that appears later is not consulted.
    if (appType == null && PluginWorkspaceProvider.getPluginWorkspace() != null) {
      appType = PluginWorkspaceProvider.getPluginWorkspace().getApplicationType();
    }
    
    if(appType == null) {
      appType = ApplicationType.XML_EDITOR;
    }
    
    return appType;
  }
  
  /**
   * Check that an action that have an associated framework and allowed application types match the current type.
   * 
   * @param docDetailsProvider                   - The provided document information, it is null if there is no
   *                                              current document.
   * @param currentActionDetails - The action.
   * 
   * @return <code>true</code> if should add the action, <code>false</code> otherwise.
   */
  public static boolean shouldAddAction(DocumentDetailsProvider docDetailsProvider, AIActionDetails currentActionDetails) {
    String actionFramework = currentActionDetails.getFramework();
    String actionAppProfile = currentActionDetails.getProfile();
    
    Optional<String> currentDocumentType = Optional.empty();
    Optional<String> currentDocumentContentType = Optional.empty();
    if(docDetailsProvider != null) {
      currentDocumentType = docDetailsProvider.getDocumentTypeName();
      currentDocumentContentType = docDetailsProvider.getContentType();
    }
    
    // The action framework may match either the document type name or the content type.
    boolean isActionAndEditorDocTypeMatch = 
        isMatch(currentDocumentType, actionFramework)
        || isMatch(currentDocumentContentType, actionFramework);
    
    // The action should be proposed only if it is allowed for the current APP.
    return isActionAllowedInApplication(actionAppProfile)
        && (isActionAndEditorDocTypeMatch 
            // An action without framework fits any opened document; with no opened document
            // only some action types are proposed.
            || (isNullOrEmpty(actionFramework) && docDetailsProvider != null) 
              || docDetailsProvider == null && ACTION_TYPES_FOR_NO_EDITOR_OPEN.contains(currentActionDetails.getComputedType()));
  }

  /**
   * Check that an action that have an associated framework and allowed application types match the current type.
   * 
   * @param currentType                   - The current type, filter against it's value.
   * @param currentActionDetails - The action.
   * 
   * @return <code>true</code> if should add the action, <code>false</code> otherwise.
   */
  public static boolean shouldAddAction(Optional<String> currentType, AIActionDetails currentActionDetails) {
    String curentFramework = null;
    String currentAllowedApplicationTypes = null;
    if(currentActionDetails != null) {
      curentFramework = currentActionDetails.getFramework();
      currentAllowedApplicationTypes = currentActionDetails.getProfile();
    }
    
    // The action should be proposed only if it is allowed for the current APP and it the frameword match.
    return isActionAllowedInApplication(currentAllowedApplicationTypes) && isMatch(currentType, curentFramework);
  }

  /**
   * @param currentAllowedApplicationTypes All possible application types for which the action could be proposed.
   * 
   * @return <code>true</code> if the current application type is allowed, <code>false</code> otherwise.
   */
  private static boolean isActionAllowedInApplication(String currentAllowedApplicationTypes) {
    return matches(getApplicationType().name(), currentAllowedApplicationTypes);
  }

  /**
   * Tries to locate if the schema name associated with the action matches the document type or content type.
   *
   * @param currentType Current document type.
   * @param actionFramework    Schema name
   *
   * @return True if there is a match.
   */
  private static boolean isMatch(Optional<String> currentType, String actionFramework) {
    return currentType.isPresent() 
        && matches(currentType.get(), actionFramework);
  }

  /**
   * Validate if action framework match the document type.
   *
   * @param typeName - Document type name.
   * @param pattern  - Schema name / action framework.
   *
   * @return True if there is a match.
   */
  private static boolean matches(String typeName, String pattern) {
    // An empty pattern accepts anything, even a null type name.
    if(isNullOrEmpty(pattern)) {
      // No filtering on this param, accept any content
      return true;
    }
    
    if(typeName == null) {
      return false;
    }
    
    // Created a regex based on a comma-separated string
    String regex = createRegexFromPattern(pattern);

    // The whole name must match, ignoring case. The pattern is compiled again on every call.
    Pattern compiledPattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
    Matcher matcher = compiledPattern.matcher(typeName);
    return matcher.matches();
  }

  /**
   * Create a Regex from the schema(s) param associated with an action.
   *
   * @param pattern - Comma separated schema name.
   *
   * @return The regex.
   */
  private static String createRegexFromPattern(String pattern) {
    // Example: "DITA*, docbook" becomes "DITA.*?|docbook", which matches "dita map" and "DocBook"
    // but not "my docbook". Other regex characters stay active. A pattern made only of commas and
    // spaces gives an empty regex, which matches only an empty name.
    return Arrays.stream(pattern.split(","))
        .map(String::trim)
        .filter(t -> !t.isEmpty())
        .map(framework -> framework.replaceAll("\\*", ACCEPT_ANY_STRING))
        .collect(Collectors.joining("|"));
  }

  private static boolean isNullOrEmpty(String str) {
    return str == null || str.trim().isEmpty();
  }
}
