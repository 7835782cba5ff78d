package com.valtevik.positron.connector.gemini;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.positron.connector.api.HttpClientExtraConfigProvider;
import com.valtevik.positron.utilities.AIRequestUtil;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * Abstract provider for the Google Gemini API service.
 * <p>
 * This class lazily instantiates the {@link GeminiApi} interface using Retrofit.
 */
public abstract class GeminiAPIProvider {

  /**
   * Stays null until the first getGeminiApi call. After that the same client is reused for the
   * life of this provider.
   */
  private GeminiApi api = null;

  private HttpClientExtraConfigProvider httpClientExtraConfigProvider;

  private String baseUrl;

  private String apiKey;

  /**
   * Constructor with explicit configuration.
   *
   * @param httpClientExtraConfigProvider The HTTP client configuration provider.
   * @param baseUrl                       The Gemini API endpoint.
   * @param apiKey                        The API key for authentication.
   */
  public GeminiAPIProvider(HttpClientExtraConfigProvider httpClientExtraConfigProvider,
      String baseUrl, String apiKey) {
    this.httpClientExtraConfigProvider = httpClientExtraConfigProvider;
    this.baseUrl = baseUrl;
    this.apiKey = apiKey;
  }

  /**
   * Returns the {@link GeminiApi} instance.
   * <p>
   * Initializes the Retrofit client if it has not been created yet.
   *
   * @return The API client.
   */
  public GeminiApi getGeminiApi() {
    if (api == null) {
      // The abstract factory runs only once per provider, on first use. Any state a subclass reads
      // while building the client must be set by then.
      OkHttpClient client = createHttpClient(httpClientExtraConfigProvider, baseUrl, apiKey);
      ObjectMapper objectMapper = AIRequestUtil.defaultObjectMapper();
      // Retrofit resolves the relative paths in GeminiApi against this base URL. The base URL must
      // end with "/", or the builder rejects it.
      Retrofit retrofit =
          new Retrofit.Builder().baseUrl(baseUrl).client(client)
              .addConverterFactory(JacksonConverterFactory.create(objectMapper))
              .addCallAdapterFactory(RxJava3CallAdapterFactory.create()).build();
      // The RxJava3 adapter serves the Single return type; the plain Call return type needs no
      // adapter.
      api = retrofit.create(GeminiApi.class);
    }
    return api;
  }

  /**
   * Creates the {@link OkHttpClient} to be used for network calls.
   *
   * @param httpClientExtraConfigProvider The HTTP client configuration provider.
   * @param baseUrl                       The API base URL.
   * @param apiKey                        The API key.
   * @return The configured HTTP client.
   */
  public abstract OkHttpClient createHttpClient(
      HttpClientExtraConfigProvider httpClientExtraConfigProvider,
      String baseUrl, String apiKey);

}
