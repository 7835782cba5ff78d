package com.valtevik.positron.connector.openai;

import com.azure.core.credential.TokenCredential;
import com.azure.core.credential.TokenRequestContext;
import com.azure.core.http.HttpClient;
import com.azure.core.implementation.AccessTokenCache;
import com.azure.core.util.HttpClientOptions;
import com.azure.identity.AuthorizationCodeCredentialBuilder;
import com.azure.identity.EnvironmentCredentialBuilder;
import com.google.common.annotations.VisibleForTesting;
import com.valtevik.positron.api.connector.AIConnectionException;
import com.valtevik.positron.api.connector.dto.ModerationRequest;
import com.valtevik.positron.api.connector.dto.Pair;
import com.valtevik.positron.api.connector.dto.SpeechToTextRequest;
import com.valtevik.positron.connector.api.HttpClientExtraConfigProvider;
import com.valtevik.positron.connector.auth.OAuthCodeFlowHelper;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.utilities.AIRequestUtil;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * MS Azure OpenAI service.
 *
 */
public class MSOpenAIService extends OpenAIService {
  
  /**
   * MS Azure API version.
   */
  static final String API_VERSION = "2024-12-01-preview";
  
  /**
   * Environment variable for the OAuth client id.
   */
  public static final String AZURE_OAUTH_CLIENT_ID_ENV = "AZURE_OAUTH_CLIENT_ID";
  /**
   * Environment variable for the azure account tenant id.
   */
  public static final String AZURE_OAUTH_TENANT_ID_ENV = "AZURE_OAUTH_TENANT_ID";
  
  /**
   * Environment variable for the OAuth redirect uri.
   */
  public static final String AZURE_OAUTH_REDIRECT_URI_ENV = "AZURE_OAUTH_REDIRECT_URI";
  
  /**
   * Azure AD auth base URL
   */
  public static final String AZURE_AUTH_BASE_URL = "https://login.microsoftonline.com/";

  /**
   * Environment variable for the Azure AD authority host, ending with '/' (the one the Azure SDK reads for the token).
   */
  public static final String AZURE_AUTHORITY_HOST_ENV = "AZURE_AUTHORITY_HOST";

  /**
   * Azure AD auth scopes
   */
  public static final String AZURE_OAUTH_COGNITIVE_SERVICES_SCOPE = "https://cognitiveservices.azure.com/.default";
  
  /**
   * The value pattern for the "Authorization" header.
   */
  private static final String AUTHORIZATION_BEARER_VALUE_PATTERN = "Bearer {0}";
  
  /**
   * Access token cache used for the certificate/secret flow obtained using Azure SDK.
   */
  private AccessTokenCache accessTokenCacheForEnvironmentCredentials;
  
  /**
   * OAuth access token cache
   */
  private OAuthAccessTokenCache oauthAccessTokenCache;
  
  private HttpClientExtraConfigProvider httpClientExtraConfigProvider;
  
  private String speechToTextRegion;
  private String speechToTextSubscriptionKey;
  
  /**
   * OAuth code flow helper
   */
  private OAuthCodeFlowHelper oauthCodeFlowHelper;

  /**
   * Constructor that accepts already computed parameters that are needed for the http communications.
   * 
   * @param httpClientExtraConfigProvider Extra configuration for the HTTP clients.
   * @param endpoint                      The service URL.
   * @param apiKey                        Api key for the ai service.
   * @param extraHeaders                  Extra headers sent with the requests.
   * @param speechToTextRegion            The region of ms azure speech to text.
   * @param speechToTextSubscriptionKey   The subscription key of ms azure speech to text.
   * @param oauthCodeFlowHelper           OAuth code flow helper.
   *
   */
  public MSOpenAIService(
      HttpClientExtraConfigProvider httpClientExtraConfigProvider,
      String endpoint,
      String apiKey,
      List<Pair<String, String>> extraHeaders,
      String speechToTextRegion,
      String speechToTextSubscriptionKey,
      OAuthCodeFlowHelper oauthCodeFlowHelper) {
    super(httpClientExtraConfigProvider, endpoint, 
        apiKey,
        null, 
        extraHeaders,
        false, false
        );
    this.httpClientExtraConfigProvider = httpClientExtraConfigProvider;
    this.oauthCodeFlowHelper = oauthCodeFlowHelper;
    // Empty values are stored as null so that speech support falls back to SPEECH_REGION and
    // SPEECH_KEY.
    if(speechToTextRegion != null && !speechToTextRegion.isEmpty()) {
      this.speechToTextRegion = speechToTextRegion;
    }
    if(speechToTextSubscriptionKey != null && !speechToTextSubscriptionKey.isEmpty()) {
      this.speechToTextSubscriptionKey = speechToTextSubscriptionKey;
    }
    
  }
  
  @Override
  public boolean applyModeration(ModerationRequest moderationRequest) throws AIConnectionException {
    // TODO moderation to be implemented
    return false;
  }

  @Override
  protected OkHttpClient createServiceHttpClient(
      HttpClientExtraConfigProvider httpClientExtraConfigProvider,
      String baseUrl, String token) {
    Map<String, String> queryParams = new HashMap<>();
    
    // The API version is sent as a query parameter with every request.
    queryParams.put("api-version", "2024-12-01-preview");
    // Headers come from a supplier rather than being computed once. This lets bearer tokens be
    // obtained, and refreshed through their caches, when requests are made instead of when the
    // client is built.
    return createHttpClient(
        
        httpClientExtraConfigProvider,
        baseUrl, 
        () -> computeHeaders(httpClientExtraConfigProvider, token), 
        queryParams);
  }
  
  private Map<String, String> computeHeaders(HttpClientExtraConfigProvider httpClientExtraConfigProvider, String token)
      throws IOException {
    Map<String, String> headers = new HashMap<>();
    // Exactly one authentication header is sent. A null or blank key switches to a bearer token;
    // otherwise the key goes in "api-key".
    if (token == null || token.isBlank()) {
      // use azure IAM to authenticate
      headers.put("Authorization", getBearerAccessToken(httpClientExtraConfigProvider));
    } else {
      headers.put("api-key", token);
    }
    return headers;
  }
  
  /**
   * Uses the OAuth code flow only when a helper is set and the client id, tenant id and redirect
   * URI are all non-empty. Otherwise it falls back to the environment credential, which uses a
   * client secret or certificate. Each value is read from the environment first, then from system
   * properties.
   */
  String getBearerAccessToken(HttpClientExtraConfigProvider httpClientExtraConfigProvider) throws IOException {
    // Check which authentication order is set, try OAuth code flow first then certificate/secret flow

    String clientId = getenv(AZURE_OAUTH_CLIENT_ID_ENV);
    String tenantId = getenv(AZURE_OAUTH_TENANT_ID_ENV);
    String redirectUri = getenv(AZURE_OAUTH_REDIRECT_URI_ENV);

    boolean isOAuthCodeFlowConfigured = oauthCodeFlowHelper != null
        && clientId != null && !clientId.isEmpty()
        && tenantId != null && !tenantId.isEmpty()
        && redirectUri != null && !redirectUri.isEmpty();

    if (isOAuthCodeFlowConfigured) {
      // Delegate to OAuth code flow implementation
      return getBearerAccessTokenForOAuthCodeFlow(httpClientExtraConfigProvider, clientId, tenantId, redirectUri);
    } else {
      // Delegate to certificate/secret based implementation (Environment credential)
      return getBearerAccessTokenForEnvironmentCredentials(httpClientExtraConfigProvider);
    }
  }

  private String getBearerAccessTokenForOAuthCodeFlow(HttpClientExtraConfigProvider httpClientExtraConfigProvider,
      String clientId, String tenantId, String redirectUri) throws IOException {
    // Initialize oauthAccessTokenCache if null
    if (oauthAccessTokenCache == null) {
      // The cache is created once per service instance. The callback captures the client id,
      // tenant id and redirect URI from the first call, so later changes to those variables do not
      // affect this instance.
      oauthAccessTokenCache = new OAuthAccessTokenCache("azure_openai",
          // Callback to create and get a new TokenCredential when needed (throws Exception)
          () -> {
            TokenCredential credential = createTokenCredentialForAuthCodeFlow(httpClientExtraConfigProvider, clientId, tenantId, redirectUri);
            // Use the credential to get a token for the OpenAI service
            TokenRequestContext requestContext = new TokenRequestContext();
            requestContext.addScopes(new String[]{AZURE_OAUTH_COGNITIVE_SERVICES_SCOPE});
            return credential.getTokenSync(requestContext);
          },
          oauthCodeFlowHelper);
    }
    
    // Get the Bearer token to access the azure OpenAI service
    return MessageFormat.format(AUTHORIZATION_BEARER_VALUE_PATTERN, oauthAccessTokenCache.getTokenSync());
  }
  
  private String getBearerAccessTokenForEnvironmentCredentials(HttpClientExtraConfigProvider httpClientExtraConfigProvider) throws IOException {
    try {
      // The credential and its token cache are built once and reused for later requests on this
      // instance.
      if (accessTokenCacheForEnvironmentCredentials == null) {
        TokenCredential clientCredential = new EnvironmentCredentialBuilder()
            .httpClient(HttpClient.createDefault(
                httpClientExtraConfigProvider.configureHttpClientAccordingToPreferences(
                    new HttpClientOptions(),
                    "https://login.microsoftonline.com/")))
                .executorService(newDaemonExecutorService())
                .build();
        accessTokenCacheForEnvironmentCredentials = new AccessTokenCache(clientCredential);
      }
      TokenRequestContext requestContext = new TokenRequestContext();
      requestContext.addScopes(new String[] { AZURE_OAUTH_COGNITIVE_SERVICES_SCOPE });
      String accessToken = accessTokenCacheForEnvironmentCredentials
          .getTokenSync(requestContext, false).getToken();
      return MessageFormat.format(AUTHORIZATION_BEARER_VALUE_PATTERN, accessToken);
    } catch (RuntimeException e) {
      // Walks to the deepest cause so the reported message is the root failure rather than an SDK
      // wrapper. The original exception is kept as the cause of the AIConnectionException.
      String errorMessage = e.getMessage();
      Throwable t = e.getCause();
      while (t != null) {
        errorMessage = t.getMessage();
        t = t.getCause();
      }
      throw new IOException(errorMessage, new AIConnectionException(errorMessage, null, e));
    }
  }

  private TokenCredential createTokenCredentialForAuthCodeFlow(
      HttpClientExtraConfigProvider httpClientExtraConfigProvider,
      String clientId, String tenantId, String redirectUri) throws IOException {
    try {
      // Build the authorization URL
      String authorizationUrl = buildAzureAuthorizationUrl(clientId, tenantId, redirectUri);
      // Show OAuth panel and wait for authorization code
      CompletableFuture<String> authCodeFuture = oauthCodeFlowHelper.startAuthorization(
          Translator.getInstance().getTranslation("MS_Azure_Authentication_Required"),
          Translator.getInstance().getTranslation("MS_Azure_Authentication_Description"),
          authorizationUrl, redirectUri);
      // Blocks the calling thread until the user finishes or abandons authorization. A null or
      // blank code counts as cancellation.
      String authorizationCode = authCodeFuture.get(); // Blocks until user completes authorization

      if (authorizationCode == null || authorizationCode.isBlank()) {
        throw new IOException("Authorization canceled by user");
      }

      // Create and return the AuthorizationCodeCredential
      return createAuthorizationCodeCredential(
          httpClientExtraConfigProvider, clientId, tenantId, redirectUri, authorizationCode);

    } catch (Exception e) {
      // This also catches the cancellation thrown above, so the message then reads "OAuth
      // authorization failed: Authorization canceled by user".
      throw new IOException("OAuth authorization failed: " + e.getMessage(), e);
    }
  }

  /**
   * @param httpClientExtraConfigProvider extra-config for HTTPClient
   * @param clientId The client id.
   * @param tenantId The tenant id.
   * @param redirectUri The redirect uri.
   * @param authorizationCode The auhtorization code.
   * @return The authorization token credential.
   */
  TokenCredential createAuthorizationCodeCredential(
      HttpClientExtraConfigProvider httpClientExtraConfigProvider,
      String clientId, String tenantId, String redirectUri, String authorizationCode) {
    // The HTTP client follows the same proxy and connection preferences for the login host as the
    // environment credential path.
    return new AuthorizationCodeCredentialBuilder()
        .clientId(clientId)
        .tenantId(tenantId)
        .authorizationCode(authorizationCode)
        .redirectUrl(redirectUri)
        .httpClient(HttpClient.createDefault(
            httpClientExtraConfigProvider.configureHttpClientAccordingToPreferences(
                new HttpClientOptions(),
                "https://login.microsoftonline.com/")))
            .executorService(newDaemonExecutorService())
            .build();
  }

  private static ExecutorService newDaemonExecutorService() {
    return Executors.newCachedThreadPool(runnable -> {
      Thread thread = new Thread(runnable);
      thread.setDaemon(true);
      return thread;
    });
  }

  private String buildAzureAuthorizationUrl(String clientId, String tenantId, String redirectUri) {
    try {
      String authorityHost = getenv(AZURE_AUTHORITY_HOST_ENV);
      String baseUrl = (authorityHost != null ? authorityHost : AZURE_AUTH_BASE_URL) + tenantId + "/oauth2/v2.0/authorize";
      StringBuilder urlBuilder = new StringBuilder(baseUrl);
      urlBuilder.append("?client_id=").append(clientId);
      urlBuilder.append("&response_type=code");
      urlBuilder.append("&redirect_uri=").append(java.net.URLEncoder.encode(redirectUri, "UTF-8"));
      urlBuilder.append("&scope=").append(java.net.URLEncoder.encode(AZURE_OAUTH_COGNITIVE_SERVICES_SCOPE, "UTF-8"));
      urlBuilder.append("&response_mode=query");
      return urlBuilder.toString();
    } catch (Exception e) {
      // The checked encoding exception is rethrown unchecked.
      throw new RuntimeException("Failed to build Azure authorization URL", e);
    }
  }

  @VisibleForTesting
  void setAccessTokenCache(AccessTokenCache accessTokenCache) {
    this.accessTokenCacheForEnvironmentCredentials = accessTokenCache;
  }
  
  @Override
  public boolean isEnabledSpeechToText() {
    // Speech is enabled only when both a region and a key are available, each from the parameters
    // or from the environment or system properties.
    return (speechToTextRegion != null || getenv(SPEECH_REGION_ENV) != null)
        && (speechToTextSubscriptionKey != null
        || getenv(SPEECH_KEY_ENV) != null);
  }
  
  /**
   * Azure AI service region.
   */
  public static final String SPEECH_REGION_ENV = "SPEECH_REGION";
  /**
   * Azure AI service key.
   */
  public static final String SPEECH_KEY_ENV = "SPEECH_KEY";
  
  /**
   * Imposes the base URL used for speech to text.
   */
  public static final String SPEECH_IMPOSED_BASE_URL_ENV = "SPEECH_IMPOSED_BASE_URL";
  
  /**
   * Override for detection language
   */
  public static final String SPEECH_LANGUAGE_ENV = "SPEECH_LANGUAGE";
  
  @Override
  public String convertSpeechToText(SpeechToTextRequest speechRequest) throws AIConnectionException {
    String region = speechToTextRegion != null ? speechToTextRegion : getenv(SPEECH_REGION_ENV);
    // An imposed base URL replaces the region-based endpoint entirely.
    String base = getenv(SPEECH_IMPOSED_BASE_URL_ENV);
    if(base == null) {
      // Default speech recognition endpoint of the region
      base = "https://" + region + ".stt.speech.microsoft.com/speech/recognition/conversation/cognitiveservices/v1";
    }
    
    
    
    Map<String, String> params = new LinkedHashMap<>();
    String language = getenv(SPEECH_LANGUAGE_ENV);
    if(language == null) {
      // Use the language of the request if no override was requested
      language = speechRequest.getLanguage();
    }
    params.put("language", language);
    params.put("format", "simple");
    // The supplier adds no headers because speech authenticates with the subscription key header
    // set on the request.
    OkHttpClient client = createHttpClient(
        httpClientExtraConfigProvider,
        base, 
        () -> new LinkedHashMap<>(), 
        params);
    Headers.Builder headers = new Headers.Builder()
        .add("Ocp-Apim-Subscription-Key", speechToTextSubscriptionKey != null ? speechToTextSubscriptionKey : getenv(SPEECH_KEY_ENV))
        .add("Content-Type", speechRequest.getMimeType());
    
    RequestBody requestBody = RequestBody.create(speechRequest.getInput(),
        MediaType.parse(speechRequest.getMimeType()));
    Request request = new Request.Builder().url(base).headers(headers.build()).post(requestBody).build();
    
    try (Response response = client.newCall(request).execute()) {
      // A non-success status becomes an IOException, which is then rethrown as an
      // AIConnectionException with the original as its cause.
      if (!response.isSuccessful())
        throw new IOException("Unexpected code " + response);
      String jsonResponse = response.body().string();
      Map map = AIRequestUtil.defaultObjectMapper().readValue(jsonResponse, Map.class);
      // Only the recognised text of the "simple" format is returned. The result is null when the
      // field is absent.
      return (String) map.get("DisplayText");
    } catch (IOException e) {
      AIConnectionException ex = new AIConnectionException(e.getMessage());
      ex.initCause(e);
      throw ex;
    }
  }
  
  /**
   * An environment variable takes precedence over a system property with the same name. The
   * property is used only when the variable is unset, not when it is empty.
   */
  private String getenv(String key) {
    String value = System.getenv(key);
    if(value == null) {
      value = System.getProperty(key);
    }
    
    return value;
  }
  
}
