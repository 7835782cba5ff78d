package com.valtevik.positron.connector.openai;

import com.valtevik.positron.api.connector.AIConnectionException;
import com.valtevik.positron.api.connector.AIService;
import com.valtevik.positron.api.connector.dto.CompletionChunk;
import com.valtevik.positron.api.connector.dto.CompletionRequest;
import com.valtevik.positron.api.connector.dto.CompletionResponse;
import com.valtevik.positron.api.connector.dto.ModerationRequest;
import com.valtevik.positron.api.connector.dto.Pair;
import com.valtevik.positron.api.connector.dto.SpeechToTextRequest;
import com.valtevik.positron.connector.api.HttpClientExtraConfigProvider;
import com.valtevik.positron.connector.util.AIServiceUtil;
import com.valtevik.positron.connector.util.ReactiveUtil;
import com.valtevik.positron.core.api.Moderation;

import io.reactivex.rxjava3.core.Single;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Flow;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;

/**
 * OpenAI AI Platform service.
 */
public class OpenAIService implements AIService {
  
  /**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(OpenAIService.class);
  
  /**
   * Default model used for transcription
   */
  private static final String DEFAULT_TRANSCRIBE_MODEL_NAME = "gpt-4o-transcribe";

  /**
   * OpenAI API interface.
   */
  protected OpenAiAPIProvider apiProvider;
  
  /**
   * <code>true</code> if the requests should be moderated, <code>false</code> otherwise.
   */
  private boolean shouldApplyModeration;

  /**
   * OpenAI organization.
   */
  private String organization;

  /**
   * May be null. Each pair is put into the request headers after the defaults, so an extra header
   * with the same name (e.g. "Authorization") replaces the default value.
   */
  private List<Pair<String, String>> extraHeaders;

  private boolean shouldAllowSpeechToText;
  
  /**
   * Constructor
   * 
   * @param httpClientExtraConfigProvider extra configuration of http client.
   * @param address Service address.
   * @param token Service authentication token.
   * @param organization The OpenAI organization
   * @param extraHeaders extra headers added to each request, may be null
   * @param shouldApplyModeration <code>true</code> if the requests should be moderated, <code>false</code> otherwise.
   * @param shouldAllowSpeechToText allow speech to text feature
   */
  public OpenAIService(HttpClientExtraConfigProvider httpClientExtraConfigProvider, String address, String token, String organization, List<Pair<String, String>> extraHeaders, boolean shouldApplyModeration, boolean shouldAllowSpeechToText) {
    this.organization = organization;
    this.shouldApplyModeration = shouldApplyModeration;
    this.extraHeaders = extraHeaders;
    this.shouldAllowSpeechToText = shouldAllowSpeechToText;
    // Client creation is routed through createServiceHttpClient so subclasses can change it. It
    // runs lazily on the first API call, and reads organization and extraHeaders at that point.
    apiProvider = new OpenAiAPIProvider(httpClientExtraConfigProvider, address, token) {
      @Override
      public OkHttpClient createHttpClient(HttpClientExtraConfigProvider httpClientExtraConfigProvider, String baseUrl, String token) {
        return createServiceHttpClient(httpClientExtraConfigProvider, baseUrl, token);
      }
    };
  }
  
  @Override
  public Flow.Publisher<CompletionChunk> getCompletionFlux(CompletionRequest request) {
    Call<ResponseBody> completionAPIStream = apiProvider.getOpenAIApi().createChatCompletionStream(request);
    // The streamed body is raw. ReactiveUtil turns it into CompletionChunk items.
    return ReactiveUtil.streamFlow(completionAPIStream, CompletionChunk.class);
  }
  
  @Override
  public CompletionResponse getCompletion(CompletionRequest request) throws AIConnectionException {
    Single<CompletionResponse> completionAPI = apiProvider.getOpenAIApi().createChatCompletion(request);
    return ReactiveUtil.execute(completionAPI);
  }
  
  @Override
  public boolean isRequiringApplyingModeration() {
    return shouldApplyModeration;
  }
  
  @Override
  public boolean applyModeration(ModerationRequest text) throws AIConnectionException {
    boolean result = false;
    // Returns true if any result is flagged. Null results count as not flagged.
    List<Moderation> r = ReactiveUtil.execute(apiProvider.getOpenAIApi().createModeration(text)).getResults();
    if (r != null) {
      for (Moderation moderation : r) {
        if (moderation.isFlagged()) {
          result = true;
          break;
        }
      }
    }
    return result;
  }
  
  /**
   * Creates the Service HTTP client.
   * 
   * @param httpClientExtraConfigProvider extra configuration of http client.
   * @param address Service address.
   * @param token Service authentication token.
   * @return Service HTTP client.
   */
  protected OkHttpClient createServiceHttpClient(HttpClientExtraConfigProvider httpClientExtraConfigProvider, String address, String token) {
    // this creates the header
    Map<String, String> headers = new HashMap<>();
    // A null or blank token sends no Authorization header.
    if (token != null && !token.isBlank()) {
      headers.put("Authorization", "Bearer " + token);
    }
    
    if (organization != null && !organization.isEmpty()) {
      headers.put("OpenAI-Organization", organization);
    }
    // The same map instance is returned for every request, and the extra headers are put into a
    // copy of it each time.
    return createHttpClient(httpClientExtraConfigProvider, address, () -> headers, null);
  }
  
  /**
   * Creates the HTTP client.
   * 
   * @param httpClientExtraConfigProvider extra configuration of http client.
   * @param address Service address.
   * @param headersProvider Service HTTP headers provider.
   * @param queryParams Queries to be added to service request call.
   * @return HTTP client.
   */
  protected OkHttpClient createHttpClient(HttpClientExtraConfigProvider httpClientExtraConfigProvider, String address, IHeadersProvider headersProvider, Map<String, String> queryParams) {
    OkHttpClient.Builder builder = new OkHttpClient.Builder();
    // Preference configuration is applied first. The logging interceptor is added after the header
    // interceptor, so it sees the added headers.
    builder = httpClientExtraConfigProvider.configureHttpClientAccordingToPreferences(builder, address);
    builder = builder
        .addInterceptor(new HeadersQueryInterceptor(() -> {
          Map<String, String> headers = headersProvider.getHeaders();
          if(extraHeaders != null) {
            headers = new HashMap<>(headers);
            for (Pair<String, String> pair : extraHeaders) {
              headers.put(pair.getFirst(), pair.getSecond());
            }
          }
          return headers;
        }, queryParams));
    // This is checked once, when the client is built. Changing the log level later does not add or
    // remove request logging.
    if (log.isDebugEnabled()) {
      builder = builder.addInterceptor(new RequestLoggingInterceptor(log));
    }
    return builder
        .connectionPool(new ConnectionPool(5, 1, TimeUnit.SECONDS))
        .readTimeout(AIServiceUtil.getAIClientReadTimeout(), TimeUnit.MILLISECONDS)
        .build();
  }

  @Override
  public boolean isEnabledSpeechToText() {
    return shouldAllowSpeechToText;
  }

  @Override
  public String convertSpeechToText(SpeechToTextRequest speechRequest) throws AIConnectionException {
    RequestBody fileBody = RequestBody.create(speechRequest.getInput(), MediaType.parse(speechRequest.getMimeType()));
    MultipartBody.Part filePart = MultipartBody.Part.createFormData("file", "recording", fileBody);
    // The model is fixed. A "text" response format returns a plain string, which the provider's
    // String converter passes through unparsed.
    RequestBody model = RequestBody.create(DEFAULT_TRANSCRIBE_MODEL_NAME, MultipartBody.FORM);
    RequestBody responseFormat = RequestBody.create("text", MultipartBody.FORM);
    String languageString = speechRequest.getLanguage();
    // Keep only the language part of a tag such as "en-US"
    int minusIndex = languageString.indexOf('-');
    if (minusIndex != -1) {
      languageString = languageString.substring(0, minusIndex);
    }
    RequestBody language = RequestBody.create(languageString, MultipartBody.FORM);
    
    Single<String> transcription = apiProvider.getOpenAIApi().transcribeAudio(filePart, model, responseFormat, language);
    return ReactiveUtil.execute(transcription);
  }
  
  /**
   * Replaces the API provider.
   * 
   * @param apiProvider The API provider to use.
   */
  void setApiProviderForTc(OpenAiAPIProvider apiProvider) {
    this.apiProvider = apiProvider;
  }
}
