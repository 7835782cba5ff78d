package com.valtevik.positron.plugin.chat;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.plugin.completion.CompletionActionsManager;
import com.valtevik.positron.plugin.util.IconsLoader;
import com.valtevik.positron.utilities.json.AIActionDetails;

import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;

/**
 * The "New chat" button and the button that switches between the chat modes. A chat mode is a
 * chat pseudo action; the chosen one is stored in the option read when a chat starts.
 */
public class ChatModesContainer {

  /**
   * The option that holds the action of the chat mode.
   */
  private static final String CHAT_MODE_OPTION = "oxygen.positron.plugin.chat.mode.action.id";
  /**
   * The default chat action.
   */
  private static final String DEFAULT_CHAT_ACTION = "pseudoaction.chat.message";

  private final StandalonePluginWorkspace pluginWorkspace;
  private final CompletionActionsManager actionsManager;
  private final Runnable newChat;
  private final AbstractButton chatStartButton;
  private final JButton chatModesSwitchButton = new JButton();

  /**
   * Constructor.
   * 
   * @param pluginWorkspace The workspace, which stores the chosen mode.
   * @param actionsManager Gives the chat pseudo actions.
   * @param newChat Starts a new chat.
   */
  public ChatModesContainer(StandalonePluginWorkspace pluginWorkspace, CompletionActionsManager actionsManager, Runnable newChat) {
    this.pluginWorkspace = pluginWorkspace;
    this.actionsManager = actionsManager;
    this.newChat = newChat;
    AbstractAction newChatAction = new AbstractAction(Translator.getInstance().getTranslation("New_chat"),
        IconsLoader.loadIcon(IconsLoader.NEW_CHAT)) {
      @Override
      public void actionPerformed(ActionEvent e) {
        newChat.run();
      }
    };
    newChatAction.putValue(AbstractAction.SHORT_DESCRIPTION, newChatAction.getValue(AbstractAction.NAME));
    chatStartButton = OxygenUIComponentsFactory.createToolbarButton(newChatAction, false);
    chatModesSwitchButton.addActionListener(e -> showModesMenu());
    actionsReloaded();
  }

  /**
   * @return The chat modes: the chat pseudo actions.
   */
  private List<AIActionDetails> getChatModes() {
    return actionsManager.getPseudoActions().stream()
        .map(action -> action.getActionDetails())
        .filter(details -> details.getId() != null && details.getId().startsWith("pseudoaction.chat"))
        .collect(Collectors.toList());
  }

  /**
   * @return The action ID of the current chat mode.
   */
  private String getCurrentModeId() {
    return pluginWorkspace.getOptionsStorage().getOption(CHAT_MODE_OPTION, DEFAULT_CHAT_ACTION);
  }

  private void showModesMenu() {
    JPopupMenu menu = new JPopupMenu();
    String currentModeId = getCurrentModeId();
    for (AIActionDetails mode : getChatModes()) {
      JRadioButtonMenuItem item = new JRadioButtonMenuItem(mode.getShortDescription(), mode.getId().equals(currentModeId));
      item.setToolTipText(mode.getDescription());
      item.addActionListener(e -> {
        pluginWorkspace.getOptionsStorage().setOption(CHAT_MODE_OPTION, mode.getId());
        actionsReloaded();
        newChat.run();
      });
      menu.add(item);
    }
    menu.show(chatModesSwitchButton, 0, chatModesSwitchButton.getHeight());
  }

  public AbstractButton getChatStartButton() {
    return chatStartButton;
  }

  public AbstractButton getChatModesSwitchButton() {
    return chatModesSwitchButton;
  }

  /**
   * @param enabled <code>true</code> to enable the buttons.
   */
  public void setChatButtonsEnabled(boolean enabled) {
    chatStartButton.setEnabled(enabled);
    chatModesSwitchButton.setEnabled(enabled);
  }

  /**
   * Show the current mode and offer the switch only when there is more than one mode.
   */
  public void actionsReloaded() {
    List<AIActionDetails> modes = getChatModes();
    String currentModeId = getCurrentModeId();
    modes.stream().filter(mode -> mode.getId().equals(currentModeId)).findFirst()
        .ifPresent(mode -> chatModesSwitchButton.setText(mode.getShortDescription()));
    chatModesSwitchButton.setVisible(modes.size() > 1);
  }
}
