/*
 * Shows a small, undecorated, non-modal dialog holding a "Customize..." button beside an action
 * button while the mouse rests on it, but only for actions that have choice parameters. Each mouse
 * move over the button schedules a 100 ms timer task, which then builds the dialog on the Swing
 * thread if needed and places it. Clicking, pressing, or leaving the button (unless the pointer
 * moves into the dialog) cancels the task and disposes the dialog. The task and dialog fields are
 * the shared state: hideButton resets both to null, so the next hover starts fresh. The timer is
 * static, so all instances share one timer thread.
 */
package com.valtevik.positron.plugin.openai;

import com.valtevik.positron.core.positron.actions.OpenAIActionBase;
import com.valtevik.positron.core.positron.actions.ParamsExpander;
import com.valtevik.positron.plugin.Translator;
import com.valtevik.positron.plugin.util.Icons;
import com.valtevik.positron.plugin.util.PlatformUtils;
import com.valtevik.positron.utilities.json.ActionParam;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;

/**
 * Completion button listener.
 */
public class ConfigDialogFloatingWindowUpdater {

  /**
   * A timer to display the configuration dialog.
   */
  private static Timer floatTimer = new Timer();

  /**
   * Task for floating timer.
   */
  private TimerTask task;

  /**
   * Action configuration dialog.
   */
  private JDialog configurationDialog;

  /**
   * Constructor.
   * 
   * @param button Completion button.
   */
  public ConfigDialogFloatingWindowUpdater(AbstractButton button) {
    installActionListener(button);
    installMouseListener(button);
    installMouseMoveListener(button);
  }
  
  /**
   * Install mouse move listener.
   * 
   * @param button Completion button
   */
  public void installMouseMoveListener(final AbstractButton button) {
    button.addMouseMotionListener(
        new MouseMotionAdapter() {
          @Override
          public void mouseMoved(MouseEvent e) {
            // While the dialog is showing, moves are ignored; otherwise every move would dispose
            // the visible dialog.
            if (configurationDialog == null || !configurationDialog.isShowing()) {
              // Cancels any pending task and closes any dialog, so only the task from the latest
              // move stays live.
              hideButton();
              task = new TimerTask() {
                @Override
                public void run() {
                  SwingUtilities.invokeLater(() -> {
                    // The task may be cancelled or replaced between the timer firing and the event
                    // thread running this code, so a run whose task is no longer current does
                    // nothing.
                    if (task == this) {
                      showConfigButton(button);
                    }
                  });
                }
              };
              // Each move cancels the previous task and schedules a new one, so the dialog appears
              // only 100 ms after the pointer stops moving.
              floatTimer.schedule(task, 100);
            }
          }
        });
  }
  
  /**
   * Install action listener.
   * 
   * @param button Completion button.
   */
  public void installActionListener(AbstractButton button) {
    button.addActionListener(e -> {
      hideButton();
    });
  }
  
  /**
   * Install mouse exit listener to hide the button.
   * 
   * @param button Completion button.
   */
  public void installMouseListener(final AbstractButton button) {
    button.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseExited(MouseEvent e) {
        // Leaving the button into the dialog's screen bounds keeps the dialog open, so the user
        // can reach the Customize button. The dialog overlaps the button's right edge, so the
        // pointer passes straight into it.
        if (configurationDialog != null && configurationDialog.isVisible()
            && new Rectangle(configurationDialog.getLocationOnScreen().x,
                configurationDialog.getLocationOnScreen().y, configurationDialog.getWidth(),
                configurationDialog.getHeight()).contains(e.getLocationOnScreen())) {
          return;
        }
        hideButton();
      }

      @Override
      public void mousePressed(MouseEvent e) {
        hideButton();
      }
    });
  }
  
  /**
   * Hide config dialog button.
   */
  private void hideButton() {
    if (task != null) {
      task.cancel();
      task = null;
    }
    // Setting the field to null after dispose makes the next showConfigButton call build a new
    // dialog.
    if (configurationDialog != null) {
      configurationDialog.dispose();
      configurationDialog = null;
    }
  }

  /**
   * Shows a float configuration button near the provided action button component.
   * 
   * @param button Completion button.
   */
  public void showConfigButton(AbstractButton button) {
    // The dialog is built only when none exists; an existing one is just placed again below.
    if (configurationDialog == null) {
      // The button's action must be an OpenAIActionBase, or this cast throws.
      OpenAIActionBase action = (OpenAIActionBase) button.getAction();
      List<ActionParam> expandParams = action.getActionDetails().getExpandParams();
      List<ActionParam> configParams = new ArrayList<>();
      if (expandParams != null) {
        for (ActionParam actionParam : expandParams) {
          if (ParamsExpander.isChoiceParam(actionParam)) {
            configParams.add(actionParam);
          }
        }
      }

      // With no choice parameters the dialog stays null, so nothing is shown for this action.
      if (!configParams.isEmpty()) {
        // Create configuration button.
        AbstractAction configAction = new AbstractAction(
            Translator.getInstance().getTranslation("Customize") + "...",
            Icons.loadIcon("/images/Settings16.png")) {
          @Override
          public void actionPerformed(ActionEvent e) {
            // Do the config.
            ParamsExpander.configureAndStoreChoice(action.getActionDetails().getId(),
                action.getActionDetails().getShortDescription(), button, configParams);
            action.reconfigureTooltip();
            hideButton();
          }
        };
        JButton configButton = OxygenUIComponentsFactory.createToolbarButton(configAction, false);

        // Create panel.
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.add(configButton, BorderLayout.CENTER);
        // Fixing the panel to the button's preferred size makes pack() size the dialog to just the
        // button.
        panel.setPreferredSize(configButton.getPreferredSize());
        panel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));

        // Create dialog.
        configurationDialog = new JDialog((Frame)PluginWorkspaceProvider.getPluginWorkspace().getParentFrame());
        configurationDialog.setModal(false);
        configurationDialog.setUndecorated(true);
        configurationDialog.setContentPane(panel);
        configurationDialog.pack();

        // Hide the button when the mouse exits it.
        configButton.addMouseListener(new MouseAdapter() {
          @Override
          public void mouseExited(MouseEvent e) {
            hideButton();
          }
        });
      }
    }

    if (configurationDialog != null) {
      // Example: a button at screen (200, 50) with width 24 puts the dialog at (214, 47), or at
      // (204, 47) on macOS.
      Point p = button.getLocationOnScreen();
      configurationDialog.setLocation(
          p.x + button.getSize().width - (PlatformUtils.isMacOS() ? 20 : 10),
          p.y - 3);
      configurationDialog.setVisible(true);
    }
  }
}
