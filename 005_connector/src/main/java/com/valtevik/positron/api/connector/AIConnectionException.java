package com.valtevik.positron.api.connector;

public class AIConnectionException extends Exception {
    
    /**
     * Error code.
     */
    private final String errorCode;
    
    
    /**
     * Constructor
     * 
     * @param message Exception message.
     */
    public AIConnectionException(String message) {
      super(message);
      this.errorCode = null;
    }


    /**
     * Constructor
     * 
     * @param message     Exception message.
     * @param errorCode   Error code.
     * @param e           Parent exception.
     */
    public AIConnectionException(String message, String errorCode, Exception e) {
        // The code is appended in parentheses only when it is non-null and non-empty. For example,
        // "Timeout" with code "504" gives "Timeout (504)".
        super(errorCode != null && !errorCode.isEmpty() ? (message + " (" + errorCode + ")") : message, e);
      this.errorCode = errorCode;
    }
    
    
    /**
     * @return The error code.
     */
    public String getErrorCode() {
      return this.errorCode;
    }
}
