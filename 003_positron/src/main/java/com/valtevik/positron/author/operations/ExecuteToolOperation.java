/*
 * Runs a single tool call requested by the model and returns the outcome as a JSON chat message.
 * doOperation reads a CompletionToolCall from the "toolCall" argument. executeTool gives the
 * WebToolsExecutor a content extractor for the current Author page and runs the named function
 * with its arguments, and the result or the failure is wrapped in a chat message for
 * serialization. The executor is a field shared by calls on the same instance;
 * setToolExecutorForTC can swap it, and it keeps the extractor set by the latest call.
 */
package com.valtevik.positron.author.operations;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.positron.core.interactions.DocumentContentInteractor;
import com.valtevik.positron.core.interactions.authorpage.OpenAIPrefixExtractorForAuthorPage;
import com.valtevik.positron.core.tools.CannotExecuteFunctionException;
import com.valtevik.positron.plugin.actions.ChatMessageBase;
import com.valtevik.positron.plugin.actions.ToolCallErrorChatMessage;
import com.valtevik.positron.plugin.actions.ToolCallResponseChatMessage;
import com.valtevik.positron.plugin.functions.WebToolsExecutor;
import com.valtevik.positron.api.connector.dto.Message;
import com.valtevik.positron.api.connector.dto.MessageTextContent;
import com.valtevik.positron.api.connector.dto.RoleType;
import com.valtevik.positron.api.connector.dto.ToolCallResponseMessage;
import com.valtevik.positron.api.connector.dto.CompletionFunctionCall;
import com.valtevik.positron.api.connector.dto.CompletionToolCall;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.ecss.extensions.api.ArgumentsMap;
import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.ecss.extensions.api.AuthorOperationException;
import ro.sync.ecss.extensions.api.WebappCompatible;
import ro.sync.ecss.extensions.api.webapp.AuthorDocumentModel;
import ro.sync.ecss.extensions.api.webapp.AuthorOperationWithResult;
import ro.sync.ecss.extensions.api.webapp.WebappRestSafe;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;

/**
 * Custom operation to execute one tool from Web Positron.
 *
 */
@WebappRestSafe
@WebappCompatible
public class ExecuteToolOperation extends AuthorOperationWithResult {

  /**
   * Logger.
   */
  private static final Logger log = LoggerFactory.getLogger(ExecuteToolOperation.class);
  
  /**
   * JSON (de)serialization mapper.
   */
  private final ObjectMapper mapper = new ObjectMapper();
  
  /**
   * The executor responsible for executing tool calls.
   */
  private WebToolsExecutor executor = new WebToolsExecutor();

  /**
   * Tool call argument.
   */
  static final String TOOL_CALL = "toolCall";

  @Override
  public String doOperation(AuthorDocumentModel model, ArgumentsMap args)
      throws IllegalArgumentException, AuthorOperationException {
    String actionResult = "";
    try {
      // Malformed JSON in the argument is logged, and the operation then answers with the empty
      // string instead of failing.
      CompletionToolCall toolCall = mapper.readValue(String.valueOf(args.getArgumentValue(TOOL_CALL)), CompletionToolCall.class);
      
      // Both the success and the error path of executeTool produce a ChatMessageBase, so a failed
      // tool still gives the client a JSON message.
      actionResult = mapper.writeValueAsString(executeTool(model, toolCall));
    } catch (JsonProcessingException e) {
      log.error(e.getMessage(), e);
    }
    return actionResult;
  }

  /**
   * Executes the given tool.
   * 
   * @param model
   *          The document model.
   * @param toolCall
   *          Tool call to be executed.
   * 
   * @return The tool response message, or an error message if the tool could not be executed.
   */
  private ChatMessageBase executeTool(AuthorDocumentModel model, CompletionToolCall toolCall)  {
    ChatMessageBase actionResult;
    
    try {
      // The extractor must be set before executeFunction runs, so the tool reads the document
      // currently open in this model.
      executor.setDocumentContentExtractor(createDocumentContentExtractor(model));
      
      CompletionFunctionCall function = toolCall.getFunction();
      // The tool call id goes both to the executor and into the response message, which pairs the
      // answer with the call that requested it.
      ToolCallResponseMessage toolCallResponseMessage = new ToolCallResponseMessage(toolCall.getId(),
              executor.executeFunction(toolCall.getId(), function.getName(), function.getArguments()));
      
      actionResult = new ToolCallResponseChatMessage(toolCallResponseMessage);
    } catch (CannotExecuteFunctionException e) {
      // A CannotExecuteFunctionException becomes an assistant-role text message holding the
      // exception text, and the exception's fatal flag is kept on the error message.
      actionResult = new ToolCallErrorChatMessage(
          new Message(RoleType.ASSISTANT,
              new MessageTextContent(e.getMessage())), e.isFatal());
    }
    
    return actionResult;
  }
  
  /**
   * Method that creates the DocumentContentExtractor.
   * 
   * @param model  AuthorDocumentModel.
   * @return the newly created DocumentContentExtractor.
   */
  protected DocumentContentInteractor createDocumentContentExtractor(AuthorDocumentModel model) {
    // The cast assumes the model's current page is an Author page; any other page type would raise
    // a ClassCastException here.
    WSAuthorEditorPage page = (WSAuthorEditorPage) model.getWSEditor().getCurrentPage();
    AuthorDocumentController controller = model.getAuthorDocumentController();
    
    DocumentContentInteractor documentContentExtractor = new OpenAIPrefixExtractorForAuthorPage(
        controller,
        page);
    return documentContentExtractor;
  }

  /**
   * Sets the executor used to execute tool calls.
   * 
   * @param executor The tools executor.
   */
  public void setToolExecutorForTC(WebToolsExecutor executor) {
    // Replaces the executor used by later calls on this instance; the document extractor is set on
    // the new executor at each call.
    this.executor = executor;
  }
}
