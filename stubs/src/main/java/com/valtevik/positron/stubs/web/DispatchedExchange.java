/* Stand-in for the web host's servlet container: one HTTP exchange handed to a plugin servlet as its request and response. */
package com.valtevik.positron.stubs.web;

import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import ro.sync.ecss.extensions.api.webapp.plugin.servlet.http.HttpServletRequest;
import ro.sync.ecss.extensions.api.webapp.plugin.servlet.http.HttpServletResponse;
import ro.sync.ecss.extensions.api.webapp.plugin.servlet.http.HttpSession;

/**
 * The request and response of a servlet call over a JDK HTTP exchange. The status and headers are
 * sent on the first write (the body is then streamed in chunks) or when the call ends.
 */
class DispatchedExchange implements HttpServletRequest, HttpServletResponse {

  private final HttpExchange exchange;
  private final String pathInfo;
  private final HttpSession session;
  private int status = 200;
  private boolean committed;
  private Charset charset = StandardCharsets.UTF_8;
  private PrintWriter writer;

  /**
   * @param exchange  The exchange.
   * @param pathInfo  The path after the servlet path.
   * @param sessionId The caller's session.
   */
  DispatchedExchange(HttpExchange exchange, String pathInfo, String sessionId) {
    this.exchange = exchange;
    this.pathInfo = pathInfo;
    this.session = () -> sessionId;
  }

  @Override
  public String getPathInfo() {
    return pathInfo;
  }

  @Override
  public String getHeader(String name) {
    return exchange.getRequestHeaders().getFirst(name);
  }

  @Override
  public String getParameter(String name) {
    return queryParameter(exchange.getRequestURI().getRawQuery(), name);
  }

  /**
   * @return The decoded value of the query parameter, or null.
   */
  static String queryParameter(String rawQuery, String name) {
    if (rawQuery != null) {
      for (String pair : rawQuery.split("&")) {
        int eq = pair.indexOf('=');
        String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
        if (key.equals(name)) {
          return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        }
      }
    }
    return null;
  }

  @Override
  public HttpSession getSession() {
    return session;
  }

  @Override
  public BufferedReader getReader() {
    return new BufferedReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
  }

  @Override
  public InputStream getInputStream() {
    return exchange.getRequestBody();
  }

  @Override
  public void setStatus(int status) {
    this.status = status;
  }

  @Override
  public void setHeader(String name, String value) {
    exchange.getResponseHeaders().set(name, value);
  }

  @Override
  public void addHeader(String name, String value) {
    exchange.getResponseHeaders().add(name, value);
  }

  @Override
  public void setContentType(String contentType) {
    setHeader("Content-Type", contentType);
  }

  @Override
  public void setCharacterEncoding(String encoding) {
    charset = Charset.forName(encoding);
  }

  @Override
  public PrintWriter getWriter() {
    if (writer == null) {
      OutputStream body = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
          write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
          commit(0);
          exchange.getResponseBody().write(b, off, len);
        }

        @Override
        public void flush() throws IOException {
          commit(0);
          exchange.getResponseBody().flush();
        }

        @Override
        public void close() throws IOException {
          commit(0);
          exchange.getResponseBody().close();
        }
      };
      writer = new PrintWriter(new OutputStreamWriter(body, charset));
    }
    return writer;
  }

  @Override
  public void sendRedirect(String location) {
    setHeader("Location", location);
    status = 302;
  }

  /**
   * Sends the status and headers once.
   *
   * @param length The body length, 0 for a streamed body, -1 for none.
   */
  private void commit(long length) throws IOException {
    if (!committed) {
      committed = true;
      exchange.sendResponseHeaders(status, length);
    }
  }

  /**
   * Ends the call: flushes what the servlet wrote, or sends the status alone.
   */
  void finish() throws IOException {
    if (writer != null) {
      writer.flush();
    }
    commit(-1);
    exchange.close();
  }
}
