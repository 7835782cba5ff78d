/*
 * Relative endpoint paths appended to the base URL for requests, plus the service name used in
 * error messages.
 */
package com.valtevik.positron.core.openai;

public interface PositronRestApiConstants {

  String SERVICE_NAME = "Oxygen AI Positron";
  String COMPLETIONS_API = "/api/v1/completions";
  String CHAT_COMPLETIONS_API = "/api/v1/chat/completions";
  String MODELS_API = "/api/v1/models";
  String MODERATIONS_API = "/api/v1/moderations";

}
