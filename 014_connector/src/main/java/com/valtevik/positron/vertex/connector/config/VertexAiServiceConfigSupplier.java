package com.valtevik.positron.vertex.connector.config;

/**
 * Vertex AI service configuration parameters.
 */
public interface VertexAiServiceConfigSupplier {
  /**
   * Get project id.
   *
   * @return The project id or null.
   */
  public String getProjectId();

  /**
   * Get Sever location.
   *
   * @return The sever location or null.
   */
  public String getLocation();

  /**
   * Get model.
   *
   * @return The model or null.
   */
  public String getModel();

  /**
   * Get the credential configuration content used for Google authentication.
   * <p>
   * This method returns the content of the credential configuration (e.g.,
   * service account JSON data) that will be used for Google authentication.
   * </p>
   * <p>
   * If this method returns null or a blank string, the application default
   * credentials are used instead.
   * </p>
   *
   * @return The credential configuration content or null to use the
   *         application default credentials
   */
  public String getCredentialConfigContent();

}
