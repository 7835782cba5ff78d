package com.valtevik.positron.plugin.chat;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.valtevik.positron.core.interactions.DocumentDetailsProvider;
import com.valtevik.positron.core.util.TextUtils;
import com.valtevik.positron.api.connector.dto.AssistantMessage;
import com.valtevik.positron.api.connector.dto.Message;
import com.valtevik.positron.api.connector.dto.MessageContent;
import com.valtevik.positron.api.connector.dto.MessageTextContent;
import com.valtevik.positron.api.connector.dto.RoleType;
import com.valtevik.positron.api.connector.dto.ToolCallResponseMessage;
import com.valtevik.positron.plugin.chat.history.CorrectionMessageNode;
import com.valtevik.positron.plugin.chat.history.MessageNode;
import com.valtevik.positron.plugin.chat.history.MessageTreeConversation;
import com.valtevik.positron.plugin.chat.history.MessageTreeModel;
import com.valtevik.positron.plugin.chat.history.MetadataMessageNode;
import com.valtevik.positron.plugin.chat.history.ValidationErrorMessageNode;
import com.valtevik.positron.plugin.ui.history.StoredObject;
import com.valtevik.positron.utilities.json.AIActionDetails;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Stored JSON with extra properties still loads. Getters and setters are not used, so the
 * annotated fields alone define the stored form.
 */
@JsonIgnoreProperties(
    ignoreUnknown = true,
    allowGetters = false,
    allowSetters = false)
public class ChatModel implements StoredObject{

  /**
   * The format is per instance and not serialized. It gives names such as "05 Mar 14:30".
   */
  @JsonIgnore
  private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM HH:mm");

  /**
   * Details of the action that started the conversation.
   */
  @JsonProperty("actionDetails")
  private AIActionDetails actionDetails;
  
  /**
   * Parameters of the action that started the conversation.
   */
  @JsonProperty("actionParameters")
  private Map<String, String> actionParameters;
  
  /**
   * User-friendly name of the conversation. If the user started the conversation,
   * it is the filtered first user message, otherwise it is the action short
   * description followed by the date.
   */
  @JsonProperty("name")
  private String name;
  
  /**
   * This is the first user message text or the action's long description, set together with the
   * name.
   */
  @JsonProperty("description")
  private String description;

  /**
   * The list of initial messages that started the conversation. This
   * is maintained separately from the conversation tree.
   */
  @JsonProperty("initialMessages")
  private List<Message> initialMessages = new ArrayList<>();

  /**
   * Tree model storing the conversations for the chat panel.
   */
  @JsonProperty("tree")
  private MessageTreeModel messagesTree = new MessageTreeModel();
  
  /**
   * This corresponds with the index path that was navigated last inside the 'messagesTree'
   * that was filled with messages.
   */
  @JsonProperty("index")
  private List<Integer> messagesIndexPath = new ArrayList<>();

  /**
   * The editing context (document and selection) that the AI last knew of. Not stored.
   */
  @JsonIgnore
  private String volatileApplicationContext;

  /**
   * <p><strong>For JSON serialization purpose only</strong>.</p>
   * 
   * Creates a new {@code ChatModel} object.
   */
  public ChatModel() {}
  
  /**
   * Create a chat model starting from some action details and it's parameters.
   * 
   * @param actionDetails Information for a completion action.
   * @param actionParameters Parameters of the completion action.
   */
  public ChatModel(AIActionDetails actionDetails, Map<String, String> actionParameters) {
    this.actionDetails = actionDetails;
    this.actionParameters = actionParameters;
  }

  /**
   * Add new message
   * @param msg the new message
   * @param engine The engine that generated the message, <code>null</code> for a user message.
   */
  public void addMessage(Message msg, String engine) {
    // The message is added first, so the path read below already includes it.
    this.messagesTree.addMessage(msg, messagesIndexPath, engine);
    
    // If there is a new conversation started
    if (this.name == null) {
      if (isUserInitiative()) {
        // Description is the start user question
        List<MessageContent> content = messagesTree.getMessagesPath(messagesIndexPath).get(0).getMessage().getContent();
        // This assumes the first message on the path starts with text content. Any other content
        // type throws ClassCastException.
        this.description = ((MessageTextContent)content.get(0)).getText();
        // Name is filtered description
        this.name = TextUtils.filterMessageStatusText(description);
        
      } else {
        // If action is not user initiative, the name is 'actionShortDesc - date'
        String actionShortDesc = this.actionDetails.getShortDescription();
        String actionLongDesc = this.actionDetails.getDescription();
        
        // For the translate action, generic descriptions replace the action's own descriptions
        // when ChatUtil provides them.
        if ("action.translate.to.lang".equals(
            actionDetails.getId())) {
          Optional<GenericTranslationChatStartMessage> genericTranslationMsg =
              ChatUtil.getGenericTranslationChatStartMessage(this.actionDetails);

          if (genericTranslationMsg.isPresent()) {
            GenericTranslationChatStartMessage startMsgDetails =
                genericTranslationMsg.get();
            actionShortDesc = startMsgDetails.getShortDescription();
            actionLongDesc = startMsgDetails.getLongDescription();
          }
        }
        
        // For example, "Summarize - 05 Mar 14:30", then filtered like a user message.
        this.name = TextUtils.filterMessageStatusText(actionShortDesc + " - " + dateFormat.format(new Date()));
        this.description = actionLongDesc;
      }
    }
  }
  
  /**
   * Edits a node from the messages tree, based on the provided node in the 
   * 'pathToNode' parameter.
   * 
   * @param pathToNode Help navigate through the tree model to locate the
   * node to be edited.
   * 
   * @param editedMessage The new edited message to be set.
   * @param engine The engine that generated the message, <code>null</code> for a user message.
   */
  public void editMessage(List<Integer> pathToNode, Message editedMessage, String engine) {
    // The current index path moves to the path returned for the edited node, so getChatMessages
    // follows the edited branch.
    this.messagesIndexPath = this.messagesTree.editNode(pathToNode, editedMessage, engine);
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getDescription() {
    return description;
  }
  
  /**
   * @return {@code true} if the initiative to start the conversation belonged to the
   * user.
   */
  @JsonIgnore
  public boolean isUserInitiative() {
    // actionDetails must be non-null. The JSON constructor leaves it null until deserialization
    // fills it.
    return Objects.equals(this.actionDetails.getId(), "pseudoaction.chat.message");
  }
  
  /**
   * @return the list of {@code Message} objects in order to be sent to the AI.
   */
  @JsonIgnore
  public List<MessageNode> getChatMessages() {
    return getChatMessages(this.messagesIndexPath);
  }

  /**
   * @param pathToNode The path in the messages tree.
   * 
   * @return The messages along the given path.
   */
  @JsonIgnore
  public List<MessageNode> getChatMessages(List<Integer> pathToNode) {
    return new ArrayList<>(this.messagesTree.getMessagesPath(pathToNode));
  }

  /**
   * @return The messages of the current path to send to the AI.
   */
  @JsonIgnore
  public List<MessageNode> getAIConversationMessageNodes() {
    return filterValidationRelatedMessages(getChatMessages());
  }

  /**
   * @param pathToNode The path in the messages tree.
   * 
   * @return The messages along the given path to send to the AI.
   */
  @JsonIgnore
  public List<MessageNode> getAIConversationMessageNodes(List<Integer> pathToNode) {
    return filterValidationRelatedMessages(getChatMessages(pathToNode));
  }

  /**
   * @param pathToNode The path in the messages tree.
   * 
   * @return The last node on the path.
   */
  public MessageNode getLastMessageNodeInPath(List<Integer> pathToNode) {
    return this.messagesTree.getLastMessageInPath(pathToNode);
  }

  /**
   * Remembers the editing context that the conversation starts from.
   * 
   * @param documentDetailsProvider The edited document.
   * @param selection The selected content, may be <code>null</code>.
   */
  public void initializeVolatileApplicationContextSnapshot(DocumentDetailsProvider documentDetailsProvider, String selection) {
    this.volatileApplicationContext = describeApplicationContext(documentDetailsProvider, selection);
  }

  /**
   * When the editing context changed since the AI last knew of it, a metadata message that tells
   * the new context is added to the conversation.
   * 
   * @param documentDetailsProvider The edited document.
   * @param selection The selected content, may be <code>null</code>.
   */
  public void addVolatileApplicationContextMetadataIfNeeded(DocumentDetailsProvider documentDetailsProvider, String selection) {
    String context = describeApplicationContext(documentDetailsProvider, selection);
    if (!Objects.equals(context, this.volatileApplicationContext)) {
      this.volatileApplicationContext = context;
      MessageNode parent = this.messagesTree.getLastMessageInPath(this.messagesIndexPath);
      parent.addChild(new MetadataMessageNode(new Message(RoleType.USER, new MessageTextContent(context))));
      this.messagesIndexPath.add(parent.getContentNodes().size() - 1);
    }
  }

  /**
   * @return The text that tells the editing context to the AI.
   */
  private static String describeApplicationContext(DocumentDetailsProvider documentDetailsProvider, String selection) {
    StringBuilder context = new StringBuilder("The user now edits the document: ")
        .append(documentDetailsProvider != null ? documentDetailsProvider.getEditorLocation() : null);
    if (selection != null && !selection.isEmpty()) {
      context.append("\nThe selected content is:\n").append(selection);
    }
    return context.toString();
  }

  /**
   * Leave out the validation errors, and let each correction stand in for the answer it corrects.
   * 
   * @param messages The conversation messages.
   * 
   * @return The messages to send to the AI.
   */
  public List<MessageNode> filterValidationRelatedMessages(List<MessageNode> messages) {
    List<MessageNode> filtered = new ArrayList<>();
    for (MessageNode node : messages) {
      if (node instanceof CorrectionMessageNode && !filtered.isEmpty()) {
        filtered.set(filtered.size() - 1, node);
      } else if (!(node instanceof ValidationErrorMessageNode)) {
        filtered.add(node);
      }
    }
    return filtered;
  }

  /**
   * Add the assistant message that requests tool calls.
   * 
   * @param message The message with the tool calls.
   * @param engine The engine that requested them.
   */
  public void addToolCallsMessage(AssistantMessage message, String engine) {
    this.messagesTree.addToolCallMessage(message, messagesIndexPath, engine);
  }

  public void addToolCallDescription(String description) {
    this.messagesTree.addToolCallDescriptionOnToolMessage(messagesIndexPath, description);
  }

  public void addToolCallError(String errorMessage) {
    this.messagesTree.addToolCallError(messagesIndexPath, errorMessage);
  }

  public void addToolCallsResponseMessage(ToolCallResponseMessage response) {
    this.messagesTree.addToolResponseOnToolMessage(messagesIndexPath, response);
  }

  public void addValidationErrorMessage(ValidationErrorMessageNode node) {
    this.messagesIndexPath = this.messagesTree.addValidationErrorNode(messagesIndexPath, node);
  }

  public void addCorrectionMessage(CorrectionMessageNode node) {
    this.messagesIndexPath = this.messagesTree.addCorrectionNode(messagesIndexPath, node);
  }
  
  /**
   * @return A copy of the list of initial messages used to initiate the chat conversation.
   */
  public List<Message> getInitialMessages() {
    return new ArrayList<>(this.initialMessages);
  }
  
  public void addInitialMessages(List<Message> initialMessages) {
    // The messages are appended, not replaced, so calling this twice keeps both lists, including
    // duplicates.
    this.initialMessages.addAll(initialMessages);
  }

  public AIActionDetails getActionDetails() {
    return this.actionDetails;
  }
  
  /**
   * @return A copy of the messages index path.
   */
  public List<Integer> getMessagesIndexPath() {
    return new ArrayList<>(this.messagesIndexPath);
  }
  
  public Map<String, String> getActionParameters() {
    return this.actionParameters;
  }

  public boolean isSameInteraction(ChatModel otherModel) {
    return this.messagesTree.getConversationId() == otherModel.messagesTree.getConversationId();
  }
  
  @JsonIgnore
  public boolean isConversationAvailableFor(List<Integer> path) {
    return this.messagesTree.isConversationAvailableFor(path);
  }

  @JsonIgnore
  public List<MessageNode> findRightMostConversationFor(List<Integer> startPath) {
    MessageTreeConversation conversation = this.messagesTree.findNewestConversation(startPath);
    // This has a side effect: the current index path moves to the newest conversation found from
    // startPath.
    messagesIndexPath = conversation.getMessagesIndexPath();
    return conversation.getMessages();
  }
  
  public int getMaxLevelIndex(List<Integer> conversationIndexPath) {
    return this.messagesTree.getMaxLevelIndex(conversationIndexPath);
  }

  @Override
  public String toString() {
    return "ChatModel(dateFormat=" + this.dateFormat + ", actionDetails=" + this.getActionDetails()
        + ", actionParameters=" + this.getActionParameters() + ", name=" + this.getName() + ", description="
        + this.getDescription() + ", initialMessages=" + this.getInitialMessages() + ", messagesTree="
        + this.messagesTree + ", messagesIndexPath=" + this.getMessagesIndexPath() + ")";
  }
  
  
}
