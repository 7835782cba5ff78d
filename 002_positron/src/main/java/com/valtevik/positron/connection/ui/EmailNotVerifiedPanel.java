package com.valtevik.positron.connection.ui;

import com.valtevik.positron.plugin.MessagesProvider;
import com.valtevik.positron.plugin.ui.LinkLabel;
import com.valtevik.positron.plugin.ui.MultilineLabel;
import com.valtevik.positron.plugin.util.UIUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.MessageFormat;
import java.util.Optional;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

import ro.sync.exml.workspace.api.PluginResourceBundle;

/**
 * The panel shown in situations when the email is not verified.
 *
 */
@SuppressWarnings("serial")
public class EmailNotVerifiedPanel extends JPanel {
  
  /**
   * Label with the account validation description.
   */
  private MultilineLabel accountValidationDescription;
  
  /**
   * Constructor.
   *  @param refreshAction Action to be performed on refresh.
   * @param resendEmailAction Action to be performed on resending the verification email.
   * @param resourceBundle Localization bundle.
  */
  public EmailNotVerifiedPanel(Runnable refreshAction, Runnable resendEmailAction, PluginResourceBundle resourceBundle) {
    
    // This is a single column: title, description, Refresh link, Resend link, then a filler that
    // takes the remaining height.
    setLayout(new GridBagLayout());
    
    // The constraints of the added component in this panel
    GridBagConstraints constr = new GridBagConstraints();
    constr.insets = UIUtil.getSpacingInsets();
    
    // The "verify your email" title
    constr.gridx = 0;
    constr.gridy = 0;
    constr.fill = GridBagConstraints.BOTH;
    constr.anchor = GridBagConstraints.NORTHWEST;
    constr.weightx = 1;
    // The title alone gets 11 pixels on top. Every row after it uses 5, up to the filler, which
    // has no insets.
    constr.insets.top = 11;
    add(new MultilineLabel(resourceBundle.getMessage("Verify_your_email"), true), constr);

    constr.insets.top = 5;
    constr.gridy ++;
    // This label starts empty. Only updateUser sets its text, so the row is blank until that call.
    accountValidationDescription = new MultilineLabel();
    add(accountValidationDescription, constr);

    // From this row on, fill is NONE, so each link keeps its preferred width instead of stretching
    // across the column.
    constr.fill = GridBagConstraints.NONE;
    constr.gridy ++;
    add(createLinkLabel(resourceBundle.getMessage("Refresh"), refreshAction), constr);
    
    constr.gridy ++;
    add(
        createLinkLabel(
            resourceBundle.getMessage("Resend_email"),
            resendEmailAction), constr);

    constr.gridy ++;
    // Only the filler has weighty 1, so the content above stays at the top of the panel.
    constr.weightx = 1;
    constr.weighty = 1;
    constr.fill = GridBagConstraints.BOTH;
    constr.anchor = GridBagConstraints.WEST;
    // No space
    constr.insets = UIUtil.getNoInsets();
    // Now add a component that takes all remaining space
    add(new JPanel(), constr);
  }

  /**
   * Create a link label with the given text and action to be
   * performed on click.
   * 
   * @param text Text on the label
   * @param toRunOnClick Action to be performed on click.
   * 
   * @return the configured link label.
   */
  private LinkLabel createLinkLabel(String text, Runnable toRunOnClick) {
    LinkLabel label = new LinkLabel(text) {
      @Override
      protected void performAction() {
        // A null action is allowed. Clicking the link then does nothing.
        Optional.ofNullable(toRunOnClick)
          .ifPresent(Runnable::run);
      }
    };
    label.setHorizontalAlignment(SwingConstants.LEFT);
    return label;
  }

  /**
   * Update information about user email.
   *
   * @param userEmail Information about the user.
   */
  public void updateUser(String userEmail) {
    // The pattern's {0} receives the email. MessageFormat renders a null email as the text "null".
    accountValidationDescription.setText(
        MessageFormat.format(
            MessagesProvider.getInstance().getMessage("Account_not_verified_description"), userEmail)
    );
    
  }
}
