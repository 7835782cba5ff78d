package com.valtevik.positron.core.tools;

import com.valtevik.positron.core.tools.internal.FilesValidator;
import com.valtevik.positron.core.tools.internal.ToolsDocumentsChangesManager;
import com.valtevik.positron.core.tools.internal.exceptions.ValidationFailedException;
import com.valtevik.positron.core.util.ContextExtractorUtil;
import com.valtevik.positron.utilities.exceptions.AccessDeniedException;
import com.valtevik.positron.utilities.functions.FunctionsAndRAGHelperProvider;
import com.valtevik.positron.utilities.functions.parameters.SaveDocumentProperties;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.editor.WSEditor;

/**
 * Uses URLs unchanged, takes the main editing area's editor as the base for relative paths, and
 * checks access through the project RAG helper. Every save that ends as success or validation
 * failure is recorded with the previous content.
 */
public class SaveDocumentFunctionExecutor extends SaveDocumentBaseFunctionExecutor {

  @Override
  protected URL enrichURLWithConnectionData(URL url) {
    return url;
  }
  
  @Override
  protected URL getCurrentEditorLocation() {
    URL toRet = null;
    PluginWorkspace pluginWorkspace = PluginWorkspaceProvider.getPluginWorkspace();
    // Null when no editor is open in the main editing area, which makes the base class report an
    // error.
    WSEditor currentEditorAccess = pluginWorkspace.getCurrentEditorAccess(PluginWorkspace.MAIN_EDITING_AREA);
    if (currentEditorAccess != null) {
      toRet = currentEditorAccess.getEditorLocation();
    }
    
    return toRet;
  }
  
  @Override
  protected void validateDocument(URL documentURL) throws ValidationFailedException {
    // No custom content, so the saved file itself is validated.
    validateDocument(documentURL, null);
  }
  
  /**
   * Validate the document with a custom content.
   * 
   * @param documentURL The URL of the document to validate.
   * @param content The enclosing XML that is being validated.
   * 
   * @throws ValidationFailedException If the validation was not successful.
   */
  private void validateDocument(URL documentURL, String content) throws ValidationFailedException {
    FilesValidator validator = new FilesValidator();
    
    if(content != null && FilesValidator.allowsValidationWithCustomContent()) {
      Map<URL, String> documentsContentMap = new HashMap<>();
      documentsContentMap.put(documentURL, content);
      // Any other URL the validator asks for gets empty content.
      validator.validate(Arrays.asList(documentURL), url -> documentsContentMap.getOrDefault(url, ""));
    } else {
      validator.validate(Arrays.asList(documentURL));
    }
    
    if(validator.isValidationFailed()) {
      // Validation runs after the write, so the file stays saved even when this is thrown.
      throw new ValidationFailedException("File was saved but the following validation problems occured: " + validator.generateValidationReport());
    }
  }
  
  @Override
  protected String saveDocument(URL urlToWriteTo, SaveDocumentProperties properties) throws IOException, ValidationFailedException {
    // The document content before the save operation.
    String previousContent = getDocumentContent(urlToWriteTo);
    
    try {
      // Save document.
      String saveResult = super.saveDocument(urlToWriteTo, properties);
      if(Objects.equals(saveResult, RESOURCE_SUCCESSFULLY_CREATED) && ToolsSessionManager.getInstance().isToolsDocumentsChangesSupportAvailable()) {
        // If the tool call was successful -> store the document change
        ToolsDocumentsChangesManager changesManager = ToolsSessionManager.getInstance().getToolsDocumentsChangesManager();
        changesManager.storeChange(toolId, urlToWriteTo, properties.content, previousContent);
      }
      return saveResult;
      
    } catch (ValidationFailedException ex) {
      // We store the doc modification to keep recording the history. 
      if (ToolsSessionManager.getInstance().isToolsDocumentsChangesSupportAvailable()) {
        ToolsDocumentsChangesManager changesManager = ToolsSessionManager.getInstance().getToolsDocumentsChangesManager();
        changesManager.storeChange(toolId, urlToWriteTo, properties.content, previousContent);
      }
      // Rethrown so the base class returns the validation report as the tool result.
      throw ex;
    }
  }
  
  /**
   * Return the document content from the specified URL.
   *
   * @param docURL The URL of the document.
   *
   * @return The document content or null if unable to read. 
   */
  private String getDocumentContent(URL docURL) {
    try {
      // Only IOException maps to null; other exceptions propagate.
      return ContextExtractorUtil.readDocumentContent(docURL);
    } catch (IOException e) {}
    return null;
  }
  
  @Override
  protected void checkAccessToLocation(URL url) throws AccessDeniedException {
    FunctionsAndRAGHelperProvider.getProjectRAGHelper().checkDocumentAccessPermissions(url.toExternalForm(), false, true);
  }
  
  @Override
  public boolean requireUserConfirmation() {
    // Saves run without asking the user.
    return false;
  }

  @Override
  protected void openDocument(URL documentURL) {
    PluginWorkspaceProvider.getPluginWorkspace().open(documentURL);
  }

}
