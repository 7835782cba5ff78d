/* Stand-in for the host editor's API exception AuthorOperationException. */
package ro.sync.ecss.extensions.api;

public class AuthorOperationException extends Exception {
  private static final long serialVersionUID = 1L;

  public AuthorOperationException(String message) {
    super(message);
  }

  public AuthorOperationException(String message, Throwable cause) {
    super(message, cause);
  }

  private boolean operationRejectedOnPurpose;

  public void setOperationRejectedOnPurpose(boolean operationRejectedOnPurpose) {
    this.operationRejectedOnPurpose = operationRejectedOnPurpose;
  }

  public boolean isOperationRejectedOnPurpose() {
    return operationRejectedOnPurpose;
  }
}
