package com.valtevik.positron.plugin.chat.quickfind;

import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.plugin.CompletionActionsProvider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Displays a dialog that shows the search field for the quick find.
 */
public class QuickSearchActionDialog extends JDialog{

  private static final Translator TRANSLATOR = Translator.getInstance();

  /**
   * Constructor.
   * @param userInputTextArea The textarea where the user is allowed to input prompts.
   * @param completionActionsProvider Completion actions provider used to get the suggestions for the autocompletion panel.
   */
  public QuickSearchActionDialog(Component userInputTextArea, CompletionActionsProvider completionActionsProvider) {
    // The dialog is not modal, so losing focus (handled below) is what closes it.
    super((JFrame) PluginWorkspaceProvider.getPluginWorkspace().getParentFrame(), 
        TRANSLATOR.getTranslation("Quick_Search_Action"), false);
    configureQuickSearchActionDialogClosing();
    setUndecorated(true);
    getRootPane().setBorder(BorderFactory.createLineBorder(Color.GRAY));
    
    PositronActionsFilteringPanel autoCompletePanel = new PositronActionsFilteringPanel(completionActionsProvider.getCurrentCompletionActions());
    // Running an action first hides and disposes this dialog.
    autoCompletePanel.setActionExecutionListener(this::hideDialog);
    getContentPane().add(autoCompletePanel, BorderLayout.CENTER);
    pack();
    setLocationRelativeTo(userInputTextArea);
    
    // Move the dialog up by 90% of its height.
    setLocation(getLocation().x, getLocation().y - ((getSize().height * 9) / 10));
  }
  
  /**
   * Configures the closing of the quick search action dialog.
   */
  private void configureQuickSearchActionDialogClosing() {
    AbstractAction cancelAction = new AbstractAction("Cancel") {
      @Override
      public void actionPerformed(ActionEvent e) {
       hideDialog();
      }
    };
    JRootPane rootPane = getRootPane();

    // Close the dialog when ESCAPE is pressed.
    rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
        .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Cancel");
    rootPane.getActionMap().put("Cancel", cancelAction);
        
    // Clicking outside the dialog dismisses it, the same as Escape.
    this.addWindowFocusListener(new WindowFocusListener() {
      @Override
      public void windowLostFocus(WindowEvent e) {
        cancelAction.actionPerformed(null);
      }

      @Override
      public void windowGainedFocus(WindowEvent e) {
        // Do nothing
      }
    });
  }
  
  /**
   * Does what is required in order to hide the dialog.
   */
  private void hideDialog() {
    setVisible(false);
    // Dispose releases the window, so each search uses a new dialog.
    dispose();
  }
  
}
