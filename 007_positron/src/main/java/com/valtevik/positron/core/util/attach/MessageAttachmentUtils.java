package com.valtevik.positron.core.util.attach;

import com.valtevik.positron.api.connector.dto.ImageUrl;
import com.valtevik.positron.api.connector.dto.Message;
import com.valtevik.positron.api.connector.dto.MessageContent;
import com.valtevik.positron.api.connector.dto.MessageContentType;
import com.valtevik.positron.api.connector.dto.MessageImageUrlWithResolutionContent;
import com.valtevik.positron.api.connector.dto.MessageTextContent;
import com.valtevik.positron.api.connector.dto.Pair;
import com.valtevik.positron.core.CannotComputeCompletionDetailsException;
import com.valtevik.positron.core.aiignore.AiIgnoreManager;
import com.valtevik.positron.core.aiignore.AiIgnoreManagerProvider;
import com.valtevik.positron.core.plugin.Translator;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.xml.XMLConstants;
import javax.xml.bind.DatatypeConverter;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.io.IOUtil;
import ro.sync.basic.util.URLUtil;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.xml.encoding.EncodingDetector;

/**
 * Message attachments logic.
 * 
 */
public class MessageAttachmentUtils {

  /**
   * Logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(MessageAttachmentUtils.class.getName());

  /**
   * Error message.
   */
  private static final String COULD_NOT_OBTAIN_IMAGE_CONTENT_FROM_URL = "Could not obtain image content from URL: ";

  /**
   * <code>${attach(</code> variable.
   */
  public static final String ATTACH_EDITOR_VARIABLE_START = "${attach(";

  /**
   * Pattern used to identify the attachments.
   */
  private static final Pattern ATTACH_PATTERN = Pattern.compile("\\$\\{attach\\((.*?)\\)\\}");

  /**
   * Details of an image.
   */
  public static final class ImageDetails {
    /**
     * The resolution (width and height) of the image.
     */
    private Pair<Integer, Integer> resolution;

    /**
     * The image encoded as base64.
     */
    private String base64Representation;

    /**
     * Constructor.
     * 
     * @param resolution          The resolution (width and height) of the image.
     * @param base64Representation The image encoded as base64.
     */
    public ImageDetails(Pair<Integer, Integer> resolution, String base64Representation) {
      this.resolution = resolution;
      this.base64Representation = base64Representation;
    }
  }

  /**
   * Private constructor.
   */
  private MessageAttachmentUtils() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

  /**
   * Create the {@link MessageImageUrlWithResolutionContent} for an image attachment from a given <code>src</code> of the <code>&lt;image></code>
   * element from DITA Map.
   * 
   * @param src the path of the image.
   * @return the {@link MessageImageUrlWithResolutionContent} for an image.
   * @throws IOException If it fails.
   */
  public static MessageImageUrlWithResolutionContent createImageAttachmentMessageContent(String src)
      throws IOException {
    return createImageAttachmentMessageContent(src, null, null);
  }

  /**
   * Create the {@link MessageImageUrlWithResolutionContent} for an image attachment from a given <code>src</code> of the <code>&lt;image></code>
   * element from DITA Map.
   * 
   * @param src the path of the image.
   * @param sessionIdSetter The session ID setter for remote URLs for Oxygen Web Author.
   * @param localAttachmentsContentResolver Oxygen Web Author local attachments content resolver for private chat.
   * @return the {@link MessageImageUrlWithResolutionContent} for an image.
   * @throws IOException If it fails.
   */
  public static MessageImageUrlWithResolutionContent createImageAttachmentMessageContent(
      String src, 
      SessionIdSetter sessionIdSetter, 
      PrivateChatAttachmentContentResolver localAttachmentsContentResolver) 
          throws IOException {
    ImageDetails imageDetails = null;
    if (isBase64OpenAIAcceptedImg(src)) {
      Pair<Integer, Integer> resolution = getImageResolutionFromBase64Representation(src);

      imageDetails = new ImageDetails(resolution, src);
    } else if (localAttachmentsContentResolver != null && PrivateChatAttachmentContentResolver.isChatAttachment(src)) {
      byte[] content = localAttachmentsContentResolver.getContent(sessionIdSetter.getSessionId(), src);
      if (content != null) {
        imageDetails = getImageDetails(src, content);
      } else {
        throw new IOException(COULD_NOT_OBTAIN_IMAGE_CONTENT_FROM_URL + URLUtil.clearUserInfo(src));
      }
    } else {
      URL url = getUrlFromSrcValue(src);
      if (sessionIdSetter != null) {
        url = sessionIdSetter.setSessionId(url);
      }
      
      imageDetails = getImageDetails(url);
    }
    return new MessageImageUrlWithResolutionContent(
        new ImageUrl(imageDetails.base64Representation),
        imageDetails.resolution);
  }
  
  private static boolean isBase64OpenAIAcceptedImg(String s) {
    return s.startsWith("data:image/png;base64") || 
        s.startsWith("data:image/jpg;base64") || 
        s.startsWith("data:image/jpeg;base64") || 
        s.startsWith("data:image/gif;base64") || 
        s.startsWith("data:image/webp;base64");
  }
  
  /**
   * Provide the resolution and the base64 representation of the image.
   * 
   * @param url The URL from where you can retrieve the image.
   * @return The resolution and the base64 representation of the image.
   * @throws IOException Problems retrieving the image details.
   */
  private static ImageDetails getImageDetails(URL url) throws IOException {
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    URLConnection openConnection = url.openConnection();
    if (openConnection != null) {
      try(InputStream is = openConnection.getInputStream()) {
        byte[] byteChunk = new byte[1024];
        int n;
        while ((n = is.read(byteChunk)) > 0) {
          outputStream.write(byteChunk, 0, n);
        }
      }
      return getImageDetails(url.toExternalForm(), outputStream.toByteArray());
    } else {
      throw new IOException(COULD_NOT_OBTAIN_IMAGE_CONTENT_FROM_URL + URLUtil.clearUserInfo(url));
    }
  }

  /**
   * Provide the resolution and the base64 representation of the image.
   * 
   * @param imageUrlAsString The URL from where you can retrieve the image.
   * @param imageAsByteArray The image as byte array.
   * @return  The resolution and the base64 representation of the image.
   * 
   * @throws IOException Problems while constructing the image details.
   */
  private static ImageDetails getImageDetails(String imageUrlAsString, byte[] imageAsByteArray) throws IOException {
    String base64String = Base64.getEncoder().encodeToString(imageAsByteArray);

    String extension = URLUtil.getExtension(imageUrlAsString);
    if ("jpg".equals(extension)) {
      extension = "jpeg";
    }
    String imageType = "data:image/" + extension + ";base64,";
    String imgBase64Representation = imageType + base64String;
    BufferedImage img = ImageIO.read(new ByteArrayInputStream(imageAsByteArray));
    if (img != null) {
      Pair<Integer, Integer> imgResolution = new Pair<>(img.getWidth(), img.getHeight());
      return new ImageDetails(imgResolution, imgBase64Representation);
    } else {
      throw new IOException(COULD_NOT_OBTAIN_IMAGE_CONTENT_FROM_URL + URLUtil.clearUserInfo(imageUrlAsString));
    }
  }

  /**
   * Computes the resolution of an image given as a base64 data URL.
   * 
   * @param base64Str the base64 string representation of the image, including the data URL scheme.
   * @return the resolution of the image.
   * @throws IOException If it fails.
   */
  private static Pair<Integer, Integer> getImageResolutionFromBase64Representation(String base64Str) throws IOException {
    // Strip the scheme part
    base64Str = base64Str.substring(base64Str.indexOf(',') + 1);

    byte[] imgBytes = Base64.getDecoder().decode(base64Str);
    BufferedImage img = ImageIO.read(new ByteArrayInputStream(imgBytes));
    if (img == null) {
      throw new IOException("Could not read the image from its base64 representation.");
    }
    return new Pair<>(img.getWidth(), img.getHeight());
  }

  /**
   * Computes the URL from the given <code>srcAttrVal</code> attribute value.
   * 
   * @param srcAttrVal The attribute value to be transformed into an URL.
   * 
   * @return The extracted URL.
   * 
   * @throws MalformedURLException If it fails.
   */
  public static URL getUrlFromSrcValue(String srcAttrVal) throws MalformedURLException {
    URL url;
    try {
      url = new URL(srcAttrVal);
    } catch (MalformedURLException e) {
      // The image resource is not specified with an absolute URL.
      File filePath = new File(srcAttrVal);
      if (filePath.isAbsolute()) {
        // If is absolute, the image resource is specified as a local absolute path.
        url = URLUtil.correct(filePath);
      } else {
        // If is relative, try to resolve the image url relative to the currently edited document
        if (PluginWorkspaceProvider.getPluginWorkspace() != null) {
          try {
            WSEditor editor = PluginWorkspaceProvider.getPluginWorkspace().getCurrentEditorAccess(PluginWorkspace.MAIN_EDITING_AREA);
            if (editor == null) {
              throw e;
            }
            URL editorLocation = editor.getEditorLocation();
            url = new URL(editorLocation, filePath.toString());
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
   * Expand the attachments from the message contents.
   * 
   * @param messages The messages initially received.
   * 
   * @return the updated list of messages with the attachments presented as separated messages. 
   * @throws CannotComputeCompletionDetailsException If it fails.
   */
  public static List<Message> expandAttachments(List<Message> messages) throws CannotComputeCompletionDetailsException {
    return expandAttachments(messages, null, null);
  }

  
  /**
   * Expand the attachments from the message contents.
   * 
   * @param messages Initial messages.
   * @param webAuthorSessionSetter The session ID setter for remote URLs.
   * @param localAttachmentsContentResolver Oxygen Web Author local attachments content resolver for private chat.
   * 
   * @return the updated list of messages with the attachments presented as separated messages. 
   * @throws CannotComputeCompletionDetailsException If it fails.
   */
  public static List<Message> expandAttachments(
      List<Message> messages, 
      SessionIdSetter webAuthorSessionSetter, 
      PrivateChatAttachmentContentResolver localAttachmentsContentResolver) 
          throws CannotComputeCompletionDetailsException {
    List<Message> expandedMessages = new ArrayList<>(messages.size());
    
    for (Message message : messages) {
      
      boolean messageExpanded = false;
      
      List<MessageContent> mcList = message.getContent();
      if (mcList != null) {
        List<MessageContent> expandedList = new ArrayList<>();
        
        for (int i = 0; i < mcList.size(); i++) {
          final MessageContent mc = mcList.get(i);
          
          if (mc instanceof MessageTextContent) {
            MessageTextContent mtc = (MessageTextContent)mc;
            String text = mtc.getText();
            
            boolean currentMessageModified = false;
            if (text != null && text.contains(ATTACH_EDITOR_VARIABLE_START)) {
              Matcher matcher = ATTACH_PATTERN.matcher(text);
              while (matcher.find()) {
                attachMessagePart(expandedList, matcher, webAuthorSessionSetter, localAttachmentsContentResolver);
              }
              StringBuffer sb = new StringBuffer();
              matcher.appendTail(sb);
              text = sb.toString();
              currentMessageModified = true;
            }
            
            if (currentMessageModified) {
              if (!text.isEmpty()) {
                expandedList.add(new MessageTextContent(text));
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
   * Checks that the attachments are valid.
   * 
   * @param messages Messages to check.
   * @param filter The filter to be used to check the accessibility of the attachments.
   * @param webAuthorSessionIdSetter The session ID setter for remote URLs.
   * 
   * @throws InvalidAttachmentException If it fails.
   */
  public static void checkAttachments(
      Collection<Message> messages, 
      ImageAttachmentsFilter filter, 
      SessionIdSetter webAuthorSessionIdSetter) 
          throws InvalidAttachmentException {
    for (Message message : messages) {
      List<MessageContent> mcList = message.getContent();
      if (mcList != null) {
        for (int i = 0; i < mcList.size(); i++) {
          final MessageContent mc = mcList.get(i);
          if (mc instanceof MessageTextContent) {
            MessageTextContent mtc = (MessageTextContent)mc;
            String text = mtc.getText();
            checkAttachments(text, filter, webAuthorSessionIdSetter);
          }
        }
      }
    }
  }

  /**
   * Checks if the given text contains attachments that are not valid.
   * 
   * @param messageText Text from which we are checking for attachments.
   * @param filter The filter to be used to check the accessibility of the attachments.
   * @param webAuthorSessionIdSetter The session ID setter for remote URLs.
   * 
   * @throws InvalidAttachmentException If it fails.
   */
  private static void checkAttachments(String messageText, ImageAttachmentsFilter filter, SessionIdSetter webAuthorSessionIdSetter) 
      throws InvalidAttachmentException {
    if (messageText != null && messageText.contains(ATTACH_EDITOR_VARIABLE_START)) {
      Matcher matcher = ATTACH_PATTERN.matcher(messageText);
      while (matcher.find()) {
        StringBuffer sb = new StringBuffer();
        matcher.appendReplacement(sb, "");
        String filePath = matcher.group(1);
        
        try {
          if (!filePath.isEmpty() && !isBase64OpenAIAcceptedImg(filePath)) {
            URL url = getUrlFromSrcValue(filePath);
            
            if (webAuthorSessionIdSetter != null) {
              url = webAuthorSessionIdSetter.setSessionId(url);
            }
            
            filter.accept(url);
          }
        } catch (MalformedURLException e) {
          // If it is not possible for us to get an URL out of it, we don't want to check anything.
        }
      }
    }
  }

  /**
   * Attach a message part identified as a 'ATTACH' variable. 
   *  
   * @param expandedList Destination for the attachment contents.
   * @param matcher The matcher that describes the attachment. 
   * @param sessionIdSetter The session ID setter for remote URLs.
   * @param localAttachmentsContentResolver Oxygen Web Author local attachments content resolver for private chat.
   * 
   * @throws CannotComputeCompletionDetailsException Thrown if the attachment is ignored by the AI ignore file
   *         or if it cannot be read.
   */
  private static void attachMessagePart(
      List<MessageContent> expandedList, 
      Matcher matcher, 
      SessionIdSetter sessionIdSetter, 
      PrivateChatAttachmentContentResolver localAttachmentsContentResolver) 
          throws CannotComputeCompletionDetailsException {
    StringBuffer sb = new StringBuffer();
    matcher.appendReplacement(sb, "");
    String textBefore = sb.toString();
    if (!textBefore.isEmpty()) {
      // The text until now is text content
      expandedList.add(new MessageTextContent(textBefore));
    }
    
    String filePath = matcher.group(1);
    if (!filePath.isEmpty()) {
      AiIgnoreManager aiIgnoreChecker = AiIgnoreManagerProvider.getAiIgnoreChecker();
      if (aiIgnoreChecker != null && aiIgnoreChecker.isIgnoredFromAiIgnoreFile(URLUtil.convertToURL(filePath))) {
        String msg = MessageFormat.format(
            Translator.getInstance().getTranslation("Access_denied_to_File_is_not_AI_accessible"), 
            URLUtil.filterPasswords(filePath));
        throw new CannotComputeCompletionDetailsException(msg);
      }
     
      try {
        // If the image attachment can be fetched, then the message content is a image.
        expandedList.add(
            createImageAttachmentMessageContent(
                filePath, 
                sessionIdSetter, 
                localAttachmentsContentResolver));
      } catch (IOException e1) {
        // It is not an image or remote file.
        // Try to get the remote path of the attachment.
        // Try to convert it to text.
        boolean addedContent = false;
        boolean noContentExtracted = false;
        try {
          if (localAttachmentsContentResolver != null
              && PrivateChatAttachmentContentResolver.isChatAttachment(filePath)) {
            // It is from a local attachment, we need to fetch the content from the local implementation.
            byte[] content = localAttachmentsContentResolver.getContent(sessionIdSetter.getSessionId(), filePath);
            if (content != null) {
              try {
                List<MessageContent> messagesContent = getTextContent(filePath, new ByteArrayInputStream(content));
                if (messagesContent != null && !messagesContent.isEmpty()) {
                  expandedList.addAll(messagesContent);
                  addedContent = true;
                } else {
                  noContentExtracted = true;
                }
              } catch (Throwable ex) {
                // Throwing the exception that caused the text extraction failure.
                if (ex instanceof IOException) {
                  throw (IOException) ex;
                }
                
                throw new IOException("Could not convert content to text:" + ex.getMessage(), ex);
              }  
            }
          } else {
            List<MessageContent> messagesContent = getTextContent(filePath, sessionIdSetter);
            if (messagesContent != null && !messagesContent.isEmpty()) {
              expandedList.addAll(messagesContent);
              addedContent = true;
            } else {
              noContentExtracted = true;
            }
          }
        } catch (IOException ex) {
          e1 = ex;
        }
        
        if (!addedContent) {
          throw new CannotComputeCompletionDetailsException(
              (noContentExtracted ? "Could not extract content: " : "Cannot attach file: ")
              + URLUtil.filterPasswords(filePath), e1);
        }
      }
    }
  }

  /**
   * Get the text content of the attachment.
   * 
   * @param referenceAttrValue src attribute value.
   * @param sessionIdSetter Web Author session manager.
   * @return text content.
   * @throws IOException If it fails.
   */
  public static List<MessageContent> getTextContent(String referenceAttrValue, SessionIdSetter sessionIdSetter) throws IOException {
    URL url = getUrlFromSrcValue(referenceAttrValue);
    if (sessionIdSetter != null) {
      url = sessionIdSetter.setSessionId(url);
    }
    
    URLConnection openConnection = url.openConnection();
    try (InputStream is = openConnection.getInputStream()) {
      return getTextContent(url.toString(), is);
    } catch (Throwable e) {
      if (e instanceof IOException) {
        throw (IOException)e;
      }
      throw new IOException("Could not convert content to text:" + e.getMessage(), e);
    }
  }
  
  /**
   * Get the text of the document.
   * 
   * @param filePath The path or the name of the attachment.
   * @param is        Access to the file content.
   * @return The text of the document.
   * 
   * @throws Exception Problems extracting the text.
   */
  private static List<MessageContent> getTextContent(String filePath, InputStream is) throws Exception {
    if (filePath.endsWith(".pdf")) {
      return getPDFText(is);
    } else if (filePath.endsWith(".docx")) {
      return getDocxText(is);
    } else if (filePath.endsWith(".pptx")) {
      return getPPTxText(is);
    } else {
      Reader reader = EncodingDetector.getInstance().createReader(
          is, 
          URLUtil.getDescription(filePath), 
          null, 
          "UTF-8", 
          new ArrayList<>());
      if (reader == null) {
        throw new IOException("Cannot retrieve content for attached path: " + URLUtil.clearUserInfo(filePath));
      } else {
        List<MessageContent> messageContents = new ArrayList<>(1);
        messageContents.add(new MessageTextContent(IOUtil.read(reader).toString()));
        return messageContents;
      }
    }
  }

  /**
   * Extract the text content from an docx file.
   * 
   * @param is The input stream with the docx content.
   * 
   * @return The text in the document.
   * @throws IOException Problems reading the content.
   * @throws TransformerFactoryConfigurationError Problems creating the transformer factory.
   * @throws TransformerException Problems extracting the text.
   */
  private static List<MessageContent> getDocxText(InputStream is) throws IOException, TransformerFactoryConfigurationError, TransformerException {
    List<MessageContent> mcs = new ArrayList<>();
    try (ZipInputStream zis = new ZipInputStream(is)) {
      //get the zipped file list entry
      ZipEntry nextEntry = null;

      while((nextEntry = zis.getNextEntry()) != null) {
        String entryName = nextEntry.getName();

        String fileName = URLUtil.extractFileName(entryName);
        if (fileName.startsWith("document") && fileName.endsWith(".xml")) {
          // We care only about the "document.xml".

          String text = extractTextFromDocxOrPPTxXML(zis);
          mcs.add(new MessageTextContent(text));
        } else if ((entryName.startsWith("word/media/") || entryName.startsWith("media/")) && isImagePngOrJpeg(entryName)) {
          addImageMessage(mcs, zis, entryName);
        }
      }

      return mcs;
    }
  }
  
  private static boolean isImagePngOrJpeg(String entryName) {
    return entryName.endsWith(".png") || entryName.endsWith(".jpg") || entryName.endsWith(".jpeg");
  }

  /**
   * Extract the text from a {@link ZipEntry} XML from the DOCX or PPTx.
   * 
   * @param zis The {@link ZipInputStream}.
   * @return The text.
   * @throws IOException Problems extracting text using the XSLT extractor.
   * @throws TransformerException Problems extracting text using the XSLT extractor.
   */
  private static String extractTextFromDocxOrPPTxXML(ZipInputStream zis) throws IOException, TransformerException {
    byte[] bytes = readZipEntryBytes(zis);

    StringWriter sw = new StringWriter();
    StreamResult res = new StreamResult(sw);
    TransformerFactory factory = TransformerFactory.newInstance();
    try {
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    } catch (TransformerConfigurationException e) {
      // Optional feature, not supported by all factories.
    }
    try (InputStream is = MessageAttachmentUtils.class.getResourceAsStream("/extract-docx-pptx-text.xsl")) {
      Transformer tr = factory.newTransformer(new StreamSource(is));
      tr.transform(
          new StreamSource(new ByteArrayInputStream(bytes)), 
          res);
      sw.close();
    }

    return sw.toString();
  }

  /**
   * @param zis The zipped input.
   * @return The byte[].
   * @throws IOException Propagate.
   */
  private static byte[] readZipEntryBytes(ZipInputStream zis) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    int read = zis.read(buffer, 0, buffer.length);
    while(read > -1){
      baos.write(buffer, 0, read);
      read = zis.read(buffer, 0, buffer.length);
    }
    baos.close();
    return baos.toByteArray();
  }

  /**
   * Extract the text content from a PDF document.
   * 
   * @param is The {@link InputStream} pointing to the file.
   * 
   * @return The text in the document.
   */
  @SuppressWarnings("unchecked")
  private static List<MessageContent> getPDFText(InputStream is) throws Exception {
    byte[] bytes = IOUtil.readBytes(is);

    PDDocument pdDoc = null;
    // Handling PDFBox library API differences using reflection.
    Class<PDFParser> parserClass = PDFParser.class;
    @SuppressWarnings("rawtypes")
    Constructor parserConstructor = parserClass.getConstructor(Class.forName("org.apache.pdfbox.io.RandomAccessRead"));
    try {
      Class<?> rabClass = Class.forName("org.apache.pdfbox.io.RandomAccessBuffer");
      Object buf = rabClass.getConstructor(byte[].class).newInstance(new Object[] { bytes });
      Object parser = parserConstructor.newInstance(new Object[] { buf });
      // Call parse on the parser object
      parser.getClass().getMethod("parse").invoke(parser);
      // Get COSDocument from parser
      COSDocument cosDoc = (COSDocument) parser.getClass().getMethod("getDocument").invoke(parser);
      // Create PDDocument using COSDocument
      pdDoc = new PDDocument(cosDoc);
    } catch (Throwable th) {
      Class<?> rarClass = Class.forName("org.apache.pdfbox.io.RandomAccessReadBuffer");
      Object rarBuffer = rarClass.getConstructor(byte[].class).newInstance(new Object[] { bytes });
      Object parser = parserConstructor.newInstance(new Object[] { rarBuffer });
      // Call parse method, which returns PDDocument
      pdDoc = (PDDocument) parser.getClass().getMethod("parse").invoke(parser);
    }
    PDFTextStripper pdfStripper = new PDFTextStripper();

    List<MessageContent> mcs = new ArrayList<>();
    try {
      String text = pdfStripper.getText(pdDoc);
      mcs.add(new MessageTextContent(text));

      // Now extract the images.
      Collection<byte[]> imagesFromResources = getImagesFromPDF(pdDoc).values();
      for (byte[] imageBytes : imagesFromResources) {
        ImageDetails imageDetails = getImageDetails("image.png", imageBytes);
        mcs.add(new MessageImageUrlWithResolutionContent(
            new ImageUrl(imageDetails.base64Representation), 
            imageDetails.resolution));
      }
    } finally {
      pdDoc.close();
    }
    return mcs;
  }

  /**
   * Returns all images from the PDF document. Added them only once.
   * 
   * @param document The document.
   * 
   * @return The map of images.
   * @throws NoSuchAlgorithmException Could not add it.
   */
  private static Map<String, byte[]> getImagesFromPDF(PDDocument document) throws NoSuchAlgorithmException {
    Map<String, byte[]> images = new LinkedHashMap<>();
    Iterable<PDPage> iter = document.getPages();
    for (PDPage page : iter) {
      images.putAll(getImagesFromResources(page.getResources()));
    }
    return images;
  }

  /**
   * Returns all images from the given resources.
   * 
   * @param resources The PDF resources.
   * 
   * @return The map of images.
   * @throws NoSuchAlgorithmException Could not add it.
   */
  private static Map<String, byte[]> getImagesFromResources(PDResources resources) throws NoSuchAlgorithmException {
    Map<String, byte[]> images = new LinkedHashMap<>();
    Iterable<COSName> iter = resources.getXObjectNames();
    for (COSName xObjectName : iter) {
      try {
        PDXObject xObject = resources.getXObject(xObjectName);
        if (xObject instanceof PDImageXObject) {
          PDImageXObject xObjectImg = (PDImageXObject) xObject;
          BufferedImage image = xObjectImg.getImage();
          
          // The image type is PNG because the output of the pdfbox is a buffered image
          // and we can avoid some errors by encoding always as PNG.
          try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            ImageIO.write(image, "png", baos);
            byte[] byteArray = baos.toByteArray();
            images.put(hash(byteArray), byteArray);
          }
        }
      } catch (IOException e) {
        // Ignore it
      }
    }

    return images;
  }

  private static String hash(byte[] bytes) throws NoSuchAlgorithmException {
    MessageDigest md = MessageDigest.getInstance("MD5");
    byte[] digest = md.digest(bytes);
    return DatatypeConverter.printHexBinary(digest);
  }
  
  /**
   * Extract the text content from an pptx file.
   * 
   * @param is The input stream with the pptx content.
   * 
   * @return The text in the document.
   * @throws IOException Problems reading the content.
   * @throws TransformerFactoryConfigurationError Problems creating the transformer factory.
   * @throws TransformerException Problems extracting the text.
   */
  private static List<MessageContent> getPPTxText(InputStream is) throws IOException, TransformerFactoryConfigurationError, TransformerException {
    // The text of each slide entry (excluding layouts and masters) is collected as a separate text content.
    List<MessageContent> mcs = new ArrayList<>();
    try (ZipInputStream zis = new ZipInputStream(is)) {
      //get the zipped file list entry
      ZipEntry nextEntry = null;
      while((nextEntry = zis.getNextEntry()) != null) {
        String entryName = nextEntry.getName();
        String fileName = URLUtil.extractFileName(entryName);
        if (fileName.startsWith("slide") 
            && fileName.endsWith(".xml")
            && !fileName.contains("Layout")
            && !fileName.contains("Master")) {
          // Entry is the original content of a slide.
          String text = extractTextFromDocxOrPPTxXML(zis);
          mcs.add(new MessageTextContent(text));
        }
      }
    }

    return mcs;
  }

  /**
   * Add the image message.
   * 
   * @param mcs       Where we add the content.
   * @param zis       The currently unzipped file.
   * @param entryName The entry name used for resolution purpose.
   */
  private static void addImageMessage(List<MessageContent> mcs, ZipInputStream zis, String entryName) {
    try {
      byte[] imageBytes = readZipEntryBytes(zis);
      ImageDetails imageDetails = getImageDetails(entryName, imageBytes);
      mcs.add(new MessageImageUrlWithResolutionContent(
          new ImageUrl(imageDetails.base64Representation),
          imageDetails.resolution));
    } catch (IOException e) {
      //Log the error
      LOGGER.error(e.getMessage(), e);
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
}
