package com.valtevik.positron.plugin.chat;

import com.google.common.annotations.VisibleForTesting;
import com.valtevik.positron.api.connector.dto.Message;
import com.valtevik.positron.api.connector.dto.MessageTextContent;
import com.valtevik.positron.api.connector.dto.RoleType;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.util.TextUtils;
import com.valtevik.positron.plugin.ui.ThemeColorProvider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;

/**
 * Panel used to display a message.
 */
public class MessagePanel extends ChatMessageResponseWithActionsPanel {
  

  /**
   * Placeholder text area to render message content.
   */
  protected final JTextArea messageContentTextArea = MessageTextAreaCreator.createMessageTextArea();

  /**
   * Default message insets.
   */
  private static final Insets MESSAGE_INSETS = new Insets(5, 5, 0, 5);
  
  /**
   * The Chat message model object that will be represented as a Swing component in the chat view.
   */
  private ChatMessage chatMessage;
  
  /**
   * Message updater.
   */
  protected MessageUpdater messageUpdater;

  /**
   * Chat message menu.
   */
  private JPopupMenu chatMessageMenu;

  /**
   * Constructor.
   * 
   * @param chatMessage Chat message. 
   * @param updater     Message updater.
   */
  public MessagePanel(ChatMessage chatMessage, 
      MessageUpdater updater) {    
    this.chatMessage = chatMessage;
    this.messageUpdater = updater;
    
    initPanel();
  }
  
  /**
   * Initialize the panel.
   */
  private void initPanel() {
    
    setOpaque(false);
    
    JPanel mainPanel = new JPanel(new GridBagLayout());
    mainPanel.setOpaque(false);
    
    Message message = chatMessage.getMessage();
    
    JComponent topSubcomponent = getTopSubcomponent();
    
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = MESSAGE_INSETS;
    gbc.weightx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    mainPanel.add(topSubcomponent, gbc);
    
    messageContentTextArea.setBounds(0, 0, 200, 20);
    // Shows only the first content item, trimmed. The message needs at least one item, and the
    // first must be MessageTextContent, or this throws.
    messageContentTextArea.setText(((MessageTextContent) message.getContent().get(0)).getText().trim());
    // The menu is supplied lazily, so a menu set later through setAdditionalMenuActions is picked
    // up. Before that the supplier yields null.
    messageContentTextArea.addMouseListener(new EditMenuMouseListener(this.messageContentTextArea, () -> chatMessageMenu) {
      /**
       * Check if popup menu should be shown.
       */
      @Override
      protected boolean shouldShowMenu() {
        // No menu over empty text.
        return messageContentTextArea.getDocument().getLength() > 0;
      }
    });

    gbc.gridy++;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    JPanel messageContentTextAreaPanel = new JPanel(new GridBagLayout());
    GridBagConstraints mc = new GridBagConstraints();
    mc.fill = GridBagConstraints.HORIZONTAL;
    mc.weightx = 1;
    mc.anchor = GridBagConstraints.WEST;
    mc.insets = new Insets(5, 5, 5, 5);
    messageContentTextAreaPanel.add(messageContentTextArea, mc);

    mainPanel.add(messageContentTextAreaPanel, gbc);

    mainPanel.setOpaque(false);
    // A bordered background card is drawn only when the role label is hidden. With the default
    // showRoleLabel this is always the case.
    Optional<Color> backgroundColor = getBackgroundColor();
    if (backgroundColor.isPresent()) {
      Color bgColor = backgroundColor.get();
      messageContentTextArea.setOpaque(false);
      messageContentTextAreaPanel.setOpaque(true);
      messageContentTextAreaPanel.setBackground(bgColor);
      messageContentTextAreaPanel.setBorder(BorderFactory.createLineBorder(
          ThemeColorProvider.getInstance().getViewTabsBorderColor(), 1));
    }

    setLayout(new BorderLayout());
    add(mainPanel, BorderLayout.CENTER);
  }
  

  /**
   * Get the background color of the panel. When the role label is not shown, use the meCardBackgroundColor.
   * @return the background color of the panel.
   */
  protected Optional<Color> getBackgroundColor() {
    return showRoleLabel() ? Optional.empty() : Optional.of(ThemeColorProvider.getInstance().getMeCardBackgroundColor()); 
  }
  
  /**
   * Get the top subcomponent of the panel.
   * 
   * @return the top subcomponent of the panel.
   */
  protected JComponent getTopSubcomponent() {
    String labelText = getRoleLabel();
    
    JLabel roleLabel = new JLabel(labelText);
    roleLabel.setFont(roleLabel.getFont().deriveFont(Font.BOLD));
    roleLabel.setVisible(showRoleLabel());
    
    return roleLabel;
  }
  

  /**
   * @return the role label of the panel.
   */
  protected String getRoleLabel() {
    RoleType messageRole = chatMessage.getMessage().getRole();
    // Every role other than USER gets the same fixed, untranslated label.
    return messageRole == RoleType.USER ? Translator.getInstance().getTranslation("Me") : "AI Positron";
  }

  
  /**
   * @return the {@link JTextArea} that holds the message content of the panel.
   */
  @VisibleForTesting
  public JTextArea getMessageContentTextArea() {
    return messageContentTextArea;
  }
  
  /**
   * @return the message updated.
   */
  public MessageUpdater getMessageUpdater() {
    return messageUpdater;
  }
  
  @Override
  public void setAdditionalMenuActions(List<AbstractAction> actions) {
    this.chatMessageMenu = ChatUtil.createChatMessagePopup(messageContentTextArea, actions);
  }
  
  @Override
  public String getChatMessageContent() {
    String toReturn = null;
    // A non-blank selection wins; otherwise insertion content is extracted from the full text.
    toReturn = messageContentTextArea.getSelectedText();
    if (TextUtils.isNullOrBlank(toReturn)) {
      toReturn = TextUtils.extractInsertionContentFromResponse(messageContentTextArea.getText());
    }
    return toReturn;
  }
  
  /**
   * @return <code>true</code> if the role should be shown.
   */
  protected boolean showRoleLabel() {
    return false;
  }
  
  /**
   * Add a panel to the south of the panel.
   * 
   * @param panel the panel to be added.
   */
  public void addSouthPanel(JPanel panel) {
    // BorderLayout lays out only the last component added to SOUTH, so a second call takes the
    // place of the first.
    add(panel, BorderLayout.SOUTH);
  }
}
