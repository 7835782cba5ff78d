package com.valtevik.positron.plugin.chat.quickfind;

import com.google.common.annotations.VisibleForTesting;
import com.valtevik.positron.core.actions.types.PositronAIActionBase;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.plugin.ui.TextFieldWithPlaceHolder;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.event.CaretEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A panel that focus and allow the user to type a string to be matched
 * against the positron action names and descriptions.
 */
@SuppressWarnings("java:S110")
class PositronActionsFilteringPanel extends JPanel {

  private static final Translator TRANSLATOR = Translator.getInstance();
  
  /**
   * Retains the priority of a match.
   */
  private static final int DESCRIPTION_MATCH_PRIORITY = 1;
  private static final int SHORT_DESCRIPTION_MATCH_PRIORITY = 3;

  /**
   * Retains the priority of a match between an action and a given prefix.
   */
  private static final class ActionPriorityPair {
    
    private PositronAIActionBase action;
    /**
     * Boxed so Comparator.comparing can sort on it directly.
     */
    private Double priority;

    public ActionPriorityPair(PositronAIActionBase action, Double priority) {
      this.action = action;
      this.priority = priority;
    }
    
    public PositronAIActionBase getAction() {
      return action;
    }

    public Double getPriority() {
      return priority;
    }
    
  }
  
  private static final String COMMIT_ACTION = "commit";
  /**
   * List with the suggestions.
   */
  private final ListWithPublicKeyEventProcessor<PositronAIActionBase> suggestionList;
  /**
   * The search field.
   */
  private JTextField searchField;
  /**
   * Data model for the actions list.
   */
  private DefaultListModel<PositronAIActionBase> actionsListModel;
  /**
   * Actions list scroll pane.
   */
  private JScrollPane actionsListScroll;
  /**
   * All possible completion actions.
   */
  private List<PositronAIActionBase> allCompletionActions;
  /**
   * Listener for the action execution .
   */
  private QuickSearchActionExecutionListener actionExecutionListener;
  /**
   * The number of rows to show at every time in the actions list.
   */
  private static final int NO_OF_ROWS_TO_SHOW_IN_ACTIONS_LIST = 8;
  
  public PositronActionsFilteringPanel(List<PositronAIActionBase> completionActions) {
    super(new BorderLayout());
    // Hidden actions are removed once, here. Later filtering only narrows this list.
    allCompletionActions = filterActionsBasedOnPrefix(completionActions);
    
    actionsListModel = new DefaultListModel<>();
    suggestionList = new ListWithPublicKeyEventProcessor<PositronAIActionBase>(actionsListModel);
    suggestionList.addMouseListener(createSuggestionsListMouseListener());
    suggestionList.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 0));
    setSuggestionsListRenderer(suggestionList);

    actionsListScroll = new JScrollPane(suggestionList);

    searchField = new TextFieldWithPlaceHolder(TRANSLATOR.getTranslation("Search_Action_Placeholder"),  true);
    searchField.addKeyListener(createSearchFieldKeyListener());
    searchField.getDocument().addDocumentListener(createSearchFieldDocListener());
    searchField.addCaretListener(this::findSuggestionsCaretMoved);

    searchField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), COMMIT_ACTION);
    searchField.getActionMap().put(COMMIT_ACTION, new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Enter runs the selected action only when a selection exists and the list is shown.
        if (!suggestionList.isSelectionEmpty() && suggestionList.isVisible()) {
          PositronAIActionBase selectedValue = suggestionList.getSelectedValue();
          applyAndExecuteSuggestion(selectedValue);
        }
      }
    });

    // An empty prefix lists every action that has a short description or a description.
    setMatchesBasedOnPrefix("");

    // layout the components
    setLayout(new BorderLayout());

    add(searchField, BorderLayout.NORTH);
    add(actionsListScroll, BorderLayout.CENTER);
    
    int height = getFontMetrics(suggestionList.getFont()).getHeight();
    // The height fits the configured number of rows at the list font's line height.
    setSize(getPreferredSize().width, NO_OF_ROWS_TO_SHOW_IN_ACTIONS_LIST * height);
  }

  /**
   * Filter quick find hidden actions.
   * 
   * @param completionActions Completion actions.
   * @return Filtered completion actions.
   */
  @VisibleForTesting
  List<PositronAIActionBase> filterActionsBasedOnPrefix(
      List<PositronAIActionBase> completionActions) {
    // Drops actions whose id starts with "agent.hidden.action.", so they never show in quick find.
    return completionActions
        .stream()
        .filter(t -> (!t.getActionDetails().getId().startsWith("agent.hidden.action.")))
        .collect(Collectors.toList());
  }

  /**
   * Create the mouse listener for the suggestions list.
   * 
   * @return The mouse listener.
   */
  private MouseAdapter createSuggestionsListMouseListener() {
    return new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // A double click runs the clicked action. A single click only selects it.
        if (e.getClickCount() == 2) {
          PositronAIActionBase selectedValue = suggestionList.getSelectedValue();
          if (selectedValue != null) {
            applyAndExecuteSuggestion(selectedValue);
          }
        }
      }
    };
  }

  /**
   * Create the key listener for the search field.
   * 
   * @return The key listener.
   */
  private KeyAdapter createSearchFieldKeyListener() {
    return new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        int keyCode = e.getKeyCode();
        if (keyCode == KeyEvent.VK_UP 
            || keyCode == KeyEvent.VK_DOWN 
            || keyCode == KeyEvent.VK_PAGE_UP 
            || keyCode == KeyEvent.VK_PAGE_DOWN) {
          // Navigation keys are forwarded so that the list selection moves while the focus stays
          // in the text field.
          suggestionList.processKeyEvent(e);
        }
      }
    };
  }

  /**
   * Create the document listener for the search field.
   * 
   * @return The document listener.
   */
  private DocumentListener createSearchFieldDocListener() {
    return new DocumentListener() {
      @Override
      public void removeUpdate(DocumentEvent e) {
        findSuggestions(e);
      }

      @Override
      public void insertUpdate(DocumentEvent e) {
        findSuggestions(e);
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        // Nothing to do
      }
    };
  }

  /**
   * Set the renderer for the suggestions list.
   * 
   * @param suggestionsList The suggestions list.
   */
  private void setSuggestionsListRenderer(final JList<PositronAIActionBase> suggestionsList) {
    suggestionsList.setCellRenderer(new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
          boolean cellHasFocus) {
        Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // The list shows the short description, with the full description as a tooltip. Other
        // values keep the default rendering.
        if (value instanceof PositronAIActionBase) {
          PositronAIActionBase action = (PositronAIActionBase) value;
          setText(action.getActionDetails().getShortDescription());
          setToolTipText(action.getActionDetails().getDescription());
        }
        return component;
      }
    });
  }

  /**
   * Called when the caret is moved in the search field.
   * 
   * @param e The caret moved event.
   */
  private void findSuggestionsCaretMoved(CaretEvent e) {
    // Get the position of the caret
    int pos = e.getDot();

    // Get a prefix by using the start position if
    // there is no selection and extracting from the text.
    String content = searchField.getText();
    // Only the text before the caret filters the list. Text after it is ignored.
    String prefix = content.substring(0, pos).toLowerCase(Locale.getDefault());

    setMatchesBasedOnPrefix(prefix);
  }

  /**
   * Called when the document is changed.
   * 
   * @param e The document event.
   */
  private void findSuggestions(DocumentEvent e) {
    // Get the offset of the change
    int pos = e.getOffset();

    // Get a prefix by extracting the text before the change offset.
    String content = searchField.getText();
    // The prefix ends at the change offset. The caret listener recomputes it when the caret moves.
    String prefix = content.substring(0, pos).toLowerCase(Locale.getDefault());

    setMatchesBasedOnPrefix(prefix);
  }

  /**
   * Set the matches based on the prefix in the actions list.
   * 
   * @param prefix          The prefix.
   */
  @VisibleForTesting
  void setMatchesBasedOnPrefix(String prefix) {
    // Only the matching actions are kept, in priority order. The first one is preselected so that
    // Enter runs the best match.
    List<PositronAIActionBase> matches = getMatches(prefix, getActions());

    if (!matches.isEmpty()) {
      actionsListModel.clear();
      actionsListModel.addAll(matches);
      suggestionList.setSelectedIndex(0);
    } else {
      // With no matches there is no selection, so Enter does nothing.
      actionsListModel.clear();
    }
  }
  
  /**
   * Applies the selected action and executes it.
   * @param suggestion The selected action.
   */
  @VisibleForTesting
  void applyAndExecuteSuggestion(PositronAIActionBase suggestion) {
    searchField.setText(suggestion.getActionDetails().getTitle());
    actionsListModel.clear();
    actionExecutionListener.actionExecuted();
    suggestion.actionPerformed(false);
  }
  
  
  /**
   * Get the matches based on the prefix and the provided data set.
   * 
   * @param prefix          The prefix.
   * @param allCompletionActions The data set.
   * @return The matches.
   */
  @VisibleForTesting
  public static List<PositronAIActionBase> getMatches(String prefix, List<PositronAIActionBase> allCompletionActions) {
    List<ActionPriorityPair> priorityList = new ArrayList<>();
    for (PositronAIActionBase action : allCompletionActions) {
      // The prefix is lowercased here too, so callers may pass mixed case. Null properties never
      // match, so an action with neither text is left out.
      String prefixLowerCase = prefix.toLowerCase(Locale.getDefault());
      boolean actionShortDescContainsPrefix = action.getActionDetails().getShortDescription() != null
          && action.getActionDetails().getShortDescription().toLowerCase(Locale.getDefault()).contains(prefixLowerCase);
      boolean actionDescContainsPrefix = action.getActionDetails().getDescription() != null
          && action.getActionDetails().getDescription().toLowerCase(Locale.getDefault()).contains(prefixLowerCase);

      double priority = 0.0;
      
      // A short description match scores above 3 (3 plus the added value). A description match
      // scores at most 3 (1 + 2). So any short description match ranks above an action matched
      // only by its description.
      if (actionShortDescContainsPrefix) {
        priority = priority + SHORT_DESCRIPTION_MATCH_PRIORITY;
        String lowerCaseShortDesc = action.getActionDetails().getShortDescription().toLowerCase(Locale.getDefault());
        priority += getAddedValue(prefixLowerCase, lowerCaseShortDesc, SHORT_DESCRIPTION_MATCH_PRIORITY);
      }
      
      if (actionDescContainsPrefix) {
        priority = priority + DESCRIPTION_MATCH_PRIORITY;
        String lowerCaseDesc = action.getActionDetails().getDescription().toLowerCase(Locale.getDefault());
        priority += getAddedValue(prefixLowerCase, lowerCaseDesc, DESCRIPTION_MATCH_PRIORITY);
      }
      
      // Add the pair if it was a match.
      if (priority > 0) {
        priorityList.add(new ActionPriorityPair(action, priority));
      }
    }

    // Sort by descending priority.
    priorityList.sort(Comparator.comparing(ActionPriorityPair::getPriority).reversed());
    
    // Add in the list the sorted matches.
    List<PositronAIActionBase> matches = new ArrayList<>();
    for (ActionPriorityPair pair : priorityList) {
      matches.add(pair.getAction());
    }

    return matches;
  }

  /**
   * Get the added value of a match.
   * 
   * @param prefix    The prefix.
   * @param actionPropertyValue The action property value.
   * @param weightFactor The weight of the property.
   * @return The added value.
   */
  private static double getAddedValue(String prefix, String actionPropertyValue, double weightFactor) {
    double priority = 0;
    // An empty prefix always matches at index 0, so every non-empty property gets the full 2 *
    // weight.
    if (actionPropertyValue.startsWith(prefix)) {
      priority = priority + weightFactor;
    }

    int indexOfMatch = actionPropertyValue.indexOf(prefix);
    // The earlier the match, the higher the added value.
    if (!actionPropertyValue.isEmpty()) {
      priority += (weightFactor * (actionPropertyValue.length() - indexOfMatch)) / actionPropertyValue.length();
    }
    
    return priority;
  }

  /**
   * Set the action execution llistener
   * @param quickSearchActionExecutionListener The listener.
   */
  public void setActionExecutionListener(QuickSearchActionExecutionListener quickSearchActionExecutionListener) {
    this.actionExecutionListener = quickSearchActionExecutionListener;
  }
  
  /**
   * This is only for testing. 
   * @return The actions list model.
   */
  @VisibleForTesting
  DefaultListModel<PositronAIActionBase> getListModel() {
    return actionsListModel;
  }
  
  /**
   * 
   * @return All completion actions.
   */
  public List<PositronAIActionBase> getActions() {
    return allCompletionActions;
  }
  
  /**
   * A list that exposes the protected "processKeyEvent" method, so key events
   * from the search field can be processed by the list without it gaining the focus.
   */
  private static class ListWithPublicKeyEventProcessor<ActionType> extends JList<ActionType> {

    /**
     * The model is shared with the panel, which refills it on each search.
     */
    public ListWithPublicKeyEventProcessor(ListModel<ActionType> dataModel) {
      super(dataModel);
    }
    
    @Override
    public void processKeyEvent(KeyEvent e) {
      super.processKeyEvent(e);
    }
  }

}
