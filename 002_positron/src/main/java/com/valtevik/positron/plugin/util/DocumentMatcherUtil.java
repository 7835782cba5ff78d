package com.valtevik.positron.plugin.util;

import com.valtevik.positron.core.positron.DocumentDetailsProvider;

import java.util.Arrays;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 *  Utility method which verify if an action should be shown depending on the docDetailsProvider
 *    A set of XML document types (all XML-based frameworks) to which this action applies. If
          empty, applies to all XML document types. To support all DITA document types, specify
          DITA*, to support all DocBook document types, specify DocBook*.
 */
public class DocumentMatcherUtil {

  /**
   * Reluctant any-sequence: each '*' in a framework entry becomes this, so "DITA*" matches "DITA
   * Map".
   */
  private static final String ACCEPT_ANY_STRING = ".*?";

  /**
   * Check if the selected document type is in the actionFramework set.
   * This is case-insensitive so "dita" will match "DITA".
   *
   * @param docDetailsProvider
   * @param actionFramework
   * @return true if the selected document type is insise actionFramework
   */
  public static boolean shouldAddAction(DocumentDetailsProvider docDetailsProvider, String actionFramework) {
    Optional<String> currentDocumentType = Optional.empty();
    Optional<String> currentDocumentContentType = Optional.empty();
    if(docDetailsProvider != null){
      currentDocumentType = docDetailsProvider.getDocumentTypeName();
      currentDocumentContentType = docDetailsProvider.getContentType();
    }

    // Accepts when either the document type name or the content type matches. A null, empty or
    // blank framework string accepts everything, even with no provider.
    return shouldAddAction(currentDocumentType, actionFramework) ||
        shouldAddAction(currentDocumentContentType, actionFramework) ||
        actionFramework == null || actionFramework.trim().isEmpty();
  }

   private static boolean shouldAddAction(Optional<String> currentType, String frameworkPattern) {
     return currentType.isPresent() && matches(frameworkPattern, currentType.get());
   }

   private static boolean matches(String frameworkPattern, String documentTypeName) {
     if (frameworkPattern == null || frameworkPattern.trim().isEmpty()) {
      return true;
    }

    if(documentTypeName == null){
      return false;
    }

    // Comma-separated entries are trimmed, blanks dropped and joined as alternatives: "DITA*,
    // DocBook" gives "DITA.*?|DocBook". Characters other than '*' keep their regex meaning.
    String frameworksRegex = Arrays.stream(frameworkPattern.split(","))
      .map(String::trim)
      .filter(t -> !t.isEmpty())
      .map(framework -> framework.replaceAll("\\*", ACCEPT_ANY_STRING))
      .collect(Collectors.joining("|"));

    Pattern compile = Pattern.compile(frameworksRegex, Pattern.CASE_INSENSITIVE);
    Matcher matcher = compile.matcher(documentTypeName);

    // matches() needs the whole name to match, not a substring; case is ignored.
    return matcher.matches();
  }
}
