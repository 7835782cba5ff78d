/*
 * Turns a message's content value into a list of content parts. A plain JSON string becomes a
 * single text part. Anything else is read as a list, and its text and image_url entries are
 * rebuilt as typed objects. A JSON null read as a string gives null, and entries of any other kind
 * are dropped.
 */
package com.valtevik.positron.api.connector.dto;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Deserializare de conversatie step cu continut.
 */
public class MessageContentDeserializer extends StdDeserializer {

    /**
     * Constructor.
     */
    public MessageContentDeserializer() {
        super(Object.class);
    }

    @Override
    public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JacksonException {
        try {
            // When the token is not a string, this read throws and the catch falls back to reading
            // a list.
            final String value = p.readValueAs(String.class);
      if (value == null) {
        return null;
      }
      List<MessageContent> list = new ArrayList<>(1);
      list.add(new MessageTextContent(value));
      return list;
    } catch(Exception ex) {
      return readAsList(p);
    }
    }
    
    private static Object readAsList(JsonParser p) throws IOException {
      Object vals = p.readValueAs(List.class);
      List<MessageContent> list = new ArrayList<>(1);
      if (vals != null) {
        List<Object> valuesList = (List<Object>) vals;
        for(Object val: valuesList){
          if (val instanceof MessageContent) {
            list.add((MessageContent) val);
          } else if (val instanceof Map) {
            Map valmap = (Map)val;
            String type = (String)valmap.get("type");
            // image_resolution is a map of integers under "first" and "second"; for example
            // {"first":1024,"second":768} becomes Pair(1024, 768), and the image part then carries
            // that resolution.
            Pair<Integer, Integer> resolution = null;
            if (valmap.get("image_resolution") != null) {
              Map pairMap = ((Map)valmap.get("image_resolution"));
              resolution = new Pair<>((Integer)pairMap.get("first"), (Integer)pairMap.get("second"));
            }
            
            if ("text".equals(type)) {
              list.add(new MessageTextContent((String)valmap.get("text")));
            } else if ("image_url".equals(type)) {
              // The image_url entry is itself a map, and its "url" string becomes the ImageUrl.
              Object url = valmap.get("image_url");
              if (resolution != null) {
                list.add(new MessageImageUrlWithResolutionContent(
                      new ImageUrl((String)((Map)url).get("url")),
                      resolution
                      ));
              } else {
                list.add(new MessageImageUrlContent(
                        new ImageUrl((String)((Map)url).get("url"))
                        ));
              }
            }
          }
        }
      }
      // The result is never null: it is empty when the JSON list is null or holds no recognised
      // entry.
      return list;
    }
}
