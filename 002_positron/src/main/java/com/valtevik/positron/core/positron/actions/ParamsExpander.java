package com.valtevik.positron.core.positron.actions;

import com.valtevik.positron.core.positron.DocumentDetailsProvider;
import com.valtevik.positron.utilities.json.ActionParam;

import java.util.Map;
import java.util.Optional;

import ro.sync.util.editorvars.EditorVariables;

/**
 * Utility class for expanding certain parameter values in the user prompt.
 */
public class ParamsExpander {
  
	/**
	 * The content type description that should be expanded in output.
	 */
	public static final String CONTENT_TYPE_DESCRIPTION = "${contentTypeDescription}";

	/**
	 * Expands the parameters in the given list of action parameters based on the document details.
	 * 
	 * @param actionParam   List of action parameters.
	 * @param params      Map storing the expanded parameters.
	 * @param docDetailsProvider provider to retrieve document details.
	 */
	  public static void expandParam(ActionParam actionParam, 
			  final Map<String, String> params,
			  final DocumentDetailsProvider docDetailsProvider) {
		    // Null or empty values are skipped, so no map entry is written for them.
		    String actionValue = actionParam.getValue();
		    if (actionValue != null && !actionValue.isEmpty()) {
		      String expanded = actionValue;
		      
		      // Check for content type description and expand if present.
		      if (expanded.contains(CONTENT_TYPE_DESCRIPTION)) {
		        // The placeholder is replaced before the editor-variable pass, which runs over the
		        // same ${...} syntax.
		        expanded = expandContentTypeDescription(docDetailsProvider, expanded);
		      }
		      
		      // Expand any editor variables in the value.
		      expanded = EditorVariables.expandEditorVariables(expanded, docDetailsProvider.getEditorLocation());
		      
		      // Put the expanded value in the map.
		      params.put(actionParam.getName(), expanded);
		    }
		  }

	  
	  /**
	   * Expands the content type description based on the document details.
	   * 
	   * @param docDetailsProvider The provider to retrieve document details.
	   * @param value        The value to be expanded.
	   * 
	   * @return Expanded content type description.
	   */
	  private static String expandContentTypeDescription(
			  final DocumentDetailsProvider docDetailsProvider, 
			  String value) {
		  
		  // Get the content type and document type name from the document details provider.
		    Optional<String> contentType = docDetailsProvider.getContentType();
		    // With no content type, the placeholder is left in place. "text/sch" always becomes
		    // "ISO Schematron". "text/xml" with the type name "Topic" becomes "Topic  valid XML
		    // elements ". "text/css" with "CSS" becomes "CSS text/css". Without a type name, the
		    // raw content type is used.
		    Optional<String> documentTypeName = docDetailsProvider.getDocumentTypeName();
		    
		    // Check if the content type is available.
		    if (contentType.isPresent()) {
		      String fileContentType = contentType.get();
		      
		      // Check if the content type is Schematron or XML.
		      if ("text/sch".equals(contentType.get())) {
		        fileContentType = "ISO Schematron";
		      } else if (documentTypeName.isPresent()) {
		        if ("text/xml".equals(contentType.get())) {
		          fileContentType = " valid XML elements ";
		        }
		        
		        fileContentType = documentTypeName.get() + " " + fileContentType;
		      }
		     
		      // Replace the placeholder with the generated content type description.
		      value = value.replace(CONTENT_TYPE_DESCRIPTION, fileContentType);
		    }
		    
		    return value;
	  }
}
