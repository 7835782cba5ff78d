package com.valtevik.positron.vertex.connector;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.positron.api.connector.AIConnectionException;
import com.valtevik.positron.api.connector.ProxyConnectionInfo;
import com.valtevik.positron.api.connector.ProxyProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.concurrent.Flow;
import java.util.concurrent.SubmissionPublisher;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * HTTP helpers of the Vertex AI service: proxy, blocking calls and server-sent event streams.
 */
public class AiServiceUtil {

  /**
   * Logger for logging.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(AiServiceUtil.class.getName());

  /**
   * Reads the JSON of the responses.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  private AiServiceUtil() {
    // Utility class.
  }

  /**
   * Sets the proxy that the host chose for the base URL, if any.
   *
   * @param builder The HTTP client builder.
   * @param baseUrl The base URL of the service.
   * @param proxyProvider The proxy provider.
   *
   * @return The builder.
   */
  public static OkHttpClient.Builder configureProxy(OkHttpClient.Builder builder, String baseUrl, ProxyProvider proxyProvider) {
    try {
      ProxyConnectionInfo proxyInfo = proxyProvider.getProxyConnectionInfo(new URL(baseUrl));
      if (proxyInfo != null) {
        builder = builder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyInfo.getHost(), proxyInfo.getPort())));
      }
    } catch (MalformedURLException e) {
      LOGGER.debug(e.getMessage(), e);
    }
    return builder;
  }

  /**
   * Executes a call and returns its body.
   *
   * @param call The call.
   *
   * @return The response body.
   *
   * @throws AIConnectionException When the call fails or is answered with an error.
   */
  public static <T> T execute(Call<T> call) throws AIConnectionException {
    try {
      Response<T> response = call.execute();
      if (!response.isSuccessful()) {
        throw toException(response);
      }
      return response.body();
    } catch (IOException e) {
      throw new AIConnectionException(e.getMessage(), null, e);
    }
  }

  /**
   * Streams the items of a server-sent events response: each "data:" line holds one item, and
   * "data: [DONE]" ends the stream. A response that is one plain JSON value gives one item.
   *
   * @param call The call with a streamed response.
   * @param type The class of the items.
   *
   * @return The items as they arrive.
   */
  public static <T> Flow.Publisher<T> streamFlow(Call<ResponseBody> call, Class<T> type) {
    return subscriber -> {
      SubmissionPublisher<T> publisher = new SubmissionPublisher<>();
      publisher.subscribe(subscriber);
      (call.isExecuted() ? call.clone() : call).enqueue(new Callback<ResponseBody>() {
        @Override
        public void onResponse(Call<ResponseBody> c, Response<ResponseBody> response) {
          if (!response.isSuccessful()) {
            publisher.closeExceptionally(toException(response));
            return;
          }
          try (BufferedReader reader = new BufferedReader(response.body().charStream())) {
            StringBuilder plain = new StringBuilder();
            String line;
            while (!publisher.isClosed() && (line = reader.readLine()) != null) {
              if (line.startsWith("data:")) {
                String data = line.substring(5).trim();
                if ("[DONE]".equals(data)) {
                  break;
                }
                publisher.submit(MAPPER.readValue(data, type));
              } else if (!line.isEmpty() && !line.startsWith("event:") && !line.startsWith(":")) {
                plain.append(line);
              }
            }
            if (plain.length() > 0) {
              publisher.submit(MAPPER.readValue(plain.toString(), type));
            }
            publisher.close();
          } catch (IOException | RuntimeException e) {
            publisher.closeExceptionally(new AIConnectionException(e.getMessage(), null, e));
          }
        }

        @Override
        public void onFailure(Call<ResponseBody> c, Throwable t) {
          publisher.closeExceptionally(t);
        }
      });
    };
  }

  /**
   * The exception for an error response, with the message and code that the service sent.
   */
  private static AIConnectionException toException(Response<?> response) {
    String message = response.message();
    String code = String.valueOf(response.code());
    try (ResponseBody errorBody = response.errorBody()) {
      if (errorBody != null) {
        String body = errorBody.string();
        message = body;
        JsonNode error = MAPPER.readTree(body);
        error = (error.isArray() ? error.path(0) : error).path("error");
        if (error.hasNonNull("message")) {
          message = error.get("message").asText();
        }
      }
    } catch (IOException e) {
      LOGGER.debug(e.getMessage(), e);
    }
    return new AIConnectionException(message, code, null);
  }
}
