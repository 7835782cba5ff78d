/*
 * Tests the chat logic that the Eclipse chat panel uses: which messages reach the AI, how a reply
 * is dropped and regenerated, how streamed chunks are merged, and how the SWT message panels
 * behave. The model tests use a bare ChatModel and need no UI. The widget tests build controls on
 * the shell of one EclipseSession, which is created on first use and closed after all tests.
 */
package com.valtevik.positron.eclipse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtevik.positron.api.connector.dto.CompletionMessage;
import com.valtevik.positron.api.connector.dto.CompletionResponse;
import com.valtevik.positron.api.connector.dto.Message;
import com.valtevik.positron.api.connector.dto.MessageTextContent;
import com.valtevik.positron.api.connector.dto.RoleType;
import com.valtevik.positron.core.api.CompletionResponseUtil;
import com.valtevik.positron.core.interactions.NoOpenedDocumentDetailsProvider;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.eclipse.chat.ChatMessageNavigationWidget;
import com.valtevik.positron.eclipse.chat.CurrentMessagePanel;
import com.valtevik.positron.eclipse.chat.EditableMessagePanel;
import com.valtevik.positron.eclipse.utils.CompositeInsideScroll;
import com.valtevik.positron.plugin.chat.ChatMessage;
import com.valtevik.positron.plugin.chat.ChatMessageNavigationLevel;
import com.valtevik.positron.plugin.chat.ChatModel;
import com.valtevik.positron.plugin.chat.history.MessageNode;
import com.valtevik.positron.plugin.chat.history.MetadataMessageNode;
import com.valtevik.positron.plugin.chat.utils.ChatCommonUtil;
import com.valtevik.positron.plugin.chat.actions.importexport.ImportExportChatUtil;
import com.valtevik.positron.utilities.AIRequestUtil;
import com.valtevik.positron.utilities.json.AIActionDetails;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The chat logic the Eclipse chat panel runs through: what is sent to the AI and how a streamed reply is gathered.
 */
class EclipseChatTest {

  /**
   * A static temporary directory, shared by the one session across all tests.
   */
  @TempDir
  static Path dir;

  private static EclipseSession session;

  /**
   * @return The one Eclipse host of these tests, started on first use.
   */
  private static EclipseSession session() throws Exception {
    // Created lazily, so the tests that never touch SWT never start a session.
    if (session == null) {
      session = new EclipseSession(dir);
    }
    return session;
  }

  @AfterAll
  static void close() throws Exception {
    if (session != null) {
      session.close();
    }
  }

  /**
   * Describes a document by its location only; every other detail keeps the behaviour of
   * NoOpenedDocumentDetailsProvider.
   */
  private static NoOpenedDocumentDetailsProvider document(String location) {
    return new NoOpenedDocumentDetailsProvider() {
      @Override
      public String getEditorLocation() {
        return location;
      }
    };
  }

  private static ChatModel chat() {
    AIActionDetails action = new AIActionDetails();
    action.setId("pseudoaction.chat.message");
    // Each call gives a new chat with no action parameters, so the tests share no history.
    return new ChatModel(action, new HashMap<>());
  }

  private static String text(Message message) {
    // Assumes the first content part is text; any other kind throws ClassCastException.
    return ((MessageTextContent) message.getContent().get(0)).getText();
  }

  @Test
  void changedEditingContextIsToldToTheAIOnceAndKeptInTheSavedChat() throws Exception {
    ChatModel chat = chat();
    chat.initializeVolatileApplicationContextSnapshot(document("file:/a.xml"), null);
    // The same document as the snapshot adds no metadata.
    chat.addVolatileApplicationContextMetadataIfNeeded(document("file:/a.xml"), null);
    chat.addMessage(new Message(RoleType.USER, new MessageTextContent("hello")), null);
    // Switching to b.xml with a selection adds one metadata message. The identical call after it
    // adds nothing, so two messages are sent: hello and the context.
    chat.addVolatileApplicationContextMetadataIfNeeded(document("file:/b.xml"), "<p>x</p>");
    chat.addVolatileApplicationContextMetadataIfNeeded(document("file:/b.xml"), "<p>x</p>");

    List<Message> sent = ChatCommonUtil.extractMessageToSendToAI(chat.getAIConversationMessageNodes(), null);
    assertEquals(2, sent.size());
    assertEquals("hello", text(sent.get(0)));
    assertTrue(text(sent.get(1)).contains("file:/b.xml") && text(sent.get(1)).contains("<p>x</p>"));

    // The chat survives a JSON export and import with its context still stored as a
    // MetadataMessageNode at position 1.
    ChatModel reloaded = AIRequestUtil.defaultObjectMapper().readValue(ImportExportChatUtil.serializeChatModelAsJSON(chat), ChatModel.class);
    assertInstanceOf(MetadataMessageNode.class, reloaded.getAIConversationMessageNodes().get(1));
  }

  @Test
  void regeneratingDropsTheReplyAndImposesTheOtherModelOnACopy() {
    ChatModel chat = chat();
    chat.addMessage(new Message(RoleType.USER, new MessageTextContent("question")), null);
    chat.addMessage(new Message(RoleType.ASSISTANT, new MessageTextContent("answer")), "model-a");
    List<Integer> replyPath = chat.getMessagesIndexPath();

    List<MessageNode> nodes = chat.getAIConversationMessageNodes(replyPath);
    // Removes the assistant reply from the node list in place, leaving only the question to be
    // sent again.
    ChatCommonUtil.removeLastAssistantMessage(replyPath, nodes, chat);
    assertEquals(1, nodes.size());
    assertEquals("question", text(nodes.get(0).getMessage()));

    Map<String, String> params = Map.of("k", "v");
    // The parameters are returned unchanged unless a model is given and the flag is true. Only
    // then is a new map built, with imposed.engine.model added to it.
    assertSame(params, ChatCommonUtil.createActionParamsForRegeneration(null, true, params));
    assertSame(params, ChatCommonUtil.createActionParamsForRegeneration("model-b", false, params));
    assertEquals(Map.of("k", "v", "imposed.engine.model", "model-b"),
        ChatCommonUtil.createActionParamsForRegeneration("model-b", true, params));
  }

  @Test
  void streamedChunksAreGatheredInTheFirstChoice() {
    CompletionResponse response = new CompletionResponse();
    CompletionMessage message = CompletionResponseUtil.getOrInitFirstChoiceMessage(response);
    CompletionResponseUtil.appendCompletionText(message, "Hel");
    // Asking again returns the same first-choice message, so the text grows from Hel to Hello.
    CompletionResponseUtil.appendCompletionText(CompletionResponseUtil.getOrInitFirstChoiceMessage(response), "lo");
    CompletionMessage chunk = new CompletionMessage();
    chunk.setReasoning("think");
    CompletionResponseUtil.mergeReasoningInCompletionMessageChunk(message, chunk);
    // Merging the same reasoning chunk twice appends it twice, with no check for repeats.
    CompletionResponseUtil.mergeReasoningInCompletionMessageChunk(message, chunk);

    assertEquals("Hello", CompletionResponseUtil.getCompletion(response));
    assertEquals("thinkthink", message.getReasoning());
  }

  @Test
  void messagesDisposedWithTheirConversationFreeTheImagesTheyMade() throws Exception {
    Composite conversation = new Composite(session().shell, SWT.NONE);
    new EditableMessagePanel(conversation, new ChatMessage(new Message(RoleType.USER, new MessageTextContent("hello"))), null);
    new CurrentMessagePanel(conversation, Optional.empty());
    List<Image> images = new ArrayList<>();
    EclipseSession.find(conversation, Label.class, l -> l.getImage() != null).forEach(l -> images.add(l.getImage()));
    toolItems(conversation).forEach(item -> images.add(item.getImage()));

    conversation.dispose();
    // Seven images come from the labels and tool items of the two panels, and every one is
    // disposed together with the conversation.
    assertEquals(7, images.size());
    assertTrue(images.stream().allMatch(Image::isDisposed));
  }

  @Test
  void navigationShowsEachVersionMovedToWhileTheButtonsStayEnabled() throws Exception {
    ChatMessageNavigationWidget navigation = new ChatMessageNavigationWidget(session().shell, () -> null);
    navigation.updateUiForLevels(new ChatMessageNavigationLevel(1, 2), true);
    // Moving from version 1 of 2 to version 2 of 2 shows only the latest label. Previous stays
    // enabled, and next is disabled at the last version.
    navigation.updateUiForLevels(new ChatMessageNavigationLevel(2, 2), true);

    assertEquals(List.of("2 / 2"), EclipseSession.find(navigation, Label.class, l -> true).stream().map(Label::getText).toList());
    assertEquals(List.of(true, false), toolItems(navigation).stream().map(ToolItem::getEnabled).toList());
  }

  @Test
  void editingAnotherMessageAfterCancellingOneThatClosedTheFirstEditOpensIt() throws Exception {
    ScrolledComposite scroll = new ScrolledComposite(session().shell, SWT.V_SCROLL);
    Composite conversation = new CompositeInsideScroll(scroll, SWT.NONE);
    EditableMessagePanel first = new EditableMessagePanel(conversation, new ChatMessage(new Message(RoleType.USER, new MessageTextContent("first"))), null);
    EditableMessagePanel second = new EditableMessagePanel(conversation, new ChatMessage(new Message(RoleType.USER, new MessageTextContent("second"))), null);
    click(first, Translator.getInstance().getTranslation("Edit"));
    click(second, Translator.getInstance().getTranslation("Edit"));
    // Cancelling the second edit, which had closed the first, must not keep the first from opening
    // again on the next click.
    EclipseSession.find(second, Button.class, b -> Translator.getInstance().getTranslation("Cancel").equals(b.getText()))
        .get(0).notifyListeners(SWT.Selection, new Event());
    click(first, Translator.getInstance().getTranslation("Edit"));

    assertTrue(first.isMessageBeingEdited() && !second.isMessageBeingEdited());
    // Disposing the scroll removes these panels from the shared shell before later tests use it.
    scroll.dispose();
  }

  private static void click(Composite message, String toolTip) {
    // Sends a selection event to every tool item with the matching tooltip.
    toolItems(message).stream().filter(item -> toolTip.equals(item.getToolTipText()))
        .forEach(item -> item.notifyListeners(SWT.Selection, new Event()));
  }

  /**
   * @return The items of the tool bars under a control, in the order they were created.
   */
  private static List<ToolItem> toolItems(Composite root) {
    List<ToolItem> items = new ArrayList<>();
    EclipseSession.find(root, ToolBar.class, t -> true).forEach(t -> items.addAll(List.of(t.getItems())));
    return items;
  }
}

