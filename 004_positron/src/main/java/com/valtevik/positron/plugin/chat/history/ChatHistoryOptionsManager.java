package com.valtevik.positron.plugin.chat.history;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.positron.plugin.chat.ChatModel;
import com.valtevik.positron.plugin.ui.history.LimitedSizeHistoryList;
import com.valtevik.positron.plugin.util.SecurityHelper;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;

/**
 * Oxygen Options Manager.
 *
 */
public class ChatHistoryOptionsManager {

  /**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(ChatHistoryOptionsManager.class);

  /**
   * Helper for encryption and decryption.
   */
  private static final SecurityHelper SECURITY_HELPER = SecurityHelper.getInstance();
  /**
   * Maximum number of conversation in the history.
   */
  public static final int MAX_ENTRIES = 15;

  /**
   * Private constructor to prevent instantiation.
   */
  private ChatHistoryOptionsManager() {
    // Throwing here also stops creation through reflection. The class only holds static helpers.
    throw new UnsupportedOperationException("Instantiation of this class is not allowed!");
  }

  /**
   * Clear the Chat History from Oxygen Options.
   */
  public static void clearHistory() {
    // A null array removes the stored value. Both the plain-text and the encrypted keys are
    // removed, so a later load returns no entries.
    getOptionsStorage().setStringArrayOption("oxygen.positron.plugin.chat.history", null);
    getOptionsStorage().setStringArrayOption("oxygen.positron.plugin.chat.history.encrypted", null);
  }

  /**
   * Append to history from the Oxygen Options a new chatModel.
   *
   * <p>
   * Previous entries of the history that belong to the same interaction as the given chatModel
   * (checked with {@code isSameInteraction}) are replaced by it.
   * The new chatModel is appended at the end of the history, which keeps at most {@link #MAX_ENTRIES} entries.
   * Each chatModel is serialized into json, then security encrypted and stored in the options.
   * An unencrypted history is migrated to the encrypted option.
   * </p>
   * 
   * @param chatModel The chat model to save.
   */
  public static void save(ChatModel chatModel) {
    WSOptionsStorage optionsStorage = getOptionsStorage();
    // The plain-text key takes precedence. When it exists, its entries are re-encrypted into the
    // encrypted key, so the migration happens on the first save.
    String[] chatHistory = optionsStorage.getStringArrayOption("oxygen.positron.plugin.chat.history", null);
    if (chatHistory != null) {
      // If the history is not encrypted, we encrypt it.
      save(chatModel, chatHistory, false);
      
      // Cleared only after the encrypted array has been written. An exception thrown earlier
      // leaves the plain-text history in place.
      optionsStorage.setStringArrayOption("oxygen.positron.plugin.chat.history", null);
    } else {
      chatHistory = optionsStorage.getStringArrayOption("oxygen.positron.plugin.chat.history.encrypted", null);
      if (chatHistory != null) {
        // If the history is already encrypted, we just update it.
        save(chatModel, chatHistory, true);
      } else {
        // If there is no history, we create a new one.
        try {
          // First entry ever. If serialization fails, the error is only logged and nothing is
          // stored.
          String modelToSaveAsString = new ObjectMapper().writeValueAsString(chatModel);
          optionsStorage.setStringArrayOption("oxygen.positron.plugin.chat.history.encrypted", 
              new String [] {SECURITY_HELPER.encryptText(modelToSaveAsString)});
        } catch (JsonProcessingException e) {
          log.debug(e.getMessage(), e);
        }
      }
    }
  }

  /**
   * Update the chat history with the new chatModel.
   * 
   * @param chatModel The chat model to save.
   * @param chatHistory The chat history to update.
   * @param modelsAreEncrypted True if the history models are encrypted.
   */
  private static void save(ChatModel chatModel, String[] chatHistory, boolean modelsAreEncrypted) {
    ObjectMapper objectMapper = new ObjectMapper();

    // MAX_ENTRIES (15) is enforced by LimitedSizeHistoryList. The new model is appended after
    // every kept entry.
    LimitedSizeHistoryList<String> historyList = new LimitedSizeHistoryList<>(MAX_ENTRIES);
    for (String modelFromHistory : chatHistory) {
      try {
        // An entry that decrypts to null is skipped, so it disappears from the rewritten history.
        String modelJson = modelsAreEncrypted ? SECURITY_HELPER.decryptText(modelFromHistory) : modelFromHistory;
        if (modelJson != null) {
          ChatModel modelFromOptions = objectMapper.readValue(modelJson, ChatModel.class);
          
          // Earlier snapshots of the same interaction are discarded. The conversation then appears
          // once, in its newest state, as the last entry.
          boolean isOlderVersionOfModelToSave = modelFromOptions.isSameInteraction(chatModel);
          if (!isOlderVersionOfModelToSave) {
             // Every kept entry is encrypted again. This is also how plain-text entries get
             // converted during migration.
             historyList.append(SECURITY_HELPER.encryptText(modelJson));  
          }
        }
      } catch (JsonProcessingException e) {
        // An entry that cannot be parsed is logged and dropped from the rewritten history.
        log.debug(e.getMessage(), e);
      }
    }
    
    try {
      String modelToSaveAsString = objectMapper.writeValueAsString(chatModel);
      historyList.append(SECURITY_HELPER.encryptText(modelToSaveAsString));
    } catch (JsonProcessingException e) {
      log.debug(e.getMessage(), e);
    }
    
    // The whole array is replaced on each save. Nothing is merged with what is stored.
    getOptionsStorage().setStringArrayOption("oxygen.positron.plugin.chat.history.encrypted", historyList.toArray(new String[0]));
  }

  /**
   * Load the chat history from the Oxygen Options.
   * 
   * @return The chat history.
   */
  public static List<ChatModel> load() {
    List<ChatModel> historyObjects = new ArrayList<>();
    WSOptionsStorage optionsStorage = getOptionsStorage();
    // Same precedence as save: the plain-text key wins. Its contents move to the encrypted key on
    // the next save.
    String[] currentChatHistory = optionsStorage.getStringArrayOption("oxygen.positron.plugin.chat.history", null);
    if (currentChatHistory != null) {  
      // If the history is not encrypted, we load it directly.
      loadModelsFromOptions(historyObjects, currentChatHistory, false);
    } else {
      currentChatHistory = optionsStorage.getStringArrayOption("oxygen.positron.plugin.chat.history.encrypted", null);
      if (currentChatHistory != null) {
        // If the history is encrypted, we decrypt it.
        loadModelsFromOptions(historyObjects, currentChatHistory, true);
      }
    }
    return historyObjects;
  }

  /**
   * Load the chat history from the Oxygen Options.
   * 
   * @param historyObjects The list to fill.
   * @param currentChatHistory The chat history to load.
   * @param isHistoryEncrypted True if the history is encrypted.
   */
  private static void loadModelsFromOptions(List<ChatModel> historyObjects, String[] currentChatHistory, boolean isHistoryEncrypted) {
    ObjectMapper mapper = new ObjectMapper();
    for (String model : currentChatHistory) {
      try {
        // Entries that decrypt to null or fail to parse are skipped. The result may be shorter
        // than the stored array, but it keeps the stored order.
        String decryptedModel = isHistoryEncrypted ? SECURITY_HELPER.decryptText(model) : model;
        if (decryptedModel != null) {
          ChatModel chatModel = mapper.readValue(decryptedModel, ChatModel.class); 
          historyObjects.add(chatModel);
        }
      } catch (JsonProcessingException e) {
        log.debug(e.getMessage(), e);
      }
    }
  }

  /**
   * @return The global options storage.
   */
  private static WSOptionsStorage getOptionsStorage() {
    return PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
  }

}
