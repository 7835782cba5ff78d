/*
 * Creates the Retrofit OpenAiApi for one base URL and key on first use and caches it. The HTTP
 * client comes from the abstract createHttpClient, which OpenAIService supplies, so how requests
 * are authenticated stays with the service.
 */
package com.valtevik.positron.connector.openai;

import com.valtevik.positron.connector.api.HttpClientExtraConfigProvider;
import com.valtevik.positron.connector.util.ReactiveUtil;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.jackson.JacksonConverterFactory;

public abstract class OpenAiAPIProvider {
  
  private OpenAiApi api = null;
  private HttpClientExtraConfigProvider httpClientExtraConfigProvider;
  
  private String baseUrl;
  private String apiKey;
  
  protected static final int REQUEST_TIMEOUT = 2 * 60 * 1000; // ms
  
  public OpenAiAPIProvider(HttpClientExtraConfigProvider httpClientExtraConfigProvider, String baseUrl, String apiKey) {
    this.httpClientExtraConfigProvider = httpClientExtraConfigProvider;
    this.baseUrl = baseUrl;
    this.apiKey = apiKey;
  }
  
  /**
   * Builds only when no API is cached. Later calls return the same instance and ignore later
   * changes to the client settings. Retrofit rejects a base URL that does not end in a slash,
   * which the connectors guarantee.
   */
  public OpenAiApi getOpenAIApi() {
    if (api == null) {
      OkHttpClient client = createHttpClient(httpClientExtraConfigProvider, baseUrl, apiKey);
     
      Retrofit retrofit = new Retrofit.Builder()
          .baseUrl(baseUrl)
          .client(client)
          .addConverterFactory(JacksonConverterFactory.create(ReactiveUtil.defaultObjectMapper()))
          .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
          .build();
      
      api = retrofit.create(OpenAiApi.class);
    }
    return api;
  }
  
  public abstract OkHttpClient createHttpClient(HttpClientExtraConfigProvider httpClientExtraConfigProvider, String baseUrl, String token);
}
