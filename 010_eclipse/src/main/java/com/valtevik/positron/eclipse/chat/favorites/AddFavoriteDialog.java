package com.valtevik.positron.eclipse.chat.favorites;

import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.eclipse.utils.SWTUtils;

import lombok.Getter;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;

/**
 * Dialog for adding a prompt to the favorites.
 *
 */
public class AddFavoriteDialog extends Dialog {

  // Translator instance.
  private static final Translator TRANSLATOR = Translator.getInstance();

  /**
   * User defined name for favorite.
   */
  @Getter
  private String favoriteName;
  
  /**
   * Check <code>true</code> if selected favorite prompt should trigger new chat, otherwise <code>false</code>.
   */
  private boolean shouldStartNewChat;
  
  /**
   * The plugin options manager. 
   */
  private final WSOptionsStorage optionsManager;
  
  /**
   * Constructor.
   * 
   * @param parentShell Parent shell.
   */
  public AddFavoriteDialog(Shell parentShell) {
    super(parentShell);
    
    this.optionsManager = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
  }

  /* (non-Javadoc)
   * @see org.eclipse.jface.dialogs.Dialog#configureShell(org.eclipse.swt.widgets.Shell)
   */
  @Override
  protected void configureShell(Shell newShell) {
    newShell.setText(TRANSLATOR.getTranslation("Add_to_favorites"));
    super.configureShell(newShell);
  }

  /* (non-Javadoc)
   * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
   */
  @Override
  protected Control createDialogArea(Composite parent) {
    Composite mainComposite = (Composite) super.createDialogArea(parent);
    
    // Two columns: the name label and field share a row, and the checkbox spans both columns.
    Composite content = SWTUtils.createGridComposite(mainComposite, 2, 0, 5);

    SWTUtils.createLabel(content, TRANSLATOR.getTranslation("Name") + ":");
    // favoriteName stays null until the first edit of this field, and OK stays disabled until a
    // non-blank name is typed.
    Text favoriteNameField = SWTUtils.createGridTextField(content, 300, -1);

    // If selected prompt triggers new chat.
    Button shouldStartNewChatButton = SWTUtils.createCheckBox(content, TRANSLATOR.getTranslation("Start_New_Chat"));
    // Starts from the choice last confirmed with OK. It is true when the option was never saved.
    this.shouldStartNewChat = Boolean
        .parseBoolean(optionsManager.getOption("oxygen.positron.plugin.favorite.prompts.start.new.chat.default", 
            String.valueOf(Boolean.TRUE)));
    shouldStartNewChatButton.setSelection(this.shouldStartNewChat);
    shouldStartNewChatButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // The choice is kept in a field so it can still be read after the dialog's widgets are
        // disposed.
        AddFavoriteDialog.this.shouldStartNewChat = shouldStartNewChatButton.getSelection();
      }
    });
    GridData data  = new GridData(SWT.FILL, SWT.NONE, true, false);
    data.horizontalSpan = 2;
    data.verticalIndent = 10;
    shouldStartNewChatButton.setLayoutData(data);
    
    favoriteNameField.addModifyListener(new ModifyListener() {
      @Override
      public void modifyText(ModifyEvent e) {
        favoriteName = favoriteNameField.getText();
        // Blank or whitespace-only names disable OK. The button already exists by the time the
        // user can type, because the button bar is created after the dialog area.
        getButton(IDialogConstants.OK_ID).setEnabled(!favoriteName.isBlank());
      }
    });
    
    // Returns the inner grid, not the composite built by the superclass.
    return content;
  }
  
  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    // create OK and Cancel buttons by default
    Button okButton = createButton(parent, IDialogConstants.OK_ID, TRANSLATOR.getTranslation("Add"), true);
    okButton.setToolTipText(TRANSLATOR.getTranslation("Add_to_favorites"));
    okButton.setEnabled(false);
    createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.jface.dialogs.Dialog#okPressed()
   */
  @Override
  protected void okPressed() {
    // The checkbox state is saved only on OK, so Cancel keeps the previously remembered default.
    super.okPressed();

    // Push fav prompt default new chat check status to options manager
    optionsManager.setOption(
        "oxygen.positron.plugin.favorite.prompts.start.new.chat.default", 
        String.valueOf(this.shouldStartNewChat));
  }
  
  /**
   * Get shouldStartNewChat status.
   * @return <code>true</code> if a new chat should be started, otherwise <code>false</code>.
   */
  public boolean shouldStartNewChat() {
    return this.shouldStartNewChat;
  }
}
