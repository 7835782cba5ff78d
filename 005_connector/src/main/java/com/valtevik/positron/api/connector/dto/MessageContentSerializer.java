/*
 * Writes a list of content parts. A list holding exactly one text part is written as a bare JSON
 * string, and any other list as an array of parts serialized normally.
 */
package com.valtevik.positron.api.connector.dto;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializerBase;

import java.io.IOException;
import java.util.List;

public class MessageContentSerializer extends ToStringSerializerBase {
  public MessageContentSerializer() {
    super(Object.class);
  }

  @Override
  public void serialize(Object value, JsonGenerator gen, SerializerProvider provider) throws IOException {
    @SuppressWarnings("unchecked")
    List<MessageContent> messages = (List<MessageContent>) value;
    // For example, [text "hi"] is written as "hi", while [text, image] is written as a two-element
    // array.
    if(messages != null && messages.size() == 1 && messages.get(0).getType() == MessageContentType.TEXT) {
      gen.writeString(((MessageTextContent)messages.get(0)).getText());
    } else {
      gen.writeStartArray();
      for(MessageContent messageContent: messages) {
        gen.writeObject(messageContent);
      }
      gen.writeEndArray();
    }
  }
  
  /**
   * A null or empty list counts as empty, so inclusion settings that skip empty values leave it
   * out.
   */
  @Override
  public boolean isEmpty(SerializerProvider prov, Object value) {
    return value == null || ((List)value).isEmpty();
  }

  @Override
  public String valueToString(Object value) {
    return null;
  }
}
