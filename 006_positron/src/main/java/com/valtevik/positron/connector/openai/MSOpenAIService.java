/*
 * Variant of the OpenAI service for Azure deployments. It reuses all of OpenAIService's request
 * code, with no organization and with moderation disabled. Its one change is that it authenticates
 * by an api-key header plus a fixed api-version query parameter instead of a bearer token.
 */
package com.valtevik.positron.connector.openai;

import com.valtevik.positron.connector.api.AIConnectionException;
import com.valtevik.positron.connector.api.HttpClientExtraConfigProvider;
import com.valtevik.positron.connector.api.Pair;
import com.valtevik.positron.api.connector.dto.ModerationRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

public class MSOpenAIService extends OpenAIService {
	
	/**
	 * Sent as the api-version query parameter on every request.
	 */
	static final String API_VERSION = "2023-05-15"; 
			
  public MSOpenAIService(HttpClientExtraConfigProvider httpClientExtraConfigProvider, String baseUrl, String apiKey, List<Pair<String, String>> extraHeaders) {
	super(httpClientExtraConfigProvider, baseUrl, apiKey, null, extraHeaders, false);
  }

  @Override
  public boolean applyModeration(ModerationRequest moderationRequest) throws AIConnectionException {
	// Answers false without any network call. This matches isRequiringApplyingModeration, which is
	// always false here because the constructor passes false.
	return false;
  }
  
  /**
   * Reached through the OpenAiAPIProvider callback when the API is first built. Extra headers are
   * merged in by the shared builder afterwards, so an extra header named api-key would replace the
   * key.
   */
  @Override
  protected OkHttpClient createHttpClient(HttpClientExtraConfigProvider httpClientExtraConfigProvider, String baseUrl, String token) {
    Map<String, String> headers = new HashMap<String, String>();
    headers.put("api-key", token);

    Map<String, String> queryParams = new HashMap<String, String>();
    queryParams.put("api-version", API_VERSION);
    
    return createHttpClient(httpClientExtraConfigProvider, baseUrl, headers, queryParams);
  }
}
