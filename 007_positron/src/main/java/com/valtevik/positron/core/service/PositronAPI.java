package com.valtevik.positron.core.service;

import com.valtevik.positron.api.connector.dto.SpeechToTextRequest;
import com.valtevik.positron.core.api.ExecutableAction;
import com.valtevik.positron.core.api.PositronCompletionResponse;
import com.valtevik.positron.core.api.UsageReport;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Streaming;

/**
 * Interfață pentru operațiunile API Positron.
 */
public interface PositronAPI {

	/**
	 * Obține raportul de utilizare pentru utilizatorul logat.
	 * 
	 * @return apel pentru obținerea raportului de utilizare
	 */
	@GET("/api/v3/usage")
	Call<UsageReport> requestUsageRaport();

	/**
	 * Execută o acțiune pe Positron.
	 * 
	 * @param executableAction obiect ce conține acțiunea
	 * @return apel pentru obținerea completării
	 */
	@POST("/api/v3/external-action")
	Call<PositronCompletionResponse> executeAction(@Body ExecutableAction executableAction);

	/**
	 * Execută o acțiune pe Positron.
	 * 
	 * @param executableAction obiect ce conține acțiunea
	 * @return apel pentru obținerea completării
	 */
	@Streaming
	@POST("/api/v3/external-action")
	Call<ResponseBody> executeActionIncremental(@Body ExecutableAction executableAction);
	
	/**
   * Converteste un fisier audio in text.
   * 
   * @param speechToTextRequest obiect ce contine fisierul audio si optiunile pentru conversie
   * 
   * @return apel pentru obtinerea textul rezultat 
   */
  @Streaming
  @POST("/api/v3/speech-to-text")
  Call<ResponseBody> convertSpeechToText(@Body SpeechToTextRequest speechToTextRequest);
}
