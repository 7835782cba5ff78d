package com.valtevik.positron.connector.auth;

/**
 * User cancelled the current operation.
 */
public final class RequestCancelledException extends Exception {
  private static final long serialVersionUID = 1L;
}
