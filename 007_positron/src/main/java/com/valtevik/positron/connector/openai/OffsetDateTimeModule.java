/*
 * Registers a Jackson serializer and deserializer so that OffsetDateTime values travel as text:
 * writing uses the value's ISO-8601 toString form, and reading turns that text back with
 * OffsetDateTime.parse.
 */
package com.valtevik.positron.connector.openai;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.time.OffsetDateTime;

/**
 * Jackson module that writes and reads {@link OffsetDateTime} values as ISO-8601 text.
 */
public class OffsetDateTimeModule extends SimpleModule {
  
  private static final long serialVersionUID = 1L;
  
  /**
   * Registers the serializer and the deserializer.
   */
  public OffsetDateTimeModule() {
    addSerializer(OffsetDateTime.class, new JsonSerializer<OffsetDateTime>() {
      @Override
      public void serialize(OffsetDateTime value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        // toString keeps the offset in the text, and OffsetDateTime.parse accepts that form, so a
        // value read back equals the one written.
        gen.writeString(value.toString());
      }
    });
    addDeserializer(OffsetDateTime.class, new JsonDeserializer<OffsetDateTime>() {
      @Override
      public OffsetDateTime deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        // Text that is not a valid offset date-time makes parse throw a DateTimeParseException,
        // which is not caught here.
        return OffsetDateTime.parse(p.getValueAsString());
      }
    });
  }
}
