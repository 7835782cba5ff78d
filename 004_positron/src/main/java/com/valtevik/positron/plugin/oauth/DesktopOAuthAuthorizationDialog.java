package com.valtevik.positron.plugin.oauth;

import com.valtevik.positron.connector.auth.OAuthAuthorizationCodeManager;
import com.valtevik.positron.connector.auth.OAuthAuthorizationListener;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.plugin.ui.MultilineLabel;
import com.valtevik.positron.plugin.util.IconsLoader;
import com.valtevik.positron.plugin.util.UIUtil;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.ui.OKCancelDialog;

/**
 * Modal dialog for OAuth authorization flow on Oxygen Desktop.
 * Displays progress updates in real-time and handles user interaction.
 * 
 * <p><strong>Design Features:</strong></p>
 * <ul>
 *   <li>Grid bag view</li>
 *   <li>Real-time status updates</li>
 *   <li>OK button that changes state (Authenticate/Retry)</li>
 *   <li>Consistent title regardless of state</li>
 * </ul>
 * 
 */
public class DesktopOAuthAuthorizationDialog extends OKCancelDialog 
    implements OAuthAuthorizationListener {
  
  /**
   * Reference to the OAuth authorization code manager.
   */
  private OAuthAuthorizationCodeManager manager;
  
  /**
   * Label to display status messages to the user.
   */
  private JLabel statusLabel;
  
  /**
   * Translator instance for localized text.
   */
  private static final Translator TRANSLATOR = Translator.getInstance();
  
  /**
   * Creates the OAuth authorization dialog.
   * 
   * @param dialogTitle The title displayed in the dialog header.
   * @param instructions The message displayed in the dialog, shown above the status.
   * @param manager The OAuth authorization code manager to interact with.
   */
  public DesktopOAuthAuthorizationDialog(String dialogTitle, String instructions, OAuthAuthorizationCodeManager manager) {
    // The parent frame is null when no workspace exists. The last argument makes the dialog modal.
    super(
        PluginWorkspaceProvider.getPluginWorkspace() != null 
          ? (JFrame) PluginWorkspaceProvider.getPluginWorkspace().getParentFrame() 
          : null, 
        dialogTitle, 
        true);
    this.manager = manager;
    initializeUI(instructions);
    // Must run after the components are added. The preferred size set in initializeUI makes this
    // 430x200.
    pack();
    // With a null parent, Swing centers the dialog on screen.
    setLocationRelativeTo(getParent());
  }
  
  /**
   * Initializes the dialog UI components and layout.
   * 
   * @param instructions The message to display in the instructions label.
   */
  private void initializeUI(String instructions) {
    setLayout(new BorderLayout());
    
    // Set the OK button text
    setOkButtonText(TRANSLATOR.getTranslation("Authenticate"));
    
    // Main panel with grid bag layout - 2 columns
    JPanel mainPanel = new JPanel(new GridBagLayout());
    
    GridBagConstraints gbc = new GridBagConstraints();
    
    // Load and add the icon in the top-left corner
    JLabel iconLabel = new JLabel(IconsLoader.loadIcon("/images/Connect24.png"));
    gbc.gridx = 0;
    gbc.gridy = 0;
    // The icon spans both text rows in column 0.
    gbc.gridheight = 2;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.insets = UIUtil.getSpacingInsets();
    // Moves the icon down 3 pixels relative to the text.
    gbc.insets.top += 3;
    mainPanel.add(iconLabel, gbc);
    
    // Instructions label (top)
    MultilineLabel instructionsArea = new MultilineLabel(instructions);
    gbc.gridx = 1;
    gbc.gridy = 0;
    gbc.gridheight = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1.0;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = UIUtil.getSpacingInsets();
    mainPanel.add(instructionsArea, gbc);
    
    // Status label (below instructions)
    statusLabel = new JLabel(""); 
    // The status goes in row 1, column 1 and keeps the instructions' fill, weight and anchor.
    gbc.gridy++;
    // Doubles the top gap by modifying the insets object assigned for the instructions.
    gbc.insets.top = gbc.insets.top * 2;
    mainPanel.add(statusLabel, gbc);
    
    // Fill remaining space
    gbc.gridx = 0;
    // The filler in row 2 spans both columns and takes all extra height, keeping the content at
    // the top.
    gbc.gridy++;
    gbc.weighty = 1.0;
    gbc.gridwidth = 2;
    gbc.fill = GridBagConstraints.BOTH;
    mainPanel.add(new JPanel(), gbc);
    
    // Add to dialog
    add(mainPanel, BorderLayout.CENTER);
    
    // Set minimum size for dialog
    setMinimumSize(new java.awt.Dimension(430, 200));
    setPreferredSize(new java.awt.Dimension(430, 200));
    setResizable(false);
  }
  
  @Override
  protected void doOK() {
    // Disabled so a second flow cannot start. Only the error and cancel callbacks enable it again.
    getOkButton().setEnabled(false);
    if (manager != null) {
      manager.startBrowserAuthorization();
    }
  }
  
  @Override
  protected void doCancel() {
    // Just cancel authorization and close dialog
    manager.cancelAuthorization();
    super.doCancel();
  }
  

  
  /**
   * Shows this dialog using SwingUtilities.invokeLater to ensure proper threading.
   */
  public void showDialog() {
    // On a modal dialog, setVisible blocks until the dialog closes. Queuing it keeps the caller
    // from blocking and runs it on the event thread.
    SwingUtilities.invokeLater(() -> {
      setVisible(true);
    });
  }
  
  @Override
  public void onAuthorizationStarted(String message) {
    // Listener callbacks may arrive on any thread, so each one moves its Swing updates onto the
    // event thread.
    SwingUtilities.invokeLater(() -> {
      statusLabel.setText(message);
      getOkButton().setEnabled(false);
      
      // Set cursor to hourglass/busy
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    });
  }
  
  @Override
  public void onAuthorizationProgress(String message) {
    SwingUtilities.invokeLater(() -> {
      statusLabel.setText(message);
    });
  }
  
  @Override
  public void onAuthorizationSuccess(String message) {
    SwingUtilities.invokeLater(() -> {
      statusLabel.setText(message);
      
      // Restore default cursor
      setCursor(Cursor.getDefaultCursor());
      
      // Auto-close on success after 2 seconds
      Timer timer = new Timer(2000, e -> dispose());
      // One-shot 2000 ms delay. Without this, dispose would fire every 2 seconds.
      timer.setRepeats(false);
      timer.start();
    });
  }
  
  @Override
  public void onAuthorizationError(String userMessage) {
    SwingUtilities.invokeLater(() -> {
      statusLabel.setText(userMessage);
      // Change button to "Retry"
      getOkButton().setEnabled(true);
      // The Retry label still runs doOK, which starts a new browser authorization.
      setOkButtonText(TRANSLATOR.getTranslation("Retry"));
      
      // Restore default cursor
      setCursor(Cursor.getDefaultCursor());
    });
  }
  
  @Override
  public void onAuthorizationCancelled(String message) {
    SwingUtilities.invokeLater(() -> {
      statusLabel.setText(message);
      // Restore button to "Authenticate"
      getOkButton().setEnabled(true);
      setOkButtonText(TRANSLATOR.getTranslation("Authenticate"));
      
      // Restore default cursor
      setCursor(Cursor.getDefaultCursor());
    });
  }
  

  
  /**
   * Shuts down the manager before releasing the window. This runs on every dispose path, including
   * the success timer.
   */
  @Override
  public void dispose() {
    // Always restore default cursor when dialog closes
    setCursor(Cursor.getDefaultCursor());
    
    // Shutdown manager to release resources
    manager.shutdown();
    
    super.dispose();
  }
}
