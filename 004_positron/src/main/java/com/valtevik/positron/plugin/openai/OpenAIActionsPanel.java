package com.valtevik.positron.plugin.openai;

import com.valtevik.positron.core.openai.OpenAICompletionDetailsProvider;
import com.valtevik.positron.core.openai.actions.OpenAIActionBase;
import com.valtevik.positron.core.openai.actions.OpenAICompletionActionsManager;
import com.valtevik.positron.plugin.ContentInserter;
import com.valtevik.positron.plugin.MessagePresenter;
import com.valtevik.positron.plugin.OperationProgressPresenter;
import com.valtevik.positron.plugin.PrefixExtractor;
import com.valtevik.positron.plugin.ui.SectionPane;
import com.valtevik.positron.plugin.util.PlatformUtils;
import com.valtevik.positron.plugin.util.UIUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.exml.workspace.api.standalone.ui.Button;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;

/**
 * Panel that presents the user with completion actions (together with their
 * associated prompts) that can be executed by the integrated AI. 
 */
public class OpenAIActionsPanel extends JPanel {
  /**
   * <code>Logger</code> object.
   */
	private static final Logger logger = LoggerFactory.getLogger(OpenAIActionsPanel.class.getName());
	/**
	 * Lower bound for the column count computed on resize. It also sets the minimum width, so that
	 * one column of buttons always fits.
	 */
	private static final int MIN_NUMBER_OF_COLUMNS = 1;

	/**
	 * Gap on each side of a button. A column therefore needs the button width plus twice this
	 * value.
	 */
	private static final int SPACING_BETWEEN_BUTTONS = PlatformUtils.isMacOS() ? 0 : 3;

	/**
	 * Margin around the buttons.
	 */
	private static final int LEFT_RIGHT_MARGIN = PlatformUtils.isMacOS() ? 0 : 3;

	/**
	 * The margin for the buttons containing the actions.
	 */
	private Insets buttonMargin;
	/**
	 * Completions actions manager.
	 */
	private OpenAICompletionActionsManager completionActionsManager;

	/**
	 * Holds the buttons placed by categories in the panel.
	 */
	private JPanel buttonsPanel;

	/**
	 * Current number of buttons displayed as columns.
	 */
	private int numOfColsOfButtons = 2;

	/**
	 * Maximum button preferred width.
	 */
	private int maxButtonPreferredWidth = 100;

	/**
	 * Default category of the actions.
	 */
	private static final String OTHER_CATEGORY = "Other";

	/**
	 * Construction of the view.
	 * 
	 * @param messagePresenter             The message presenter used to show info
	 *                                     messages.
	 * @param aiCompletionProvider         Provider that allows the system to place
	 *                                     AI-generated content in the current page
	 *                                     being edited.
	 * @param operationsStatusPresenter    Utility class used to represent progress
	 *                                     of long-running operations.
	 */
	public OpenAIActionsPanel(	MessagePresenter messagePresenter, OpenAICompletionDetailsProvider aiCompletionProvider,
								OperationProgressPresenter operationsStatusPresenter) {
		super();
		setLayout(new GridBagLayout());
		
		// The throwaway button supplies the platform's default margin. The top and bottom are
		// kept, and left and right are replaced below.
		Button aux = new Button("Aux");
		Insets margin = aux.getMargin();
		margin.left = LEFT_RIGHT_MARGIN;
		margin.right = LEFT_RIGHT_MARGIN;
		buttonMargin = margin;

		buttonsPanel = new JPanel(new GridBagLayout());
		completionActionsManager = new OpenAICompletionActionsManager(messagePresenter, aiCompletionProvider,
				operationsStatusPresenter);

		// Buttons must be created on the event dispatch thread. invokeAndWait blocks the
		// constructor until they exist. If the wait is interrupted, the error is only logged and
		// the panel may stay empty until a resize rebuilds it.
		if (SwingUtilities.isEventDispatchThread()) {
			initializeActionsButtons();
		} else {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						initializeActionsButtons();
					}
				});
			} catch (InvocationTargetException | InterruptedException e1) {
				// Should not happen
				logger.error(e1.getMessage(), e1);
			}
		}

		/*
		 * Listener that recreates the layout every time we have a resize.
		 */
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				// A width of -1 skips recalculation. For example, width 330 with buttons 100 wide
				// and spacing 3 gives 330 / 106 = 3 columns. A width of 50 gives 0, which is
				// raised to 1.
				if (maxButtonPreferredWidth != -1) {
					int width = getWidth();

					// Recalculate number of cols.
					int newCols = Math.max(MIN_NUMBER_OF_COLUMNS,
							width / (maxButtonPreferredWidth + 2 * SPACING_BETWEEN_BUTTONS));
					// Recreate layout if the number of columns has changed.
					if (newCols != numOfColsOfButtons) {
						// Rebuild only when the column count changes, because a rebuild discards
						// and recreates every button.
						numOfColsOfButtons = newCols;
						initializeActionsButtons();
					}
				}
			}
		});

		// The buttons panel takes the first row, stretches horizontally and sticks to the top.
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weightx = 1;
		constraints.gridwidth = 3;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.NORTH;
		constraints.insets.top = 0;
		add(buttonsPanel, constraints);

		constraints.gridy++;
		constraints.gridx = 0;
		constraints.gridwidth = 3;
		constraints.weightx = 1;
		// The filler takes all spare vertical space, which keeps the buttons at the top of the
		// panel.
		constraints.weighty = 1;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.insets = UIUtil.getNoInsets();
		final JPanel filler2 = new JPanel();
		add(filler2, constraints);
	}

	/**
	 * Initializes the buttons of the actions.
	 */
	private void initializeActionsButtons() {
		// This runs again on every column change, so the old sections and buttons must be cleared
		// first.
		buttonsPanel.removeAll();

		List<OpenAIActionBase> completionActions = completionActionsManager.getCompletionActions();

		// Max width for all the buttons.
		maxButtonPreferredWidth = UIUtil.calculateMaxButtonPreferredWidth(completionActions, buttonMargin);
		// Categories keep the order in which they first appear, with "Other" always last.
		Map<String, List<OpenAIActionBase>> groupedActions = groupActionByCategory(completionActions);

		if (!groupedActions.isEmpty()) {
			Iterator<String> categoryIterator = groupedActions.keySet().iterator();
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.weightx = 1;
			gbc.fill = GridBagConstraints.HORIZONTAL;

			// Starting at -1 puts the first header at row 0. Each category uses two rows: its
			// header, then its grid of buttons.
			gbc.gridy = -1;
			while (categoryIterator.hasNext()) {
				String category = categoryIterator.next();
				gbc.gridy++;
				buttonsPanel.add(new SectionPane(category, false), gbc);
				gbc.gridy++;
				List<OpenAIActionBase> actionsList = groupedActions.get(category);
				buttonsPanel.add(createPanelWithButtons(actionsList), gbc);
			}
		}

		// Minimum width fits one column. For example, a button width of 100 and spacing 3 give 106
		// pixels.
		setMinimumSize(new Dimension((maxButtonPreferredWidth + 2 * SPACING_BETWEEN_BUTTONS) * MIN_NUMBER_OF_COLUMNS, 280));
		// Components were removed and added on a panel that may already be shown, so layout and
		// painting must be redone.
		buttonsPanel.revalidate();
		buttonsPanel.repaint();
	}

	/**
	 * Create a panel with buttons.
	 * 
	 * @param actionsList List of actions.
	 * 
	 * @return Panel with button created for each action in the list.
	 */
	private JPanel createPanelWithButtons(List<OpenAIActionBase> actionsList) {
		JPanel jPanel = new JPanel(new GridBagLayout());

		int size = actionsList.size();
		int k = 0;
		int y = 0;
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.insets = UIUtil.getSpacingInsetsNoTop();
		constraints.weightx = 1;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		// Row bound worked example: 5 actions in 2 columns give up to 3 rows, filled 2, 2, 1. With
		// 4 actions the k < size check ends the loop after 2 rows.
		for (; y < size / numOfColsOfButtons + 1 && k < size; y++) {
			int x = 0;
			// Insets are set again for each row. Outside macOS, left and right become the button
			// spacing.
			constraints.insets = PlatformUtils.isMacOS() ? new Insets(0, 0, 0, 0) : UIUtil.getSpacingInsetsNoTop();
			if (!PlatformUtils.isMacOS()) {
				constraints.insets.left = SPACING_BETWEEN_BUTTONS;
				constraints.insets.right = SPACING_BETWEEN_BUTTONS;
			}
			for (x = 0; x < numOfColsOfButtons && k < size; x++, k++) {
				constraints.gridx = x;
				constraints.gridy = y;

				JButton button = OxygenUIComponentsFactory.createButton(actionsList.get(k));
				// Clicks repeated within 500 ms count as one multi-click.
				button.setMultiClickThreshhold(500L);
				button.setMargin(buttonMargin);
				// New buttons take the panel's current enabled state, so a rebuild while disabled
				// keeps them disabled.
				button.setEnabled(buttonsPanel.isEnabled());
				// Set predetermined width to all buttons.
				Dimension preferredSize = button.getPreferredSize();
				// Every button gets the same preferred width, so the columns line up across rows
				// and categories.
				preferredSize.width = maxButtonPreferredWidth;
				button.setPreferredSize(preferredSize);
				button.setHorizontalAlignment(SwingConstants.CENTER);
				jPanel.add(button, constraints);
			}

			// Fill the row with empty panels. 
			for (; x < numOfColsOfButtons; x++) {
				// gridx still holds the last button's column, so incrementing places each filler
				// in the next free cell. Fillers keep a short last row as wide as full rows.
				constraints.gridx++;
				JPanel filler = new JPanel();
				// Give the fillers the same width as the buttons.
				Dimension preferredSize2 = filler.getPreferredSize();
				preferredSize2.width = maxButtonPreferredWidth;
				filler.setPreferredSize(preferredSize2);
				jPanel.add(filler, constraints);
			}
		}

		return jPanel;
	}

	/**
	 * Group action by categories.
	 * 
	 * @param completionActions The list of all actions.
	 * 
	 * @return Grouped actions by the associated category.
	 */
	private Map<String, List<OpenAIActionBase>> groupActionByCategory(List<OpenAIActionBase> completionActions) {
		// LinkedHashMap preserves the order in which each category is first met. A null action
		// list gives an empty map.
		Map<String, List<OpenAIActionBase>> actions = new LinkedHashMap<>();
		if (completionActions != null) {
			int nuOfActions = completionActions.size();
			for (int i = 0; i < nuOfActions; i++) {
				OpenAIActionBase action = completionActions.get(i);
				String categoryId = action.getActionDetails().getCategoryId();
				// Actions without a category are grouped under "Other".
				if (categoryId == null) {
					categoryId = OTHER_CATEGORY;
				}
				actions.computeIfAbsent(categoryId, key -> new ArrayList<>()).add(action);
			}
		}

		// Move the default category at the end.
		if (actions.containsKey(OTHER_CATEGORY)) {
			List<OpenAIActionBase> otherActions = actions.get(OTHER_CATEGORY);
			// Calling put alone would keep the existing position. Removing first moves "Other" to
			// the end of the iteration order.
			actions.remove(OTHER_CATEGORY);
			actions.put(OTHER_CATEGORY, otherActions);
		}

		return actions;
	}

	/**
	 * Set a parameter or more in the completion implementation, and instantiates
	 * the proposers used by the completion actions.
	 * 
	 * @param completionInserter Describes how will the AI-generated suggestion be
	 *                           applied.
	 * @param prefixExtractor    Utility object that extracts a prefix for the
	 *                           completion prompt, according to precise
	 *                           coordinates in the current document being edited.
	 */
	public void setCompletionImplementation(ContentInserter completionInserter, PrefixExtractor prefixExtractor) {
		completionActionsManager.setCompletionImplementation(completionInserter, prefixExtractor);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		buttonsPanel.setEnabled(enabled);		
		// Enabling reaches two levels: each direct child of the buttons panel, and the children of
		// those that are panels, which holds the action buttons.
		for (Component component : buttonsPanel.getComponents()) {
			if (component instanceof JPanel) {
				for (Component componentOfChild : ((JPanel)component).getComponents()) {
					componentOfChild.setEnabled(enabled);
				}
			}

			component.setEnabled(enabled);
		}
	}

	/**
	 * Gets the completion actions grouped by their associated category.
	 * 
	 * @return the completion actions grouped by their associated category.
	 */
	public Map<String, List<OpenAIActionBase>> getCompletionActions() {
		// A new map is built on every call from the manager's current actions.
		return groupActionByCategory(completionActionsManager.getCompletionActions());
	}

	@Override
	public Dimension getPreferredSize() {
		int height = super.getPreferredSize().height;
		// Width follows the parent's current width, so this requires the panel to have been added
		// to a parent.
		int width = getParent().getSize().width;
		return new Dimension(width, height);
	}
}
