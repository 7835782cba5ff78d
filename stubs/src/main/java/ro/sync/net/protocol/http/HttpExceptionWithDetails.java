/* Stand-in for the host editor's API type HttpExceptionWithDetails: the HTTP failure its URL handler reports while a request is written. */
package ro.sync.net.protocol.http;

import ro.sync.basic.net.http.HttpException;

public class HttpExceptionWithDetails extends HttpException {
  public HttpExceptionWithDetails(int reasonCode, String reason) {
    super(reasonCode, reason);
  }
}
