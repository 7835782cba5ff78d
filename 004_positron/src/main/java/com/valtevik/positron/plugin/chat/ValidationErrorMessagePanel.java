package com.valtevik.positron.plugin.chat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.plugin.chat.history.ValidationErrorMessageNode;
import com.valtevik.positron.plugin.ui.ThemeColorProvider;
import com.valtevik.positron.plugin.util.IconsLoader;
import com.valtevik.positron.utilities.debug.LoggerUtil;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Panel that displays validation errors in a collapsible message format.
 * Similar to {@link ResponseMessagePanel} but specifically for validation errors.
 */
public class ValidationErrorMessagePanel extends JPanel {
  
  private static final Logger log = LoggerFactory.getLogger(ValidationErrorMessagePanel.class);
  
  private static final String DESCRIPTION_PARAM = "description";
  private static final String SEVERITY_PARAM = "severity";
  
  /**
   * The validation error node that contains the data to display
   */
  private ValidationErrorMessageNode validationErrorNode;
  
  /**
   * Flag indicating if the panel is expanded or collapsed
   */
  private boolean isExpanded = false;
  
  /**
   * Panel containing the detailed validation errors (shown when expanded)
   */
  private JPanel detailsPanel;
  
  /**
   * Label used to expand/collapse the panel
   */
  private JLabel expandCollapseLabel;
  
  /**
   * Title label
   */
  private JLabel titleLabel;

  
  /**
   * Status label to indicate correction status
   */
  private JLabel statusLabel;

  /**
   * Current status of the validation error panel
   */
  private ValidationErrorMessageNode.ValidationErrorStatus currentStatus = ValidationErrorMessageNode.ValidationErrorStatus.DETECTED;
  private JTextArea validationErrorsTextArea; 
  
  /**
   * Constructor for creating a validation error message panel
   * 
   * @param validationErrorNode The validation error node containing the data to display
   */
  public ValidationErrorMessagePanel(ValidationErrorMessageNode validationErrorNode) {
    this.validationErrorNode = validationErrorNode;
    
    // Initialize status from the model
    this.currentStatus = validationErrorNode.getStatus();
    
    // A restored node that is not DETECTED shows its status label right after construction.
    initPanel();
  }
  
  /**
   * Initialize the panel with header and details section
   */
  private void initPanel() {
    setOpaque(false);
    setLayout(new GridBagLayout());
    
    JPanel mainPanel = new JPanel(new GridBagLayout());
    mainPanel.setOpaque(true);
    
    // Use theme-aware colors instead of hardcoded ones
    ThemeColorProvider colorProvider = ThemeColorProvider.getInstance();
    Color backgroundColor = colorProvider.getMeCardBackgroundColor();
    Color borderColor = colorProvider.getViewTabsBorderColor();
    
    Border lineBorder = BorderFactory.createLineBorder(borderColor, 1);
    Border emptyBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
    
    CompoundBorder compoundBorder = BorderFactory.createCompoundBorder(lineBorder, emptyBorder);
    mainPanel.setBorder(compoundBorder);
    mainPanel.setBackground(backgroundColor);
    
    // Create header panel (always visible)
    JPanel headerPanel = createHeaderPanel();

    
    // Create details panel (initially hidden)
    detailsPanel = createDetailsPanel();
    // This matches isExpanded starting as false, so the first click expands.
    detailsPanel.setVisible(false);  // Start collapsed
    
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1.0;
    
    mainPanel.add(headerPanel, gbc);
    
    gbc.gridy++;
    gbc.fill = GridBagConstraints.BOTH;
    // Only the details row takes extra vertical space. The header keeps its preferred height.
    gbc.weighty = 1.0;
    mainPanel.add(detailsPanel, gbc);
    
    GridBagConstraints constr = new GridBagConstraints();
    constr.gridx = 0;
    constr.gridy = 0;
    constr.fill = GridBagConstraints.BOTH;
    constr.weightx = 1;
    constr.weighty = 1;
    constr.anchor = GridBagConstraints.EAST;
    constr.insets = new Insets(5, 5, 5, 5);
    
    add(mainPanel, constr);
    
    // Update status based on current state
    updateStatusBasedOnCurrentStatus();
  }
  
  /**
   * Update the UI based on current status
   */
  private void updateStatusBasedOnCurrentStatus() {
    // statusLabel is created by createHeaderPanel, which initPanel calls before this method.
    // Calling this earlier would throw a NullPointerException. DETECTED and any other value hide
    // the label.
    switch (currentStatus) {
      case FIXING_IN_PROGRESS:
        statusLabel.setText(Translator.getInstance().getTranslation("Fixing_In_Progress"));
        statusLabel.setVisible(true);
        break;
    case FIXES_APPLIED:
        statusLabel.setText(Translator.getInstance().getTranslation("Fixes_Applied"));
        statusLabel.setVisible(true);
        break;
    case FIXES_ABORTED:
        statusLabel.setText(Translator.getInstance().getTranslation("Validation_fixes_aborted"));
        statusLabel.setVisible(true);
        break;  
    case DETECTED:
      default:
        statusLabel.setVisible(false);
        break;
    }
  }
  
  /**
   * Create the header panel containing icon, title and expand/collapse button
   * 
   * @return The header panel
   */
  private JPanel createHeaderPanel() {
    JPanel headerPanel = new JPanel(new GridBagLayout());
    headerPanel.setOpaque(false);
    
    // Warning icon
    JLabel warningIcon = new JLabel(IconsLoader.loadIcon("/images/Warning16.png"));
    
    // Expand/collapse button
    expandCollapseLabel = new JLabel(IconsLoader.loadIcon("/images/Collapsed16.png"));
    expandCollapseLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    expandCollapseLabel.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // This click handler is the single place that toggles the panel. The header forwards its
        // clicks here.
        isExpanded = !isExpanded;
        expandCollapseLabel.setIcon(IconsLoader.loadIcon(
            isExpanded ? "/images/Expanded16.png" : "/images/Collapsed16.png"));
        
        detailsPanel.setVisible(isExpanded);
      }
    });
    
    // Title label
    titleLabel = new JLabel(Translator.getInstance().getTranslation("Validation_Errors"));
    titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
    
    // Status label (initially hidden)
    statusLabel = new JLabel();
    statusLabel.setVisible(false);
    
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(0, 0, 0, 5);
    headerPanel.add(warningIcon, gbc);
    
    gbc.gridx++;
    gbc.weightx = 1.0;
    headerPanel.add(titleLabel, gbc);
    
    gbc.gridx++;
    gbc.weightx = 0;
    gbc.insets = new Insets(0, 0, 0, 0);
    headerPanel.add(expandCollapseLabel, gbc);
    
    // Add status label below the title
    gbc.gridx = 1;
    gbc.gridy++;
    gbc.weightx = 1.0;
    gbc.insets = new Insets(5, 0, 0, 0);
    headerPanel.add(statusLabel, gbc);
    
    headerPanel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    // Clicking anywhere on the header toggles the panel like the expand/collapse label.
    headerPanel.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // Re-dispatching to the label reuses its toggle logic. A click on the label itself reaches
        // only the label's listener, so one click never toggles twice.
        expandCollapseLabel.dispatchEvent(new MouseEvent(
            expandCollapseLabel, MouseEvent.MOUSE_CLICKED, 
            e.getWhen(), e.getModifiers(), 0, 0, 
            e.getClickCount(), e.isPopupTrigger(), e.getButton()));
      }
    });
    
    return headerPanel;
  }
  
  /**
   * Create the details panel that shows the full validation errors
   * 
   * @return The details panel
   */
  private JPanel createDetailsPanel() {
    JPanel panel = new JPanel(new GridBagLayout());
    panel.setOpaque(false);

    validationErrorsTextArea = new JTextArea();
    validationErrorsTextArea.setEditable(false);
    validationErrorsTextArea.setLineWrap(true);
    validationErrorsTextArea.setWrapStyleWord(true);
    
    // Format validation errors if available
    if (validationErrorNode != null) {
      validationErrorsTextArea.setText(formatValidationErrors(validationErrorNode.getValidationErrors()));
    }
    
    // Padding around the text
    validationErrorsTextArea.setBorder(
      BorderFactory.createEmptyBorder(5, 5, 5, 5));

    // Five rows set the preferred viewport height. The minimum size below uses it, so the scroll
    // pane does not shrink below roughly five lines.
    validationErrorsTextArea.setRows(5);
    JScrollPane scrollPane = new JScrollPane(validationErrorsTextArea,
      JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
      JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

    scrollPane.setBorder(BorderFactory.createLineBorder(
        ThemeColorProvider.getInstance().getViewTabsBorderColor(), 1));

    scrollPane.setMinimumSize(
      validationErrorsTextArea.getPreferredScrollableViewportSize());
    
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 1.0;
    gbc.weighty = 1.0;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.insets.top = 5;
    
    panel.add(scrollPane, gbc);
    
    return panel;
  }
  
  /**
   * Formats the validation errors JSON string into a more readable format.
   *
   * @param validationErrors The validation errors to format
   * @return A formatted string with each error on a new line
   */
  private static String formatValidationErrors(String validationErrors) {
    // Parse the validation errors JSON string
    StringBuilder result = new StringBuilder();
    try {
      ObjectMapper mapper = new ObjectMapper();
      // Only a top-level array is formatted. Any other JSON, an empty array, or a parse failure
      // falls back to the pretty-printed raw input.
      JsonNode rootNode = mapper.readTree(validationErrors);

      if (rootNode.isArray()) {
        for (int i = 0; i < rootNode.size(); i++) {
          JsonNode errorNode = rootNode.get(i);
          // A missing severity becomes "unknown" and a missing description becomes empty. For
          // example, [{"severity":"error","description":"x"},{"severity":"warning"}] becomes
          // "ERROR:  x\n\nWARNING:  \n".
          String severity = errorNode.has(SEVERITY_PARAM) ? errorNode.get(SEVERITY_PARAM).asText() : "unknown";
          String description = errorNode.has(DESCRIPTION_PARAM) ? errorNode.get(DESCRIPTION_PARAM).asText() : "";
          
          result.append(severity.toUpperCase()).append(":  ").append(description).append("\n");
              
          // Add extra newline between errors for better readability
          if (i < rootNode.size() - 1) {
            result.append("\n");
          }
        }
      }
    } catch (Exception e) {
      // The failure is logged and not rethrown. Anything appended before the exception is kept.
      log.error("Failed to parse validation errors: {}", e.getMessage(), e);
    }

    // The raw string is used only when nothing was formatted.
    if (result.length() == 0) {
      result = new StringBuilder(LoggerUtil.writeValueAsPrettyJsonString(validationErrors));
    }

      return result.toString();
  }
  
  /**
   * Method to indicate that correction is in progress
   */
  public void showCorrectionInProgress() {
    // Update model status
    currentStatus = ValidationErrorMessageNode.ValidationErrorStatus.FIXING_IN_PROGRESS;
    // The node is updated too, so a panel rebuilt from it restores this status.
    if (validationErrorNode != null) {
      validationErrorNode.setStatus(ValidationErrorMessageNode.ValidationErrorStatus.FIXING_IN_PROGRESS);
    }
    
    statusLabel.setText(Translator.getInstance().getTranslation("Fixing_In_Progress"));
    statusLabel.setVisible(true);
  }
  
  /**
   * Method to indicate that correction has been completed
   * 
   * @param success Whether the correction was successful
   */
  public void showCorrectionCompleted(boolean success) {
    // Update model status
    currentStatus = ValidationErrorMessageNode.ValidationErrorStatus.FIXES_APPLIED;
    if (validationErrorNode != null) {
      validationErrorNode.setStatus(ValidationErrorMessageNode.ValidationErrorStatus.FIXES_APPLIED);
    }
    
    // success decides only the label text. The stored status is FIXES_APPLIED either way.
    if (success) {
      statusLabel.setText(Translator.getInstance().getTranslation("Fixes_Applied"));
    } else {
      statusLabel.setText(Translator.getInstance().getTranslation("Error_Applying_Fixes"));
    }
    statusLabel.setVisible(true);
  }
  
  /**
   * Show correction aborted with specific message
   * 
   * @param textToNotify The message to display
   */
  public void showCorrectionAborted(String textToNotify) {
    // Update model status
    currentStatus = ValidationErrorMessageNode.ValidationErrorStatus.FIXES_ABORTED;
    if (validationErrorNode != null) {
      validationErrorNode.setStatus(ValidationErrorMessageNode.ValidationErrorStatus.FIXES_ABORTED);
    }
    
    // The text is shown as given, without translation. A panel rebuilt from the node shows the
    // generic aborted text instead.
    statusLabel.setText(textToNotify);
    statusLabel.setVisible(true);
  }

  /**
   * Get the current status of the validation error panel
   * 
   * @return The current status
   */
  public ValidationErrorMessageNode.ValidationErrorStatus getCurrentStatus() {
    return currentStatus;
  }

  public String getValidationErrors() {
    // This returns the formatted text shown to the user, not the original JSON.
    return this.validationErrorsTextArea.getText();
  }
  
}
