package com.valtevik.positron.actions;

import com.valtevik.positron.core.actions.ParamsExpander;
import com.valtevik.positron.core.actions.types.PositronAIActionBase;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.plugin.util.IconsLoader;
import com.valtevik.positron.plugin.util.UIUtil;
import com.valtevik.positron.utilities.json.AIActionDetails;
import com.valtevik.positron.utilities.json.ActionParam;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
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
import javax.swing.border.Border;

import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;

/**
 * Updater {@link AbstractButton} for show/hide a floating window on mouse hovering.
 */
public class ConfigDialogFloatingWindowUpdater {
	
	/**
	 * Timer for keeping track of delays.
	 */
	private static final Timer FLOAT_TIMER = new Timer("Floating Configuration Window Float Timer");
	
	/**
	 * The timer task that will be executed in a while.
	 */
	private TimerTask task;
	
	/**
	 * The panel with the button for the dialog to configure parameters.
	 */
	private JPanel configurationButtonPanel;
	
	/**
	 * Create updater for the {@link AbstractButton} for show/hide a floating window on mouse hovering.
	 * 
	 * @param button Action button.
	 * @param rootPaneComp Root pane holder component.
	 */
	public ConfigDialogFloatingWindowUpdater(AbstractButton button, Component rootPaneComp) {
		// The listeners refer to this instance, so the button keeps it reachable and the caller
		// does not need to keep a reference.
		installActionListener(button);
		installMouseListener(button);
		installMouseMoveListener(button, rootPaneComp);
	}

	/**
	 * Install mouse motion listener for showing the floating configuration button after a short delay.
	 * 
	 * @param button Action button.
	 * @param rootPaneComp Root pane holder component.
	 */
	private void installMouseMoveListener(AbstractButton button, Component rootPaneComp) {
		button.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				// A show is scheduled only while the panel is not displayed. hideButton cancels
				// any pending task, so each updater has at most one pending show.
				if(configurationButtonPanel == null || !configurationButtonPanel.isShowing()) {
					// Hide the config floating window when moving between actions on toolbar
					hideButton();
					
					task = new TimerTask() {						
						@Override
						public void run() {
							// The task runs on the timer's own thread, which is shared by all
							// updaters because the timer is static. The show itself runs on the
							// event thread, and only if this task is still the pending one.
							SwingUtilities.invokeLater(() -> {
								if(task == this) {
									showConfigButton(button, rootPaneComp);
								}
							});
						}
					};
					
					// The configuration button appears 100 ms after the last mouse movement over
					// the action button.
					FLOAT_TIMER.schedule(task, 100);
				}
			}
		});
	}
	
	/**
	 * Install action listener that hides the floating button.
	 * 
	 * @param button Action button.
	 */
	private void installActionListener(AbstractButton button) {
		button.addActionListener(e -> {
			// Also hide floating button and dialog, even if not configurable
			hideButton();
		});
	}
	
	/**
	 * Install mouse listener for handling hovering.
	 * 
	 * @param button Action button.
	 */
	private void installMouseListener(AbstractButton button) {
		button.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseExited(MouseEvent e) {
				// Do not hide if the mouse exits the button onto the config button
				if(configurationButtonPanel != null && configurationButtonPanel.isShowing() &&
						new Rectangle(
								configurationButtonPanel.getLocationOnScreen().x, 
								configurationButtonPanel.getLocationOnScreen().y,
								configurationButtonPanel.getWidth(),
								configurationButtonPanel.getHeight())
							.contains(e.getLocationOnScreen())) {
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
	 * Hide the floating button panel
	 */
	private void hideButton() {
		// Cancelling stops a pending show from appearing after the hide.
		if(task != null) {
			// Unschedule the previously schedule floating.
			task.cancel();
			task = null;
		}
		
		if(configurationButtonPanel != null && configurationButtonPanel.getParent() != null) {
			 // Hide the button as we switch between the buttons.
			configurationButtonPanel.setVisible(false);
			configurationButtonPanel.getParent().remove(configurationButtonPanel);
			// Dropping the panel makes the next show rebuild it from the action's current
			// parameters.
			configurationButtonPanel = null;
		}
	}
	
	/**
	 * Display the configuration button. Before adding it into the layered pane
	 * we remove it to trigger the layout and display it at the right place.
	 * 
	 * @param actionButton Current hovered action button.
	 * @param rootPaneComp Root pane holder component.
	 */
	private void showConfigButton(AbstractButton actionButton, Component rootPaneComp) {
		// getLocationOnScreen throws for a component that is not showing. This also skips a show
		// whose menu closed during the delay.
		if(actionButton.isShowing()) {
			// No panel is created when the action has no configurable parameters, so nothing is
			// shown.
			if(configurationButtonPanel == null) {
  			createConfigPanel(actionButton);
  		}
  		
  		if(configurationButtonPanel != null) {
  			// Place the button.
  			JRootPane rootPane = UIUtil.getRootPane(rootPaneComp);
  			if (rootPane != null) {
  				JLayeredPane layeredPane = rootPane.getLayeredPane();
  				
  				// Display it again, if it was hidden.
  				layeredPane.remove(configurationButtonPanel);
  				
  				Point buttonLocation = actionButton.getLocationOnScreen();
  				Point rpLocation = rootPane.getLocationOnScreen();
  				if(buttonLocation != null && rpLocation != null) {
  					// Places the panel at the button's right edge, in root-pane coordinates. For
  					// example, a button at screen x 300, 150 wide, with the root at x 100 gives x
  					// 350.
  					configurationButtonPanel.setBounds(
  							buttonLocation.x - rpLocation.x + actionButton.getSize().width, 
  							buttonLocation.y - rpLocation.y,
  							configurationButtonPanel.getPreferredSize().width, 
  							configurationButtonPanel.getPreferredSize().height);
  					// POPUP_LAYER keeps the panel above popup menus. Index 0 puts it in front
  					// within that layer.
  					layeredPane.add(configurationButtonPanel, JLayeredPane.POPUP_LAYER, 0);
  					configurationButtonPanel.setVisible(true);
  				}
  			}
  		}
			
		}
	}
	
	/**
	 * Creates the configuration {@link JPanel} panel, holding the customize button.
	 * 
	 * @param actionButton Button
	 */
	private void createConfigPanel(AbstractButton actionButton) {
		// Get config params
		PositronAIActionBase action = (PositronAIActionBase) actionButton.getAction();
  	// Assumes the button's action is a PositronAIActionBase with non-null details.
  	AIActionDetails actionDetails = action.getActionDetails();
  	List<ActionParam> expandParams = actionDetails.getExpandParams();
  	List<ActionParam> configParams = new ArrayList<ActionParam>();
  	if(expandParams != null) {
  		for (ActionParam actionParam : expandParams) {
				// Only choice parameters are offered for configuration.
				if(ParamsExpander.isChoiceParam(actionParam)) {
					// Choice params can be configured
					configParams.add(actionParam);
				}
			}
  	}
  	
  	if(configParams.isEmpty()) {
  		// Do not create panel without params...
  		return;
  	}
  	
  	// The translate action has no customize button; its language is handled through the recently
  	// used history instead.
  	if("action.translate.to.lang".equals(actionDetails.getId())) {
  		// Do not create panel for the translate to language action
  		return;
  	}

		// -----------------------------------------------------------
  	// Create the button
		JButton configButton = OxygenUIComponentsFactory.createToolbarButton(
				new AbstractAction(Translator.getInstance().getTranslation("Customize") + "...",
				IconsLoader.loadIcon("/images/Settings16.png")) {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Hide floating dialog directly, so that it will not be shown after the config dialog OK
				hideButton();
				
				// Show config panel
				ParamExpanderUIProvider.getParamExpanderUI().configureAction(action, configParams, false);
				// The tooltip is rebuilt because the dialog may have changed the parameter values.
				action.reconfigureTooltip();
				
				// Hide
				hideButton();
			}
		}, false);
		
		// Create the container
		configurationButtonPanel = new JPanel();
		configurationButtonPanel.setLayout(new BorderLayout());
		configurationButtonPanel.add(configButton, BorderLayout.CENTER);
		configurationButtonPanel.setPreferredSize(configButton.getPreferredSize());
		
		// Add a border around
		Border lineBorder = BorderFactory.createLineBorder(Color.LIGHT_GRAY);
		configurationButtonPanel.setBorder(lineBorder);
		
		// Make the panel disappear on mouse exited.
		configButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseExited(MouseEvent e) {
				// Leaving the configuration button hides it.
				hideButton();
			}
		});
	}
	
}
