package com.valtevik.positron.connector.api;

import com.azure.core.util.HttpClientOptions;

import okhttp3.OkHttpClient;

/**
 * Provides extra configuration for the OkHttpClient builder.
 */
public interface HttpClientExtraConfigProvider {
  
  /**
   * Configures the OkHttpClient builder according to the preferences.
   * 
   * @param http The OkHttpClient builder to configure.
   * @param baseUrl The base URL.
   * @return The configured OkHttpClient builder.
   */
  public OkHttpClient.Builder configureHttpClientAccordingToPreferences(OkHttpClient.Builder http, String baseUrl);
  
  /**
   * Configures the Azure HTTP client options according to the preferences.
   * 
   * @param httpOptions The Azure HTTP client options to configure.
   * @param baseUrl The base URL.
   * @return The configured options.
   */
  public HttpClientOptions configureHttpClientAccordingToPreferences(HttpClientOptions httpOptions, String baseUrl);
  
}
