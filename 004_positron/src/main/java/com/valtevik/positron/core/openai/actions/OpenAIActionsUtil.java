package com.valtevik.positron.core.openai.actions;

import ro.sync.exml.workspace.api.editor.documenttype.DocumentTypeInformation;

public class OpenAIActionsUtil {

  /**
   * Placeholder for the file content type.
   */
  public static final String FILE_CONTENT_TYPE = "${fileContentType}";
  
  /**
   * Some prompts can contain variables that needs to be expanded on the usage.
   * 
   * @param context Prompt.
   * @param documentTypeInformation Document type of the current editor, may be <code>null</code>.
   * @param contentType Content type of the current editor, may be <code>null</code>.
   * @return Expanded prompt.
   */
  public static String expandCustomEditorVariables(String context, 
      DocumentTypeInformation documentTypeInformation, 
      String contentType) {
    
    // The placeholder is replaced only when a content type is known. Otherwise the prompt is
    // returned unchanged, placeholder included.
    if (contentType != null && context.contains(FILE_CONTENT_TYPE)) {
      // Replace the file content type in prompts.
      if ("text/sch".equals(contentType)) {
        contentType = "ISO Schematron";
      } else if (documentTypeInformation != null) {
        // For a document type named "X", "text/xml" expands to "X  valid XML elements " (two
        // spaces). With no document type, the raw content type is used, e.g. "text/xml".
        if ("text/xml".equals(contentType)) {
          contentType = " valid XML elements ";
        }
        String dtName = documentTypeInformation.getName();
        contentType = dtName + " " + contentType;
      }
      
      context = context.replace(FILE_CONTENT_TYPE, contentType);
    }
    return context;
  }
}
