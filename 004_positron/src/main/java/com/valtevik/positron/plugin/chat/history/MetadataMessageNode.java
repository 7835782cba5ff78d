package com.valtevik.positron.plugin.chat.history;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A node of the message tree that holds metadata about the conversation. No panel shows it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MetadataMessageNode extends MessageNode {
}
