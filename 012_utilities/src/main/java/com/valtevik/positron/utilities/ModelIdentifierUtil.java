package com.valtevik.positron.utilities;

/**
 * Model identifier operations.
 */
public class ModelIdentifierUtil {

  private ModelIdentifierUtil() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

  /**
   * Extracts the model id from an identifier that may name the publisher too, such as
   * "google/gemini-2.5-flash".
   *
   * @param modelIdentifier The model identifier, can be <code>null</code>.
   * @return The text after the last '/', the identifier itself when it has none, or
   *         <code>null</code> for <code>null</code>.
   */
  public static String extractModelId(String modelIdentifier) {
    return modelIdentifier == null ? null : modelIdentifier.substring(modelIdentifier.lastIndexOf('/') + 1);
  }
}
