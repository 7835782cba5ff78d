package com.valtevik.positron.connector.openai;

import java.io.IOException;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds headers and query parameters to every request.
 */
public class HeadersQueryInterceptor implements Interceptor {
  
  /**
   * Gives the headers to add, computed for each request.
   */
  private final IHeadersProvider headersProvider;
  
  /**
   * The query parameters to add. May be null.
   */
  private final Map<String, String> queryParams;
  
  /**
   * @param headersProvider Gives the headers to add, computed for each request.
   * @param queryParams     The query parameters to add. May be null.
   */
  public HeadersQueryInterceptor(IHeadersProvider headersProvider, Map<String, String> queryParams) {
    this.headersProvider = headersProvider;
    this.queryParams = queryParams;
  }
  
  @Override
  public Response intercept(Chain chain) throws IOException {
    Request request = chain.request();
    Request.Builder builder = request.newBuilder();
    Map<String, String> headers = headersProvider.getHeaders();
    if (headers != null) {
      for (Map.Entry<String, String> header : headers.entrySet()) {
        builder.header(header.getKey(), header.getValue());
      }
    }
    if (queryParams != null && !queryParams.isEmpty()) {
      HttpUrl.Builder urlBuilder = request.url().newBuilder();
      for (Map.Entry<String, String> param : queryParams.entrySet()) {
        urlBuilder.addQueryParameter(param.getKey(), param.getValue());
      }
      builder.url(urlBuilder.build());
    }
    return chain.proceed(builder.build());
  }
}
