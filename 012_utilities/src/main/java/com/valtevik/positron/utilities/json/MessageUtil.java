package com.valtevik.positron.utilities.json;

import com.valtevik.positron.api.connector.dto.Message;
import com.valtevik.positron.api.connector.dto.MessageContent;
import com.valtevik.positron.api.connector.dto.MessageImageUrlContent;
import com.valtevik.positron.api.connector.dto.MessageImageUrlWithResolutionContent;
import com.valtevik.positron.api.connector.dto.RoleType;

import java.util.List;

/**
 * Contains util methods for {@link Message} manipulation. 
 *
 */
public class MessageUtil {

  /**
   * Private constructor.
   */
  private MessageUtil() {
    // Throwing here also stops instantiation through reflection.
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
  
  /**
   * Transforms every content element of type '{@link MessageImageUrlWithResolutionContent}' of the user messages to
   * '{@link MessageImageUrlContent}'.
   * 
   * @param inputMessages A reference to the input list. This is updated by reference.
   */
  public static void removeResolutionFromImageMessages(List<Message> inputMessages) {
    // Changes the messages in place, so each user message's content list must support set.
    // Messages with other roles are left as they are.
    for (Message msg : inputMessages) {
      if (msg.getRole() == RoleType.USER) {
        List<MessageContent> contents = msg.getContent();
        // An index loop allows replacing elements during the walk. The list size never changes.
        for (int i = 0; i < contents.size(); i++) {
          MessageContent mc = contents.get(i);
          if (mc instanceof MessageImageUrlWithResolutionContent) {
            // The image URL is kept and only the resolution is dropped.
            contents.set(i, new MessageImageUrlContent(((MessageImageUrlWithResolutionContent) mc).getImageUrl()));
          }
        }
      }
    }
  }
}
