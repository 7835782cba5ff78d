/*
 * Jackson mix-in that makes getParametersClass serialize as a JSON Schema through
 * ChatFunctionParametersSerializer.
 */
package com.valtevik.positron.utilities.json;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

public abstract class ChatFunctionMixIn {
  @JsonSerialize(using = ChatFunctionParametersSerializer.class)
  abstract Class<?> getParametersClass();
}
