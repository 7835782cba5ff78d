package com.valtevik.positron.core.tools;

import com.valtevik.positron.core.tools.internal.exceptions.ValidationFailedException;
import com.valtevik.positron.core.tools.thread.strategy.ThreadFunctionCallStrategy;
import com.valtevik.positron.utilities.exceptions.AccessDeniedException;
import com.valtevik.positron.utilities.exceptions.InvalidParamException;
import com.valtevik.positron.utilities.functions.ChatFunctionSignature;
import com.valtevik.positron.utilities.functions.SaveDocumentFunctionSignature;
import com.valtevik.positron.utilities.functions.parameters.BooleanParsingUtil;
import com.valtevik.positron.utilities.functions.parameters.SaveDocumentProperties;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.URLUtil;
import ro.sync.basic.xml.encoding.EncodingDetectorInterface;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import ro.sync.xml.encoding.EncodingDetector;

/**
 * Base for the save-document tool. It checks the arguments, resolves the target URL, creates
 * missing parent folders for file URLs, writes the content, opens the document and can validate
 * it. Subclasses supply the editor base URL, connection data, access checks, opening and
 * validation.
 */
public abstract class SaveDocumentBaseFunctionExecutor implements FunctionExecutor{
  private static final Logger log = LoggerFactory.getLogger(SaveDocumentBaseFunctionExecutor.class);
  protected static final String URL_PARAM_MISSING = "The 'url' parameter is missing. Please provide a valid URL and try again to proceed.";
  protected static final String CONTENT_PARAM_MISSING = "The 'content' parameter is missing. Please provide the content and try again to proceed.";
  protected static final String DIRECTORY_OF_RESOURCE_COULD_NOT_BE_CREATED = "The directory of the resource could not be created";
  protected static final String RESOURCE_SUCCESSFULLY_CREATED = "Content successfully saved";
  
  private static final String COULD_NOT_CREATE_RESOURCE_ERROR = "Could not create resource";

  /**
   * The ID of the current tool call.
   */
  protected String toolId = null;

  /**
   * Function definition
   */
  private SaveDocumentFunctionSignature functionDef = new SaveDocumentFunctionSignature();
  
  /**
   * @see com.valtevik.positron.core.tools.FunctionExecutor#getFunctionSignature()
   */
  @Override
  public ChatFunctionSignature getFunctionSignature() {
    return functionDef;
  }

  @Override
  public Object execute(String toolId, Object arguments) throws CannotExecuteFunctionException {
    if(log.isDebugEnabled()) {
      log.debug("Create file: " + arguments);
    }
    
    // Kept in a field so subclasses can attach the saved change to this call. Overlapping calls on
    // one instance would share it.
    this.toolId = toolId;
    
    // The arguments must be SaveDocumentProperties, or the cast throws ClassCastException.
    SaveDocumentProperties fileProperties = (SaveDocumentProperties) arguments;
    URL urlToWriteTo = null;
    try {
      checkArgs(fileProperties);
    } catch(InvalidParamException ex) {
      return ex.getMessage();
    }
    
    try {
      // The value is tried as an absolute URL first. If that fails, it is taken as relative to the
      // open document. For example, "topics/a.dita" with the editor at file:/p/map.ditamap
      // resolves to file:/p/topics/a.dita.
      urlToWriteTo = new URL(URLUtil.correct(fileProperties.url, false));
    } catch (MalformedURLException e) {
      log.debug("Could not create URL for:{} because: . Fallback on the current opened document.", fileProperties.url, e.getMessage(), e);
      
      // Obtain the current opened document location
      URL editorLocation = getCurrentEditorLocation();
      // Without an open editor there is no base for a relative path, so an error is reported
      // instead of guessing one.
      if(editorLocation == null) {
        // Can't determine the base URL 
        return COULD_NOT_CREATE_RESOURCE_ERROR;
      }
      
      try {
        urlToWriteTo = new URL(editorLocation, fileProperties.url);
      } catch (MalformedURLException e1) {
        log.error("Could not create URL for:{} because:", fileProperties.url, e1.getMessage(), e1);
        CannotExecuteFunctionException cannotExecuteFunctionException = new CannotExecuteFunctionException(DIRECTORY_OF_RESOURCE_COULD_NOT_BE_CREATED);
        // Fatal, so the handler rethrows it instead of passing it to the model as an error
        // response.
        cannotExecuteFunctionException.setFatal(true);
        throw cannotExecuteFunctionException;
      }
    }
    
    // Runs on the URL before enrichment, so the write has an existing folder to write into.
    checkFileDirectory(urlToWriteTo);
    
    // The enriched URL is the one that is access-checked, written, opened and validated.
    urlToWriteTo = enrichURLWithConnectionData(urlToWriteTo);
    
    try {
      checkAccessToLocation(urlToWriteTo);
      return saveDocument(urlToWriteTo, fileProperties);
    } catch (IOException e) {
      // clearUserInfo keeps any credentials in the URL out of the log.
      log.error("Could not write content to file: {} because :{}", URLUtil.clearUserInfo(urlToWriteTo), e.getMessage(), e);
      return COULD_NOT_CREATE_RESOURCE_ERROR + ": " + e.getMessage();
    } catch(ValidationFailedException | AccessDeniedException ex) {
      return ex.getMessage();
    }
  }

  /**
   * Enrich the {@link URL} with connection data, if needed.
   * 
   * @param url The url to update with connection data.
   * 
   * @return The resulting URL.
   */
  protected abstract URL enrichURLWithConnectionData(URL url);

  /**
   * @return The URL of the current opened editor.
   */
  protected abstract URL getCurrentEditorLocation();

  /**
   * Check access permissions to the given URL location.
   * 
   * @param url The URL to check for access.
   * 
   * @throws AccessDeniedException If we do not have permission to access the url.
   */
  protected abstract void checkAccessToLocation(URL url) throws AccessDeniedException;
  
  /**
   * Check file directory and create it if it does not exist.
   * 
   * @param urlToWriteTo The URL where the document will be written.
   * 
   * @throws CannotExecuteFunctionException If the directory cannot be created.
   */
  private void checkFileDirectory(URL urlToWriteTo) throws CannotExecuteFunctionException {
    // Only file URLs get folders created; other protocols depend on the write itself.
    if("file".equalsIgnoreCase(urlToWriteTo.getProtocol())) {
      // Check for file parent directory.
      File canonicalFile = URLUtil.getCanonicalFileFromFileUrl(urlToWriteTo);
      File parentDir = canonicalFile.getParentFile();
      // getParentFile is null for a root path. The exists check matters because mkdirs also
      // returns false when the folder already exists.
      if(parentDir != null && !parentDir.exists()) {
        boolean dirsCreated = parentDir.mkdirs();
        if(!dirsCreated) {
          CannotExecuteFunctionException cannotExecuteFunctionException = new CannotExecuteFunctionException(DIRECTORY_OF_RESOURCE_COULD_NOT_BE_CREATED);
          cannotExecuteFunctionException.setFatal(true);
          throw cannotExecuteFunctionException;
        }
      }
    }
  }

  /**
   * Validate the document at the specified URL.
   * 
   * @param documentURL The URL of the document to validate.
   * 
   * @throws ValidationFailedException If the validation was not successful.
   */
  protected abstract void validateDocument(URL documentURL) throws ValidationFailedException;
  
  /**
   * Saves the document.
   * 
   * @param urlToWriteTo The location where the document will be saved.
   * @param properties   The document's content and validation flag.
   * 
   * @return Status message.
   * @throws IOException If an exception occurs while writing to the output stream.
   * @throws ValidationFailedException If the saved document is not valid.
   */
  protected String saveDocument(URL urlToWriteTo, SaveDocumentProperties properties) throws IOException, ValidationFailedException {
    EncodingDetectorInterface encodingDetector = EncodingDetector.getInstance();
    // The encoding is detected from the content itself, for example from an XML declaration, so
    // the written bytes match what the document declares. A null result falls back to UTF-8 in
    // writeToURL.
    String javaEncoding = encodingDetector.getJavaEncoding(new StringReader(properties.content), false, new ArrayList<>());
    
    // Write file content.
    writeToURL(properties, urlToWriteTo, javaEncoding);
    
    // Open the document.
    openDocument(urlToWriteTo);
    
    // Validation stays on when there is no workspace or options storage. The option defaults to
    // "true", and any other stored value turns validation off.
    boolean isAutoValidationEnabled = true;
    // Check if the user option allows automatic validation of the file after save.
    PluginWorkspace workspace = PluginWorkspaceProvider.getPluginWorkspace();
    if(workspace != null) {
      WSOptionsStorage optionsStorage = workspace.getOptionsStorage();
      if(optionsStorage != null) {
        String optionVal = optionsStorage.getOption("oxygen.positron.plugin.auto.validate.ai.content", String.valueOf(Boolean.TRUE));
        isAutoValidationEnabled = Boolean.parseBoolean(optionVal);
      }
    }
    
    // Both the user option and the call's own validate flag must allow it.
    if(isAutoValidationEnabled && BooleanParsingUtil.parse(properties.validate)) {
      validateDocument(urlToWriteTo);
    }
    // Subclasses compare the result with this constant to decide whether to record the change.
    return RESOURCE_SUCCESSFULLY_CREATED;
  }

  /**
   * Open the document.
   * 
   * @param documentURL The URL to open.
   */
  protected abstract void openDocument(URL documentURL);

  /**
   * Write file content.
   * 
   * @param fileProperties The file properties.
   * @param urlToWriteTo   The URL where the file's content will be written.
   * @param javaEncoding   The file's content encoding.
   * 
   * @throws IOException If the content cannot be written.
   */
  protected void writeToURL(SaveDocumentProperties fileProperties, URL urlToWriteTo, String javaEncoding) throws IOException {    
    try (OutputStream outputStreamFromURL = URLUtil.openOutputStream(urlToWriteTo);
        OutputStreamWriter writerWithEncoding = new OutputStreamWriter(outputStreamFromURL, javaEncoding != null ? javaEncoding : StandardCharsets.UTF_8.name())) {
      writerWithEncoding.write(fileProperties.content);
    }
  }
  
  /**
   * Checks the provided arguments to ensure that all required parameters are present and valid.
   * 
   * @param arguments The file properties
   * @throws InvalidParamException If any of the required parameters are missing or invalid.
   */
  private void checkArgs(SaveDocumentProperties arguments) throws InvalidParamException {
    // Only null is rejected. Empty content is written as an empty document.
    if(arguments.url == null) {
      throw new InvalidParamException(URL_PARAM_MISSING);
    }
    if(arguments.content == null) {
      throw new InvalidParamException(CONTENT_PARAM_MISSING);
    }
  }
  
  @Override
  public ThreadFunctionCallStrategy getFunctionCallsRequestThreadStrategy() {
    return ThreadFunctionCallStrategy.KEEP_ONLY_LAST_CALL;
  }
  
}
