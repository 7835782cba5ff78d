package com.valtevik.positron.utilities;

import com.valtevik.positron.api.connector.dto.Message;
import com.valtevik.positron.api.connector.dto.MessageContent;
import com.valtevik.positron.api.connector.dto.MessageContentType;
import com.valtevik.positron.api.connector.dto.MessageImageUrlWithResolutionContent;
import com.valtevik.positron.api.connector.dto.MessageTextContent;
import com.valtevik.positron.api.connector.dto.Pair;
import com.valtevik.positron.utilities.exceptions.InvalidMessageException;
import com.valtevik.positron.utilities.exceptions.ModelTokensLimitExcededException;
import com.valtevik.positron.utilities.json.Engine;
import com.valtevik.positron.utilities.json.Parameters;
import com.valtevik.positron.utilities.models.ModelDTO;
import com.valtevik.positron.utilities.models.ModelLoader;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Centralized helper, by exposing the max tokens related logic
 * that is grouped in a single place. Computes, based on the
 * current conversation content, a reasonable limit
 * for the max tokens characterizing the AI's answer.
 *
 */
public class TokensUtil {
  /**
   * Logger for logging.
   */
  private static final Logger logger = LoggerFactory.getLogger(TokensUtil.class.getName());

  /**
   * Costs are in tokens and sizes in pixels. Images no larger than 512 on both sides cost 85
   * tokens. Larger ones cost 85 plus 170 for each 512x512 tile after scaling.
   */
  private static final int OPEN_AI_SMALL_SQUARE_TOKENS_COST = 170;
  private static final int OPEN_AI_MAX_SHORT_SIDE_IMAGE_DIMENSION = 768;
  private static final int OPEN_AI_MAX_IMAGE_DIMENSION = 2048;
  private static final int OPEN_AI_LOW_RES_DIMENSION = 512;
  private static final int OPEN_AI_LOW_RES_IMG_TOKENS = 85;
  
  /**
   * Fallback total used by getMaxTotalTokensForEngine when no ModelDTO matches the engine.
   */
  final static int MINIMUM_NO_OF_TOKENS = 2049;

  /**
   * Private constructor to prevent instantiation.
   */
  private TokensUtil() {
    throw new UnsupportedOperationException(
        "Instantiation of this utility class is not allowed!");
  }

  /**
   * A null parameters object passes -1 and 0. Both are outside the ranges computeMaxTokens
   * accepts, so the answer budget becomes the default half of the model total. The engine must not
   * be null, because getId() is called on it.
   */
  static void checkLimit(List<Message> requestMessages, Engine engine, Parameters parameters) 
      throws ModelTokensLimitExcededException, InvalidMessageException {
    checkLimit(
        requestMessages, 
        engine.getId(), 
        parameters != null ? parameters.getMaxTokens() : -1, 
        parameters != null ? parameters.getMaxTokensWeight() : 0 );
  }
  
  /**
   * Checks if the total number of tokens involved in the conversation with the model 
   * exceeds that model's limit.
   * 
   * @param requestMessages Collection of messages withing a conversation.
   * @param engineName The Id/name of the engine used in the conversation.
   * @param maxOutputTokens The maximum number of tokens to generate as the AI's output.
   * @param maxOutputWeight Percentage out of the model's max total number of tokens 
   *        that should be reserved for the AI's answer.
   *        
   * @throws ModelTokensLimitExcededException When the total number of tokens involved in the  
   *                                          conversation with the model exceeds that model's limit.
   * @throws InvalidMessageException When request messages have been malformed.
   */
  public static void checkLimit(
      List<Message> requestMessages, 
      String engineName, 
      int maxOutputTokens, 
      float maxOutputWeight) 
          throws ModelTokensLimitExcededException, InvalidMessageException {
    // Check if the engine is supported in the mapping table.
    if (hasMaxTotalTokensMappingForEngine(engineName)) {
      // Get the user-defined max tokens value.
      int maxTokensForAIAnswer = computeMaxTokens(maxOutputTokens, maxOutputWeight, engineName);

      // Check total number of tokens allowed for this conversation/engine.
      checkTotalNumberOfTokens(requestMessages, engineName, maxTokensForAIAnswer);
      
    } else {
      // We don't support the engine. Just log a message and proceed.
      logger.debug(
          "Cannot find max model tokens mapping for: {}. Input tokens limit check was skipped.", 
          engineName);
    }
  }

  /**
   * Checks that the user's questions, sent along with a history of the current conversation,
   * incremented with the maximum allocated number of tokens to be used for the model's reply, 
   * doesn't go over the model's max total number of tokens.
   * 
   * @param conversationMessages All the messages characterising the current conversation, 
   *                             including the incoming request.
   * @param engineName The Id/name of the engine used in the conversation.
   * @param maxTokensForAIAnswer The maximum number of tokens that should be generated to be used 
   *                             by the AI when answering.  
   * @throws ModelTokensLimitExcededException Exception thrown when total number of tokens limit
   *                                          for the corresponding engine has been reached.
   * @throws InvalidMessageException Invalid message detected.
   */
  static void checkTotalNumberOfTokens(
      List<Message> conversationMessages,
      String engineName, 
      int maxTokensForAIAnswer) throws ModelTokensLimitExcededException, InvalidMessageException {
    // Get the number of input tokens already used in this conversation and round it to the 
    // nearest int.
    int usedTokens = Math.round(calculateTokens(conversationMessages));
    
    // Add them to the max tokens value allocated for the answer.
    int requestedTokens = usedTokens + maxTokensForAIAnswer;

    // Retrieve the max total tokens (shared by input tokens AND output tokens) 
    // for the corresponding model
    int maxTotalTokens = getMaxTotalTokensForEngine(engineName);

    // Control if the requested tokens exceed the limit for the model
    if (requestedTokens > maxTotalTokens) {
      // Throw exception
      throw new ModelTokensLimitExcededException(
          maxTotalTokens, 
          maxTokensForAIAnswer, 
          usedTokens,
          conversationMessages);
    }
  }

  /**
   * Computes the max number of tokens to generate in the AI's answer.
   * 
   * @param maxTokens User-defined maximum number of tokens to generate.
   * @param maxTokensWeight User-defined percentage out of the model's max total number of tokens 
   *                        that should be used in answering the current user request.
   * @param engine Identifier or name of the model providing the AI support.
   *
   * @return The reasonable number of tokens that could be used to generate the AI's answer,
   *         according to the limits of the supporting model.
   */
  static int computeMaxTokens(int maxTokens, float maxTokensWeight, String engine) {
    // A positive maxTokens always wins and the weight is then ignored. A weight is used only when
    // it lies strictly between 0 and 1. For example, 0.25 of an 8192-token model gives 2048.
    int toRet;

    // Check if a direct value for the max tokens was provided.
    if (maxTokens > 0) {
      // User has given me a direct value for the max number of tokens => use that value.
      toRet = maxTokens;

    } else {
      // Control if a valid percentage (weight) of tokens was provided.
      if (maxTokensWeight > 0 && maxTokensWeight < 1) {
        // Compute the corresponding number of tokens.
        toRet = Math.round(maxTokensWeight * getMaxTotalTokensForEngine(engine));

      } else {
        // Neither a valid number of tokens nor a valid weight was provided.
        logger.error(
            "Invalid max_output_weight: {}. Using the default value: {}.",
            maxTokensWeight, 0.5F);
        // This branch is also taken when neither value was set, for example when the parameters
        // were null.
        toRet = getDefaultMaxTokens(engine);
      }
    }

    return toRet;
  }

  /**
   * Half of the model total, rounded. 8192 gives 4096, and the 2049 fallback gives 1025 because
   * 1024.5 rounds up.
   */
  private static int getDefaultMaxTokens(String engineID) {
    return Math.round(0.5F * getMaxTotalTokensForEngine(engineID));
  }
  
  /**
   * Only engine IDs starting with "gpt-4" are checked, and the match is case-sensitive. Every
   * other engine skips the limit check. A null ID throws NullPointerException.
   */
  private static boolean hasMaxTotalTokensMappingForEngine(String engineId) {
    return engineId.startsWith("gpt-4");
  }
  
  /**
   * Get the maximal number of tokens possible to be used in a conversation with the model 
   * provided by the given engine. 
   * 
   * @param engineID Identifier or name of the model providing the AI support.
   *
   * @return Maximal number of tokens possible to be used in a conversation with the model.
   */
  static int getMaxTotalTokensForEngine(String engineID) {
    // Init the minimum number of tokens for safety reason
    int max = MINIMUM_NO_OF_TOKENS;

    // Init the model loader
    ModelLoader modelLoader = ModelLoader.getInstance();

    // Get the ModelDTO that best matches the engine
    ModelDTO bestMatchingModelDTO = modelLoader.getBestMatchingModelDTO(engineID);

    // Control if the required information was read from the file
    if (bestMatchingModelDTO != null) {
      // If so, read the value that was found
      max = bestMatchingModelDTO.getMaxTotalTokens();
    }

    // Returns MINIMUM_NO_OF_TOKENS (2049) when ModelLoader finds no matching model.
    return max;
  }
  
  /**
   * Compute an approximated value for the number of tokens given a text message input.
   * The computation method is derived from info found at {@see https://platform.openai.com/tokenizer}
   * and {@see https://openai.com/api/pricing}
   * 
   * @param text A text string.
   * 
   * @return An approximated value for the number of tokens given a text message input.
   */
  public static float getAproximateNumberOfTextTokens(String text) {
    // Estimates one token per four characters, kept fractional. 10 characters give 2.5 and empty
    // text gives 0. Null text throws NullPointerException.
    return ((float)text.length()) / 4;
  }
  
  /**
   * Compute an approximated value for the number of tokens given a text/image message input.
   * The computation method is derived from info found at {@see https://platform.openai.com/tokenizer}
   * and {@see https://openai.com/api/pricing}
   * 
   * @param messages A list of messages, either text or image.
   * 
   * @return An approximated value for the number of tokens necessary to use OpenAI's model 
   *         for processing the collection of input messages.
   */
  public static float calculateTokens(List<Message> messages) throws InvalidMessageException {
    // Initialise requested number of tokens.
    float noOfTokens = 0;
    
    // Iterate all messages
    for (Message message : messages) {
      // Iterate all message content items
      List<MessageContent> contentItems = message.getContent();
      // An empty content list adds nothing. Any single invalid item aborts the count for the whole
      // conversation.
      for (MessageContent contentItem : contentItems) {
        // Contribute to number of tokens.
        if (contentItem.getType() == MessageContentType.TEXT) {
          // Compute approximate number of tokens.
          MessageTextContent textContent = (MessageTextContent) contentItem;
          // Fractions are summed unrounded. checkTotalNumberOfTokens rounds only the final total.
          noOfTokens += getAproximateNumberOfTextTokens(((MessageTextContent) textContent).getText());
          
        } else if (contentItem.getType() == MessageContentType.IMAGE_URL) {
          // Image items must carry a resolution. A plain image URL item cannot be priced, so it is
          // rejected rather than counted as zero.
          if (contentItem instanceof MessageImageUrlWithResolutionContent) {
            noOfTokens += calculateImageTokens(
                ((MessageImageUrlWithResolutionContent)contentItem).getImageResolution());
          }
          else {
            logger.debug(
                "Invalid message content item of class {}. Expected MessageImageUrlWithResolutionContent.", 
                contentItem.getClass());
            throw new InvalidMessageException("Invalid type of content item detected in a request message.");
          }
        }
        else {
          // Unexpected message content type.
          throw new InvalidMessageException("Invalid message content type: " + contentItem.getType());
        }
      }
    }
    
    // The result is a float estimate that callers round. It includes no per-message overhead.
    return noOfTokens;
  }
  
  /**
   * Calculate the necessary number of tokens to process an image, by using the method 
   * presented bellow:
   * 
   * "Low Res mode: 
   *  The model is given a low-resolution 512px x 512px version of the image, and represents 
   *  the image with a fixed cost of 85 tokens. The detail level which does this can be 
   *  specified by passing “detail”: “low” within the image_url field of a user message.
   *   
   *  High Res mode: 
   *  First, the image is scaled to fit within a 2048 x 2048 square, maintaining its aspect 
   *  ratio. Then, it is scaled such that the shortest side of the image is 768px long. 
   *  Finally, we count how many 512px squares the image consists of. Each of those squares 
   *  costs 170 tokens. Another 85 tokens are always added to the final total. (Image is set 
   *  to "High res" mode by default.)"
   * 
   * @param imageResolution A pair of Integer values: (width, height)
   * 
   * @return An approximate value for the number of tokens.
   */
  static int calculateImageTokens(Pair<Integer, Integer> imageResolution) {
    // Image will be low resolution by default
    int noOfTokens = OPEN_AI_LOW_RES_IMG_TOKENS;

    // Get the image dimensions
    Integer width = imageResolution.getFirst();
    // Unboxing a null width or height in the comparisons below throws NullPointerException. The
    // (int) casts truncate. Worked example for 4096x3072: scaled to fit 2048 it becomes 2048x1536.
    // The short side 1536 is over 768, so the factor is 0.5, giving 1024x768. That is 2x2=4 tiles,
    // so 85 + 4*170 = 765 tokens.
    Integer height = imageResolution.getSecond();

    // Check if the original image was low resolution
    boolean isLowResImage = width <= OPEN_AI_LOW_RES_DIMENSION && height <= OPEN_AI_LOW_RES_DIMENSION;

    // Check if image is NOT low resolution
    if (!isLowResImage) {

      // Check if image will be scaled down to fit in a superior limit 
      if (height > OPEN_AI_MAX_IMAGE_DIMENSION || width > OPEN_AI_MAX_IMAGE_DIMENSION) {
        // Compute the aspect ratio (width / height)
        double aspectRatio = (double) width / height;

        // Analyse the current width and height dimensions
        if (width > height) {
          // In case the width is bigger than the height, set the width to 2048        
          width = OPEN_AI_MAX_IMAGE_DIMENSION;

          // Adjust the height to respect the original aspect ratio 
          height = (int) (width / aspectRatio);
        }
        else {
          // In case the height is bigger than the width, set the height to 2048  
          height = OPEN_AI_MAX_IMAGE_DIMENSION;

          // Adjust the width to respect the original aspect ratio 
          width = (int) (height * aspectRatio);
        }
      }

      // Find the shorted side
      int shortedSide = Math.min(width, height);

      // Compute the scale factor by which the other side of the image should be multiplied after scales
      double scalingFactor = 1;

      // If the shortest side is bigger than the maximum small size 
      if (shortedSide > OPEN_AI_MAX_SHORT_SIDE_IMAGE_DIMENSION) {
        // update scale factor
        scalingFactor = (double) OPEN_AI_MAX_SHORT_SIDE_IMAGE_DIMENSION / shortedSide;

        // Scale image Width
        width = (int) (width * scalingFactor);

        // Scale image Height
        height = (int) (height * scalingFactor);
      }

      // Compute the number of 512pixels x 512pixels squares to be used to cover the whole image
      int numberOfWallTiles = Double.valueOf(Math.ceil(width / 512.0)).intValue() * Double.valueOf(Math.ceil(height / 512.0)).intValue();

      // Adjust number of token 
      noOfTokens += OPEN_AI_SMALL_SQUARE_TOKENS_COST * numberOfWallTiles;
    }

    // Return number of tokens
    return noOfTokens;
  }
}
