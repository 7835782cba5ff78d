/*
 * Builds a transparent row of link labels that act on one chat message's content: apply it to the
 * document, preview the change, and copy it to the clipboard. The constructor builds the links
 * once through reconfigure and then records whether the interactor allows retargeting. Later
 * reconfigure calls rebuild the links for a new interactor only when it does.
 */
package com.valtevik.positron.plugin.chat.actions;

import com.valtevik.positron.core.positron.actions.ActionInteractor;
import com.valtevik.positron.plugin.ui.LinkLabel;
import com.valtevik.positron.utilities.json.Message;

import java.awt.LayoutManager;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

import javax.swing.JPanel;

import ro.sync.exml.workspace.api.PluginResourceBundle;

public class ActionPanel extends JPanel {

  private final Message message;
  /**
   * Starts true so that the constructor's first reconfigure always builds the links, whatever the
   * interactor reports.
   */
  private boolean allowsExecutionRetargeting = true;
  
  /**
   * Constructor.
   * 
   * @param layout Layout manager.
   * @param resourceBundle The current resource bundle.
   * @param actionInteractor Action interactor.
   * @param message The message.
   */
  public ActionPanel(LayoutManager layout, PluginResourceBundle resourceBundle,
      ActionInteractor actionInteractor, Message message) {
    super(layout);
    this.message = message;
    this.setOpaque(false);
    
    // Runs before the flag is set, so the links are always built once. If the interactor then
    // refuses retargeting, later reconfigure calls do nothing and the links stay bound to this
    // interactor.
    reconfigure(resourceBundle, actionInteractor);
    this.allowsExecutionRetargeting = actionInteractor == null
        || actionInteractor.allowsExecutionRetargeting();
  }

  /**
   * Reconfigure and adjust this action panel.
   * 
   * @param resourceBundle The current resource bundle.
   * @param actionInteractor Action interactor.
   */
  public void reconfigure(PluginResourceBundle resourceBundle,
      ActionInteractor actionInteractor) {
    if(this.allowsExecutionRetargeting) {
      // Clears the previous links so that repeated calls replace them instead of appending
      // duplicates.
      this.removeAll();
      
      // With a null interactor only the copy link is added, and the flag stays true.
      if(actionInteractor != null) {
        // Document modification link
        if(actionInteractor.canModifyDocument()) {
          LinkLabel actionExecutionLink = new LinkLabel(actionInteractor.getActionChangeType()) {
            @Override
            protected void performAction() {
              actionInteractor.modifyDocument(message.getContent());
            }
          };
          
          actionExecutionLink.setToolTipText(actionInteractor.getActionChangeDescription());
 
          this.add(actionExecutionLink);
        }
        
        // Preview modification link
        if(actionInteractor.canPreviewDocumentModifications()) {
          LinkLabel actionPreviewLink = new LinkLabel(resourceBundle.getMessage("Preview")) {
            @Override
            protected void performAction() {
              actionInteractor.previewDocumentModifications(message.getContent());
            }
          };
          
          actionPreviewLink.setToolTipText(actionInteractor.getPreviewChangeDescription());
            
          this.add(actionPreviewLink);
        }
      }
  
      LinkLabel copyAction = new LinkLabel(resourceBundle.getMessage("Edit_Copy")) {

        @Override
        protected void performAction() {
          // A null clipboard owner means no one is notified when the copied content is later
          // replaced.
          Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(message.getContent()), null);
        }

      };
      copyAction.setToolTipText(resourceBundle.getMessage("Copy_to_clipboard"));
      this.add(copyAction);
      
      this.invalidate();
    }
  }

}
