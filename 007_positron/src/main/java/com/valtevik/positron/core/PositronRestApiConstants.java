package com.valtevik.positron.core;

/**
 * Holds some constants regarding the PositronServer REST Api.
 */
public class PositronRestApiConstants {

  /**
   * Oxygen AI Positron Name
   */
  public static final String SERVICE_NAME = "Oxygen AI Positron";

  /**
   * External Oxygen AI Positron platform address
   */
  public static final String DEFAULT_AI_SERVICE_URL = "https://ai-service.example";
  
  /**
   * Endpoint that returns the OAuth2 provider's authorization details by the OnPremise Positron server.
   */
  public static final String AUTH_DETAILS_API = "/api/authDetails";

  /*
   * Endpoint that fetches the credits limit for the logged-in user
   */
  public static final String USAGE_REPORT_API = "/api/v2/usage";

  /*
   * Path of the subscriptions page, relative to the server URL
   */
  public static final String SUBSCRIPTION_ADDRESS_PATH = "/subscriptions";
}
