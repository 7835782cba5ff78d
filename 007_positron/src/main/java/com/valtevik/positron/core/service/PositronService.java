package com.valtevik.positron.core.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.positron.api.connector.dto.SpeechToTextRequest;
import com.valtevik.positron.connector.api.HttpClientExtraConfigProvider;
import com.valtevik.positron.connector.openai.RequestLoggingInterceptor;
import com.valtevik.positron.connector.util.AIServiceUtil;
import com.valtevik.positron.core.CannotComputeCompletionDetailsException;
import com.valtevik.positron.core.api.ExecutableAction;
import com.valtevik.positron.core.api.PositronCompletionChunk;
import com.valtevik.positron.core.api.PositronCompletionResponse;
import com.valtevik.positron.core.api.SSE;
import com.valtevik.positron.core.api.UsageReport;
import com.valtevik.positron.core.auth.requests.BearerTokenProvider;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.service.config.AccessTokenAuthenticator;
import com.valtevik.positron.core.service.config.PositronAuthenticationInterceptor;
import com.valtevik.positron.core.service.config.UserAgentInfo;
import com.valtevik.positron.core.service.config.UserAgentInterceptor;
import com.valtevik.positron.utilities.AIRequestUtil;

import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.Flowable;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.jackson.JacksonConverterFactory;

import ro.sync.basic.execution.StoppedByUserException;

/**
 * Serviciu ce realizează comunicarea cu serviciul Positron.
 */
public class PositronService {
	
  /**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(PositronService.class);

	/**
	 * Mapper-ul JSON folosit la conversia cererilor si raspunsurilor.
	 */
	private static final ObjectMapper OBJ_MAPPER = AIRequestUtil.defaultObjectMapper();

	/**
	 * Serviciul Positron.
	 */
	private PositronAPI api;

	/**
	 * Component care informează despre datele de autorizare primite.
	 */
	private BearerTokenProvider tokenProvider;
	
	/**
	 * Permite sa afla preferintele necesare configurarii clientului de HTTP
	 */
	private HttpClientExtraConfigProvider httpClientExtraConfigProvider;
	
	/**
	 * Informatii ce permit sa construim header-ul de user-agent.
	 */
	private UserAgentInfo userAgentInfo;
	
	/**
	 * Daca nu s-a putut construi API-ul, atunci pastram exceptia ce ar fi trebuit retunata in caz ca se apeleaza metodele API-ului.
	 */
	private CannotComputeCompletionDetailsException cannotCreateAPIException;	


	/**
	 * Constructor de initializare.
	 * 
	 * @param serverUrl                      URL-ul catre server.
	 * @param tokenProvider                  Pentru obtinerea token-ului.
	 * @param httpClientExtraConfigProvider  Pentru configurarea extra.
	 * @param userAgentInfo 						     Informatiile de construcie pentru user-agent.
	 */
	public PositronService(
	    String serverUrl, 
	    BearerTokenProvider tokenProvider,
	    HttpClientExtraConfigProvider httpClientExtraConfigProvider,
	    UserAgentInfo userAgentInfo
	    		) {
		this.tokenProvider = tokenProvider;
		this.httpClientExtraConfigProvider = httpClientExtraConfigProvider;
		this.userAgentInfo = userAgentInfo;
		// Construction never throws for a bad configuration. A RuntimeException from building the
		// client or Retrofit is kept and rethrown by every public method. One example is a base
		// URL that is invalid or lacks a trailing '/'.
		try {
		  // Build API
		  Retrofit retrofit = createRetrofit(serverUrl, createHttpClient(tokenProvider, serverUrl), OBJ_MAPPER);
		  // The interface paths start with '/', so Retrofit resolves them from the host root and
		  // ignores any path in serverUrl.
		  api = retrofit.create(PositronAPI.class);
		} catch (RuntimeException ex) {
		  // Pastram exceptia pentru a fi aruncata la apelarea metodelor API-ului.
		  cannotCreateAPIException = 
		      new CannotComputeCompletionDetailsException(
		          ex.getMessage(),
		          ex);
		}
	}

	/**
	 * Obține raportul de utilizare pentru utilizatorul curent.
	 * 
	 * @return raportul de utilizare
	 * 
	 * @throws CannotComputeCompletionDetailsException Eroare la obtinerea compilatiei.
	 * @throws StoppedByUserException 
	 *          Dacă s-a solicitat de către utilizator anularea operațiunii.
	 */
	public UsageReport getUsageReport() throws CannotComputeCompletionDetailsException, StoppedByUserException {
	  if (cannotCreateAPIException != null) {
      // The same stored exception instance is thrown on every call.
      throw cannotCreateAPIException;
    }    
		return getResponse(api.requestUsageRaport());
	}

	/**
	 * Execută o acțiune pe Positron.
	 * 
	 * @param executableAction acțiunea
	 * 
	 * @return completarea generată pe baza comenzii date
	 * 
	 * @throws CannotComputeCompletionDetailsException Eroare la obtinerea compilatiei.
	 * @throws StoppedByUserException 
   *          Dacă s-a solicitat de către utilizator anularea operațiunii.
	 */
	public PositronCompletionResponse executeAction(ExecutableAction executableAction)
			throws CannotComputeCompletionDetailsException, StoppedByUserException {
	  if (cannotCreateAPIException != null) {
      throw cannotCreateAPIException;
    }
		return getResponse(api.executeAction(executableAction));
	}
	
	/**
   * Converteste un fisier audio in text.
   * 
   * @param speechToTextRequest obiect ce contine detaliile pentru conversia in text.
   * 
   * @return textul obtinut in urma conversiei
   *  
   * @throws CannotComputeCompletionDetailsException Eroare la obtinerea compilatiei.
   * @throws StoppedByUserException 
   *          Dacă s-a solicitat de către utilizator anularea operațiunii.
   */
  public String convertSpeechToText(SpeechToTextRequest speechToTextRequest)
      throws CannotComputeCompletionDetailsException, StoppedByUserException {
    if (cannotCreateAPIException != null) {
      throw cannotCreateAPIException;
    }
    try {
      // string() reads the whole body and decodes it. An IOException while reading is wrapped like
      // any other service failure.
      return getResponse(api.convertSpeechToText(speechToTextRequest)).string();
    } catch (IOException e) {
      throw new CannotComputeCompletionDetailsException(e.getMessage(), e);
    }
  }

	 /**
   * Execute a completion request incremental.
   * 
   * @param request the ExecutableAction object to execute 
   * @return A flow containing the incremental completion.
   * @throws CannotComputeCompletionDetailsException       
   *     A possible exception with detailed message from the cloud
   */
	public Flowable<PositronCompletionChunk> executeActionIncremental(final ExecutableAction request)
			throws CannotComputeCompletionDetailsException {
	  if (cannotCreateAPIException != null) {
	      throw cannotCreateAPIException;
	    }
		// Changes the caller's request object by setting its stream flag.
		request.setStream(true);
		final Call<ResponseBody> executeActionIncremental = api.executeActionIncremental(request);
		// Nothing is sent until the Flowable is subscribed. Each subscription enqueues this same
		// Call, and a Retrofit Call may be executed only once.
		final Flowable<PositronCompletionChunk> completionChunkFlow = stream(executeActionIncremental, PositronCompletionChunk.class);
		return PositronServiceUtil.handleFinalFlags(completionChunkFlow);
	}

	/**
	 * Obtine raspunsul corespunzator apelului invocat.
	 * 
	 * @param call Apelul corespunzator unei functionalitati
	 * @return Raspunsul din partea cloud-ului
	 * 
	 * @throws CannotComputeCompletionDetailsException Dacă apar probleme în timpul interogării serviciului sau
	 *      dacă nu s-a găsit niciun răspuns în urma cererii eșuate.
	 * @throws StoppedByUserException 
   *          Dacă s-a solicitat de către utilizator anularea operațiunii.
	 */
	private <T> T getResponse(Call<T> call) throws CannotComputeCompletionDetailsException, StoppedByUserException {
		try {
			// Blocks the calling thread until a response arrives or the read timeout set in
			// createHttpClient expires.
			Response<T> response = call.execute();
			// Interruption is checked only after the call returns. A response that already arrived
			// is then discarded and reported as a user stop.
			if(Thread.currentThread().isInterrupted()) {
			  // Thread-ul a fost intrerupt, deci operatia a fost anulata.
			  throw new StoppedByUserException();
			}
			if (!response.isSuccessful()) {
			  // Always throws for an unsuccessful response, so body() below is reached only on
			  // success.
			  PositronErrorsUtil.throwExceptionForFailedRequest(response, tokenProvider);
			}
			return response.body();
		} catch (SocketTimeoutException e) {
		  // Timeout la citire de pe connection.
		  log.error(e.getMessage(), e);      
		  // This handler must stay before the general IOException one, which would otherwise catch
		  // timeouts. Read timeouts get a translated retry message and the flag true.
		  Translator translator = Translator.getInstance();
		  String message = translator.getTranslation("Cannot_obtain_ai_response") + " " +
		      translator.getTranslation("Please_try_again");
		  throw new CannotComputeCompletionDetailsException(message, e, true);
		} catch (IOException | RuntimeException e) {
		  // Any other I/O or runtime failure keeps its own message. This includes the
		  // HttpException thrown when an error response has no body.
		  log.error(e.getMessage(), e);
      throw new CannotComputeCompletionDetailsException(e.getMessage(), e);
		}
	}

	/**
	 * Streaming de tipul {@link Flowable} al obiectelor deserializate din {@link SSE}.
	 * 
	 * @param apiCall                 Apelul catre server.
	 * @param cl                      Clasa obiectelor in care se deserializeaza datele.
	 * @return                        Flowul de raspuns partial.
	 */
	private <T> Flowable<T> stream(Call<ResponseBody> apiCall, Class<T> cl) {
		return this.stream(apiCall)
        .map(sse -> {
          // Each SSE data field must hold one JSON value of type cl. A parse failure ends the
          // Flowable with an error.
          return OBJ_MAPPER.readValue(sse.getData(), cl);
        });
	}

  /**
   * Streaming de tipul {@link Flowable} al obiectelor de tip {@link SSE}.
   * 
   * @param apiCall Apelul catre server.
   * 
   * @return Flowul de raspuns partial.
   */
  private Flowable<SSE> stream(Call<ResponseBody> apiCall) {
    // The request will be executed asynchronously and we don't want the calling thread to be blocked,
    // hence this whole call constructor
    return Flowable.create(emitter -> apiCall.enqueue(new ResponseBodyCallback(emitter, tokenProvider)),
        BackpressureStrategy.BUFFER);
  }
  

	/**
	 * Construieste clientul de HTTP configurat cu Bearer Token.
	 * 
	 * @param tokenProvider Component care cunoaste datele de authentificare ale utilizatorului
	 * @param serviceBaseUrl calea catre serviciu.
	 * @return Clientul de HTTP
	 */
	private OkHttpClient createHttpClient(BearerTokenProvider tokenProvider, String serviceBaseUrl) {
		// The interceptor adds the bearer token to each request, and OkHttp consults the
		// authenticator on a 401 reply. The pool keeps at most 5 idle connections, each closed
		// after 1 idle second. The read timeout is in milliseconds.
		OkHttpClient.Builder builder = new OkHttpClient.Builder()
				.authenticator(new AccessTokenAuthenticator(tokenProvider))
				.addInterceptor(new PositronAuthenticationInterceptor(tokenProvider))
				.addInterceptor(new UserAgentInterceptor(userAgentInfo))
				// Conexiunile inactive sunt pastrate in pool doar o secunda.
				.connectionPool(new ConnectionPool(5, 1, TimeUnit.SECONDS))
				// Read timeout configurabil.
				.readTimeout(AIServiceUtil.getAIClientReadTimeout(), TimeUnit.MILLISECONDS);
		
		// Checked once per client, so turning on debug logging later adds no request logging to
		// this service.
		if (log.isDebugEnabled()) {
		  builder = builder.addInterceptor(new RequestLoggingInterceptor(log));
		}

		// Extra configurari.
		builder = httpClientExtraConfigProvider.configureHttpClientAccordingToPreferences(builder, serviceBaseUrl);
		

		// The extra configuration is applied after the settings above, so it can replace them.
		return builder.build();
	}

	/**
	 * Construiește clientul de Retrofit configurat cu convertorul JSON-/Java.
	 * 
	 * 
	 * @param serviceBaseUrl   URL-ul base catre server.
	 * @param client             Clientul de HTTP.
	 * @param mapper             Mapper-ul JSON.
	 * 
	 * @return Clientul Retrofit.
	 */
	private Retrofit createRetrofit(String serviceBaseUrl, OkHttpClient client, ObjectMapper mapper) {
		// The converter uses the shared OBJ_MAPPER, the same mapper that stream uses for SSE data.
		return new Retrofit.Builder()
				.baseUrl(serviceBaseUrl)
				.client(client)
				.addConverterFactory(JacksonConverterFactory.create(mapper))
				.addCallAdapterFactory(RxJava3CallAdapterFactory.create())
				.build();
	}
}
