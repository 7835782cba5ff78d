package com.valtevik.positron.connector.api.claude;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.positron.connector.api.HttpClientExtraConfigProvider;
import com.valtevik.positron.utilities.AIRequestUtil;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * Create the Claude API object.
 */
public abstract class ClaudeiAPIProvider {
  /**
   * Additional configuration defined by user.
   */
  private HttpClientExtraConfigProvider httpClientExtraConfigProvider;
  
  /**
   * API to communicate to the server.
   */
  private ClaudeApi api = null;

  /**
   * API base url.
   */
  private String baseUrl;

  /**
   * Key needed to access API.
   */
  private String apiKey;


  /**
   * Constructor.
   *
   * @param httpClientExtraConfigProvider Provides additional data (proxy, ssl) from Oxygen XML Author application.
   * @param baseUrl The API base url.
   * @param apiKey The api secret key needed to access the server.
   */
  public ClaudeiAPIProvider(HttpClientExtraConfigProvider httpClientExtraConfigProvider, String baseUrl, String apiKey) {
    // The constructor only stores values; no client exists until getOpenAIApi is called.
    this.httpClientExtraConfigProvider = httpClientExtraConfigProvider;
    this.baseUrl = baseUrl;
    this.apiKey = apiKey;
  }

  /**
   * Provide the Claude API to communicate with the server.
   *
   * @return The API to communicate to the backend.
   */
  public ClaudeApi getOpenAIApi() {
    // The API is built on the first call and reused afterwards. The client, headers and mapper are
    // fixed for this provider's lifetime.
    if (api == null) {
      OkHttpClient client = createHttpClient(httpClientExtraConfigProvider, baseUrl, apiKey);

      ObjectMapper objectMapper = AIRequestUtil.defaultObjectMapper();

      // Retrofit rejects a base URL whose path does not end with '/'. That error surfaces here on
      // first use, not in the constructor.
      Retrofit retrofit = new Retrofit.Builder().baseUrl(baseUrl)
          .client(client)
          .addConverterFactory(JacksonConverterFactory.create(objectMapper))
          .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
          .build();
      api = retrofit.create(ClaudeApi.class);
    }
    return api;
  }

  /**
   * Create HTTP client, configured with API keys interceptors and logger.
   *
   * @param httpClientExtraConfigProvider Provides additional data (proxy, ssl) from Oxygen XML Author application.
   * @param baseUrl Base url used by the api.
   * @param token Secret key used for authentication.
   *
   * @return The HTTP client used to communicate to the server.
   */
  public abstract OkHttpClient createHttpClient(HttpClientExtraConfigProvider httpClientExtraConfigProvider, String baseUrl, String token);
}
