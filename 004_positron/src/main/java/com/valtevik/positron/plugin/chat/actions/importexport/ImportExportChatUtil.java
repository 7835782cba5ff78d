package com.valtevik.positron.plugin.chat.actions.importexport;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.valtevik.positron.plugin.chat.ChatModel;
import com.valtevik.positron.plugin.chat.history.UnknownActionToImportException;
import com.valtevik.positron.plugin.completion.CompletionActionsManager;
import com.valtevik.positron.utilities.AIRequestUtil;
import com.valtevik.positron.utilities.json.AIActionDetails;

import java.io.IOException;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 
 * Utility class that groups operations for serializing/deserializing Positron AI Chat.  
 *
 */
public class ImportExportChatUtil {

  /**
   * Line separator used in the serialized JSON, independent of the platform.
   */
  private static final String EOL = "\n";

  /**
   * Indentation used in the serialized JSON.
   */
  private static final String INDENT = "  ";

  /**
   * Private constructor.
   */
  private ImportExportChatUtil() {
    // Throwing here, and not just keeping the constructor private, also stops creation through
    // reflection.
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

  /**
   * Serializes a chat model into JSON format.
   * 
   * @param chatModel The chat model.
   * 
   * @return The serialized JSON of the chat.
   * 
   * @throws JsonProcessingException The format exception when serializing the JSON.
   */
  public static String serializeChatModelAsJSON(ChatModel chatModel) throws JsonProcessingException {
    // The chat model must carry action details, because they decide below whether the prompt is
    // exported.
    AIActionDetails actionDetails = chatModel.getActionDetails();

    ObjectMapper mapper = AIRequestUtil.defaultObjectMapper();

    mapper.enable(SerializationFeature.INDENT_OUTPUT);
    // The pretty printer fixes two-space indentation and "\n" line ends, so an exported chat is
    // identical on every platform.
    DefaultPrettyPrinter pp = new DefaultPrettyPrinter().
        withObjectIndenter(new DefaultIndenter(INDENT, EOL));

    mapper.setDefaultPrettyPrinter(pp);

    //In case is a predefined action we don't want to export/serialize the prompt.
    if (actionDetails.isBuiltinAction()) {
      // The mix-in drops only the prompt from the JSON. On import, the prompt of a built-in action
      // is restored from the action installed at that time.
      mapper.addMixIn(AIActionDetails.class, AIActionDetailsMixin.class);
    }

    return mapper.writeValueAsString(chatModel);
  }

  /**
   * Creates a new chat model from a JSON representation.
   * 
   * @param conversationJSON The string JSON.
   * @param completionActionsManager Used to retrieve the action of the imported chat.
   * 
   * @return The model.
   * 
   * @throws IOException In case of a thrown parsing exception.
   * @throws UnknownActionToImportException Throw when the action Id in chat json does not match any existing action in Positron AI.
   */
  public static ChatModel newChatModelFromJSON(String conversationJSON, CompletionActionsManager completionActionsManager) throws IOException {
    ObjectMapper mapper = AIRequestUtil.defaultObjectMapper();
    // Malformed JSON or an unexpected structure fails here with an IOException.
    ChatModel modelToImport = mapper.readValue(conversationJSON, ChatModel.class);

    AIActionDetails actionDetails = modelToImport.getActionDetails();
    //The action details should always be available.
    if (actionDetails == null) {
      throw new IOException("The imported chat does not contain a valid action.");
    }
    
    
    String actionID = actionDetails.getId();
    //Copy the parameters of the exported action.
    Map<String, Object> actionParameters = modelToImport.getActionParameters()
        .entrySet()
        .stream()
        .collect(Collectors.toMap(Map.Entry::getKey, entry -> (Object) entry.getValue()));
    
    // The parameters are copied into a new Map<String, Object>, the type retrieveAIAction takes.
    // The keys come from a map, so no duplicates can occur.
    AIActionDetails aiAction = completionActionsManager.retrieveAIAction(actionID, actionParameters);
    //In case the action is not found we should throw a custom exception as that action does not have a way to be processed in Positron.
    if (aiAction == null) {
      throw new UnknownActionToImportException(actionID);
    }
    
    // Exported built-in chats have no prompt, so it is taken from the current built-in action.
    // Custom actions keep the prompt stored in the JSON.
    if (actionDetails.isBuiltinAction()) {
      //Use the prompt of the current built-in action.
      actionDetails.setPrompt(aiAction.getPrompt());
      
    }
    
    return modelToImport;
  }
}
