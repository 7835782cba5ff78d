package com.valtevik.positron.connector.openai;

import com.valtevik.positron.utilities.debug.LoggerUtil;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

import org.slf4j.Logger;

/**
 * Logs each request at debug level, with the message texts filtered out of the body.
 */
public class RequestLoggingInterceptor implements Interceptor {
  
  /**
   * The logger to write to.
   */
  private final Logger log;
  
  /**
   * @param log The logger to write to.
   */
  public RequestLoggingInterceptor(Logger log) {
    this.log = log;
  }
  
  @Override
  public Response intercept(Chain chain) throws IOException {
    Request request = chain.request();
    if (log.isDebugEnabled()) {
      String body = "";
      if (request.body() != null && !request.body().isOneShot()) {
        Buffer buffer = new Buffer();
        request.body().writeTo(buffer);
        body = LoggerUtil.filterMessagesFromRequestBody(buffer.readUtf8());
      }
      log.debug("--> {} {}\n\t Body: {}", request.method(), request.url(), body);
    }
    return chain.proceed(request);
  }
}
