package com.valtevik.positron.plugin.chat;

import com.valtevik.positron.plugin.util.IconsLoader;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Represents a message from the AI assistant that has no content for now because the answer was not yet received.
 * 
 * It shows the role label and an animated progress icon above an empty text area.
 */
public class EmptyAIPositronAssistantMessagePanel extends JPanel {
  /**
   * A label that has an animated icon suggesting a progress.
   */
  private JLabel progressLabel;
  
  /**
   * Text area containing the message content.
   */
  private JTextArea messageTextArea;

  /**
   * Constructor.
   */
  public EmptyAIPositronAssistantMessagePanel() {
    // Two columns: the role label and a stretching progress label on the first row, and the text
    // area spanning both columns below.
    setLayout(new GridBagLayout());

    // No background color.
    setOpaque(false);

    JLabel roleLabel = new JLabel("AI Positron");
    roleLabel.setFont(roleLabel.getFont().deriveFont(Font.BOLD));
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(0, 5, 0, 5);
    add(roleLabel, gbc);
    
    progressLabel = new JLabel();
    progressLabel.setIcon(IconsLoader.loadAnimatedIcon("/images/AnimatedDots1-2-3.gif"));
    gbc.gridx ++;
    gbc.weightx = 1.0;
    // GridBagLayout copies the constraints, including the insets, when a component is added.
    // Changing these fields therefore does not affect the role label.
    gbc.insets.left = 2;
    gbc.insets.top = 2;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    add(progressLabel, gbc);
    
    messageTextArea = new JTextArea();
    messageTextArea.setText("");
    messageTextArea.setEditable(false);
    messageTextArea.setLineWrap(true);
    messageTextArea.setWrapStyleWord(true);
    gbc.gridx = 0;
    gbc.gridy ++;
    gbc.insets = new Insets(0, 5, 0, 5);
    // fill and weightx carry over from the progress label, so the text area also stretches
    // horizontally.
    gbc.gridwidth = 2; 
    add(messageTextArea, gbc);
  }
  
  /**
   * @return The text area containing the message content.
   */
  public JTextArea getMessageTextArea() {
    return messageTextArea;
  }

  /**
   * Hides the progress indicator.
   */
  void hideAssitantProgress() {
    // Only the icon is hidden; the label keeps its cell in the layout.
    progressLabel.setVisible(false);
  }
}
