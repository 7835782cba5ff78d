package com.valtevik.positron.vertex.connector.log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;

/**
 * Logs each request and the status of its response at debug level.
 */
public class RequestLoggingInterceptor implements Interceptor {

  /**
   * The logger to write to.
   */
  private final Logger logger;

  /**
   * Constructor.
   * 
   * @param logger The logger to write to.
   */
  public RequestLoggingInterceptor(Logger logger) {
    this.logger = logger;
  }

  @Override
  public Response intercept(Chain chain) throws IOException {
    Request request = chain.request();
    logger.debug("--> {} {}", request.method(), request.url());
    Response response = chain.proceed(request);
    logger.debug("<-- {} {}", response.code(), request.url());
    return response;
  }
}
