package com.valtevik.positron.core.tools.internal;

import java.net.URL;
import java.util.List;
import java.util.function.Function;

/**
 * The interface for a file validator.
 *
 */
public interface IValidator {
  
  /**
   * Validate resources.
   * @param files The files in the scope of validation (are added in a collector).
   */
  void validate(List<URL> files);

  /**
   * Validate resources having a custom content.
   * 
   * @param files The files in the scope of validation (are added in a collector).
   * @param contentProvider Custom content provider. The function receives the the requested URL 
   * and returns the content to use for it.
   */
  void validate(List<URL> files, Function<URL, String> contentProvider);
}
