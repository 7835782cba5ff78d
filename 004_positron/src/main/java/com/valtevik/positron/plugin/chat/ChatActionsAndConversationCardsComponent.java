package com.valtevik.positron.plugin.chat;

import com.google.common.annotations.VisibleForTesting;
import com.valtevik.positron.actions.AIActionsUtil;
import com.valtevik.positron.actions.ConfigDialogFloatingWindowUpdater;
import com.valtevik.positron.core.actions.types.PositronAIActionBase;
import com.valtevik.positron.plugin.completion.CompletionActionsManager;
import com.valtevik.positron.plugin.ui.PositronCardLayout;
import com.valtevik.positron.plugin.ui.PositronScrollPane;
import com.valtevik.positron.plugin.ui.SectionPane;
import com.valtevik.positron.plugin.ui.ThemeColorProvider;
import ro.sync.basic.util.PlatformDetector;
import com.valtevik.positron.plugin.util.UIUtil;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.plaf.BorderUIResource;

import ro.sync.exml.workspace.api.standalone.ui.Button;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;

/**
 * Component displayed in the Chat tab that contains all the action buttons.
 */
public class ChatActionsAndConversationCardsComponent extends JPanel {

  private static final long serialVersionUID = 1L;
  // Layout used to toggle between the actions panel and the conversation panel.
  private final PositronCardLayout cardPanelLayout = new PositronCardLayout();
  private static final String AI_ACTIONS_PANEL_ID = "aiActionsPanelID";
  /**
   * Card key for the conversation panel, used by add and by showConversationPanel; it only has to
   * differ from AI_ACTIONS_PANEL_ID.
   */
  private static final String CONVERSATION_PANEL_ID = "connectionInfoPanelID";
  /**
   * Starting values only; both are recomputed on resize and on each rebuild of the buttons.
   */
  private int numOfColsOfButtons = 2;
  private int maxButtonPreferredWidth = 100;
  private static final int MIN_NUMBER_OF_COLUMNS = 1;
  private static final int SPACING_BETWEEN_BUTTONS = PlatformDetector.isMacOS() ? 0 : 3;
  private static final int LEFT_RIGHT_MARGIN = PlatformDetector.isMacOS() ? 0 : 3;
  private Insets buttonMargin;
  /**
   * Notified when the conversation panel is shown or hidden.
   */
  private ChatPanelMessagesVisibilityListener chatPanelMessagesVisibilityListener;

  /**
   * The container component of the buttons panel.
   */
  private final JPanel internalPanelThatHoldsTheActionButtons = new JPanel(new GridBagLayout());
  /**
   * Scroll pane in which the main component of the action panel, the internal
   * panel with all the buttons, will be added as its view.
   */
  private final PositronScrollPane buttonsPanel;
  
  private CompletionActionsManager completionActionsManager;

  /**
   * Constructor.
   * 
   * @param conversationPanel         Conversation panel.
   * @param completionActionsManager  Completion Actions Manager
   */
  public ChatActionsAndConversationCardsComponent(
      JPanel conversationPanel,
      CompletionActionsManager completionActionsManager) {
    this.completionActionsManager = completionActionsManager;
    // The margin comes from a temporary button so the top and bottom margins follow the look and
    // feel; only left and right are overridden.
    Insets margin = new Button("Aux").getMargin();
    margin.left = LEFT_RIGHT_MARGIN;
    margin.right = LEFT_RIGHT_MARGIN;
    buttonMargin = margin;
    
    setLayout(cardPanelLayout);

    buttonsPanel = new PositronScrollPane(internalPanelThatHoldsTheActionButtons);
    buttonsPanel.setBorder(new BorderUIResource.MatteBorderUIResource(0, 0, 1, 0,
        ThemeColorProvider.getInstance().getViewTabsBorderColor()));

    add(buttonsPanel.getScrollPane(), AI_ACTIONS_PANEL_ID);
    add(conversationPanel, CONVERSATION_PANEL_ID);
    showActionsPanel();

    final JScrollPane scrollPane = buttonsPanel.getScrollPane();
    scrollPane.addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        // This guard keeps the divisor positive. On macOS the spacing is 0, so a zero width would
        // otherwise divide by zero.
        if (maxButtonPreferredWidth > 0) {
          int width = scrollPane.getWidth();
          // When the scroll bar is visible we need to take into account it's size.
          JScrollBar verticalScrollBar = scrollPane.getVerticalScrollBar();
          if (verticalScrollBar != null && verticalScrollBar.isVisible()) {
            width -= verticalScrollBar.getSize().width;
          }
          
          // For example, a width of 330 with buttons 100 wide and 3 spacing gives 330 / 106 = 3
          // columns. A pane narrower than one button still gets 1 column.
          int newCols = Math.max(MIN_NUMBER_OF_COLUMNS, 
              width / (maxButtonPreferredWidth + 2 * SPACING_BETWEEN_BUTTONS));
          // The buttons are rebuilt only when the column count changes, not on every resize event.
          if (newCols != numOfColsOfButtons) {
            numOfColsOfButtons = newCols;
            ChatActionsAndConversationCardsComponent.this.updateButtons();
          }
        }
      }
    });
  }

  /**
   * Updates the list of buttons in the actions panel on the EDT thread.
   */
  public void updateButtons() {
    UIUtil.runNowOrLaterOnAWT(this::updateButtonsInternal);
  }

  /**
   * Update the buttons panel.
   */
  private void updateButtonsInternal() {
    // Clear the panel.
    this.internalPanelThatHoldsTheActionButtons.removeAll();
    GridBagConstraints gbc = new GridBagConstraints();

    // Retrieve the actions from the completion actions manager.
    List<PositronAIActionBase> completionActions = this.completionActionsManager.getCompletionActions();
    Map<String, List<PositronAIActionBase>> groupedActions = AIActionsUtil.groupActionByCategory(completionActions);

    // This must be computed before createPanelWithButtons, which forces every button and filler to
    // this width. The resize listener also reads it.
    this.maxButtonPreferredWidth = UIUtil.calculateMaxButtonPreferredWidth(completionActions, buttonMargin);

    // Add the buttons to the panel.
    if (!groupedActions.isEmpty()) {
      Iterator<String> categoryIterator = groupedActions.keySet().iterator();
      gbc.weightx = 1;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      // Make sure the first add is done for the first row in the panel.
      gbc.gridy = -1;

      while (categoryIterator.hasNext()) {
        final String category = categoryIterator.next();
        gbc.gridy ++;
        // Add a new category label and its panel
        this.internalPanelThatHoldsTheActionButtons.add(new SectionPane(category, false), gbc);
        gbc.gridy ++;
        List<PositronAIActionBase> actionsList = groupedActions.get(category);
        this.internalPanelThatHoldsTheActionButtons.add(createPanelWithButtons(actionsList), gbc);
      }
    }

    // Add a fill panel.
    gbc.gridy++;
    // The filler takes all extra height (weighty 1), which keeps the sections packed at the top.
    // Its insets are reset so it adds no spacing.
    gbc.gridx = 0;
    gbc.weighty = 1;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.insets = UIUtil.getNoInsets();
    JPanel filler = new JPanel();
    this.internalPanelThatHoldsTheActionButtons.add(filler, gbc);    
    this.internalPanelThatHoldsTheActionButtons.revalidate();
    this.internalPanelThatHoldsTheActionButtons.repaint();
  }
  
  /**
   * Shows the available actions panel.
   */
  void showActionsPanel() {
    cardPanelLayout.show(this, AI_ACTIONS_PANEL_ID);
    if (chatPanelMessagesVisibilityListener != null) {
      chatPanelMessagesVisibilityListener.messagesVisibilityChanged(false);
    }
  }

  /**
   * Shows the conversation panel.
   */
  void showConversationPanel() {
    cardPanelLayout.show(this, CONVERSATION_PANEL_ID);
    if (chatPanelMessagesVisibilityListener != null) {
      chatPanelMessagesVisibilityListener.messagesVisibilityChanged(true);
    }
  }

  /**
   * @param listener Notified when the conversation panel is shown or hidden.
   */
  void setChatPanelMessagesVisibilityListener(ChatPanelMessagesVisibilityListener listener) {
    this.chatPanelMessagesVisibilityListener = listener;
  }

  /**
   * Creates a panel with the buttons.
   * 
   * @param actionsList The list of actions that will be represented as buttons in
   *                    the panel.
   * 
   * @return JPanel with the buttons.
   */
  private JPanel createPanelWithButtons(List<PositronAIActionBase> actionsList) {
    JPanel panel = new JPanel(new GridBagLayout());
    int size = actionsList.size();
    int actionIndex = 0;
    int row = 0;
    int column = 0;
    
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.insets = UIUtil.getSpacingInsetsNoTop();
    constraints.weightx = 1.0;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.fill = GridBagConstraints.HORIZONTAL;

    // The row bound rounds up. With 5 actions in 2 columns it allows 3 rows. With 4 actions, the
    // actionIndex check ends the loop after 2 rows.
    for (; row < (size / numOfColsOfButtons + 1) && actionIndex < size; row++) {
      column = 0;
      // On macOS each row gets a fresh zero Insets. Elsewhere the spacing insets get the button
      // spacing on the left and right.
      constraints.insets = PlatformDetector.isMacOS() ? new Insets(0, 0, 0, 0)
          : UIUtil.getSpacingInsetsNoTop();
      if (!PlatformDetector.isMacOS()) {
        constraints.insets.left = SPACING_BETWEEN_BUTTONS;
        constraints.insets.right = SPACING_BETWEEN_BUTTONS;
      }
      
      for (; column < numOfColsOfButtons && actionIndex < size; column++, actionIndex++) {
        constraints.gridx = column;
        constraints.gridy = row;
        PositronAIActionBase action = actionsList.get(actionIndex);
        AbstractButton button = OxygenUIComponentsFactory.createButton(action);
        // Clicks that repeat within 500 ms of the last one are ignored, so a double click fires
        // the action only once.
        button.setMultiClickThreshhold(500);
        button.setMargin(this.buttonMargin);
        // Center the button text.
        button.setHorizontalAlignment(SwingConstants.CENTER);
        // Update the button preferred width to make all of the buttons the same size.
        Dimension preferredSize = button.getPreferredSize();
        // Only the width is forced, and the height stays as computed, so all buttons share the
        // widest button's width.
        preferredSize.width = this.maxButtonPreferredWidth;
        button.setPreferredSize(preferredSize);
        // Attach a configuration dialog floating window updater to the button.
        new ConfigDialogFloatingWindowUpdater(button, this);
        panel.add(button, constraints);
      }
      
      // Create filling panels fot the rest of the line.
      for (; column < numOfColsOfButtons; column++) {
        // gridx continues after the last button's column. The fillers occupy the empty cells of a
        // short last row, so its buttons keep the same width as the full rows above.
        constraints.gridx++;
        JPanel filler = new JPanel();
        // Update the button preferred width to match the other buttons on the row
        Dimension preferredSize = filler.getPreferredSize();
        preferredSize.width = this.maxButtonPreferredWidth;
        filler.setPreferredSize(preferredSize);
        panel.add(filler, constraints);
      }
    }

    return panel;
  }

  /**
   * @return The scroll pane of the actions panel.
   */
  @VisibleForTesting
  JScrollPane getActionsPanel() {
    return buttonsPanel.getScrollPane();
  }
  
}
