package com.valtevik.positron.core.actions.types;

import com.valtevik.positron.core.CannotComputeCompletionDetailsException;
import com.valtevik.positron.api.connector.dto.ImageUrl;
import com.valtevik.positron.api.connector.dto.Pair;
import com.valtevik.positron.utilities.json.Message;
import com.valtevik.positron.utilities.json.MessageContent;
import com.valtevik.positron.utilities.json.MessageContentType;
import com.valtevik.positron.utilities.json.MessageImageUrlWithResolutionContent;
import com.valtevik.positron.utilities.json.MessageTextContent;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import ro.sync.basic.io.IOUtil;
import ro.sync.basic.util.URLUtil;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.util.UtilAccess;

public class MessageAttachmentUtils {

  private MessageAttachmentUtils() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
  public static final String ATTACH_EDITOR_VARIABLE_START = "${attach(";
  
  private static final Pattern ATTACH_PATTERN = Pattern.compile("\\$\\{attach\\((.*?)\\)\\}");
  
  /**
   * Object used for gathering different image details.
   */
  public static final class ImageDetails {
    private Pair<Integer, Integer> resolution;
    private String base64Representation;
    public ImageDetails(Pair<Integer, Integer> resolution, String base64Representation) {
      super();
      this.resolution = resolution;
      this.base64Representation = base64Representation;
    }
  }

  /**
   * Create the message content from url , width, height and base64 representation of the image provided
   * @param src the image url value provided to the message content available as:
   *  - file protocol file:/path/goes/here
   *  - same protocol url http:goes/here
   *  - base64 representation data:image/png;base64;dsadwq2a2e1d5270d8mjkUUYO&%...KY^%^&=
   * @throws IOException if the provided url was malformed or image resolution could not be read
   * @return the message content
   */
  static MessageImageUrlWithResolutionContent createImageAttachmentMessageContent(String src) throws IOException {
    return createImageAttachmentMessageContent(src, null);
  }

  /**
   * Create the message content from url , width, height and base64 representation of the image provided
   * @param src the image url value provided to the message content available as:
   *  - file protocol file:/path/goes/here
   *  - same protocol url http:goes/here
   *  - base64 representation data:image/png;base64;dsadwq2a2e1d5270d8mjkUUYO&%...KY^%^&=
   * @param userInfo used to attach user info to URL
   * @throws IOException if the provided url was malformed or image resolution could not be read
   * @return the message content
   */
  static MessageImageUrlWithResolutionContent createImageAttachmentMessageContent(String src, String userInfo) throws IOException {
    ImageDetails imageDetails = null;
    // If base64 representation provided
    if(isBase64OpenAIAcceptedImg(src)) {
      // Get resolution
      Pair<Integer, Integer> resolution = getImageResolutionFromBase64Representation(src);
      imageDetails = new ImageDetails(resolution, src);
    } else {
      URL url = getUrlFromSrcValue(src);
      if(userInfo != null) {
        // Attach the provided user info
        url = URLUtil.attachUserInfo(url, userInfo, null, false);
      }
      // Get image details
      imageDetails = getImageDetails(url);
    }
    return new MessageImageUrlWithResolutionContent(new ImageUrl(imageDetails.base64Representation), imageDetails.resolution);
  }
  
  /**
   * @param value the value to verify
   * @return <code>true</code> if provided value is a base64 representation accepted by the OpenAI API
   */
  private static boolean isBase64OpenAIAcceptedImg(String value) {
    return 
        value.startsWith("data:image/png;base64") ||
        value.startsWith("data:image/jpg;base64") ||
        value.startsWith("data:image/jpeg;base64") ||
        value.startsWith("data:image/gif;base64") || 
        value.startsWith("data:image/webp;base64")
        ;
  }

  /**
   * Get all the image details from an URL
   * @param url the URL of the image
   * @return the image details
   * @throws IOException if there was error fetching image resolution or base64 representation
   */
  private static ImageDetails getImageDetails(URL url) throws IOException {
    // Create a byte array output stream to store the image bytes
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

    // Create an input stream to read from the URL
    try(InputStream is = url.openStream()) {
      // Create a byte array and a stream reader to read the image data
      byte[] byteChunk = new byte[1024];
      int n;

      // Read the image data from the stream
      while((n = is.read(byteChunk)) > 0) {
        // Write the image data to the output stream
        outputStream.write(byteChunk, 0, n);
      }
    }

    // Get the byte array from the output stream
    byte[] outputStreamByteArray = outputStream.toByteArray();
    // Convert the byte array to a base64 string
    String base64String = Base64.getEncoder().encodeToString(outputStreamByteArray);
    // Get the extension of the image file
    String extension = URLUtil.getExtension(url.toString());
    // Check if the extension is jpg
    if("jpg".equals(extension)) {
      // Replace jpg with jpeg
      extension = "jpeg";
    }

    String imageType = "data:image/" + extension + ";base64, ";
    // Prefix the base64 string with the image type
    String imgBase64Representation = imageType + base64String;
    // Create a buffered image from the byte array
    BufferedImage img = ImageIO.read(new ByteArrayInputStream(outputStreamByteArray));
    // If the image is not null
    if(img != null) {
      // Get the width and height of the image
      Pair<Integer, Integer> imgResolution = new Pair<>(img.getWidth(), img.getHeight());
      return new ImageDetails(imgResolution, imgBase64Representation);
    } else {
      // Throw an exception if the image is null
      throw new IOException("Could not create image from URL " + url);
    }
  }

  /**
   * Gather the width and height resolution from a base64 representation
   * @param base64Str the base64 representation of the image 
   * @return the tuple of width and height
   * @throws IOException if there was error decoding 
   */
  private static Pair<Integer, Integer> getImageResolutionFromBase64Representation(String base64Str) throws IOException {
    // Decode the base64 representation
    base64Str = base64Str.substring(base64Str.indexOf(',') + 1);

    byte[] imgBytes = Base64.getDecoder().decode(base64Str);

    BufferedImage img = ImageIO.read(new ByteArrayInputStream(imgBytes));
    if (img == null) {
      // No registered reader can decode this image format
      throw new IOException("Could not create image from base64 representation");
    }

    return new Pair<Integer, Integer>(img.getWidth(), img.getHeight());
  }

  /**
   * Create the URL from the src attribute
   * @param srcAttrVal the src attribute value
   * @return the URL
   * @throws MalformedURLException if src attribute value was not a valid URL
   */
  static URL getUrlFromSrcValue(String srcAttrVal) throws MalformedURLException {
    URL url;
    try {
      url = new URL(srcAttrVal);
    } catch (MalformedURLException e) {
      File file = new File(srcAttrVal);
      if (file.isAbsolute()) {
        url = URLUtil.correct(file);
      } else {
        if (PluginWorkspaceProvider.getPluginWorkspace() != null) {
          try {
            WSEditor editor = PluginWorkspaceProvider.getPluginWorkspace().getCurrentEditorAccess(PluginWorkspace.MAIN_EDITING_AREA);
            if (editor == null) {
              // No opened editor to resolve the relative path against
              throw e;
            }
            URL editorLocation = editor.getEditorLocation();
            url = new URL(editorLocation, file.toString());
          } catch (UnsupportedOperationException ex) {
            throw e;
          }
        } else {
          throw e;
        }
      }
    }
    return url;
  }
  
  /**
   * Expand attachment message contents.
   * 
   * @param messages Message list.
   * 
   * @return The message list with expanded attachment contents.
   * @throws CannotComputeCompletionDetailsException if an attachment cannot be read.
   */
  public static List<Message> expandAttachments(List<Message> messages) throws CannotComputeCompletionDetailsException {
    return expandAttachments(messages, null);
  }
  
  public static List<Message> expandAttachments(List<Message> messages, String webAuthorContextId) throws CannotComputeCompletionDetailsException {
    List<Message> expandedMessages = new ArrayList<>(messages.size());
    for (Message message : messages) {
      boolean messageExpanded = false;
      List<MessageContent> mcList = message.getContent();
      if (mcList != null) {
        List<MessageContent> expandedList = new ArrayList<>();
        for (int i = 0; i < mcList.size(); i++) {
          MessageContent mc = mcList.get(i);
          if (mc instanceof MessageTextContent) {
            MessageTextContent mtc = (MessageTextContent) mc;
            String text = mtc.getText();
            if (text != null && text.contains(ATTACH_EDITOR_VARIABLE_START)) {
              Matcher matcher = ATTACH_PATTERN.matcher(text);
              while (matcher.find()) {
                attachMessagePart(expandedList, matcher, webAuthorContextId);
              }
              StringBuffer buffer = new StringBuffer();
              matcher.appendTail(buffer);

              String tail = buffer.toString();
              if (!tail.isEmpty()) {
                expandedList.add(new MessageTextContent(buffer.toString()));
              }
              messageExpanded = true;
            } else {
              expandedList.add(mc);
            }
          } else {
            expandedList.add(mc);
          }
        }
        if (messageExpanded) {
          message = new Message(message.getRole(), expandedList);
        }
      }

      expandedMessages.add(message);
    }
    return expandedMessages;
  }
  
  /**
   * Add to the expanded list the message part from the match
   * @param expandedList the expanded list
   * @param matcher the match
   * @param userInfo the user info attached to image URLs
   * @throws CannotComputeCompletionDetailsException in case we could not attach the URL
   */
  private static void attachMessagePart(List<MessageContent> expandedList, Matcher matcher, String userInfo) throws CannotComputeCompletionDetailsException {
    StringBuffer buffer = new StringBuffer();
    matcher.appendReplacement(buffer, "");

    String prefix = buffer.toString();
    if(!prefix.isEmpty()) {
      expandedList.add(new MessageTextContent(prefix));
    }

    String filePath = matcher.group(1);
    if(!filePath.isEmpty()) {
      try {
        expandedList.add(createImageAttachmentMessageContent(filePath, userInfo));
      } catch (IOException e) {
        IOException failure = e;
        boolean addedAsTextContent = false;
        
        try {
          String textContent = getTextContent(filePath);
          if (textContent != null) {
            expandedList.add(new MessageTextContent(textContent));
            addedAsTextContent = true;
          }
        } catch (IOException textException) {
          failure = textException;
        }
        if (!addedAsTextContent) {
          throw new CannotComputeCompletionDetailsException("Cannot attach file: " + failure.getMessage(), failure);
        }
      }
    }
  }

  /**
   * Tells if messages contain image attachments.
   * 
   * @param messages List of messages.
   * 
   * @return <code>true</code> if the messages contain image attachments.
   */
  public static boolean hasImageAttachments(List<Message> messages) {
    for (Message message : messages) {
      List<MessageContent> contentList = message.getContent();
      if (contentList != null) {
        for (MessageContent mc : contentList) {
          if (mc.getType() == MessageContentType.IMAGE_URL) {
            return true;
          }
        }
      }
    }

    return false;
  }

  /**
   * Reads the src from the provided attribute
   * @param referenceAttrValue the src path
   * @return the src value
   * @throws IOException if the content cannot be read
   */
  static String getTextContent(String referenceAttrValue) throws IOException {
    URL similarTopicUrl = getUrlFromSrcValue(referenceAttrValue);
  
    Reader reader = null;  
    PluginWorkspace pw = PluginWorkspaceProvider.getPluginWorkspace();
    if (pw != null) {
      UtilAccess utilAccess = pw.getUtilAccess();
      if (utilAccess != null) {
        reader = utilAccess.createReader(similarTopicUrl, "UTF-8");
      }
    }
    if (reader == null) {
      reader = new InputStreamReader(similarTopicUrl.openStream(), StandardCharsets.UTF_8);
    }
  
    return IOUtil.read(reader).toString();
  }  
}
