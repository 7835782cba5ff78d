/* Stand-in for the host editor's API type HttpException: an HTTP request that failed, with the reason the server gave. */
package ro.sync.basic.net.http;

import java.io.IOException;

public class HttpException extends IOException {
  private final int reasonCode;
  private final String reason;

  public HttpException(int reasonCode, String reason) {
    super(reasonCode + " " + reason);
    this.reasonCode = reasonCode;
    this.reason = reason;
  }

  public int getReasonCode() {
    return reasonCode;
  }

  public String getReason() {
    return reason;
  }
}
