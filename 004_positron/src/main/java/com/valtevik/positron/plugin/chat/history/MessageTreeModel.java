package com.valtevik.positron.plugin.chat.history;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Iterables;
import com.valtevik.positron.api.connector.dto.Message;
import com.valtevik.positron.api.connector.dto.ToolCallResponseMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a message tree model.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true, allowGetters = false, allowSetters = false)
public class MessageTreeModel {

  /**
   * A unique identifier for this conversation.
   */
  @JsonProperty("conversationId")
  private long conversationId;
  
  /**
   * The root node of the message tree model.
   */
  @JsonProperty("root")
  private MessageNode rootNode = new MessageNode(null, null);
  
  /**
   * Default constructor.
   */
  public MessageTreeModel() {
    // The creation time in milliseconds serves as the id, so two models made in the same
    // millisecond share it. Deserialization replaces it with the stored value.
    this.conversationId = System.currentTimeMillis();
  }
  
  /**
   * Adds a new tool call message to the conversation based on the given parameters.
   * 
   * @param msg   The message to add.
   * @param pathToNode   The tree path to the node where the message should be added.
   * @param engineModel The LLM engine used to get the response to be added.
   */
  public void addToolCallMessage(Message msg, List<Integer> pathToNode, String engineModel) {
    MessageNode newNode = new ToolsMessageNode(msg, engineModel);
    MessageNode parent = getLastMessageInPath(pathToNode);
    parent.addChild(newNode);
    // The caller's path is changed in place so that it points to the added node. Example: path [0]
    // whose node had 2 children becomes [0, 2].
    pathToNode.add(parent.getContentNodes().size() - 1);
  }
  
  /**
   * Does nothing unless the path ends on a ToolsMessageNode.
   */
  public void addToolCallDescriptionOnToolMessage(List<Integer> pathToNode, String toolCallDescription) {
    MessageNode node = getLastMessageInPath(pathToNode);
    if (node instanceof ToolsMessageNode) {
      ((ToolsMessageNode) node).addToolCallDescription(toolCallDescription);
    }
  }
  
  /**
   * The error goes on the node's latest ToolCallInfo, so addToolCallDescriptionOnToolMessage must
   * have run first for that node.
   */
  public void addToolCallError(List<Integer> pathToNode, String errorMessage) {
    MessageNode node = getLastMessageInPath(pathToNode);
    if (node instanceof ToolsMessageNode) {
      ((ToolsMessageNode) node).addToolCallError(errorMessage);
    }
  }
  
  /**
   * The response goes on the node's latest ToolCallInfo, which needs an earlier description on
   * that node.
   */
  public void addToolResponseOnToolMessage(List<Integer> pathToNode, ToolCallResponseMessage newToolResponse) {
    MessageNode node = getLastMessageInPath(pathToNode);
    if (node instanceof ToolsMessageNode) {
      ((ToolsMessageNode) node).addToolResponseMessageOnLastCall(newToolResponse);
    }
  }
  
  
  /**
   * Adds a new message to the conversation based on the given parameters.
   * 
   * @param msg   The message to add.
   * @param pathToNode   The tree path to the node where the message should be added.
   * @param engineModel The LLM engine used to get the response to be added.
   */
  public void addMessage(Message msg, List<Integer> pathToNode, String engineModel) {
    MessageNode newNode = new MessageNode(msg, engineModel);
    MessageNode parent = getLastMessageInPath(pathToNode);
    parent.addChild(newNode);
    // Like addToolCallMessage, this appends the new index to the caller's path in place.
    pathToNode.add(parent.getContentNodes().size() - 1);
  }
  
  /**
   * Edit a node in the message tree model by the pathToNode.
   * Then get the newly edited path.
   * 
   * @param pathToNode   The path to the node to edit.
   * @param newMessage   The new message to replace the current one.
   * @param engineModelThatGeneratedTheResponse The LLM engine used to get the response to be added.
   * 
   * @return The path to the edited node.
   */
  public List<Integer> editNode(List<Integer> pathToNode, Message newMessage, String engineModelThatGeneratedTheResponse) {
    // An edit never overwrites. The new message becomes the newest sibling, and the old branch is
    // kept. Example: [0, 1] with 2 siblings returns [0, 2]. An empty path throws
    // IndexOutOfBoundsException.
    List<Integer> copyOfPathToNode = new ArrayList<Integer>(pathToNode);
    copyOfPathToNode.remove(copyOfPathToNode.size() - 1);
    MessageNode parent = getLastMessageInPath(copyOfPathToNode);
    parent.addChild(new MessageNode(newMessage, engineModelThatGeneratedTheResponse));
    Integer nodeInsertionIndex = parent.getContentNodes().size() - 1;
    copyOfPathToNode.add(nodeInsertionIndex);
    return copyOfPathToNode;
  }

  /**
   * Gets all the MessageNodes in the pathToEditedNode.
   * 
   * @param pathToNode The path to the edited node.
   * 
   * @return All the MessageNodes in the pathToEditedNode.
   */
  @JsonIgnore
  public List<MessageNode> getMessagesPath(List<Integer> pathToNode) {
    // A copy, so callers cannot alter the list built here.
    return new ArrayList<MessageNode>(getMessageNodesPath(pathToNode));
  }

  /**
   * Get the last node on the path to the node.
   * 
   * @param pathToNode The path to the node.
   * 
   * @return The last node on the path to the  node.
   */
  @JsonIgnore
  public MessageNode getLastMessageInPath(List<Integer> pathToNode) {
    // An empty path denotes the root, which has no message of its own.
    if (pathToNode.isEmpty()) {
      return rootNode;
    } 
    // Every index must exist at its level; otherwise get throws IndexOutOfBoundsException.
    return Iterables.getLast(getMessageNodesPath(pathToNode));
  }

  /**
   * Gets all the MessageNodes in the pathToEditedNode.
   * 
   * @param pathToNode The path to the edited node.
   * @return All the MessageNodes in the pathToEditedNode.
   */
  @JsonIgnore
  private List<MessageNode> getMessageNodesPath(List<Integer> pathToNode) {
    // The root itself is not included, so the list holds one node per index in the path.
    List<MessageNode> messages = new ArrayList<>();
    MessageNode editedNode = rootNode;
    for (Integer i : pathToNode) {
      editedNode = editedNode.getContentNodes().get(i);
      messages.add(editedNode);
    }
    return messages;
  }

  
  /**
   * @return the conversationId
   */
  public long getConversationId() {
    return conversationId;
  }
  
  /**
   * Finds the newest conversation that starts with the given path,
   * following the last child of each node after it.
   * 
   * @param startPath The path to the known node.
   * 
   * @return The found conversation.
   */
  @JsonIgnore
  public MessageTreeConversation findNewestConversation(List<Integer> startPath) {

    List<MessageNode> messages = new ArrayList<>();
    // Copied so the caller's startPath is not extended.
    List<Integer> messagesIndexPath = new ArrayList<>(startPath);
    MessageNode editedNode = rootNode;
    for (Integer i : messagesIndexPath) {
      editedNode = editedNode.getContentNodes().get(i);
      messages.add(editedNode);
    }
    // Following the last child picks the most recently added branch, since children are only
    // appended.
    exploreNewestPath(editedNode, messages, messagesIndexPath);
    
    return new MessageTreeConversation(messages, messagesIndexPath);
  }

  /**
   * Explore the path to the last selected nodes.
   * 
   * @param editedNode The edited node.
   * @param nodes All the nodes found until now to edit.
   * @param updatedIndex The path to the edited node.
   */
  @JsonIgnore
  private void exploreNewestPath(MessageNode editedNode,  List<MessageNode> nodes, List<Integer> updatedIndex) {
    if (editedNode != null) {
      List<MessageNode> contentNodes = editedNode.getContentNodes();
      if (!contentNodes.isEmpty()) {
        // Example: with 3 children, index 2 is taken and appended to the path.
        int position = contentNodes.size() - 1;
        MessageNode rightMost = contentNodes.get(position);
        nodes.add(rightMost);
        updatedIndex.add(position);
        exploreNewestPath(rightMost, nodes, updatedIndex);  
      }    
    }
  }
  
  /**
   * Checks if the given path exists in the message tree.
   * 
   * @param path The path.
   * 
   * @return true if the path exists, false otherwise.
   */
  public boolean isConversationAvailableFor(List<Integer> path) {
    // Checks the size before descending, so an index past the end gives false instead of the
    // exception that getLastMessageInPath would raise.
    MessageNode editedNode = rootNode;
    for (Integer i : path) {
      List<MessageNode> contentNodes = editedNode.getContentNodes();
      if (i < contentNodes.size()) {
        editedNode = contentNodes.get(i);
      } else {
        return false;
      }  
    }
    return true;
  }
  
  /**
   * Get the maximum index among the siblings of the last node on the path.
   * 
   * @param messagesIndexPath The path to the edited node.
   * @return The max Index.
   */
  public int getMaxLevelIndex(List<Integer> messagesIndexPath) {
    // Returns -1 for an empty path. Example: [0, 1] where root child 0 has 3 children gives 2.
    List<MessageNode> lastLevelNodes = new ArrayList<>(0);
    
    MessageNode editedNode = rootNode;
    for (Integer i : messagesIndexPath) {
      lastLevelNodes = editedNode.getContentNodes();
      editedNode = lastLevelNodes.get(i);
    }
    
    return lastLevelNodes.size() - 1;
  }
  
  /**
   * Adds a validation error node to the conversation tree.
   * 
   * @param pathToNode The path to the node where the validation error node should be added.
   * @param validationErrorNode The validation error node to add.
   * 
   * @return The path to the added validation error node.
   */
  public List<Integer> addValidationErrorNode(List<Integer> pathToNode, ValidationErrorMessageNode validationErrorNode) {
    MessageNode parent = getLastMessageInPath(pathToNode);
    parent.addChild(validationErrorNode);
    // Unlike addMessage, this leaves the caller's path unchanged and returns a new one.
    List<Integer> newPath = new ArrayList<>(pathToNode);
    newPath.add(parent.getContentNodes().size() - 1);
    return newPath;
  }
  
  /**
   * Adds a correction node to the conversation tree.
   * 
   * @param pathToNode The path to the node where the correction node should be added.
   * @param correctionNode The correction node to add.
   * 
   * @return The path to the added correction node.
   */
  public List<Integer> addCorrectionNode(List<Integer> pathToNode, CorrectionMessageNode correctionNode) {
    MessageNode parent = getLastMessageInPath(pathToNode);
    parent.addChild(correctionNode);
    // Leaves the caller's path unchanged and returns a new one, as addValidationErrorNode does.
    List<Integer> newPath = new ArrayList<>(pathToNode);
    newPath.add(parent.getContentNodes().size() - 1);
    return newPath;
  }
}
