package com.valtevik.positron.core.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.positron.core.ActionInterruptedByEditorDeselectionException;
import com.valtevik.positron.core.CannotComputeCompletionDetailsException;
import com.valtevik.positron.core.InappropriateCompletionException;
import com.valtevik.positron.core.IncompleteCompletionException;
import com.valtevik.positron.core.aiignore.OperationCancelledByAiIgnoreException;
import com.valtevik.positron.core.api.AIError;
import com.valtevik.positron.core.auth.exceptions.InvalidAuthTokenException;
import com.valtevik.positron.core.auth.exceptions.InvalidRestApiException;
import com.valtevik.positron.core.auth.requests.AccountInfoProvider;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.utilities.AIRequestUtil;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;

import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.HttpException;
import retrofit2.Response;

import ro.sync.basic.execution.StoppedByUserException;

/**
 * Turns failed Positron responses into exceptions, and answers questions about lists of collected
 * exceptions. Every path through throwExceptionForFailedRequest ends in an exception.
 */
public class PositronErrorsUtil {

  /**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(PositronErrorsUtil.class);

  private static final ObjectMapper OBJ_MAPPER = AIRequestUtil.defaultObjectMapper();

  private PositronErrorsUtil() {}

  /**
   * Derulează logica de tratare a cererilor eșuate pentru interrogarea unui serviciu.
   * 
   * @param response survenit în urma interogării serviciului configurat
   * @param accountInfoProvider 
   *            obiectul ce permite cunoasterea informatiilor despre cont si token                  
   * @throws CannotComputeCompletionDetailsException 
   *             Excepție fix de tip {@link CannotComputeCompletionDetailsException}.
   * @throws IOException în caz că nu se poate citi body-ul răspunsului.
   */
  public static <T> void throwExceptionForFailedRequest(Response<T> response,
      AccountInfoProvider accountInfoProvider) throws CannotComputeCompletionDetailsException, IOException {
    // HttpException is built for its status code. It is also what gets thrown when there is no
    // error body. It is unchecked, so it escapes the declared exceptions.
    HttpException e = new HttpException(response);
    log.debug("Not successfully response! Error code: {}", e.code());
    ResponseBody errorBody = response.errorBody();
    if (errorBody == null) {
      throw e;
    }
    // string() reads the whole body and may be called only once, so the text is kept and passed
    // on.
    String errorResponse = errorBody.string();
    log.debug("Not successfully response: {}", errorResponse);
    throwExceptionForFailedRequest(errorResponse, e.code(), accountInfoProvider);
  }


  /**
   * Derulează logica de tratare a cererilor eșuate pentru interrogarea unui serviciu.
   * 
   * @param response survenit în urma interogării serviciului configurat
   * @param responseCode  codul răspunsului HTTP
   * @param accountInfoProvider 
   *     Obiectul ce permite cunoasterea informatiilor despre cont si token   
   * 
   * @throws CannotComputeCompletionDetailsException 
   *             Excepție fix de tip {@link CannotComputeCompletionDetailsException}.
   */
  static void throwExceptionForFailedRequest(String response, int responseCode,
      AccountInfoProvider accountInfoProvider) throws CannotComputeCompletionDetailsException {
    // Status codes are checked before the body. 401, 403, 404 to 406 and 429 throw there, and only
    // other codes reach the body check, which always throws.
    throwExceptionAccordingToResponseCode(responseCode, response, accountInfoProvider);
    throwExceptionAccordingToResponseBody(response, responseCode);
  }


  /**
   * Aruncă o excepție potrivită codului de răspuns HTTP: date de autorizare expirate/revocate,
   * acces interzis, API REST invalid sau prea multe cereri.
   * 
   * @throws CannotComputeCompletionDetailsException  exceptia corespunzatoare codului de raspuns
   */
  private static void throwExceptionAccordingToResponseCode(int responseCode, String response,
      AccountInfoProvider accountInfoProvider)
      throws CannotComputeCompletionDetailsException {
    Translator translator = Translator.getInstance();

    // Aici cererea s-a facut pe baza de Bearer Token.
    if (isAuthDataExpirationResponseCode(responseCode)) {
      // Built only for its message and as the cause. Callers receive a
      // CannotComputeCompletionDetailsException.
      InvalidAuthTokenException invalidTokensEx = new InvalidAuthTokenException();
      throw new CannotComputeCompletionDetailsException(invalidTokensEx.getMessage(),
          invalidTokensEx);
    }
    if (isForbiddenResponseCode(responseCode)) {
      // An unverified account gets its own message, otherwise a general denial. Both messages take
      // the translated assistant name as argument {0}.
      if (!accountInfoProvider.isAccountVerified()) {
        String message = MessageFormat.format(translator.getTranslation("Email_not_verified_Check_view"), translator.getTranslation("AI_Assistant"));
        throw new CannotComputeCompletionDetailsException(message);
      }
      String message = MessageFormat.format(translator.getTranslation("Access_to_platform_denied"), translator.getTranslation("AI_Assistant"));
      throw new CannotComputeCompletionDetailsException(message);
    }
    if (isInvalidRestAPIResponseCode(responseCode)) {
      InvalidRestApiException invalidRestApiEx = new InvalidRestApiException();
      throw new CannotComputeCompletionDetailsException(invalidRestApiEx.getMessage(),
          invalidRestApiEx);
    }
    if (isTooManyRequestsResponseCode(responseCode)) {
      // For 429, the server's own message is preferred. Without one, a generic retry text is used.
      // The third argument true is set as it is for read timeouts in PositronService.
      AIError positronError = extractPositronErrorMessage(response);
      String message =
          positronError != null && positronError.getErrorMessage().isPresent()
              ? positronError.getErrorMessage().get()
              : translator.getTranslation("Cannot_obtain_ai_response") + " "
                  + translator.getTranslation("Please_try_again");
      throw new CannotComputeCompletionDetailsException(message, null, true);
    }
  }


  /**
   * Analizează detaliile din răspunsul primit pentru a se obtine obiectul ce contine detall.
   * 
   * @param response       răspunsul din serviciu
   * @param responseCode   codul de raspuns HTTP primit
   * 
   * @throws CannotComputeCompletionDetailsException Exceptia de throw
   */
  private static void throwExceptionAccordingToResponseBody(String response, int responseCode)
      throws CannotComputeCompletionDetailsException {
    // A parsed message carries its error code along. Otherwise the raw body and status code are
    // logged, and a generic message naming the service is thrown.
    AIError error = extractPositronErrorMessage(response);
    if (error != null && error.getErrorMessage().isPresent()) {
      throw new CannotComputeCompletionDetailsException(error.getErrorMessage().get(),
          error.getErrorCode().orElse(null));
    } else {
      String message =
          MessageFormat.format(Translator.getInstance().getTranslation("service_cannot_be_reached"), "Oxygen AI Positron");
      log.error(message + " " + responseCode + ": " + response);
      throw new CannotComputeCompletionDetailsException(message, null, true);
    }
  }


  /**
   * Detalii de eroare obtinute la apelul REST catre Positron.
   * 
   * @param responseBody corpul raspunsului
   * 
   * @return eroarea extrasa sau <code>null</code> daca nu a putut fi obtinuta
   */
  private static AIError extractPositronErrorMessage(String responseBody) {
    AIError positronError = null;
    // A null or empty body, or one that is not valid AIError JSON, gives null. Parse failures are
    // only logged at debug level.
    if (responseBody != null && !responseBody.isEmpty()) {
      try {
        positronError = OBJ_MAPPER.readValue(responseBody, AIError.class);
      } catch (JsonProcessingException e) {
        // Nu a putut fi parsat, deci nu este un mesaj specific de la Positron.
        log.debug(e.getMessage(), e);
      }
    }
    return positronError;
  }


  /**
   * Raspunsul cu eroare de tip "Prea multe cereri"?
   * 
   * @param responseCode codul de stare
   * 
   * @return <code>true</code> daca raspunsul cu eroare arata ca s-au trimis prea multe cereri
   */
  public static boolean isTooManyRequestsResponseCode(int responseCode) {
    return responseCode == 429;
  }

  /**
   * Se vede daca este un cod de răspuns de la service error relativ la datele de autentificare
   * invalide/expirate
   * 
   * @param responseCode Codul răspunsului
   * @return true daca codul catre comunica cu handler-ul de autorizare.
   */
  public static boolean isAuthDataExpirationResponseCode(final int responseCode) {
    return responseCode == 401;
  }

  private static boolean isForbiddenResponseCode(final int responseCode) {
    return responseCode == 403;
  }

  /**
   * Se vede daca este un cod de răspuns ce indica un API REST invalid.
   * 
   * @param httpResponseCode Codul răspunsului
   * @return true daca codul de raspuns indica un API REST invalid
   */
  private static boolean isInvalidRestAPIResponseCode(final int httpResponseCode) {
    // 404 Not Found, 405 Method Not Allowed and 406 Not Acceptable are all treated as a wrong REST
    // API.
    return httpResponseCode == 404 || httpResponseCode == 405 || httpResponseCode == 406;
  }

  /**
   * Arată dacă excepția care s-a întâmplat este o terminare pe stream adică o întrerupere de
   * catre utilizator
   * 
   * @param exceptions lista de excepții din pool
   * @return {@code true} dacă s-a întâmplat o solicitare de stop pe fluxul accesat
   */
  public static boolean hasStreamingIncomplete(final List<Throwable> exceptions) {
    // Checks only the listed exceptions themselves, not their causes; an empty list gives false.
    // Unlike hasStreamingCancelled, this also counts interruptions, incomplete completions and
    // stops by editor deselection.
    boolean toRet = false;
    for (Throwable throwable : exceptions) {
      if (throwable instanceof InterruptedException
          || throwable instanceof StoppedByUserException
          || throwable instanceof IncompleteCompletionException
          || throwable instanceof ActionInterruptedByEditorDeselectionException) {
        toRet = true;
        break;
      }
    }
    return toRet;
  }
  
  /**
   * @param exceptions Exceptiile stocate.
   * 
   * @return true daca apelul a fost anulat de utilizator.
   */
  public static boolean hasStreamingCancelled(final List<Throwable> exceptions) {
    boolean toRet = false;
    for (Throwable throwable : exceptions) {
      // Only an explicit user stop counts here.
      if (throwable instanceof StoppedByUserException) {
        toRet = true;
        break;
      }
    }
    return toRet;
  }
  

  /**
   * Arată dacă răspunsul a fost neadecvat.
   * 
   * @param exceptions lista de excepții din pool
   * @return un boolean
   */
  public static boolean hasInappropriateCompletion(List<Throwable> exceptions) {
    boolean toRet = false;
    for (Throwable throwable : exceptions) {
      if (throwable instanceof InappropriateCompletionException) {
        toRet = true;
        break;
      }
    }
    return toRet;
  }
  
  /**
   * Analizeaza erorile si vede daca una din ele este datorata cat afirmaia ca utilizatorul a cerut intreruperea actiunii
   * 
   * @param cause exceptia ce este analizata
   * @return <code>true</code> daca exceptia sau una din cauzele ei indica oprirea de catre utilizator
   */
  public static  boolean isStoppedByUser(Throwable cause) {
    // Walks the whole cause chain, so a wrapped StoppedByUserException is found. A null argument
    // gives false.
    while(cause != null) {
      if (cause instanceof StoppedByUserException) {
        return true;
      }
      cause = cause.getCause(); 
    }
    return false;
  }
  
  /**
   * Verificam daca exeptiile se datoreaza fapului ca actiunea/stream-ul s-a oprit din cauza ca fisierul nu trebuie trimis la AI.
   * 
   * 
   * @param exceptions lista de excepții din pool
   * @return <code>true</code> daca exeptiile se datoreaza opririi pe AI_IGNORE
   */
  public static boolean wasCancelledByAiIgnore(List<Throwable> exceptions) {
    boolean toRet = false;
    for (Throwable throwable : exceptions) {
      // Matches list entries only, not their causes, like the other list checks.
      if (throwable instanceof OperationCancelledByAiIgnoreException) {
        toRet = true;
        break;
      }
    }
    return toRet;
  }
}
