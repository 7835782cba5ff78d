package com.valtevik.positron.connection.ui;

import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.plugin.ui.LinkLabel;
import com.valtevik.positron.plugin.ui.MultilineLabel;
import com.valtevik.positron.plugin.util.UIUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.MessageFormat;
import java.util.Optional;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Panel displayed to the user when his email is not yet confirmed
 *
 */
@SuppressWarnings("java:S110")
public class EmailNotVerifiedPanel extends JPanel {
  
  /**
   * User/Email information text area
   */
  private MultilineLabel accountValidationDescription;


  /**
   * Constructor.
   * @param refreshAction Corresponding action executed on <b>Refresh</b> link. 
   * @param resendEmailAction Corresponding action executed on <b>Resend email</b> link.
   */
  public EmailNotVerifiedPanel(Runnable refreshAction, Runnable resendEmailAction) {
    setLayout(new GridBagLayout());

    GridBagConstraints constraints = new GridBagConstraints();
    constraints.insets = UIUtil.getSpacingInsets();
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.weightx = 1;
    // GridBagLayout copies the constraints when a component is added, so this object can be
    // changed safely for the following rows.
    constraints.insets.top = 11;

    Translator translator = Translator.getInstance();
    add(new MultilineLabel(translator.getTranslation("Verify_your_email"), true), constraints);

    // The title keeps a larger top gap; the rows below it use a smaller one.
    constraints.insets.top = 5;
    constraints.gridy ++;
    // The description stays empty until updateUser is called.
    accountValidationDescription = new MultilineLabel();
    add(accountValidationDescription, constraints);

    // With no fill, each link keeps its text width, so the clickable area does not stretch across
    // the row.
    constraints.fill = GridBagConstraints.NONE;
    
    constraints.gridy++;
    add(createLinkLabel(translator.getTranslation("Refresh"), refreshAction), constraints);
    
    constraints.gridy++;
    add(createLinkLabel(translator.getTranslation("Resend_email"), resendEmailAction), constraints);

    constraints.gridy++;
    constraints.weightx = 1;
    constraints.weighty = 1;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.anchor = GridBagConstraints.WEST;
    constraints.insets = UIUtil.getNoInsets();
    // The filler takes the remaining height and keeps the rows pinned to the top.
    add(new JPanel(), constraints);
  }


  /**
   * Create corresponding label
   * @param text Label text.
   * @param toRunOnClick Executed action on click.
   * @return Corresponding label.
   */
  private LinkLabel createLinkLabel(String text, Runnable toRunOnClick) {
    LinkLabel label = new LinkLabel(text) {
      
      @Override
      public void performAction() {
        // A null action makes the link do nothing instead of throwing.
        Optional.ofNullable(toRunOnClick).ifPresent(Runnable::run);
      }
    };
    label.setHorizontalAlignment(SwingConstants.LEFT);
    
    return label;
  }


  /**
   * This operation is exposed to clients for updating the information
   * regarding already logged in user
   * 
   * @param userEmail Selected user email.
   */
  public void updateUser(String userEmail) {
    // The email replaces the first placeholder; a null email is printed as "null".
    accountValidationDescription.setText(MessageFormat.format(Translator.getInstance().getTranslation("Account_not_verified_description"), userEmail));
  }

}
