package com.valtevik.positron.core.tools.project;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Used to create an output stream.
 *
 */
public interface OutputStreamCreator {

  /**
   * Create an output stream for the given connection.
   * 
   * @param connection The connection.
   * 
   * @return The output stream.
   * 
   * @throws IOException If it fails.
   */
  OutputStream createOutputStream(URLConnection connection) throws IOException;

}
