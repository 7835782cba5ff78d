package com.valtevik.positron.plugin.openai;

import com.valtevik.positron.core.positron.actions.CompletionActionsManager;
import com.valtevik.positron.core.positron.actions.OpenAIActionBase;
import com.valtevik.positron.core.positron.actions.ReloadActionsListener;
import com.valtevik.positron.plugin.ContentInserter;
import com.valtevik.positron.plugin.MenusActionsManager;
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
import ro.sync.exml.workspace.api.standalone.ui.Menu;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;

/**
 * The panel that contains buttons for different predefined actions.
 */
public class OpenAIActionsPanel extends JPanel implements ReloadActionsListener {

  private static final org.slf4j.Logger logger = LoggerFactory.getLogger(OpenAIActionsPanel.class.getName());

  /**
   * Minimum number of columns of buttons.
   */
  private static final int MIN_NUMBER_OF_COLUMNS = 1;
  
  /**
   * Spacing between buttons in pixels.
   */
  private static final int SPACING_BETWEEN_BUTTONS = PlatformUtils.isMacOS() ? 0 : 3;
  
  /**
   * The margin of the buttons.
   */
  private static final int LEFT_RIGHT_MARGIN = PlatformUtils.isMacOS() ? 0 : 3;
  
  /**
   * Button margins.
   */
  private Insets buttonMargin;
  
  /**
   * Extension contribution.
   */
  private CompletionActionsManager completionActionsManager;
  /**
   * The panel with UI actions.
   */
  private JPanel buttonsPanel;
  
  /**
   * The number of columns of buttons. Used for resize.
   */
  private int numOfColsOfButtons = 2;
  
  /**
   * The maximum width required any of the buttons. It is allocated to all
   * of them.
   */
  private int maxButtonPreferredWidth = 100;
  
  /**
   * Default category for actions that are not grouped into any category. 
   */
  private static final String OTHER_CATEGORY = "Other";
  
  
  /**
   * The main menu with AI actions actions.
   */
  private Menu aiActionsMenu;
  
  /**
   * Constructor. 
   * 
   */
  public OpenAIActionsPanel(CompletionActionsManager completionActionsManager) {
    // Add the panel for the actions.
    setLayout(new GridBagLayout());

    // Button margin
    Button aux = new Button("Aux");
    // Only the left and right margins are overridden; top and bottom keep the look-and-feel
    // defaults of a plain button.
    Insets insets = aux.getMargin();
    insets.left = LEFT_RIGHT_MARGIN;
    insets.right = LEFT_RIGHT_MARGIN;
    buttonMargin = insets;
    
    
    buttonsPanel = new JPanel(new GridBagLayout());
    this.completionActionsManager = completionActionsManager;
    // Registers this panel so that reloading the actions rebuilds the buttons and the menu through
    // actionsReloaded().
    completionActionsManager.setReloadActionListener(this);
    
    initializeActionsButtonsOnAWT();
    
    addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        // On macOS the spacing is 0, so without this guard a zero button width would make the
        // divisor below zero.
        if (maxButtonPreferredWidth > 0) {
          int width = getWidth();
          // Compute how many cols of buttons.
          int newCols = Math.max(MIN_NUMBER_OF_COLUMNS, width / (maxButtonPreferredWidth + 2 * SPACING_BETWEEN_BUTTONS));
          // The buttons are rebuilt only when the column count changes, not on every resize event.
          if (newCols != numOfColsOfButtons) {
            numOfColsOfButtons = newCols;
            // Relayout the buttons.
            initializeActionsButtonsInternal();
          }
        }
      }
    });
    
    
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.weightx = 1.0;
    constraints.gridwidth = 3;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.anchor = GridBagConstraints.NORTH;
    constraints.insets.top = 0;
    add(buttonsPanel, constraints);

    // The second row is an empty filler that takes all the vertical weight, which keeps the
    // buttons pinned to the top.
    constraints.gridy++;
    constraints.gridx = 0;
    constraints.gridwidth = 3;    
    constraints.weightx = 1.0;
    constraints.weighty = 1.0;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.insets = UIUtil.getNoInsets();
    JPanel filler2 = new JPanel();
    add(filler2, constraints);
  }
  
  /**
   * Rebuilds the buttons on the AWT thread. A caller on another thread blocks until the rebuild is
   * done.
   */
  private void initializeActionsButtonsOnAWT() {
    // The buttons on the config panel.
    if (SwingUtilities.isEventDispatchThread()) {
      initializeActionsButtonsInternal();
    } else {
      // Run in AWT
      try {
        SwingUtilities.invokeAndWait(() -> {
          // Put them in the panel.
          initializeActionsButtonsInternal();
        });
      } catch (InterruptedException e) {
        // Restores the interrupt flag that catching InterruptedException cleared.
        Thread.currentThread().interrupt();
        logger.error(e.getMessage(), e);
      } catch (InvocationTargetException e) {
        logger.error(e.getMessage(), e);
      }
    }    
  }
  
  /**
   * Puts the buttons inside the panel.
   */
  private void initializeActionsButtonsInternal() {
    // Every call rebuilds from scratch and discards the previous buttons and section titles.
    buttonsPanel.removeAll();
    
    List<OpenAIActionBase> completionActions = completionActionsManager.getCompletionActions();
    
    // This must come before the panels are built, because createPanelWithButtons sizes every
    // button and filler to this width.
    maxButtonPreferredWidth = UIUtil.calculateMaxButtonPreferredWidth(completionActions, buttonMargin);
    
    Map<String, List<OpenAIActionBase>> groupedActions = groupActionByCategory(completionActions); 
    
    if (!groupedActions.isEmpty()) {
      Iterator<String> categoryIterator = groupedActions.keySet().iterator();
      
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.weightx = 1.0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      // Starts at -1 so the first increment puts the first title at row 0. Each category takes two
      // rows: its title, then its buttons.
      gbc.gridy = -1;
      while (categoryIterator.hasNext()) {
        // Title
        String category = categoryIterator.next();
        
        gbc.gridy ++;
        buttonsPanel.add(new SectionPane(category, false), gbc);
        
        gbc.gridy ++;
        List<OpenAIActionBase> actionsList = groupedActions.get(category);
        buttonsPanel.add(createPanelWithButtons(actionsList), gbc);
      }
      
    }
    
    // The buttons may be more than one rows.  
    setMinimumSize(new Dimension((maxButtonPreferredWidth + 2 * SPACING_BETWEEN_BUTTONS) * MIN_NUMBER_OF_COLUMNS, 280));
  
    // Needed because children were replaced after the panel was already laid out.
    buttonsPanel.revalidate();
    buttonsPanel.repaint();
  }
  
  /**
   * Creates a panel with buttons.
   * 
   * @param actionsList the actions.
   * 
   * @return the panel.
   */
  private JPanel createPanelWithButtons(List<OpenAIActionBase> actionsList) {
    
    JPanel panel = new JPanel(new GridBagLayout());
    int size = actionsList.size();
    int buttonIndex = 0;
    int row = 0;
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.insets = UIUtil.getSpacingInsetsNoTop();
    constraints.weightx = 1.0;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    // The row bound, size / columns + 1, can exceed the rows needed; the buttonIndex check stops
    // early. For example, 4 actions in 2 columns stop after 2 rows, while 5 actions take 3 rows.
    for (; row < (size / numOfColsOfButtons + 1) && buttonIndex < size; row ++) {
      int col = 0;
      
      constraints.insets = PlatformUtils.isMacOS() ? new Insets(0, 0, 0, 0) : UIUtil.getSpacingInsetsNoTop();
      if (!PlatformUtils.isMacOS()) {
        constraints.insets.left = SPACING_BETWEEN_BUTTONS;
        constraints.insets.right = SPACING_BETWEEN_BUTTONS;
      }
      
      // Add as many buttons as we can horizontally.
      for (col = 0; col < numOfColsOfButtons && buttonIndex < size; col++, buttonIndex++) {
        constraints.gridx = col;
        constraints.gridy = row;
        JButton button = OxygenUIComponentsFactory.createButton(actionsList.get(buttonIndex));
        // Presses closer together than 500 ms produce only one action event, so a double click
        // runs the action once.
        button.setMultiClickThreshhold(500);
        button.setMargin(buttonMargin);
        // New buttons take the current enabled state, so a rebuild while the panel is disabled
        // keeps them disabled.
        button.setEnabled(buttonsPanel.isEnabled());
        
        Dimension preferredSize = button.getPreferredSize();
        // Every button gets the width of the widest one, so the columns line up.
        preferredSize.width = maxButtonPreferredWidth;
        button.setPreferredSize(preferredSize);

        button.setHorizontalAlignment(SwingConstants.CENTER);

        panel.add(button, constraints);
      }
      // Allocate empty space.
      for(; col < numOfColsOfButtons; col++) {
        // Fills the unused columns of the last row, so its buttons keep the same width as those in
        // full rows.
        constraints.gridx ++;
        JPanel filler = new JPanel();
        Dimension preferredSize = filler.getPreferredSize();
        preferredSize.width = maxButtonPreferredWidth;
        filler.setPreferredSize(preferredSize);
        panel.add(filler, constraints);
      }
    }
    return panel;
  }

  /**
   * Groups the actions by category id. 
   * 
   * @param completionActions Actions to group.
   *
   * @return A map. The key is the category id, or 'Other' if the action does not belong to a
   * category. The values are actions that belong to the category, in their original order.
   */
  private Map<String, List<OpenAIActionBase>> groupActionByCategory(List<OpenAIActionBase> completionActions) {
    // A LinkedHashMap keeps the categories in the order in which each first appears in the actions
    // list.
    Map<String, List<OpenAIActionBase>> actions = new LinkedHashMap<>();
    
    // A null list yields an empty map, and so no sections.
    if (completionActions != null) {
      int nuOfActions = completionActions.size();
       for (int i = 0; i < nuOfActions; i++) {
        OpenAIActionBase action = completionActions.get(i);
        
        String categoryId = action.getActionDetails().getCategoryId();
        if (categoryId == null) {
          categoryId = OTHER_CATEGORY;
        }
        
        // Actions with the category id "Other" and actions without a category end up in the same
        // group.
        actions.computeIfAbsent(categoryId, key -> new ArrayList<>()).add(action);
      }
    }
    
    // Move other category at last index
    if (actions.containsKey(OTHER_CATEGORY)) { 
      // Removing and re-inserting the entry moves it to the end of the LinkedHashMap iteration
      // order.
      List<OpenAIActionBase> otherActions = actions.get(OTHER_CATEGORY);
      actions.remove(OTHER_CATEGORY);
      actions.put(OTHER_CATEGORY, otherActions);
    }
    
    return actions;
  }

  /**
   * Sets the component used to insert content into the editor.
   * 
   * @param completionInserter The completion inserter.
   * @param prefixExtractor The prefix extractor.
   */
  public void setCompletionImplementation(
      ContentInserter completionInserter, 
      PrefixExtractor prefixExtractor
      ) {
    completionActionsManager.setCompletionImplementation(completionInserter, prefixExtractor);
  }

  /**
   * Enable/disable.
   */
  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    buttonsPanel.setEnabled(enabled);
    // Goes one level deep: the section titles, the per-category panels and the buttons inside
    // those panels.
    Component[] components = buttonsPanel.getComponents();
    for (Component component : components) {
      if(component instanceof JPanel) {
        Component[] componentsOfChild = ((JPanel)component).getComponents();
        for (Component childComponent : componentsOfChild) {
          childComponent.setEnabled(enabled);
        }
      }
      component.setEnabled(enabled);
    }
  }
  
  /**
   * @return The completion actions grouped by category.
   */
  public Map<String, List<OpenAIActionBase>> getCompletionActions() {
    // The map is regrouped on every call from the manager's current actions.
    return groupActionByCategory(completionActionsManager.getCompletionActions());
  }

  @Override
  public Dimension getPreferredSize() {
    // Use the full width of the parent and the preferred height.
    int height = super.getPreferredSize().height;
    // The preferred width follows the parent, so resizing the parent resizes this panel, which
    // triggers the column recount.
    int width = getParent().getSize().width;
    return new Dimension(width, height);
  }

  @Override
  public void actionsReloaded() {
    initializeActionsButtonsOnAWT();
    // The menu is filled from the same grouping as the buttons. aiActionsMenu is null until
    // setAiActionsMenuBar is called.
    MenusActionsManager.populateAiMenu(aiActionsMenu, getCompletionActions());
  }

  /**
   * The AI Actions menu that contains the actions configured in the settings.
   *  
   * @param aiActionsMenu The menu.
   */
  public void setAiActionsMenuBar(Menu aiActionsMenu) {
    this.aiActionsMenu = aiActionsMenu;
  }
}
