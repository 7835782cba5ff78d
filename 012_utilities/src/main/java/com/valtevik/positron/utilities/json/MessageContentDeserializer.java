/*
 * Turns a JSON message content value into a list of MessageContent, accepting either a bare string
 * or an array of typed part objects. deserialize first tries to read a string and wraps it as a
 * single text part. When that read throws, it falls back to readAsList, which builds one part per
 * recognised object according to its "type" field.
 */
package com.valtevik.positron.utilities.json;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.valtevik.positron.api.connector.dto.ImageUrl;
import com.valtevik.positron.api.connector.dto.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MessageContentDeserializer extends StdDeserializer{

  /**
   * Constructor.
   */
  protected MessageContentDeserializer() {
    // Object.class is the handled type because the result is either null or a raw List rather than
    // one fixed class.
    super(Object.class);
  }

  @Override
  public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JacksonException {
    try {
      // A JSON string such as "hi" becomes a one-element list holding a text part; an array or
      // object makes this read throw, which routes to readAsList.
      String value = p.readValueAs(String.class);
      if (value == null) {
        return null;
      }
      List<MessageContent> list = new ArrayList<MessageContent>(1);
      list.add(new MessageTextContent(value));
      return list;
    } catch (Exception ex) {
      return readAsList(p);
    }
  }

  /**
   * Read as list of {@link MessageContent}.
   * 
   * @param p The parser.
   * @return The list.
   * @throws IOException
   */
  private static Object readAsList(JsonParser p) throws IOException {
    // A raw List read leaves each part as a generic Map, so the loop below maps the fields by
    // hand.
    Object vals = p.readValueAs(List.class);

    List<MessageContent> list = new ArrayList<MessageContent>(1);
    if (vals != null) {
      List valuesList = (List) vals;
      
      for (Object val : valuesList) {
        if (val instanceof MessageContent) {
          list.add((MessageContent) val);
        } else if (val instanceof Map){
          Map valmap = (Map) val;
          String type = (String) valmap.get("type");
          //Case 1 -> text
          //Case 2 -> image_url, optionally with an image_resolution
          Pair<Integer, Integer> resolution = null;
          // image_resolution is read as a map with "first" and "second" keys, so
          // {"first":512,"second":512} gives Pair(512,512); it is built before the type check but
          // used only by image_url parts.
          if (valmap.get("image_resolution") != null) {
            Map pairMap = (Map) valmap.get("image_resolution");
            resolution = new Pair(pairMap.get("first"), pairMap.get("second"));
          }
          
          // Map parts whose type is neither text nor image_url are dropped without error.
          if ("text".equals(type)) {
            list.add(new MessageTextContent((String) valmap.get("text")));
          } else if ("image_url".equals(type)) {
            Object url = valmap.get("image_url");
            if (resolution != null) {
              // The URL is nested one level deeper, as {"image_url":{"url":"..."}}.
              list.add(new MessageImageUrlWithResolutionContent(new ImageUrl((String) ((Map) url).get("url")), resolution));
            } else {
              list.add(new MessageImageUrlContent(new ImageUrl((String) ((Map) url).get("url"))));
            }
          }
        }
      }
    }
    return list;
  }

}
