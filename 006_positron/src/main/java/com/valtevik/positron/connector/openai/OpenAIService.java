package com.valtevik.positron.connector.openai;

import com.valtevik.positron.connector.api.AIConnectionException;
import com.valtevik.positron.connector.api.AIService;
import com.valtevik.positron.connector.api.HttpClientExtraConfigProvider;
import com.valtevik.positron.connector.api.Pair;
import com.valtevik.positron.connector.util.ReactiveUtil;
import com.valtevik.positron.core.api.CompletionChunk;
import com.valtevik.positron.core.api.CompletionResponse;
import com.valtevik.positron.core.api.Moderation;
import com.valtevik.positron.utilities.json.CompletionRequest;
import com.valtevik.positron.api.connector.dto.ModerationRequest;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OpenAI chat completion and moderation client built on a lazily created Retrofit API. The
 * constructor stores the organization, extra headers and moderation flag, then wires an
 * OpenAiAPIProvider whose HTTP client factory calls back into this class's overridable
 * createHttpClient; subclasses such as MSOpenAIService can therefore change authentication without
 * touching the request methods. Every public call goes through apiProvider.getOpenAIApi() and
 * ReactiveUtil, either streamed or executed to a single result.
 */
public class OpenAIService implements AIService {

  private static final Logger log = LoggerFactory.getLogger(OpenAIService.class);
  
  /**
   * Two minutes, used as the OkHttp read timeout.
   */
  protected static final int REQUEST_TIMEOUT = 2 * 60 * 1000; // ms 

  private String organization;
  private List<Pair<String, String>> extraHeaders;
  
  private boolean shouldApplyModeration;
  
  protected OpenAiAPIProvider apiProvider;

  
  public OpenAIService(HttpClientExtraConfigProvider httpClientExtraConfigProvider, String baseUrl, String apiKey, String organization, List<Pair<String, String>> extraHeaders, boolean shouldApplyModeration) {
    this.organization = organization;
    this.shouldApplyModeration = shouldApplyModeration;
    this.extraHeaders = extraHeaders;

    // The anonymous subclass sends client creation back to this instance, so an overriding
    // createHttpClient in a subclass is the one used when the API is first built.
    this.apiProvider = new OpenAiAPIProvider(httpClientExtraConfigProvider, baseUrl, apiKey) {      
      @Override
      public OkHttpClient createHttpClient(HttpClientExtraConfigProvider httpClientExtraConfigProvider, String baseUrl, String token) {
        return OpenAIService.this.createHttpClient(httpClientExtraConfigProvider, baseUrl, token);
      }
    };
  }
  
  
  @Override
  public Flowable<CompletionChunk> getCompletionFlux(CompletionRequest completionRequest) {
    // Sets the stream flag on the caller's request object itself, which the streaming endpoint
    // relies on.
    completionRequest.setStream(true);
    return ReactiveUtil
        .stream(apiProvider.getOpenAIApi().createChatCompletionStream(completionRequest), CompletionChunk.class);
  }

  @Override
  public CompletionResponse getCompletion(CompletionRequest completionRequest) throws AIConnectionException {
    // Runs the non-streaming call through ReactiveUtil.execute, which returns the response or
    // throws AIConnectionException.
    Single<CompletionResponse> response = apiProvider.getOpenAIApi().createChatCompletion(completionRequest);
    return ReactiveUtil.execute(response);
  }
  
  @Override
  public boolean isRequiringApplyingModeration() {
    return shouldApplyModeration;
  }

  @Override
  public boolean applyModeration(ModerationRequest moderationRequest) throws AIConnectionException {
    boolean isFlagged = false;
    List<Moderation> results = ReactiveUtil
        .execute(apiProvider.getOpenAIApi().createModeration(moderationRequest)).getResults();
    if (results != null) {
      for (Moderation moderation: results) {
        if (moderation.isFlagged()) {
          isFlagged = true;
          break;
        }
      }
    }
    return isFlagged;
  }
  
  /**
   * Builds bearer authentication only for a non-blank token and adds the organization header only
   * when one is set. No query parameters are added, unlike the Azure variant.
   */
  protected OkHttpClient createHttpClient(HttpClientExtraConfigProvider httpClientExtraConfigProvider, String baseUrl, String token) {
    Map<String, String> headers = new HashMap<String, String>();
    if (token != null && ! token.isBlank()) {
      headers.put("Authorization", "Bearer " + token);
    }
    
    if (organization != null && !organization.isEmpty()) {
      headers.put("OpenAI-Organization", organization);
    }
    
    return createHttpClient(httpClientExtraConfigProvider, baseUrl, headers, null);
  }

  /**
   * Order matters here. The preference provider configures the builder first. The headers
   * interceptor is added next, and request logging comes last when debug logging is on. The passed
   * header map is modified in place, and an extra header with the same name as an authentication
   * header replaces it.
   */
  protected OkHttpClient createHttpClient(HttpClientExtraConfigProvider httpClientExtraConfigProvider, String baseUrl, Map<String, String> headers, Map<String, String> queryParams) {
    OkHttpClient.Builder builder = new OkHttpClient.Builder();
    
    builder = httpClientExtraConfigProvider.configureHttpClientAccordingToPreferences(builder, baseUrl);
    
    if (extraHeaders != null) {
      // Append the configured extra headers
      for (Pair<String, String> pair: extraHeaders) {
        headers.put(pair.getFirst(), pair.getSecond());
      }
    }
    
    builder = builder.addInterceptor(new HeadersQueryInterceptor(headers, queryParams));
    
    if (log.isDebugEnabled()) {
      builder = builder.addInterceptor(new RequestLoggingInterceptor());
    }
    
    // Keeps up to five idle connections for one second each, and allows two minutes for reads.
    return builder
      .connectionPool(new ConnectionPool(5, 1, TimeUnit.SECONDS))
      .readTimeout(REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
      .build();
  }
  
  
  /**
   * Replaces the provider that all later completion and moderation calls use.
   */
  void setApiProviderForTc(OpenAiAPIProvider apiProvider) {
    this.apiProvider = apiProvider;
  }
}
