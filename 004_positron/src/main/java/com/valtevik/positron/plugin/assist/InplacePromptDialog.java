package com.valtevik.positron.plugin.assist;

import com.valtevik.positron.core.AICompletionDetailsProvider;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.plugin.chat.UserInputTextHandler;
import com.valtevik.positron.plugin.util.IconsLoader;
import com.valtevik.positron.plugin.util.KeyboardUtilities;
import com.valtevik.positron.plugin.util.RecordButtonUtil;
import com.valtevik.positron.plugin.util.UIUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.View;

import ro.sync.exml.view.graphics.Rectangle;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.editor.page.WSTextBasedEditorPage;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;
import ro.sync.exml.workspace.api.util.ColorTheme;

/**
 * Dialog used as an inline prompt.
 */
public class InplacePromptDialog extends JDialog {
	
	 /**
   * The maximum number of rows drawn by the instructions text area before scroll pane is added.
   */
  private static final int INSTRUCTIONS_AREA_MAX_ROWS_BEFORE_SCROLL_APPEARS = 10;
  /**
   * The preferred width of the instructions text area scroll pane.
   */
  private static final int INSTRUCTIONS_SCROLL_PANE_PREF_WIDTH = 400;
	/**
   * Focus owner property name.
   */
  private static final String FOCUS_OWNER_PROP_NAME = "focusOwner";
  /**
   * Cancel result.
   */
  public static final int RESULT_CANCEL = 0;
  /**
   * OK result.
   */
  public static final int RESULT_OK = 1;
	
	/**
   * The status of the dialog.
   */
  private int result = RESULT_CANCEL;
	
	/**
	 * User instructions text area.
	 */
	private JTextArea instructionsTextArea;
	
	/**
	 * The Oxygen Page over which the dialog is shown.
	 */
	private WSTextBasedEditorPage editorPage;	
	
	
  /**
   * Scroll pane containing the instructions text area.
   */
  private JScrollPane instructionsScrollPane;
	
	/**
   * Object used for the communication with the selected provider.
   */
  private AICompletionDetailsProvider aiCompletionProvider;
  
  /**
   * Record button.
   */
  private JButton recordMicButton;
	
	/**
   * Constructor.
   * 
   * @param editorPage The Oxygen Page over which the dialog is shown.
   * @param aiCompletionProvider Object used for the communication with the selected provider.
   */
  public InplacePromptDialog(WSTextBasedEditorPage editorPage, AICompletionDetailsProvider aiCompletionProvider) {
    // The dialog is modeless, so showing it does not block; read getResult() only after it closes.
    // The workspace parent frame must be a JFrame or this cast fails.
    super(((JFrame) PluginWorkspaceProvider.getPluginWorkspace().getParentFrame()),
        Translator.getInstance().getTranslation("Rewrite_content"), false);
    
    this.editorPage = editorPage;
    this.aiCompletionProvider = aiCompletionProvider;

    registerEscForCanceling();
    
    // Closing on focus loss makes the prompt behave like a popup. Any loss of window focus counts
    // as a cancel.
    addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent e) {
        // Close the dialog if it loses focus
        doCancel();
      }
    });

    // Set the border
    ColorTheme colorTheme = PluginWorkspaceProvider.getPluginWorkspace().getColorTheme();
    Color borderColor = Color.BLACK;
    if (colorTheme.isDarkTheme()) {
      // Dark theme. Use the selection color for the border.
      borderColor = new JTextField().getSelectionColor();
    }
    
    getRootPane().setBorder(BorderFactory.createLineBorder(borderColor, 1));
    
    // Do not add a title bar, close button, and so on.
    setUndecorated(true);
    
    createAndAddMainPanel();
    
    // pack() makes the window displayable, so setUndecorated must run before it; calling it
    // afterwards throws IllegalComponentStateException.
    pack();
  }
  
  
  /**
   * Make ESC key cancel the dialog.
   */
  private void registerEscForCanceling() {
    AbstractAction cancelAction = new AbstractAction() {
      
      @Override
      public void actionPerformed(ActionEvent e) {
        doCancel();
      }
    };
    
    // WHEN_IN_FOCUSED_WINDOW makes ESC work from any child, including the text area. The same
    // action object is the key in both the input map and the action map.
    getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
        .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), cancelAction);    
    getRootPane().getActionMap().put(cancelAction, cancelAction);
  }
    
  /**
   * Create the main panel.
   */
  private void createAndAddMainPanel() {
    // Create the main panel and its layout
    JPanel mainPanel = new JPanel(new GridBagLayout());
    // Add some padding
    mainPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
    getContentPane().add(mainPanel, BorderLayout.CENTER);
    
    // Create the ask question text area and surround it with a scroll pane
    instructionsTextArea = OxygenUIComponentsFactory.createTextArea(null);
    
    instructionsTextArea.setLineWrap(true);
    instructionsTextArea.setWrapStyleWord(true);
    
    // Set an accessible description for the question text area.
    instructionsTextArea.getAccessibleContext().setAccessibleDescription("Provide instructions for the AI in regards"
        + " to the selected text in the editor.");
    
    // Use "Tab" and "Shift-Tab" for focus traversal
    KeyboardUtilities.enableTabAndShiftTabFocusTraversal(instructionsTextArea);
    
    // Set the preferred width
    instructionsTextArea.setPreferredSize(new Dimension(INSTRUCTIONS_SCROLL_PANE_PREF_WIDTH,
        instructionsTextArea.getPreferredSize().height));
    
    // Put the text area in a scroll pane
    instructionsScrollPane = UIUtil.createScrollPane(instructionsTextArea, 
        JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.anchor = GridBagConstraints.SOUTHWEST;
    mainPanel.add(instructionsScrollPane, gbc);

    // The supplier returns the provider passed to the constructor, and the button's visibility is
    // set from that same provider.
    recordMicButton = RecordButtonUtil.createRecordMicButton(createUserInputTextHandler(), () -> aiCompletionProvider);
    RecordButtonUtil.reconfigureRecordMicButtonVisibility(recordMicButton, aiCompletionProvider);
    // GridBagLayout copies the constraints, insets included, when a component is added. Changing
    // gbc afterwards only affects the components added later, so the scroll pane keeps a left
    // inset of 0.
    gbc.gridx++;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.SOUTHEAST;
    gbc.insets.left = 5;
    mainPanel.add(recordMicButton, gbc);
    
    // Create the Send button at the right
    AbstractAction sendAction = new AbstractAction(
        Translator.getInstance().getTranslation("Send"), IconsLoader.loadIcon("/images/Send16.png")) {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The result is set before dispose() so that a caller reading getResult() after closing
        // sees RESULT_OK.
        result = RESULT_OK;
        dispose();
      }
    };
    
    final JButton sendButton = OxygenUIComponentsFactory.createToolbarButton(sendAction, false);
    // Send starts disabled and stays disabled while the trimmed text is empty. Because the default
    // button only fires while enabled, Enter cannot submit blank instructions.
    sendButton.setEnabled(false);
    
    KeyboardUtilities.setSubmitKeyboardShortcut(instructionsTextArea, sendButton, sendAction);
    getRootPane().setDefaultButton(sendButton);
    
    gbc.gridx++;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.SOUTHEAST;
    gbc.insets.left = 5;
    mainPanel.add(sendButton, gbc);

    instructionsTextArea.getDocument().addDocumentListener(new DocumentListener() {
      
      private void updateUI() {
        // This is deferred so the text area's views reflect the edit before the line count is
        // measured; measuring inside the document event could use stale layout.
        SwingUtilities.invokeLater(() -> {
          sendButton.setEnabled(!getUserInstructions().isBlank());
          adjustTextAreaHeight();
        });
      }
      
      @Override
      public void removeUpdate(DocumentEvent e) {
        updateUI();
      }
      
      @Override
      public void insertUpdate(DocumentEvent e) {
        updateUI();
      }
      
      // Attribute-only changes do not alter the text, so neither the Send state nor the height
      // depends on them.
      @Override
      public void changedUpdate(DocumentEvent e) {
       
      }
    });
  }
  

  /**
   * @return An user input text handler.
   */
  private UserInputTextHandler createUserInputTextHandler() {
    return new UserInputTextHandler() {
      @Override
      public void submit() {
        // Not needed
      }
      
      @Override
      public void setText(String text) {
        // setText and replaceSelection both fire document events, so dictated text also updates
        // the Send button and the height.
        instructionsTextArea.setText(text);
      }
      
      @Override
      public void onTextUpdate(Runnable onTextUpdate) {
        // Not needed
      }
      
      @Override
      public void insertTextAtCurrentPosition(String text) {
        // This replaces the current selection, or inserts at the caret when nothing is selected.
        instructionsTextArea.replaceSelection(text);
      }
      
      @Override
      public String getText() {
        return instructionsTextArea.getText();
      }
    };
  }

  /**
   * Adjust the text area height so that either it increases or decreases based on the number of needed lines
   */
  private void adjustTextAreaHeight() {
    // With fewer than 10 lines the area fits its text exactly, growing and shrinking with it. From
    // 10 lines on, the scroll pane is capped at 10 lines and the area scrolls. For example, with a
    // 16 px line height, 3 lines give 48 px and the cap is 160 px.
    int textAreaNeededLines = calculateInstructionsTextAreaLines();
    int lineHeight = instructionsTextArea.getFontMetrics(instructionsTextArea.getFont()).getHeight();
    if (textAreaNeededLines < INSTRUCTIONS_AREA_MAX_ROWS_BEFORE_SCROLL_APPEARS) {
      setInstructionsAreaPreferredHeightForNumberOfLines(textAreaNeededLines, lineHeight);
    } else {
      int textAreaHeightInRows = instructionsTextArea.getRows();
      // The cap is only applied on the transition, while the row count is still below the limit.
      // After that, only the row count keeps growing.
      if (textAreaHeightInRows < INSTRUCTIONS_AREA_MAX_ROWS_BEFORE_SCROLL_APPEARS) {
        // Limit the scroll pane preferred size
        setInstructionAreaScrollPanePreferredHeight(lineHeight);
      }
      
      // Else add scroll.
      instructionsTextArea.setRows(textAreaNeededLines);
    }
    
    instructionsTextArea.revalidate();
  }
  
  /**
   * @return The needed lines that would be drawn by the instructions text area.
   */
  private int calculateInstructionsTextAreaLines() {
    View view = instructionsTextArea.getUI().getRootView(instructionsTextArea);
    float preferredHeight = view.getPreferredSpan(View.Y_AXIS);
    int lineHeight = instructionsTextArea.getFontMetrics(instructionsTextArea.getFont()).getHeight();
    // Any partial line counts as a whole line. For example, a 50 px span with 16 px lines gives
    // ceil(3.125) = 4.
    return (int) Math.ceil(preferredHeight / lineHeight);
  }
  
  /**
   * Set the preferred height for the instructions area without a scroll.
   * 
   * @param lines Lines count.
   * @param lineHeight Line height.
   */
  private void setInstructionsAreaPreferredHeightForNumberOfLines(final int lines, final int lineHeight) {
    final int preferredHeight = lineHeight * lines;

    Dimension preferredSize = new Dimension(instructionsTextArea.getWidth(), preferredHeight);
    instructionsTextArea.setRows(lines);
    instructionsTextArea.setPreferredSize(preferredSize);
    // pack() resizes the dialog itself to the new preferred size, not just the text area.
    pack();
  }
  
  /**
   * Set the preferred height for the instructions area when a scroll pane is needed.
   *
   * @param lineHeight Line height.
   */
  private void setInstructionAreaScrollPanePreferredHeight(final int lineHeight) {
    final int preferredHeight = lineHeight * INSTRUCTIONS_AREA_MAX_ROWS_BEFORE_SCROLL_APPEARS;

    Dimension preferredSize = new Dimension(instructionsScrollPane.getWidth(), preferredHeight);
    instructionsScrollPane.setPreferredSize(preferredSize);
    pack();
  }

  /**
   * Called to cancel this dialog.
   */
  private void doCancel() {
    result = RESULT_CANCEL;
    dispose();
  }
  
  /**
   * @return The result of the dialog (RESULT_OK if the instructions were sent, RESULT_CANCEL otherwise).
   */
  public int getResult() {
    return result;
  }
	
	/**
   * @return The provided instructions.
   */
  public String getUserInstructions() {
    return instructionsTextArea.getText().trim();
  }
  
  /**
   * We need this to close the dialog when losing focus but without hiding it
   */
  private PropertyChangeListener focusComponentListener = new PropertyChangeListener() {
    
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      // A null new value, meaning no focus owner, fails the instanceof check, so it never cancels.
      if (evt.getNewValue() instanceof Component) {
        Component focusedComp = (Component) evt.getNewValue();
        // Only a focus move to a component outside this dialog's root pane cancels. Focus moving
        // between the dialog's own children is ignored.
        if (InplacePromptDialog.this.isVisible() && 
            !UIUtil.isDescendingFromRootPane(InplacePromptDialog.this.getRootPane(), focusedComp)) {
          doCancel();
        }
      }
    }
  };
  
  /**
   * We need this to add and remove the {@link InplacePromptDialog#focusComponentListener} when the dialog is opened
   */
  private ComponentListener dialogComponentListener = new ComponentAdapter() {
    
    @Override
    public void componentShown(ComponentEvent e) {
      // The global focus listener is active only while the dialog is shown, so a hidden dialog
      // never reacts to focus changes elsewhere.
      KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener(
          FOCUS_OWNER_PROP_NAME, InplacePromptDialog.this.focusComponentListener);
    };
    
    @Override
    public void componentHidden(ComponentEvent e) {
      KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener(
          FOCUS_OWNER_PROP_NAME, InplacePromptDialog.this.focusComponentListener);
    };
  };

	@Override
  public void setVisible(boolean visible) {
    if (visible) {
      // Add dialog focus listener
      addComponentListener(dialogComponentListener);
      
      // Position
      WSAuthorEditorPage authorPage = (WSAuthorEditorPage) editorPage;
      JComponent authComp = (JComponent) authorPage.getAuthorComponent();
      
      // The whole content counts as selected only when the selection runs from offset 1 to one
      // less than the document node's length. For example, with a length of 50 that is 1..49.
      boolean isEntireContentSelected = authorPage.hasSelection()
          && authorPage.getSelectionStart() == 1
          && authorPage.getSelectionEnd() == authorPage.getDocumentController().getAuthorDocumentNode().getLength() - 1;
      
      if (isEntireContentSelected) {
        setDialogLocationInPageVisibleRect(authComp);
      } else {
        Rectangle caretRect = authorPage.modelToViewRectangle(authorPage.getCaretOffset());
        // Scrolling the caret into view first keeps the caret and the dialog placed below it
        // visible.
        authorPage.scrollToRectangle(caretRect);

        setDialogLocationRelativeToCaret(authorPage, authComp, caretRect);
      }
    } else {
      // Remove dialog focus listener
      removeComponentListener(dialogComponentListener);
      // Component hidden events are delivered later through the event queue, so the focus listener
      // is also removed directly here. Removing a listener that is not registered does nothing.
      KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener(
          FOCUS_OWNER_PROP_NAME, focusComponentListener);
    }
    
    // The location is computed before the window is shown, and on hide the listeners are removed
    // before hiding.
    super.setVisible(visible);
  }

  /**
   * Set the dialog location in the one third of the page visible rectangle.
   * 
   * @param authComp Author page component.
   */
  private void setDialogLocationInPageVisibleRect(JComponent authComp) {
    java.awt.Rectangle visibleRect = authComp.getVisibleRect();
    // For example, a visible rect at (0, 100) sized 900x600 gives (300, 300) in component
    // coordinates, which is then converted to screen coordinates.
    Point location = new Point(visibleRect.x + visibleRect.width / 3, visibleRect.y + visibleRect.height / 3);
    SwingUtilities.convertPointToScreen(location, authComp);
    
    setLocation(location);
  }
  
  /**
   * Set the dialog location relative to the caret.
   * 
   * @param authorPage Author page.
   * @param authComp Author page component.
   * @param caretRect Caret rectangle.
   */
  private void setDialogLocationRelativeToCaret(WSAuthorEditorPage authorPage, JComponent authComp,
      Rectangle caretRect) {
    int caretOffset = authorPage.getCaretOffset();
    // Without a caret offset the location is left unchanged.
    if (caretOffset != -1 ) {
      Point dialogLocation = new Point(caretRect.x, caretRect.y + caretRect.height);
      SwingUtilities.convertPointToScreen(dialogLocation, authComp);
      
      // Compute the position such that the entire dialog is inside the author page component.
      // On the X axis:
      int dialogWidth = getWidth();
      int dialogRightEdge = dialogLocation.x + dialogWidth;
      Point authCompScreenLocation = new Point(0, 0);
      SwingUtilities.convertPointToScreen(authCompScreenLocation, authComp);
      int authCompRightEdge = authCompScreenLocation.x + authComp.getWidth();
      // Only the right edge is clamped. For example, with the dialog at x=1200, a width of 400 and
      // the right edge at 1500, x becomes 1100. The left and bottom edges are not adjusted.
      if (dialogRightEdge > authCompRightEdge) {
        // Adjust the X location
        dialogLocation.x = authCompRightEdge - dialogWidth;
      }
      
      // The dialog is placed below the caret.
      setLocation(dialogLocation);
    }
  }
}
