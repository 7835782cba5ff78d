package com.valtevik.positron.eclipse.chat;

import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.eclipse.utils.IconsLoader;
import com.valtevik.positron.eclipse.utils.SWTUtils;
import com.valtevik.positron.plugin.chat.ChatMessageNavigationLevel;
import com.valtevik.positron.plugin.chat.actions.BranchNavigator;

import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * A widget which navigates through the versions of a chat message.
 * 
 */
public class ChatMessageNavigationWidget extends Composite {

  /**
   * Messages indexes label.
   */
  private Label messageIndexLabel;

  private static final Translator TRANSLATOR = Translator.getInstance();

  /**
   * This button allows to navigate to the next edit.
   */
  private ToolItem nextEditButton;

  private Image nextImage;

  /**
   * This button allows to navigate to the previous edit.
   */
  private ToolItem previousEditButton;

  private Image previousImage;
  

  public ChatMessageNavigationWidget(final Composite parent, Supplier<BranchNavigator> branchNavigator) {
    super(parent, SWT.NONE);
    
    nextImage = IconsLoader.loadIcon("/images/RightArrow16.png").createImage();
    previousImage = IconsLoader.loadIcon("/images/LeftArrow16.png").createImage();
    // These images belong to this widget. A dispose listener runs also when the widget is disposed
    // through its parent, which does not call dispose().
    addDisposeListener(e -> {
      nextImage.dispose();
      previousImage.dispose();
    });
    
    // Three columns: previous button, index label, next button.
    GridLayout layout = new GridLayout(3, false);
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    this.setLayout(layout);
    
    ToolBar prevTB = new ToolBar(this, SWT.FLAT);
    prevTB.setLayoutData(new GridData(0, SWT.CENTER, false, false));
    previousEditButton = new ToolItem(prevTB, SWT.PUSH);

    // Create the navigation toolbar.
    previousEditButton.setImage(previousImage);
    previousEditButton.setToolTipText(TRANSLATOR.getTranslation("Previous"));
    // Add listener for those toolbar buttons.
    previousEditButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // The navigator is obtained at click time, not at construction, so the supplier's current
        // navigator is used.
        branchNavigator.get().left();
      }
    });

    messageIndexLabel = SWTUtils.createLabel(this, "0 / 0");
    messageIndexLabel.setLayoutData(new GridData(0, SWT.CENTER, false, false));
    
    ToolBar nextTB = new ToolBar(this, SWT.FLAT);
    nextTB.setLayoutData(new GridData(0, SWT.CENTER, false, false));
    nextEditButton = new ToolItem(nextTB, SWT.PUSH);

    
    nextEditButton.setImage(nextImage);
    nextEditButton.setToolTipText(TRANSLATOR.getTranslation("Next"));
    nextEditButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        branchNavigator.get().right();
      }
    });
  }

  /**
   * Update the labels and buttons enabled state.
   * 
   * @param navigationLevel Information about the navigation level.
   * @param enabled         <code>true</code> if the buttons should be enabled. <code>false</code>
   *                        when a request is in progress.
   */
  public void updateUiForLevels(ChatMessageNavigationLevel navigationLevel, boolean enabled) {
    int currentLevel = navigationLevel.getCurrentLevel();
    int maxLevel = navigationLevel.getMaxLevel();
    
    // A message with a single version has nothing to navigate, so the whole widget is hidden.
    if (maxLevel == 1) {
      setNavigationWidgetVisible(false);
    } else {
      // This must run before the per-button enabling below, because it enables both buttons and
      // would otherwise override the first/last checks.
      setNavigationWidgetVisible(true);
      this.messageIndexLabel.setText(String.format("%d / %d", currentLevel, maxLevel));
      if (enabled) {
      	// Levels are 1-based: for "3 / 3" only previous is enabled, for "2 / 3" both are.
      	previousEditButton.setEnabled(currentLevel != 1);
      	nextEditButton.setEnabled(currentLevel != maxLevel);
      } else {
      	previousEditButton.setEnabled(false);
      	nextEditButton.setEnabled(false);
      }
    }
  }

	
	public void setNavigationWidgetVisible(boolean visible) {
		previousEditButton.setEnabled(visible);
		messageIndexLabel.setVisible(visible);
		nextEditButton.setEnabled(visible);
		
		this.setVisible(visible);
	}
  
}
