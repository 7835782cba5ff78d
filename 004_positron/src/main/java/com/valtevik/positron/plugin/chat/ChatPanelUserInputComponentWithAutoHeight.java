package com.valtevik.positron.plugin.chat;

import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import com.valtevik.positron.plugin.UndoRedoSupportInstaller;
import com.valtevik.positron.plugin.util.UIUtil;

/**
 * The chat input area. Enter submits, Shift+Enter starts a new line, Ctrl+Space opens the
 * action search. The input grows with its text by changing the proportions of the chat split panel.
 */
public class ChatPanelUserInputComponentWithAutoHeight implements UserInputTextHandler {

  /**
   * The smallest proportion of the conversation, so the input never takes the whole panel.
   */
  private static final double MIN_TOP_PROPORTION = 0.4;

  private final JTextArea textArea;
  private final JScrollPane scrollPane;
  private final ChatSplitPanelProportionsUpdater proportionsUpdater;
  private String placeholder = "";
  private Action submitAction;

  /**
   * Constructor.
   * 
   * @param onCtrlSpace Runs when Ctrl+Space is pressed.
   * @param proportionsUpdater Changes the proportions of the chat split panel.
   */
  public ChatPanelUserInputComponentWithAutoHeight(Runnable onCtrlSpace, ChatSplitPanelProportionsUpdater proportionsUpdater) {
    this.proportionsUpdater = proportionsUpdater;
    textArea = new JTextArea(2, 20) {
      @Override
      public void paint(Graphics g) {
        super.paint(g);
        if (isEnabled() && !isFocusOwner() && getText().isEmpty()) {
          UIUtil.drawMultiLinePlaceholder(this, g, placeholder);
        }
      }
    };
    textArea.setLineWrap(true);
    textArea.setWrapStyleWord(true);
    UndoRedoSupportInstaller.install(textArea);
    textArea.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_DOWN_MASK), "quickFind");
    textArea.getActionMap().put("quickFind", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        onCtrlSpace.run();
      }
    });
    textArea.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK), "newLine");
    textArea.getActionMap().put("newLine", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        textArea.replaceSelection("\n");
      }
    });
    scrollPane = new JScrollPane(textArea);
    onTextUpdate(() -> SwingUtilities.invokeLater(this::updateHeight));
  }

  /**
   * Changes the split proportions so the input shows all its lines, within the allowed range.
   */
  private void updateHeight() {
    int available = proportionsUpdater.getHeightOfResizableComponents();
    if (available > 0) {
      int lineHeight = textArea.getFontMetrics(textArea.getFont()).getHeight();
      int needed = Math.max(2 * lineHeight, textArea.getPreferredSize().height) + scrollPane.getInsets().top + scrollPane.getInsets().bottom;
      double top = Math.max(MIN_TOP_PROPORTION,
          Math.min(ChatSplitPanel.INITIAL_PROPORTION_OF_TOP_PANEL, 1 - (double) needed / available));
      double[] proportions = proportionsUpdater.getProportions();
      if (proportions == null || proportions.length == 0
          || Math.abs(proportions[0] - top) >= proportionsUpdater.getUpdateStep()) {
        proportionsUpdater.setProportions(new double[] {top});
      }
    }
  }

  /**
   * @return The scroll pane that holds the input area.
   */
  public JScrollPane getScrollPane() {
    return scrollPane;
  }

  /**
   * Enter runs the given action when it is enabled.
   * 
   * @param action The submit action.
   */
  public void registerSubmitAction(Action action) {
    this.submitAction = action;
    KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
    action.putValue(Action.ACCELERATOR_KEY, enter);
    textArea.getInputMap(JComponent.WHEN_FOCUSED).put(enter, "submit");
    textArea.getActionMap().put("submit", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        submit();
      }
    });
  }

  @Override
  public void submit() {
    if (submitAction != null && submitAction.isEnabled()) {
      submitAction.actionPerformed(new ActionEvent(textArea, ActionEvent.ACTION_PERFORMED, "submit"));
    }
  }

  @Override
  public void onTextUpdate(Runnable listener) {
    textArea.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void removeUpdate(DocumentEvent e) {
        listener.run();
      }

      @Override
      public void insertUpdate(DocumentEvent e) {
        listener.run();
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        listener.run();
      }
    });
  }

  @Override
  public String getText() {
    return textArea.getText();
  }

  @Override
  public void setText(String text) {
    textArea.setText(text);
  }

  @Override
  public void insertTextAtCurrentPosition(String text) {
    textArea.replaceSelection(text);
  }

  /**
   * @param placeholder Shown while the input is empty and not focused.
   */
  public void setPlaceholder(String placeholder) {
    this.placeholder = placeholder;
    textArea.repaint();
  }

  /**
   * @param enable <code>true</code> to let the user type.
   */
  public void setEnableUserArea(boolean enable) {
    textArea.setEnabled(enable);
  }

  /**
   * @return <code>true</code> when the user can type.
   */
  public boolean canUserType() {
    return textArea.isEnabled() && textArea.isEditable();
  }

  /**
   * Move the focus to the input area.
   */
  public void focusNow() {
    textArea.requestFocusInWindow();
  }
}
