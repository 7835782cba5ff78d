package com.valtevik.positron.eclipse.chat;

import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.plugin.chat.ChatMessage;
import com.valtevik.positron.plugin.chat.MessageUpdater;

import java.util.Optional;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;

/**
 * Represents a Panel displaying an error message shown in the conversartion between the plugin and AI provider.
 */
public class ErrorMessagePanel extends MessagePanel {
  
  /**
   * The color for background of the text area used to display the error message.
   */
  private Color errorBGColor = new Color(getDisplay(), 255, 235, 238);
  
  
  /**
   * Constructor.
   *
   * @param parent          The parent where this widget is placed.
   * @param chatMessage     The message from which to extract information such as: content, role.
   * @param messageUpdater  Service used to update the contend of the message.
   */
  public ErrorMessagePanel(Composite parent, ChatMessage chatMessage, MessageUpdater messageUpdater) {
    super(parent, chatMessage, messageUpdater);
  }

  @Override
  public void dispose() {
    // Color holds a native resource, so it is released together with the panel and before the
    // parent dispose runs.
    errorBGColor.dispose();
    super.dispose();
  }
  
  @Override
  protected String getRoleLabel() {
    // The role label always reads as the translated "Error", whatever the message's role is.
    return Translator.getInstance().getTranslation("Error");
  }
  
  @Override
  protected Optional<Color> getBackgroundColor() {
    // Always present, so error messages always get the fixed RGB background defined above.
    return Optional.of(errorBGColor);
  }
}
