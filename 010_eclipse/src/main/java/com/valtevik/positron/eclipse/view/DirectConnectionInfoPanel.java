/*
 * Shows a key icon beside a message about the direct connection license, with a toolbar below the
 * message for the controller's register action. The message label starts empty and is filled when
 * setController is called. Whenever the license changes while no key is stored in the options, the
 * label is reset to the usage hint. When a key is stored, the controller checks it, and a failure
 * shows the exception text instead of the hint.
 */
package com.valtevik.positron.eclipse.view;

import com.valtevik.ai.positron.license.exception.InvalidLicenseException;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.eclipse.utils.IconsLoader;
import com.valtevik.positron.eclipse.utils.SWTUtils;
import com.valtevik.positron.plugin.license.DirectConnectionLicenseChangedListener;
import com.valtevik.positron.plugin.license.DirectConnectionLicenseManager;

import java.util.Objects;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Panel showing information about required license key.
 *
 */
public class DirectConnectionInfoPanel extends Composite {
  /**
   * Img with license key.
   */
  private Image licenseKeyImage = IconsLoader.loadIcon("/images/Key24.png").createImage();

  /**
   * Receives the register action in setController.
   */
  private ToolBarManager tbm = null;

  private Label infoAboutConfigLabel = null;

  /**
   * Constructor.
   *
   * @param parent The parent.
   */
  public DirectConnectionInfoPanel(Composite parent) {
    super(parent, SWT.NONE);
    // Two columns, so the icon and the message share the first row and the toolbar row needs a
    // filler cell before it.
    setLayout(new GridLayout(2, false));
    
    SWTUtils.createImageLabel(this, licenseKeyImage);
    
    infoAboutConfigLabel = SWTUtils.createGridMultiLineLabel(this, SWT.DEFAULT, SWT.DEFAULT, 1);
    DirectConnectionLicenseManager.getInstance().addDirectConnectionLicenseListener(new DirectConnectionLicenseChangedListener() {

      @Override
      public void licenseChanged() {
        // Only the no-key case updates the label here; with a key stored, the label keeps its
        // previous text.
        if(isNoLicenseKeySetInOptions()) {
          infoAboutConfigLabel.setText(Translator.getInstance().getTranslation("Direct_Connection_Using_Info"));
          // Relayout with cache flush so the new, possibly longer text gets its size recomputed.
          layout(true);
        }

      }
    });

    // Filler cell that pushes the toolbar into the second column, under the message rather than
    // the icon.
    SWTUtils.createLabel(this, "");
    ToolBar tb = new ToolBar(this, SWT.FLAT | SWT.WRAP | SWT.BORDER);
    tb.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
    tbm = new ToolBarManager(tb);

    // The image was created from its descriptor by this panel, so the panel frees it when it is
    // disposed.
    this.addDisposeListener(e -> licenseKeyImage.dispose());
  }

  /**
   * Sets the controller that can provide the action to register the direct connection license key.
   * 
   * @param controller
   */
  public void setController(PositronAssistantPanelController controller) {
    tbm.add(controller.getRegisterDirectConnectionLicenseAction());
    tbm.update(true);

    if (!isDisposed()) {
      // Label and layout are touched only while the panel is alive.
      infoAboutConfigLabel.setText(getLicenseConfigurationInfo(controller));
      
      layout(true);
    }
  }

  String getLicenseConfigurationInfo(PositronAssistantPanelController controller) {
    String messsage4User = Translator.getInstance().getTranslation("Direct_Connection_Using_Info");
    // A valid stored key also leaves the usage hint; only an invalid one replaces it with the
    // exception message.
    if (!isNoLicenseKeySetInOptions()) {
      try {
        controller.checkDirectConnectionLicense();
      } catch (InvalidLicenseException e) {
        messsage4User = e.getMessage();
      }
    }
    return messsage4User;
  }
  
  boolean isNoLicenseKeySetInOptions() {
    // An absent option comes back as the null default and counts as no key; any stored value
    // counts as set.
    return Objects.isNull(PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage()
        .getOption("oxygen.positron.plugin.direct.connection.key", null));
  }
}
