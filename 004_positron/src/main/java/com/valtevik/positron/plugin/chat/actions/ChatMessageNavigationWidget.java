package com.valtevik.positron.plugin.chat.actions;

import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.plugin.chat.ChatMessageNavigationLevel;
import com.valtevik.positron.plugin.util.IconsLoader;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;

/**
 * Used to navigate between previously edited messages of a chat message.
 * Allows navigating left and right between different versions of the chat message.
 */
public class ChatMessageNavigationWidget extends JPanel {

	/**
	 * Navigator.
	 */
	private Supplier<BranchNavigator> branchNavigator;
	
	/**
	 * The text indicating the index in the list of edited messages
	 */
	private JLabel messageIndexLabel = new JLabel("0 / 0");


	/**
	 * Translator.
	 */
	private static final Translator TRANSLATOR = Translator.getInstance();
	
	/**
	 * Goes to (shows) the next edit message
	 */
	private JButton nextEditButton = OxygenUIComponentsFactory.createToolbarButton(new AbstractAction(
			">", IconsLoader.loadIcon("/images/RightArrow16.png")) {
		@Override
		public void actionPerformed(ActionEvent e) {
			// The navigator is taken from the supplier on each click, not at construction, so the
			// supplied navigator may change over the widget's lifetime.
			branchNavigator.get().right();
		}
	}, false);
	
	/**
	 * Goes to (shows) the previous edit message
	 */
	private JButton previousEditButton = OxygenUIComponentsFactory.createToolbarButton(new AbstractAction("<",
			IconsLoader.loadIcon("/images/LeftArrow16.png")) {
		@Override
		public void actionPerformed(ActionEvent e) {
			branchNavigator.get().left();
		}
	}, false);
	
	/**
	 * Constructor.
	 */
	public ChatMessageNavigationWidget(Supplier<BranchNavigator> branchNavigator) {
		this.branchNavigator = branchNavigator;
		setOpaque(false);
		setBorder(null);
		setLayout(new GridBagLayout());
		
		// The layout is one row with three cells: previous button, index label, next button. Each
		// cell is placed by incrementing gridx.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 0;
		
		previousEditButton.setBorder(null);
		previousEditButton.setMargin(null);
		previousEditButton.setToolTipText(TRANSLATOR.getTranslation("Previous"));
		add(previousEditButton, gbc);
		
		gbc.gridx++;
		add(messageIndexLabel, gbc);
		
		gbc.gridx++;
		nextEditButton.setBorder(null);
		nextEditButton.setMargin(null);
		nextEditButton.setToolTipText(TRANSLATOR.getTranslation("Next"));
		add(nextEditButton, gbc);
	}

	/**
	 * Update the UI elements to reflect the supplied navigation levels.
	 * 
	 * @param navigationLevel  Navigation levels based on the tree position.
	 * @param enabled <code>true</code> if widget is enabled.
	 */
	public void updateUiForLevels(ChatMessageNavigationLevel navigationLevel, boolean enabled) {
		int currentLevel = navigationLevel.getCurrentLevel();
		int maxLevel     = navigationLevel.getMaxLevel();
		
		// Levels are 1-based. A single version hides the arrows and the counter entirely.
		if (maxLevel == 1) {
			setNavigationWidgetVisible(false);
		} else {
			setNavigationWidgetVisible(true);
			// For example, current 2 and max 3 gives the label "2 / 3". Both buttons are
			// enabled because the current level is neither the first nor the last.
			messageIndexLabel.setText(String.format("%d / %d", currentLevel, maxLevel));
			
			if (enabled) {
				previousEditButton.setEnabled(currentLevel != 1);
				nextEditButton.setEnabled(currentLevel != maxLevel);
			} else {
				previousEditButton.setEnabled(false);
				nextEditButton.setEnabled(false);
			}
		}
	}

	/**
	 * Set the visibility of the navigation widget.
	 * @param visible <code>true</code> if visible.
	 */
	public void setNavigationWidgetVisible(boolean visible) {
		previousEditButton.setVisible(visible);
		messageIndexLabel.setVisible(visible);
		nextEditButton.  setVisible(visible);
	}
	
	@Override
	public String toString() {
		// For example, "Previous[true] 2 / 3 Next[false]".
		return String.format("Previous[%s] %s Next[%s]", previousEditButton.isEnabled(), messageIndexLabel.getText(), nextEditButton.isEnabled());
	}
	
}
