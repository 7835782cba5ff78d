/*
 * Builds a row with a small help button that opens a given link in the system browser, with a
 * label beside it for a note. The label starts empty and shows text only after setMessage is
 * called with a translation key.
 */
package com.valtevik.positron.plugin.preferences;

import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.plugin.ui.MultilineLabel;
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
import javax.swing.JPanel;

import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;

class LinkNotePanel extends JPanel {
  private final MultilineLabel multilineLabel;

  public  LinkNotePanel(String link) {
    // Initialize the UI
    setLayout(new GridBagLayout());
    
    // These constraints are reused for both cells; GridBagLayout copies them on each add, so
    // changing them afterwards only affects the label.
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weighty = 1;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    
    JButton linkButon = OxygenUIComponentsFactory.createToolbarButton(
        new AbstractAction(Translator.getInstance().getTranslation("More_details"), IconsLoader.loadIcon("/images/Help12.png")) {
          @Override
          public void actionPerformed(ActionEvent e) {  
            try {            
              // The URI is built from the link on each click, so a malformed link shows up only
              // here, and both failures are caught in this block.
              Desktop.getDesktop().browse(new URI(link));
            } catch (IOException | URISyntaxException ex) {
            }
      
          }
        },
        false);
    
    linkButon.setMargin(new Insets(1, 1, 1, 1));
    add(linkButon,  gbc);
   
    multilineLabel = new MultilineLabel("");
    // The second column has weightx 1, so the label takes the spare width while the button keeps
    // its preferred size.
    gbc.gridx ++;
    gbc.weightx = 1;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.anchor = GridBagConstraints.BASELINE;

    gbc.insets.left = 5;
    add(multilineLabel,  gbc);
  }

  /**
   * Sets a note.
   * 
   * @param messageTag Note message tag.
   */
  public void setMessage(String messageTag) {
    // The argument is a key looked up through the Translator, not the text to display.
    multilineLabel.setText(Translator.getInstance().getTranslation(messageTag));
  }  
}
