/*
 * Attaches hover behaviour to a toolbar button so that, once the mouse has rested on it for 100
 * ms, a small bordered panel holding a "Customize..." button appears on the root pane's popup
 * layer near the button's top-right corner. Mouse moves schedule a task on a shared timer thread,
 * and that task hands the work back to the Swing event thread. hideButton cancels any pending task
 * and removes the panel; it runs on exit, press, action and after customizing. The panel is
 * offered only when the action's expand parameters include choice parameters.
 */
package com.valtevik.positron.plugin.openai;

import com.valtevik.positron.actions.ParamExpanderUi;
import com.valtevik.positron.core.actions.ParamsExpander;
import com.valtevik.positron.core.actions.types.PositronAIActionBase;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.plugin.util.IconsLoader;
import ro.sync.basic.util.PlatformDetector;
import com.valtevik.positron.plugin.util.UIUtil;
import com.valtevik.positron.utilities.json.ActionParam;

import java.awt.BorderLayout;
import java.awt.Color;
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
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;

/**
 * Shows a floating "Customize..." button over an action button when the mouse
 * hovers it, if the action has choice parameters.
 */
public class ConfigDialogFloatingWindowUpdater {

  /**
   * One Timer, and so one background thread, is shared by every instance; its tasks only post work
   * to the event thread.
   */
  private static Timer floatTimer = new Timer();
  /**
   * Most recently scheduled show task, or null after hideButton; the identity check inside the
   * task compares against this field so stale runs do nothing.
   */
  private TimerTask task;
  /**
   * Panel currently built or placed, or null when nothing is shown or the action has no choice
   * parameters.
   */
  private JPanel configurationButtonPanel;

  public ConfigDialogFloatingWindowUpdater(AbstractButton button) {
    installActionListener(button);
    installMouseListener(button); 
    installMouseMoveListener(button);
  }

  public void installMouseMoveListener(AbstractButton button) {
    button.addMouseMotionListener(new MouseMotionAdapter() {
      @Override
      public void mouseMoved(MouseEvent e) {
        // While the panel is not showing, each move restarts the delay, because hideButton cancels
        // the previous task first; the panel appears only 100 ms after the last move.
        if(configurationButtonPanel == null || !configurationButtonPanel.isShowing()) {
          hideButton();
          // Show the configuration button after a short delay.
          task = new TimerTask() {
            @Override
            public void run() {
              SwingUtilities.invokeLater(() -> {
                // Skip if hideButton ran since this task was scheduled.
                if (task == this) {
                  showConfigButton(button);
                }
              });
            }
          };
          floatTimer.schedule(task, 100);
        }
      }
    });
  }

  public void installActionListener(AbstractButton button) {
    button.addActionListener(e -> hideButton());
  }

  public void installMouseListener(AbstractButton button) {
    button.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseExited(MouseEvent e) {
        if(configurationButtonPanel != null && configurationButtonPanel.isShowing()) {
          // Keep the button visible when the mouse moves onto it.
          Rectangle rectangle = new Rectangle(configurationButtonPanel.getLocationOnScreen().x, configurationButtonPanel.getLocationOnScreen().y, configurationButtonPanel.getWidth(), configurationButtonPanel.getHeight());
          if(rectangle.contains(e.getLocationOnScreen())) {
            return;
          }
        }
        hideButton();
      }

      @Override
      public void mousePressed(MouseEvent e) {
        // A press cancels any pending show and removes the panel.
        hideButton();
      }
    });
  }

  private void hideButton() {
    if(task != null) {
      task.cancel();
      task = null;
    }
    // A panel that was built but never added, for example because no root pane was found, has no
    // parent; it stays referenced and is reused by the next showConfigButton.
    if(configurationButtonPanel != null && configurationButtonPanel.getParent() != null) { 
      configurationButtonPanel.setVisible(false);
      configurationButtonPanel.getParent().remove(configurationButtonPanel);
      configurationButtonPanel = null;
    }
  }

  /**
   * Builds the panel on the first call and reuses it afterwards, then re-adds it on every call so
   * its position follows the button's current location.
   */
  public void showConfigButton(AbstractButton button) {
    if (configurationButtonPanel == null){
      // The button's action must be a PositronAIActionBase, or this cast throws.
      PositronAIActionBase action = (PositronAIActionBase) button.getAction();
      List<ActionParam> expandParams = action.getActionDetails().getExpandParams();
      final List<ActionParam> configParams = new ArrayList<>();
      if (expandParams != null) {
        for(ActionParam actionParam : expandParams) {
          if (ParamsExpander.isChoiceParam(actionParam)) {
            configParams.add(actionParam);
          }
        }
      }
      // With no choice parameters the panel stays null and nothing is shown, so every later hover
      // repeats this scan.
      if (!configParams.isEmpty()) {
        JButton configButton = OxygenUIComponentsFactory.createToolbarButton(new AbstractAction(Translator.getInstance().getTranslation("Customize") + "..." , IconsLoader.loadIcon("/images/Settings16.png")) {
          @Override
          public void actionPerformed(ActionEvent e) {
            ParamExpanderUi.configureAndStoreChoice(action.getActionDetails().getId(), action.getActionDetails().getShortDescription(), button, configParams);
            // After the dialog stores the choices, the tooltip is rebuilt to reflect them before
            // the panel is removed.
            action.reconfigureTooltip();
            hideButton();
          }
        }, false);

        configurationButtonPanel = new JPanel();
        configurationButtonPanel.setLayout(new BorderLayout());
        configurationButtonPanel.add(configButton, BorderLayout.CENTER);
        // The setBounds call below reads this preferred size back as the panel's width and height.
        configurationButtonPanel.setPreferredSize(configButton.getPreferredSize());
        configurationButtonPanel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));

        // Leaving the customize button hides everything, even when the cursor moves back onto the
        // original button; the next move there schedules a new show.
        configButton.addMouseListener(new MouseAdapter() {
          @Override
          public void mouseExited(MouseEvent e) {
            hideButton();
          }
        });
      }
    }

    if(configurationButtonPanel != null) {
      JRootPane rootPane = UIUtil.getRootPane(button);
      if(rootPane != null) {
        JLayeredPane layeredPane = rootPane.getLayeredPane();
        layeredPane.remove(configurationButtonPanel);
        // Screen positions become root-pane coordinates by subtracting the root pane's origin; for
        // example, a button at screen x 500 and 24 wide, with the root pane at 100 and a non-Mac
        // platform, gives x = 500 - 100 + 24 - 10 = 414.
        Point buttonLocation = button.getLocationOnScreen();
        Point rpLocation = rootPane.getLocationOnScreen();
        // Place the panel over the top-right corner of the button.
        configurationButtonPanel.setBounds(
            buttonLocation.x - rpLocation.x + button.getSize().width - ((PlatformDetector.isMacOS()) ? 20 : 10),
            buttonLocation.y - rpLocation.y - 3,
            configurationButtonPanel.getPreferredSize().width,
            configurationButtonPanel.getPreferredSize().height);
        // On the popup layer at index 0, the panel sits above the ordinary content and at the
        // front of that layer.
        layeredPane.add(
            configurationButtonPanel, 
            JLayeredPane.POPUP_LAYER,
            0
            );
        configurationButtonPanel.setVisible(true);
      }
    }
  }

}
