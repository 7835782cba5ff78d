package com.valtevik.positron.plugin.actions;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.positron.core.AICompletionDetailsProvider;
import com.valtevik.positron.core.AiCompletionErrorInfoProvider;
import com.valtevik.positron.core.InappropriateCompletionException;
import com.valtevik.positron.api.connector.dto.CompletionChunk;
import com.valtevik.positron.core.api.CompletionResponseUtil;
import com.valtevik.positron.core.api.CreditsUsageInfo;
import com.valtevik.positron.core.api.PositronCompletionChunk;
import com.valtevik.positron.core.api.UsageReport;
import com.valtevik.positron.core.tools.ToolsExecutorUtil;
import com.valtevik.positron.plugin.actions.dto.ExecuteActionRequest;
import com.valtevik.positron.plugin.completion.AICompletionProviderFactory;
import com.valtevik.positron.plugin.credits.CreditsNotificationManager;
import com.valtevik.positron.plugin.functions.WebFunctionSignaturesRepository;
import com.valtevik.positron.utilities.functions.ChatFunctionSignature;
import com.valtevik.positron.utilities.functions.FunctionsAndRAGHelperProvider;
import com.valtevik.positron.utilities.functions.IFunctionSignaturesRepository;
import com.valtevik.positron.utilities.functions.ProjectHelperAdapter;
import com.valtevik.positron.utilities.functions.ProjectRAGHelperProvider;
import com.valtevik.positron.utilities.json.AIActionDetails;
import com.valtevik.positron.api.connector.dto.AssistantMessage;
import com.valtevik.positron.api.connector.dto.Message;
import com.valtevik.positron.api.connector.dto.MessageTextContent;
import com.valtevik.positron.api.connector.dto.RoleType;
import com.valtevik.positron.api.connector.dto.CompletionToolCall;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.functions.Action;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.URLUtil;
import ro.sync.ecss.extensions.api.webapp.plugin.ServletPluginExtension;
import ro.sync.ecss.extensions.api.webapp.plugin.servlet.ServletException;
import ro.sync.ecss.extensions.api.webapp.plugin.servlet.http.HttpServletRequest;
import ro.sync.ecss.extensions.api.webapp.plugin.servlet.http.HttpServletResponse;

/**
 * Handle Positron-specific actions.
 */
public class PositronActionsServlet extends ServletPluginExtension {

  /**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(PositronActionsServlet.class);

  /**
   * Pattern used to validate usage report requests. 
   */
  private Pattern usageReportPattern;

  /**
   * Pattern used to validate execute action requests.
   */
  private Pattern executeActionPattern;

  /**
   * Object mapper.
   */
  private final ObjectMapper objectMapper = new ObjectMapper();
  
  /**
   * Response message format.
   */
  private static final String RESPONSE_MESSAGE_FORMAT = "%s\n\n";
  
  /**
   * The repository used for retrieving LLM functions signatures.
   */
  private IFunctionSignaturesRepository functionDefitionsRepository;
  
  /**
   * Constructor.
   */
  public PositronActionsServlet() {
    this.functionDefitionsRepository = new WebFunctionSignaturesRepository();
  }
  
  /**
   * Servlet path used for accessing the actions from frameworks plugins.
   * 
   * @return The path of the servlet. 
   */
  @Override
  public String getPath() {
    return "positron-actions";
  }

  @Override
  /**
   * Init the servlet. 
   */
  public void init() throws ServletException {
    // initializes the patterns.
    usageReportPattern = Pattern.compile("/usage$");
    executeActionPattern = Pattern.compile("/execute-action/([^/]+)$");
    ProjectRAGHelperProvider.setProjectRAGHelper(new ProjectHelper());
    FunctionsAndRAGHelperProvider.setProjectRAGHelper(new ProjectHelperAdapter());
  }

  @Override
  /**
   * To execute on doGet request.
   */
  public void doGet(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    String requestPath = req.getPathInfo();
    if (usageReportPattern.matcher(requestPath).find()) {
      handleUsageReportRequest(req, resp);
    } else {
      resp.setStatus(404);
    }
  }



  @Override
  /**
   * To execute on doPost request.
   */
  public void doPost(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    String requestPath = req.getPathInfo();
    if (executeActionPattern.matcher(requestPath).find()) {
      handleExecuteAction(req, resp);
    } else {
      resp.setStatus(404);
    }
  }



  /**
   * Handles an execute action request from the frameworks plugins.<br/>
   * 
   * Example of request parameters and body:
   * <pre>
   * pathInfo                  /{oxygen-version}/execute-action/{actionId}
   * method                    POST
   * body:                     { 
   *                             messages: [...]
   *                             params: {...}
   *                           }
   * </pre>
   * 
   * @param req HTTP request.
   * @param resp HTTP response.
   */
  private void handleExecuteAction(
      HttpServletRequest req,
      HttpServletResponse resp) {
    Optional<String> actionIdOpt = extractActionIdFromRequest(req);
    String currentWebAuthorUser = req.getHeader("current-web-author-user");
    
    AICompletionDetailsProvider currentAI = AICompletionProviderFactory
        .createAICompletionDetailsProvider(req.getSession().getId(), currentWebAuthorUser);
    try {
      if (actionIdOpt.isPresent()) {
        // Get all available actions.
        List<AIActionDetails> aiActions = currentAI.requestActions();
        
        // Find the matching one.
        Optional<AIActionDetails> actionOpt = 
            aiActions.stream().filter(action -> Objects.equals(action.getId(), actionIdOpt.get())).findFirst();
        if (!actionOpt.isPresent()) {
          throw new ExecutionException("The action is unavailable.", new Exception());
        } else {
          // Execute it.
          executeAction(req, resp, actionOpt.get(), currentAI);          
        }
      }
    } catch (Exception ex) {
      handleException(resp, currentAI, ex);
    }
  }

  /**
   * Extracts the action id from the request path.
   * 
   * @param  req The Http request.
   * 
   * @return The action id or empty if wrong format path.
   */
  private static Optional<String> extractActionIdFromRequest(HttpServletRequest req) {
    String requestPath = req.getPathInfo();
    Matcher matcher = Pattern.compile("/execute-action/([^/]+)$").matcher(requestPath);
    Optional<String> actionIdOpt;
    if (matcher.find()) {
      actionIdOpt = Optional.of(matcher.group(1));
    } else {
      actionIdOpt = Optional.empty();
    }
    return actionIdOpt;
  }

  /**
   * Handles the usage report request.
   * 
   * @param req The HTTP request.
   * @param resp The HTTP response.
   */
  private static void handleUsageReportRequest(HttpServletRequest req, HttpServletResponse resp) {
    AICompletionDetailsProvider ai = AICompletionProviderFactory
        .createAICompletionDetailsProvider(req.getSession().getId(), null);

    if (ai instanceof UsageReportProvider) {
      UsageReportProvider usageReportProvider = (UsageReportProvider) ai;
      try {
        UsageReport usageReport = usageReportProvider.getUsageReport();
        String userInfoJson = new ObjectMapper().writeValueAsString(usageReport);
        writeToHttpResponse(resp, userInfoJson);
      } catch (Exception e) {
        resp.setStatus(400);
        log.error(e.getMessage(), e);
      }
    } else {
      resp.setStatus(400);
    }
  }

  /**
   * Writes as response text what is received as parameter.
   * 
   * @param resp The response.
   * @param message The message to send as response.
   */
  private static void writeToHttpResponse(HttpServletResponse resp, String message)  {
    try {
      resp.setHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
      resp.getWriter().write(message);
      resp.getWriter().flush();

    } catch (IOException e) {
      resp.setStatus(400);
      log.error(e.getMessage(), e);
    }
  }

  /**
   * Uses given AI details provider to execute action details.
   * 
   * @param req The HTTP request.
   * @param resp The HTTP response.
   * @param actionDetails The given action.
   * @param currentAI  AI details provider to execute action.
   */
  private void executeAction(
      HttpServletRequest req,
      HttpServletResponse resp,
      AIActionDetails actionDetails,
      AICompletionDetailsProvider currentAI) {
    // Set headers to allow streaming.
    resp.setContentType(ContentType.TEXT_PLAIN.toString());
    resp.setCharacterEncoding("UTF-8");
    resp.addHeader("Cache-Control", "no-cache");
    resp.addHeader("X-Accel-Buffering", "no");

    try {
      ExecuteActionRequest requestBody = extractExecuteActionRequestBody(req);
      // Execute the action.
      Flowable<CompletionChunk> actionStreaming = currentAI
          .executeActionIncremental(actionDetails, requestBody.getMessages(), requestBody.getExpandedParams())
          .getResponseContent();
      PrintWriter writer = resp.getWriter();
      try {
        List<CompletionToolCall> toolCalls = new ArrayList<>();
        actionStreaming.blockingSubscribe(
            chunk -> {
              CreditsUsageInfo creditsUsageInfo = chunk instanceof PositronCompletionChunk
                  ? ((PositronCompletionChunk) chunk).getCreditsUsageInfo() : null;
              String content = CompletionResponseUtil.getCompletion(chunk);
              // Keep here the function calls... In order to publish computed calls arguments later with publishFunctionCallsIfAny
              toolCalls.addAll(CompletionResponseUtil.getToolCalls(chunk));
              // It's the final response if these details are present
              if (CompletionResponseUtil.getFinishReason(chunk) != null) {
                publishFunctionCallsIfAny(writer, toolCalls);
              }
              if (content != null || creditsUsageInfo != null) {
                if (content == null) {
                  content = "";
                }
                ChatMessageExtraDetails extraDetails = null;
                if (creditsUsageInfo != null) {
                  int creditsNotificationStatus = CreditsNotificationManager.getInstance()
                      .computeUsageCreditsNotificationStatus(
                          req.getSession().getId(),
                          creditsUsageInfo.getTotalCredits(),
                          creditsUsageInfo.getUsedCredits());
                  extraDetails = new ChatMessageExtraDetails(
                      creditsNotificationStatus,
                      creditsNotificationStatus != 0
                  );
                }
                publishNormalChatMessage(writer, content, extraDetails);
              }
            },
            error -> {
              if (!(error instanceof InterruptedException)) {
                handleException(resp, currentAI, error);
              } else {
                // Restore the interrupted state.
                Thread.currentThread().interrupt();
              }
            },
            new Action() {
              @Override
              public void run() throws Exception {
                writer.close();
              }
            });
      } catch (RuntimeException e) {
        handleException(resp, currentAI, e);
        log.error(e.getMessage(), e);
      }
    } catch (Exception e) {
      // Create an error message.
      handleException(resp, currentAI, e);
      log.error(e.getMessage(), e);
    } 
  }

  /**
   * Publishes the merged tool calls, if any, together with their descriptions for the chat UI.
   * @param writer The response output writer
   * @param toolCalls The tool call chunks received from the stream.
   * @throws JsonProcessingException
   */
  private void publishFunctionCallsIfAny(PrintWriter writer, List<CompletionToolCall> toolCalls) throws JsonProcessingException, InterruptedException {    
    if (!toolCalls.isEmpty()) {
      List<CompletionToolCall> mergerdToolCalls = ToolsExecutorUtil.mergeToolCallsFromStreamChunks(toolCalls);
      List<String> callingDescriptions = new ArrayList<>();
      for (CompletionToolCall toolCall : mergerdToolCalls) {
        // Get function signature for computing function description from the repository.
        ChatFunctionSignature functionSignature = this.functionDefitionsRepository
            .searchForFunctionSignature(toolCall.getFunction().getName());
        callingDescriptions.add(functionSignature != null ? functionSignature.getUIDecriptionForChatMessage() : null);   
      }
      publish(writer, new ToolCallsChatMessage(new AssistantMessage(mergerdToolCalls, (String) null), callingDescriptions));
    }
  }
  
  /**
   * Handle execution exception to inform the client about the error.
   * 
   * @param resp      HTTP response.
   * @param currentAI AI completion details provider.
   * @param ex        The exception that caused the completion failure.
   */
  private void handleException(HttpServletResponse resp, AiCompletionErrorInfoProvider currentAI, Throwable ex) {
    ChatMessageType errorType =
        ex instanceof InappropriateCompletionException ? ChatMessageType.MODERATION_ERROR
            : ChatMessageType.ERROR;

    // Send a message with the error details.
    String message = currentAI.getHumanReadableErrorMessageToPresent(ex);
    Map<String, String> errorLinks = currentAI.computeErrorLink(ex);
    try {
      PrintWriter writer = resp.getWriter();
      publish(
          writer,
          new ErrorChatMessage(
              new Message(RoleType.ASSISTANT, new MessageTextContent(URLUtil.encodeURIComponent(message))),
              errorType,
              errorLinks));
      writer.close();
    } catch (IOException e1) {
      log.error(e1.getMessage(), e1);
    } catch (InterruptedException e1) {
      // Restore the interrupted state.
      Thread.currentThread().interrupt();
    }
  }
  
  /**
   * @param writer         Response output writer.
   * @param content        The text response content.
   * @param extraDetails   Extra information provided by the model, 
   *                       like usage credits notification status. 
   * @throws JsonProcessingException
   */
  private void publishNormalChatMessage(
      PrintWriter writer, 
      String content, 
      ChatMessageExtraDetails extraDetails) throws JsonProcessingException, InterruptedException {
    publish(writer, 
        new ChatMessage(
            new Message(
                RoleType.ASSISTANT, 
                new MessageTextContent(URLUtil.encodeURIComponent(content))
            ),
            extraDetails
        )
    );
  }
  
  /**
   * Publish the chat message
   * @param writer The output writer to consume message
   * @param content Content to publish
   */
  private void publish(PrintWriter writer, ChatMessageBase content) throws JsonProcessingException, InterruptedException {
    String format = String.format(RESPONSE_MESSAGE_FORMAT, objectMapper.writeValueAsString(content));
    log.debug("Content from Positron server: {}", format);
    writer.write(format);
    if (writer.checkError()) {
      // Probably the connection was closed
      throw new InterruptedException();
    }
  }

  /**
   * Extracts the execute request from the HTTP request body.
   * 
   * @param req The request.
   * @return The execute request.
   * @throws IOException
   */
  private ExecuteActionRequest extractExecuteActionRequestBody(HttpServletRequest req) throws IOException {
    String postResponse = req.getReader().lines().collect(Collectors.joining(System.lineSeparator()));
    return new ObjectMapper().readValue(postResponse, ExecuteActionRequest.class);
  }
  
  /**
   * Set the functions repository on which 
   * the function signatures should be received.
   * @param functionDefitionsRepository
   */
  public void setFunctionDefitionsRepository(IFunctionSignaturesRepository functionDefitionsRepository) {
    this.functionDefitionsRepository = functionDefitionsRepository;
  }
}
