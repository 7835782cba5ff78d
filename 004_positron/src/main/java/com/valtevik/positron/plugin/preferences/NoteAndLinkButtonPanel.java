/*
 * Builds a one-row grid: a translated note label, a toolbar button with a help icon that opens a
 * fixed link in the system browser, and an empty filler panel. The link is given to the
 * constructor and parsed only when the button is clicked. The label starts blank, and its text
 * comes from setMessageTag, which looks up a translation tag.
 */
package com.valtevik.positron.plugin.preferences;

import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.plugin.util.IconsLoader;

import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;

/**
 * Panel for a note andd a More details button
 * 
 *
 */
class NoteAndLinkButtonPanel extends JPanel {

  /**
   * Note message
   */
  private final JLabel label;

  /**
   * Constructor
   * 
   * @param link More details link
   */
  public NoteAndLinkButtonPanel(final String link) {
    setLayout(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();

    // The label starts empty, so the note shows nothing until setMessageTag is called.
    label = new JLabel("");
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 0;
    gbc.weighty = 1;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.BASELINE;
    add(label, gbc);

    // The same constraints object is reused, so the settings carry forward. gridx moves to column
    // 1, and the 2-pixel left inset set here also stays in place for the filler column.
    gbc.gridx++;
    gbc.insets.left = 2;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    JButton linkButon = OxygenUIComponentsFactory
        .createToolbarButton(new AbstractAction(Translator.getInstance().getTranslation("More_details"),
            IconsLoader.loadIcon("/images/Help12.png")) {

          @Override
          public void actionPerformed(ActionEvent e) {
            try {
              // A link that does not parse, or a failed browser launch, is caught here, and the
              // click then has no visible effect.
              Desktop.getDesktop().browse(new URI(link));
            } catch (IOException | URISyntaxException e1) {
            }
          }
        }, false);
    linkButon.setMargin(new Insets(1, 1, 1, 1));
    add(linkButon, gbc);

    gbc.gridx++;
    // The filler alone has weightx 1 (the label's is 0), so it takes all spare width and keeps the
    // label and button packed at the left.
    gbc.fill = GridBagConstraints.BOTH;
    gbc.weightx = 1;
    gbc.weighty = 1;
    add(new JPanel(), gbc);
  }

  /**
   * Set the note message
   * 
   * @param messageTag Tag for the message
   */
  public void setMessageTag(String messageTag) {
    label.setText(Translator.getInstance().getTranslation(messageTag));
  }

}
