/*
 * Writes a list of MessageContent in the compact form MessageContentDeserializer reads back. A
 * lone text part becomes a plain JSON string, and any other list becomes an array with each part
 * written by Jackson's normal mapping.
 */
package com.valtevik.positron.utilities.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializerBase;

import java.io.IOException;
import java.util.List;

@SuppressWarnings("rawtypes")
public class MessageContentSerializer extends ToStringSerializerBase {

  /**
   * Constructor.
   */
  public MessageContentSerializer() {
    super(Object.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void serialize(Object value, JsonGenerator gen, SerializerProvider provider) throws IOException {
    List<MessageContent> messages = (List<MessageContent>) value;
    // Only a one-element list whose element is TEXT gets the string form: [text "hi"] writes "hi",
    // while two text parts or a single image part write an array.
    if (messages != null && messages.size() == 1 && messages.get(0).getType() == MessageContentType.TEXT) {
      gen.writeString(((MessageTextContent) messages.get(0)).getText());
    } else {
      gen.writeStartArray();
      for (MessageContent messageContent : messages) {
        gen.writeObject(messageContent);
      }
      gen.writeEndArray();      
    }
  }
  
  /**
   * Null and empty lists both count as empty, so inclusion settings such as NON_EMPTY can leave
   * the property out.
   */
  public boolean isEmpty(SerializerProvider prov, Object value) {
    return (value == null || ((List) value).isEmpty());
  }

  @Override
  public String valueToString(Object value) {
    // Not needed, serialize() writes the value directly.
    return null;
  }
}
