package com.valtevik.positron.connector.gemini;

import com.valtevik.positron.api.connector.AIConnectionException;
import com.valtevik.positron.api.connector.AIService;
import com.valtevik.positron.api.connector.dto.CompletionChoice;
import com.valtevik.positron.api.connector.dto.CompletionChunk;
import com.valtevik.positron.api.connector.dto.CompletionMessage;
import com.valtevik.positron.api.connector.dto.CompletionRequest;
import com.valtevik.positron.api.connector.dto.CompletionResponse;
import com.valtevik.positron.api.connector.dto.CompletionToolCall;
import com.valtevik.positron.api.connector.dto.ModerationRequest;
import com.valtevik.positron.connector.api.HttpClientExtraConfigProvider;
import com.valtevik.positron.connector.openai.HeadersQueryInterceptor;
import com.valtevik.positron.connector.openai.IHeadersProvider;
import com.valtevik.positron.connector.openai.RequestLoggingInterceptor;
import com.valtevik.positron.connector.util.ReactiveUtil;

import io.reactivex.rxjava3.core.Flowable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Flow;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import org.reactivestreams.FlowAdapters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the AI service for Google Gemini.
 * <p>
 * The requests are sent through a {@link GeminiAPIProvider}.
 */
public class GeminiService implements AIService {

  private static final Logger log = LoggerFactory.getLogger(GeminiService.class);

  /**
   * Provider for the underlying Retrofit API instances.
   */
  protected GeminiAPIProvider apiProvider;

  /**
   * Timeout for network requests in milliseconds.
   */
  private int timeout;

  /**
   * Constructor.
   *
   * @param httpClientExtraConfigProvider The HTTP client configuration provider.
   * @param baseUrl                       The base URL of the Gemini API endpoint.
   * @param apiKey                        The API key for authentication.
   * @param timeout                       The read timeout in milliseconds.
   */
  public GeminiService(HttpClientExtraConfigProvider httpClientExtraConfigProvider,
      String baseUrl,
      String apiKey,
      int timeout) {
    // The timeout is read when the HTTP client is built, which happens on the first API call, not
    // here.
    this.timeout = timeout;
    // Client creation is routed back through this service, so subclasses can change headers or
    // client setup by overriding createServiceHttpClient or createHttpClient.
    apiProvider = new GeminiAPIProvider(httpClientExtraConfigProvider, baseUrl, apiKey) {

      @Override
      public OkHttpClient createHttpClient(HttpClientExtraConfigProvider httpClientExtraConfigProvider,
          String baseUrl, String token) {
        return createServiceHttpClient(httpClientExtraConfigProvider, baseUrl, token);
      }
    };
  }

  /**
   * Retrieves a streaming completion and converts it to a Flow Publisher.
   * <p>
   * This method also ensures that tool calls in the stream have IDs assigned if they are missing.
   *
   * @param completionRequest The request object.
   * @return A Publisher emitting chunks of the completion.
   */
  @Override
  public Flow.Publisher<CompletionChunk> getCompletionFlux(CompletionRequest completionRequest) {
    Flowable<CompletionChunk> flowable =
        ReactiveUtil.stream(
            apiProvider.getGeminiApi().createChatCompletionStream(completionRequest),
            CompletionChunk.class);

    // Assign unique IDs to tool calls if missing
    int indexOfResponseMessage = completionRequest.getMessages().size() + 1;
    // Every chunk is handled separately, and only its first choice is touched. The number is the
    // request's message count plus one: with 3 request messages, missing IDs become
    // "tool-call-4-0", "tool-call-4-1" and so on.
    flowable = flowable.map(chunk -> {
      enrichToolCallsWithIds(indexOfResponseMessage,
          chunk.getChoices().get(0));
      return chunk;
    });

    // Adapt the RxJava Flowable to a Java Flow Publisher
    return FlowAdapters.toFlowPublisher(flowable);
  }

  /**
   * Helper to assign unique IDs to tool calls in the response message.
   *
   * @param indexOfResponseMessage The index representing the simulated ID for the message.
   * @param completionChoice       The choice object containing the message and tool calls.
   */
  private static void enrichToolCallsWithIds(int indexOfResponseMessage,
      CompletionChoice completionChoice) {
    // A null choice, null message or null tool-call list leaves everything unchanged. The tool
    // calls are changed in place on the response object.
    if (completionChoice != null &&
        completionChoice.getMessage() != null) {
      CompletionMessage message = completionChoice.getMessage();
      List<CompletionToolCall> toolCalls = message.getToolCalls();
      if (toolCalls != null) {
        int nuOfToolCalls = toolCalls.size();
        for (int i = 0; i < nuOfToolCalls; i++) {
          String toolId = toolCalls.get(i).getId();
          // Assign a synthetic ID: e.g., "tool-call-2-0"
          if (toolId == null || toolId.isEmpty()) {
            // A call that already has a non-empty ID keeps both its ID and its index. Only calls
            // without an ID get their position in the list as the index.
            toolCalls.get(i).setIndex(i);
            toolCalls.get(i).setId("tool-call-" + indexOfResponseMessage + "-" + i);
          }
        }
      }
    }
  }

  /**
   * Retrieves a standard (non-streaming) completion.
   *
   * @param completionRequest The request.
   * @return The completion response.
   * @throws AIConnectionException If the call fails.
   */
  public CompletionResponse getCompletion(CompletionRequest completionRequest)
      throws AIConnectionException {
    // The same ID scheme as streaming is used here, so IDs match whichever path produced the
    // response.
    CompletionResponse completionResponse =
        ReactiveUtil.execute(apiProvider.getGeminiApi().createChatCompletion(completionRequest));

    // Assign unique IDs if needed
    enrichToolCallsWithIds(completionRequest.getMessages().size() + 1,
        completionResponse.getChoices().get(0));
    return completionResponse;
  }

  /**
   * Moderation is not required for this service.
   *
   * @return false
   */
  @Override
  public boolean isRequiringApplyingModeration() {
    // Returning false means callers have no reason to invoke applyModeration.
    return false;
  }

  /**
   * No-op.
   */
  @Override
  public boolean applyModeration(ModerationRequest moderationRequest) throws AIConnectionException {
    // Always reports false, whatever the request holds.
    return false;
  }

  /**
   * Creates the OkHttpClient with Bearer Authentication headers.
   */
  protected OkHttpClient createServiceHttpClient(
      HttpClientExtraConfigProvider httpClientExtraConfigProvider, String baseUrl, String token) {
    Map<String, String> headers = new HashMap<>();
    // A null or blank key sends no Authorization header at all. The map is built once and
    // captured, so every request carries the same headers.
    if (token != null && !token.isBlank()) {
      // Bearer token in the Authorization header
      headers.put("Authorization", "Bearer " + token);
    }
    // No query parameters are added for this service.
    return createHttpClient(httpClientExtraConfigProvider, baseUrl, () -> headers, null);
  }

  /**
   * Builder for the OkHttpClient with custom interceptors and timeouts.
   */
  protected OkHttpClient createHttpClient(
      HttpClientExtraConfigProvider httpClientExtraConfigProvider,
      String baseUrl, IHeadersProvider headersProvider, Map<String, String> queryParams) {
    OkHttpClient.Builder builder = new OkHttpClient.Builder();
    // Preference-based settings are applied first. The connection pool and read timeout set below
    // replace any the preferences set, and the interceptors below run after any the preferences
    // added.
    builder = httpClientExtraConfigProvider.configureHttpClientAccordingToPreferences(builder, baseUrl);

    // Add custom headers/query params
    builder = builder
        .addInterceptor(new HeadersQueryInterceptor(() -> {
          Map<String, String> headers = headersProvider.getHeaders();
          if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
              headers.put(entry.getKey(), entry.getValue());
            }
          }
          return headers;
        }, queryParams));

    // Add logging if debug is enabled
    if (log.isDebugEnabled()) {
      // This interceptor is added after the headers interceptor, so it sees the request with the
      // added headers. The debug level is checked only once, when the client is built.
      builder = builder.addInterceptor(new RequestLoggingInterceptor(log));
    }

    // The pool keeps at most 5 idle connections and drops each after 1 second of idleness. Connect
    // and write timeouts stay as the preferences or OkHttp defaults left them.
    return builder
        .connectionPool(new ConnectionPool(5, 1, TimeUnit.SECONDS))
        // Read timeout in milliseconds
        .readTimeout(timeout, TimeUnit.MILLISECONDS)
        .build();
  }

}
