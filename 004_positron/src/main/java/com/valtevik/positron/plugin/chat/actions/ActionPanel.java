package com.valtevik.positron.plugin.chat.actions;

import com.valtevik.positron.core.actions.ActionInteractor;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.plugin.ui.LinkLabel;
import com.valtevik.positron.utilities.json.Message;

import java.awt.LayoutManager;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

import javax.swing.JPanel;
import javax.swing.text.BadLocationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * 
 * <p>
 * A panel that contains actions for an LLM response. 
 * Actions are provided by the selected {@link ActionInteractor}.
 * </p>
 */
@SuppressWarnings("serial")
public class ActionPanel extends JPanel {
  /**
   * Exception reason message.
   */
  private static final String CANNOT_EXECUTE_ACTION_REASON = "Cannot execute action. Reason: ";
  
  /**
   * Logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ActionPanel.class.getName());
  
  /**
   * Translator singleton
   */
  private static final Translator TRANSLATOR = Translator.getInstance();
  
  /**
   * The actions message.
   */
  private final Message message;
  
  /**
   * If <code>false</code> it does not allow for {@link ActionInteractor#allowsExecutionRetargeting()}
   * capabilities, i.e. such a panel will not change as a result of
   * a change in the opened document.
   */
  private boolean allowsExecutionRetargeting = true;
  private StandalonePluginWorkspace pluginWS;

  /**
   * Constructor.
   * 
   * @param layout Layout manager for the panel.
   * @param pluginWorkspace The Oxygen plugin workspace.
   * @param actionInteractor Edit actions provider.
   * @param message Message corresponding to this panel.
   */
  public ActionPanel(LayoutManager layout, StandalonePluginWorkspace pluginWorkspace, ActionInteractor actionInteractor, Message message) {
    super(layout);
    this.pluginWS = pluginWorkspace;
    this.message = message;
    setOpaque(false);
    
    // The field starts as true, so this first call always builds the links; the interactor's
    // retargeting flag is stored only afterwards. Swapping these two lines would leave a
    // non-retargeting panel with no links at all, not even Copy.
    reconfigure(actionInteractor);
    allowsExecutionRetargeting = actionInteractor == null || actionInteractor.allowsExecutionRetargeting();
  }
  
  /**
   * Re-fetch all actions descriptions/states.
   * @param actionInteractor Edit actions provider, if <code>null<code/> then no 
   * action but copy to clipboard are set.
   */
  public void reconfigure(ActionInteractor actionInteractor) {
    // When retargeting is not allowed, later calls keep the links bound to the interactor given at
    // construction.
    if(allowsExecutionRetargeting) {
      // Links are rebuilt from scratch, so repeated calls never duplicate them.
      this.removeAll();
      if(actionInteractor != null) {
        if(actionInteractor.canModifyDocument()) {
          LinkLabel insertReplaceLink = createInsertOrReplaceAction(actionInteractor);
          insertReplaceLink.setToolTipText(actionInteractor.getActionChangeDescription());
          this.add(insertReplaceLink);
        }

        if(actionInteractor.canPreviewDocumentModifications()) {
          LinkLabel previewLink = createPreviewLink(actionInteractor);
          previewLink.setToolTipText(actionInteractor.getPreviewChangeDescription());
          this.add(previewLink);
        }
      }
      
      // We always have copy.
      LinkLabel copyLink = createCopyLink();
      copyLink.setToolTipText(TRANSLATOR.getTranslation("Copy_to_clipboard"));
      this.add(copyLink);
      
      // This only marks the layout invalid; the callers revalidate, once for all panels when
      // several are updated.
      this.invalidate();
    }
  }

  /**
   * Create copy action.
   * 
   * @return the link.
   */
  private LinkLabel createCopyLink() {
    return new LinkLabel(TRANSLATOR.getTranslation("Edit_Copy")) {
      protected void performAction() {
        // The content is read when the link is clicked, not when it is created.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(message.getContent()), null);
      }
    };
  }

  /**
   * Create preview action.
   * 
   * @param actionInteractor Executes edit action.
   * 
   * @return the created action.
   */
  private LinkLabel createPreviewLink(ActionInteractor actionInteractor) {
    return new LinkLabel(TRANSLATOR.getTranslation("Preview")) {
      protected void performAction() {
        try {
          // Only BadLocationException is reported to the user; any other exception from the
          // interactor propagates out of the click handler.
          actionInteractor.previewDocumentModifications(message.getContent());
        } catch (BadLocationException e) {
          LOGGER.error(e.getMessage(), e);
          pluginWS.showErrorMessage(CANNOT_EXECUTE_ACTION_REASON + e.getMessage());
        }
      }
    };
  }
  
  /**
   * Create insert/replace action.
   * 
   * @param actionInteractor Executes edit action.
   * 
   * @return the created action.
   */
  @SuppressWarnings("serial")
  private LinkLabel createInsertOrReplaceAction(ActionInteractor actionInteractor) {
    // The label text is read from the interactor only once; it changes only when reconfigure
    // rebuilds the links.
    return new LinkLabel(actionInteractor.getActionChangeType()) {
      protected void performAction() {
        try {
          actionInteractor.modifyDocument(message.getContent());
        } catch (BadLocationException e) {
          LOGGER.error(e.getMessage(), e);
          pluginWS.showErrorMessage(CANNOT_EXECUTE_ACTION_REASON + e.getMessage());
        }
      }
    };
  }
}
