/*
 * Builds the Retrofit proxy for OpenAiApi on first use and hands back that same proxy afterwards.
 * Subclasses supply the OkHttp client through createHttpClient, which carries the headers and
 * network settings. Responses are converted with Jackson, except that String results come back as
 * raw body text.
 */
package com.valtevik.positron.connector.openai;

import com.valtevik.positron.connector.api.HttpClientExtraConfigProvider;
import com.valtevik.positron.utilities.AIRequestUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * Open AI API provider.
 *
 */
public abstract class OpenAiAPIProvider {

  /**
   * The API interface.
   */
  private OpenAiApi api = null;
  /**
   * These three values are kept only so that the client can be built later, on the first call to
   * getOpenAIApi.
   */
  private HttpClientExtraConfigProvider httpClientExtraConfigProvider;
  private String baseUrl;
  private String apiKey;
  
  /**
   * Constructor.
   * 
   * @param httpClientExtraConfigProvider extra configuration of http client.
   * @param baseUrl OpenAI address.
   * @param apiKey OpenAI authentication token.
   */
  public OpenAiAPIProvider(HttpClientExtraConfigProvider httpClientExtraConfigProvider, String baseUrl, String apiKey) {
    this.httpClientExtraConfigProvider = httpClientExtraConfigProvider;
    this.baseUrl = baseUrl;
    this.apiKey = apiKey;
  }
  
  /**
   * @return The API interface.
   */
  public OpenAiApi getOpenAIApi() {
    // The client and proxy are built only when api is still null. Later calls return the cached
    // proxy, so changes to the fields after that have no effect.
    if (api == null) {
      OkHttpClient client = createHttpClient(httpClientExtraConfigProvider, baseUrl, apiKey);

      JacksonConverterFactory jacksonConverterFactory = JacksonConverterFactory.create(AIRequestUtil.defaultObjectMapper());
      // Retrofit rejects a base URL whose path does not end in "/". The relative endpoint paths
      // such as "chat/completions" are resolved against this base URL.
      Retrofit retrofit = new Retrofit.Builder()
          .baseUrl(baseUrl)
          .client(client)
          // Jackson conversion, except that String responses are returned as raw text
          .addConverterFactory(new Converter.Factory() {

            @Override
            public Converter<?, RequestBody> requestBodyConverter(Type type,  Annotation[] parameterAnnotations, 
                Annotation[] methodAnnotations, Retrofit retrofit) {
              return jacksonConverterFactory.requestBodyConverter(type, parameterAnnotations, methodAnnotations, retrofit);
            }

            @Override
            public Converter<?, String> stringConverter(Type type, Annotation[] annotations,  Retrofit retrofit) {
              return jacksonConverterFactory.stringConverter(type, annotations, retrofit);
            }

            @Override
            public Converter<ResponseBody,?> responseBodyConverter(Type type, Annotation[] annotations,  Retrofit retrofit) {
              // An endpoint declared to return String gets the whole body as text instead of
              // parsed JSON. transcribeAudio relies on this because it asks for the "text"
              // response format.
              if(type == String.class) {
                return responseBody -> responseBody.string();
              }
              return jacksonConverterFactory.responseBodyConverter(type, annotations, retrofit);
            }
          })
          .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
          .build();

      api = retrofit.create(OpenAiApi.class);
    }
    return api;
  }
  
  /**
   * Called once per built proxy, with the values given to the constructor.
   */
  public abstract OkHttpClient createHttpClient(HttpClientExtraConfigProvider httpClientExtraConfigProvider, String baseUrl, String apiKey);
  
}
