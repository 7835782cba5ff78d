package com.valtevik.positron.core.auth.requests;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.security.Sandbox;

/**
 * Helper methods to handle sending of request.
 */
public class ServerRequestHandlerUtil {
  
  /**
   * The Logger instance.
   */
  private static final Logger logger = LoggerFactory.getLogger(ServerRequestHandlerUtil.class.getName());
  
  /**
   * Utility class with static methods only, so it is never instantiated.
   */
  private ServerRequestHandlerUtil() {}

  /**
   * Reads the response from the given connection.
   *
   * @param conn
   *          The connection to read from. Can be <code>null</code>.
   * @return Content read from the connection, trimmed, or <code>null</code> if the connection is <code>null</code>.
   * @throws Exception
   *           If error occurs obtaining the response.
   */
  public static String getResponseFromConnection(URLConnection conn) throws Exception {
    return ServerRequestHandlerUtil.openServerConnection(new URLConnectionSupplier<String>() {
      @Override
      public String get() throws IOException {
        // Stays null when conn is null, so the method returns null without reading anything.
        StringBuilder response = null;
        if (conn != null){
          response = new StringBuilder();
          BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
          try {
            String inputLine = null;
            while ((inputLine = in.readLine()) != null) {
              response.append(inputLine);
              // readLine strips line endings, so '\n' is added back after each line. The final one
              // is removed by trim, so for example "a\r\nb\r\n" becomes "a\nb".
              response.append('\n');
            }
          } finally {
            try {
              // A failure on close is only logged, so it cannot replace the result or an earlier
              // read error.
              in.close();
            } catch (IOException e) {
              logger.warn(e.getMessage(), e);
            }
          }
        }
        return response == null ? null : response.toString().trim();
      }
    });
  }
  
  /**
   * Open the connection inside Connect Security Context.
   * See {@link Sandbox#runInSafeConnectContext}.
   *
   * @param executor
   *          Code that wants to receive response for an URL.
   * @return the result from the code executed.
   * 
   * @throws Exception
   *           On any error.
   */
  public static <T> T openServerConnection(URLConnectionSupplier<T> executor) throws Exception {
    // Server reads go through here so that they run inside the sandbox connect context.
    return Sandbox.runInSafeConnectContext(executor::get);
  }
  
  /**
   * Represents a thread to do server communication.
   */
  public interface URLConnectionSupplier<T> {
    /**
     * Connect to a server.
     *
     * @return
     *          Information extracted from the URL or <code>null</code> if there is no response from the server.
     * @throws Exception
     *           Any Exception.
     */
    public T get() throws Exception;
  }
}
