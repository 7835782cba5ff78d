package com.valtevik.positron.core.service;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.positron.connection.FakeX509TrustManager;
import com.valtevik.positron.connection.requests.BearerTokenProvider;
import com.valtevik.positron.core.InappropriateCompletionException;
import com.valtevik.positron.core.IncompleteCompletionException;
import com.valtevik.positron.core.api.CompletionChunk;
import com.valtevik.positron.core.api.ExecutableAction;
import com.valtevik.positron.core.api.ExecutableLocalAction;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.jackson.JacksonConverterFactory;

import ro.sync.basic.util.URLUtil;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.proxy.ProxyConnectionInfo;
import ro.sync.exml.workspace.api.standalone.proxy.ProxyDetailsProvider;

/**
 * HTTP client for communication with the Positron REST service.
 */
public class PositronService {
	/**
	 * Logging mechanism
	 */
	private static final Logger logger = LoggerFactory.getLogger(PositronService.class.getName());
	
	/**
	 * JSON mapper 
	 */
	private static final ObjectMapper OBJ_MAPPER = defaultObjectMapper();
	
	/**
	 * Retrofit interface
	 */
	private final PositronAPI api;
	
	/**
	 * Provider for the access tokens.
	 */
	private BearerTokenProvider tokenProvider;

	/**
	 * Proxy configuration provider.
	 */
	private ProxyDetailsProvider proxyProvider;

	/**
	 * Constructor.
	 * 
	 * @param serviceAddress  Service address.
	 * @param provider Provider for the access tokens.
	 * @param proxyProvider Proxy configuration provider.
	 * @param timeout Timeout duration
	 */
	public PositronService(String serviceAddress, BearerTokenProvider provider, ProxyDetailsProvider proxyProvider, Duration timeout) {
		this.tokenProvider = provider;
		this.proxyProvider = proxyProvider;
		Retrofit retrofit = createRetrofit(serviceAddress, createHttpClient(provider, serviceAddress, timeout), OBJ_MAPPER);
		api = retrofit.create(PositronAPI.class);
	}

	/**
	 * Execute an action. Returns a flow which emits progressive chunks of the text prediction.
	 *
	 * @param request Action details.
	 * @return Flow of completion chunks.
	 */
	public Flowable<CompletionChunk> executeActionIncremental(ExecutableAction request) {
		request.setStream(true);
		Call<ResponseBody> executeActionIncremental = api.executeActionIncremental(request);
		Flowable<CompletionChunk> completionChunkFlow = stream(executeActionIncremental, CompletionChunk.class);
		return checkForModerationFlag(completionChunkFlow);
	}

	/**
	 * Execute a local action. Returns a flow which emits progressive chunks of the text prediction.
	 *
	 * @param request Action details.
	 * @return Flow of completion chunks.
	 */
	public Flowable<CompletionChunk> executeLocalActionIncremental(ExecutableLocalAction request) {
		request.setStream(true);
		Call<ResponseBody> executeActionIncremental = api.executeActionIncremental(request);
		Flowable<CompletionChunk> completionChunkFlow = stream(executeActionIncremental, CompletionChunk.class);
		return checkForModerationFlag(completionChunkFlow);
	}

	/**
	 * Verify completions are not inappropriate or incomplete.
	 *
	 *
	 * @param streamChunks Stream of chunks received from service
	 *
	 * @return a stream of completion chunks that fails when a chunk is flagged as inappropriate or incomplete
	 */
	private Flowable<CompletionChunk> checkForModerationFlag(Flowable<CompletionChunk> streamChunks) {
		return streamChunks.map(chunk -> {
			if (chunk.isFlaggedByModeration()) {
				throw new InappropriateCompletionException();
			}
			if (chunk.isIncompleteCompletion()) {
				throw new IncompleteCompletionException();
			}
			return chunk;
		});
	}

	/**
	 * Create a publisher which streams the server response chunk by chunk as they arrive.
	 *
	 * @param cl          Type of responses.
	 * @param apiCall     Request to the service.
	 * @return            A new flow which streams chunks.
	 */
	private <T> Flowable<T> stream(Call<ResponseBody> apiCall, Class<T> cl) {
		return stream(apiCall)
						//Parse data field of the SSE complete response as JSON of specified type
						.map((sse) -> OBJ_MAPPER.readValue(sse.getData(), cl));
	}

	/**
	 * Creates a new flow which can receive SSE messages from the service.
	 *
	 * @param apiCall  Data request to service.
	 * @return         A new SSE flow.
	 */

	private Flowable<SSE> stream(Call<ResponseBody> apiCall) {
		return Flowable.create(
						(emitter) -> apiCall.enqueue(new ResponseBodyCallback(emitter, tokenProvider)),
						//Buffer all data if consumer doesn't keep up
						BackpressureStrategy.BUFFER);
	}



	/**
	 * Creates a new object mapper with the default settings.
	 * @return new object mapper
	 */
	public static ObjectMapper defaultObjectMapper() {
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		return mapper;
	}



	/**
	 * Create HTTP client used for requests to the server.
	 *
	 * @param tokenProvider Provider for the access tokens.
	 *
	 * @param serviceBaseUrl Base url of the service, used to look up the proxy.
	 * @param timeout Read timeout
	 *
	 * @return Client object.
	 */
	private OkHttpClient createHttpClient(BearerTokenProvider tokenProvider, String serviceBaseUrl, Duration timeout) {
		Proxy proxy = null;
		if (proxyProvider != null) {
			URL convertToURL = URLUtil.convertToURL(serviceBaseUrl);
			ProxyConnectionInfo proxyInfo = proxyProvider.getProxyConnectionInfo(convertToURL);
			if (proxyInfo != null) {
				try {
					proxy =  new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getByName(proxyInfo.getHost()), proxyInfo.getPort()));
				} catch (UnknownHostException e) {
					logger.debug(e.getMessage(), e);
					proxy = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(proxyInfo.getHost(), proxyInfo.getPort()));
				}
			}
		}

		OkHttpClient.Builder builder = new OkHttpClient.Builder() //
				.authenticator(new AccessTokenAuthenticator(tokenProvider)) //
				.addInterceptor(new AuthenticationInterceptor(tokenProvider)) //
				.connectionPool(new ConnectionPool(5, 1, TimeUnit.SECONDS)) //
				.readTimeout(timeout.toMillis(), TimeUnit.MILLISECONDS); //

		if (proxy != null) {
			builder = builder.proxy(proxy);
		}

		PluginWorkspace pluginWorkspace = PluginWorkspaceProvider.getPluginWorkspace();
		if (pluginWorkspace != null) {
			Object allowAllCerts = pluginWorkspace.getGlobalObjectProperty("automatically.accept.certificates");
			boolean allowCerts = allowAllCerts != null && allowAllCerts instanceof Boolean && (boolean) allowAllCerts;
			if (allowCerts) {
				try {
					FakeX509TrustManager trustManager = new FakeX509TrustManager();
					SSLContext sslContext = SSLContext.getInstance("TLS");
					sslContext.init(null, new TrustManager[] {trustManager}, null);
					builder = builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
		return builder.build();
	}

	/**
	 * Create retrofit service object.
	 *
	 * @param serviceBaseUrl Base url of the service.
	 * @param client         HTTP client object.
	 * @param mapper         JSON mapper used for conversions.
	 * @return  Service object.
	 */
	private Retrofit createRetrofit(String serviceBaseUrl, OkHttpClient client, ObjectMapper mapper) {
		return new Retrofit.Builder().baseUrl(serviceBaseUrl).client(client) //
			.addConverterFactory(JacksonConverterFactory.create(mapper)) //
			.addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build();
	}

}
