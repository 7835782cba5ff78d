package com.valtevik.positron.utilities.json;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * Mix in class. Will help jackson find the customized serializer for the
 * response format schema class.
 */
public abstract class ResponseFormatSchemaMixIn {
  /**
   * Attaches the schema serializer to getSchema without annotating the target class.
   */
  @JsonSerialize(using=ResponseFormatSchemaSerializer.class)
  abstract Class<?> getSchema();
}
