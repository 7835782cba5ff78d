package com.valtevik.positron.vertex.connector;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.valtevik.positron.api.connector.AIConnectionException;
import com.valtevik.positron.api.connector.AIService;
import com.valtevik.positron.api.connector.ProxyProvider;
import com.valtevik.positron.api.connector.dto.CompletionChunk;
import com.valtevik.positron.api.connector.dto.CompletionRequest;
import com.valtevik.positron.api.connector.dto.CompletionResponse;
import com.valtevik.positron.api.connector.dto.ModerationRequest;
import com.valtevik.positron.vertex.connector.auth.AccessTokenProvider;
import com.valtevik.positron.vertex.connector.auth.PreemptiveAuthInterceptor;
import com.valtevik.positron.vertex.connector.auth.ReactiveAuthenticator;
import com.valtevik.positron.vertex.connector.config.VertexAiServiceConfigSupplier;
import com.valtevik.positron.vertex.connector.log.RequestLoggingInterceptor;

import java.text.MessageFormat;
import java.util.concurrent.Flow;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * Implementation of AIService that connects to Google Vertex AI.
 */
public class VertexAIService implements AIService {
  
  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(VertexAIService.class.getName());
  
  /**
   * API.
   */
  private VertexAiApi api = null;

  /**
   * Default request time out to 10 minutes
   */
  protected static final int DEFAULT_REQUEST_TIMEOUT = 600000;
  
  /**
   * Global location for Vertex AI.
   */
  private static final String GLOBAL_LOCATION = "global";
  
  /**
   * Base URL for regional Vertex AI endpoints.
   */
  private static final String VERTEX_BASE_URL = "https://{0}-aiplatform.googleapis.com/";
  
  /**
   * Base URL for global Vertex AI endpoints.
   */
  private static final String VERTEX_GLOBAL_BASE_URL = "https://aiplatform.googleapis.com/";
  
  /**
   * System property that, when set, gives the base URL to use instead, e.g. a server on this machine.
   */
  public static final String BASE_URL_PROPERTY = "vertex.ai.base.url";
  
  /**
   * The proxy provider.
   */
  private ProxyProvider proxyProvider;
  
  /**
   * The client timeout.
   */
  private int timeout;
  
  /**
   * The configuration supplier.
   */
  private VertexAiServiceConfigSupplier configSupplier;
  
  /**
   * Constructor.
   * 
   * @param configSupplier The configuration supplier.
   * @param proxyProvider The proxy provider.
   * @param timeout The client timeout.
   */
  public VertexAIService(VertexAiServiceConfigSupplier configSupplier, ProxyProvider proxyProvider, int timeout) {
    this.configSupplier = configSupplier;
    this.proxyProvider = proxyProvider;
    this.timeout = timeout;
    
    String baseUrl = System.getProperty(BASE_URL_PROPERTY);
    if (baseUrl != null) {
      // Set by the system property.
    } else if (GLOBAL_LOCATION.equals(configSupplier.getLocation())) {
      baseUrl = VERTEX_GLOBAL_BASE_URL;
    } else {
      baseUrl = MessageFormat.format(VERTEX_BASE_URL, configSupplier.getLocation());
    }
    
    OkHttpClient client = createServiceHttpClient(baseUrl, configSupplier);
    
    ObjectMapper mapper = new ObjectMapper();
    // Unknown response fields are ignored rather than failing deserialization, and null request
    // fields are left out of the JSON body.
    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
    mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

    // Retrofit requires the base URL to end in "/", which both URL constants do.
    Retrofit retrofit = new Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(JacksonConverterFactory.create(mapper))
        .build();

    this.api = retrofit.create(VertexAiApi.class);
  }

  @Override
  public Flow.Publisher<CompletionChunk> getCompletionFlux(CompletionRequest completionRequest) {
    // Project and location are read from the supplier on every call, not cached at construction.
    return AiServiceUtil.streamFlow(
        api.createChatCompletionStream(completionRequest, configSupplier.getProjectId(), configSupplier.getLocation()), 
        CompletionChunk.class);
  }

  @Override
  public CompletionResponse getCompletion(CompletionRequest completionRequest) throws AIConnectionException {
    return AiServiceUtil.execute(api.createChatCompletion(completionRequest, configSupplier.getProjectId(), configSupplier.getLocation()));
  }

  @Override
  public boolean isRequiringApplyingModeration() {
    // Moderation is never required here, and applyModeration always returns false without making a
    // request.
    return false;
  }

  @Override
  public boolean applyModeration(ModerationRequest moderationRequest) throws AIConnectionException {
    return false;
  }
  
  /**
   * Creates an HTTP client configured for the Vertex AI service.
   *
   * @param baseUrl Base URL.
   * @param configSupplier Configuration supplier.
   * 
   * @return HTTP client.
   */
  private OkHttpClient createServiceHttpClient(String baseUrl, VertexAiServiceConfigSupplier configSupplier) {
    OkHttpClient.Builder builder = new OkHttpClient.Builder();
    // The proxy is chosen for this service's base URL.
    builder = AiServiceUtil.configureProxy(builder, baseUrl, proxyProvider);    
    
    // Add Auth Interceptor
    AccessTokenProvider accessTokenProvider = new AccessTokenProvider(proxyProvider, configSupplier::getCredentialConfigContent);
    // Both auth hooks share one token provider. The interceptor adds a token to every request up
    // front, and the authenticator is called by OkHttp when a 401 challenge comes back.
    builder = builder.addInterceptor(new PreemptiveAuthInterceptor(accessTokenProvider));
    builder.authenticator(new ReactiveAuthenticator(accessTokenProvider));
 
    // Add a logging interceptor
    if (LOGGER.isDebugEnabled()) {
      builder = builder.addInterceptor(new RequestLoggingInterceptor(LOGGER));
    }
    
    // Keeps at most 5 idle connections and evicts each after 1 second idle. The read timeout is in
    // milliseconds, e.g. 600000 is 10 minutes, and 0 means no timeout in OkHttp.
    return builder
        .connectionPool(new ConnectionPool(5, 1, TimeUnit.SECONDS))
        .readTimeout(timeout, TimeUnit.MILLISECONDS)
        .build();
  }
}
