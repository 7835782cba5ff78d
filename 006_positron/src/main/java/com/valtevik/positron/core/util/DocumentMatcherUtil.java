package com.valtevik.positron.core.util;

import com.valtevik.positron.core.interactions.DocumentDetailsProvider;

import java.util.Arrays;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * 
 * Configure actions to be displayed according to the current document type.
 * 
 */
public class DocumentMatcherUtil {

  /**
   * Any String wildcard.
   */
  private static final String ACCEPT_ANY_STRING = ".*?";

  /**
   * Check if the action should appear depending on 'frameworks' configuration
   * the current document type and the content type.
   * 
   * @param docDetailsProvider The current document details provider.
   * @param actionFramework    Framework configuration
   * @return <code>true</code> if action is appropriate for current document.
   */
  public static boolean shouldAddAction(DocumentDetailsProvider docDetailsProvider, String actionFramework) {
    Optional<String> currentDocumentType = Optional.empty();
    Optional<String> currentDocumentContentType = Optional.empty();
    if (docDetailsProvider != null) {
      currentDocumentType = docDetailsProvider.getDocumentTypeName();
      currentDocumentContentType = docDetailsProvider.getContentType();
    }

    // Matches if either the document type or the content type fits the pattern. A null or blank
    // framework always matches, even when there is no provider and both types are empty.
    return shouldAddAction(currentDocumentType, actionFramework)
        || shouldAddAction(currentDocumentContentType, actionFramework) || actionFramework == null
        || actionFramework.trim().isEmpty();
  }

  /**
   * Check if the action should appear depending on 'frameworks' configuration and
   * the current document type.
   * 
   * @param currentType     The current document type.
   * @param actionFramework Framework configuration
   * @return <code>true</code> if action is appropriate for current document.
   */
  public static boolean shouldAddAction(Optional<String> currentType, String actionFramework) {
    // An absent type never matches here, even with a blank pattern. The blank case is accepted by
    // the caller instead.
    return currentType.isPresent() && matches(actionFramework, currentType.get());
  }

  /**
   * Check if the action should appear depending on 'frameworks' and current type.
   * 
   * @param frameworkPattern  Frameworks configuration.
   * @param documentTypeName  Current document type.
   * @return <code>true</code> if action is appropriate for current document.
   */
  private static boolean matches(String frameworkPattern, String documentTypeName) {
    // No frameworks specified => all match.
    if (frameworkPattern == null || frameworkPattern.trim().isEmpty()) {
      return true;
    }

    boolean matches = false;
    if (documentTypeName != null) {
      // Entries are trimmed, blank entries are dropped, and '*' becomes a lazy wildcard. For
      // example, "DITA, *Map" becomes "DITA|.*?Map". A pattern such as ", ," leaves an empty
      // regex, which matches only an empty type.
      String frameworksRegex = Arrays.stream(frameworkPattern.split(",")).map(String::trim).filter(t -> !t.isEmpty())
          .map(framework -> framework.replaceAll("\\*", ACCEPT_ANY_STRING)).collect(Collectors.joining("|"));
      Pattern compile = Pattern.compile(frameworksRegex, Pattern.CASE_INSENSITIVE);
      Matcher matcher = compile.matcher(documentTypeName);
      // matches() needs the whole name to fit, ignoring case. "dita" matches "DITA", but "DITA"
      // does not match "DITA Map".
      matches = matcher.matches();
    }
    return matches;
  }
}
