package com.valtevik.positron.plugin.chat.history;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Iterables;
import com.valtevik.positron.utilities.json.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A tree of chat messages. A path is a list of child indexes from the root, and an empty path
 * means the root itself.
 */
@JsonIgnoreProperties(ignoreUnknown = true, allowGetters = false, allowSetters = false)
public class MessageTreeModel {

    @JsonProperty("conversationId")
    private long conversationId;

    @JsonProperty("root")
    private MessageNode rootNode;

    public MessageTreeModel() {
        // The root holds a null message. getMessageNodesPath never puts the root in its result, so
        // the null message is never returned as part of a path.
        rootNode = new MessageNode(null);
        // The creation time in milliseconds is the id, so two models created in the same
        // millisecond share an id.
        conversationId = System.currentTimeMillis();
    }

    /**
     * Mutates the caller's path by appending the new node's index, so the list must be modifiable.
     * After the call it points at the new message.
     */
    public void addMessage(Message msg, List<Integer> pathToNode) {
        MessageNode newNode = new MessageNode(msg);
        MessageNode parent = getLastMessageInPath(pathToNode);
        parent.addChild(newNode);

        // Index of the child just added, as the last sibling. A parent that had 2 children gets
        // index 2.
        pathToNode.add(parent.getContentNodes().size() - 1);
    }

    /**
     * Edits a message at a given path in the conversation.
     * 
     * WARNING: Edited message creates a new branch in the conversation tree.
     * 
     * @param pathToNode The path to the edited message in the conversation.
     * @param newMessage The new message.
     * @return The new path to the edited message, which should replace the previous path.
     */
    public List<Integer> editNode(List<Integer> pathToNode, Message newMessage) {
        // Start with copy of the previous path.
        ArrayList<Integer> copyOfPathToNode = new ArrayList<>(pathToNode);
        
        // Get the last index of the path and remove it
        int pos = copyOfPathToNode.size() - 1;
        // An empty path makes this remove(-1), which throws, so the root cannot be edited.
        copyOfPathToNode.remove(pos);
        
        // Find the parent of the last node to add a child
        MessageNode parent = getLastMessageInPath(copyOfPathToNode);
        // The old node stays in place as a sibling, so the earlier branch is kept.
        parent.addChild(new MessageNode(newMessage));
        // The new node is the last one in the siblings list.
        Integer nodeInsertionIndex = parent.getContentNodes().size() - 1;
        
        // Construct the new path to the edited message
        copyOfPathToNode.add(nodeInsertionIndex);
        // The caller's path is left unchanged. The result differs from it only in the last index.
        return copyOfPathToNode;
    }

    @JsonIgnore
    public List<Message> getMessagesPath(List<Integer> pathToNode) {
        return getMessageNodesPath(pathToNode).stream().map(MessageNode::getMessage).collect(Collectors.toList());
    }

    @JsonIgnore
    private MessageNode getLastMessageInPath(List<Integer> pathToNode) {
        if(pathToNode.isEmpty()) {
            return rootNode;
        }
        
        return Iterables.getLast(getMessageNodesPath(pathToNode));
    }

    @JsonIgnore
    private List<MessageNode> getMessageNodesPath(List<Integer> pathToNode) {
        List<MessageNode> messages = new ArrayList<>();
        MessageNode editedNode = rootNode;
        for (Integer i : pathToNode) {
            // Throws IndexOutOfBoundsException if any index in the path has no matching child.
            editedNode = editedNode.getContentNodes().get(i);
            messages.add(editedNode);
        }
        return messages;
    }

    public long getConversationId() {
        return conversationId;
    }
    
}
