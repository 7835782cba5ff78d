package com.valtevik.positron.eclipse.chat;

import com.valtevik.positron.core.util.OpenAIModelUtil;
import com.valtevik.positron.eclipse.utils.CompositeInsideScroll;
import com.valtevik.positron.eclipse.utils.IconsLoader;
import com.valtevik.positron.eclipse.utils.SWTUtils;
import com.valtevik.positron.plugin.chat.ChatMessageNavigationLevel;
import com.valtevik.positron.plugin.chat.ChatScrollUpdater;
import com.valtevik.positron.plugin.chat.actions.BranchNavigator;

import java.util.List;
import java.util.Optional;

import javax.swing.AbstractAction;

import lombok.extern.slf4j.Slf4j;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * A panel displaying an AI Positron response.
 */
@Slf4j
public class ResponseMessagePanel extends Composite {
  /**
   * Information image.
   */
  private Image infoImage = IconsLoader.loadIcon("/images/InlineHelp16.png").createImage();
  /**
   * The toolbar holding the info button.
   */
  private ToolBar functionCallInfoTB;
  /**
   * The dialog displaying details about functions calls.
   */
  private FunctionCallsDetailsDialog functionCallsDetailsDialog;
  /**
   * Most recent function call details.
   */
  private String lastFunctionCallDetails;
  /**
   * The panel that displays a response.
   */
  private final ResponseMessageComponent responseComponent;
  /**
   * Navigation buttons.
   */
  private ChatMessageNavigationWidget chatMessageNavigationWidget;
  /**
   * Allow to navigate between message messages.
   */
  private BranchNavigator branchNavigator;
  /**
   * The role label.
   */
  private Label roleLabel;
  /**
   * The progress label.
   */
  private Label progressLabel;

  /**
   * Constructor.
   * 
   * @param parent                A parent component.
   * @param optionalModelResponse The name of the AI model that will respond to the message.
   */
  public ResponseMessagePanel(Composite parent, Optional<String> optionalModelResponse) {
    super(parent, SWT.NONE);
    // The panel created this image, and SWT images hold native resources that must be released
    // explicitly. A dispose listener runs also when the panel is disposed through its parent.
    addDisposeListener(e -> infoImage.dispose());
    GridLayout layout = new GridLayout(1, false);
    layout.marginWidth = 0;
    layout.marginHeight = 0;

    this.setLayout(layout);

    log.info("Create response panel...");

    this.setLayoutData(new GridData(GridData.FILL, SWT.NONE, true, false));

    Composite roleAndNavigationPanel = SWTUtils.createGridComposite(this, 3, 0, 0);
    roleAndNavigationPanel.setLayoutData(new GridData(GridData.FILL, SWT.NONE, true, false));
    
    // Add the message role label.
    String assistentLabelText = getAssistantMessage(optionalModelResponse);
    roleLabel = SWTUtils.createLabelBold(roleAndNavigationPanel, assistentLabelText);
    roleLabel.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));

    // Add the animated progress label.
    Composite middleButtonsPanel = SWTUtils.createGridComposite(roleAndNavigationPanel, 2, 0, 0);
    middleButtonsPanel.setLayoutData(new GridData(SWT.NONE, GridData.CENTER, false, false));
    progressLabel = SWTUtils.createAnimatedLabel(middleButtonsPanel, "/images/AnimatedDots1-2-3.gif");
    progressLabel.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_RED));

    // Button to display details about function calls.
    functionCallInfoTB = new ToolBar(middleButtonsPanel, SWT.FLAT);
    ToolItem functionCallInfoButton = new ToolItem(functionCallInfoTB, SWT.PUSH);
    // The dialog is created on demand and seeded with the details collected so far.
    functionCallInfoButton.setImage(infoImage);
    functionCallInfoButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        initFunctionCallsDialogIfNecessary();
        functionCallsDetailsDialog.open();
        // Keep the dialog's content and drop the dialog itself. The next detail or click then
        // builds a new dialog seeded with this text, so details survive across openings.
        lastFunctionCallDetails = functionCallsDetailsDialog.getActualContent();
        functionCallsDetailsDialog = null;
      }
    });
    // The info button stays hidden until the first function call detail arrives, because
    // initFunctionCallsDialogIfNecessary shows it.
    functionCallInfoTB.setVisible(false);
    
    // Add navigation widget.
    chatMessageNavigationWidget = new ChatMessageNavigationWidget( 
        roleAndNavigationPanel, 
        () -> branchNavigator);
    
    chatMessageNavigationWidget.setLayoutData(new GridData(SWT.NONE, GridData.CENTER, false, false));
    // Navigation stays hidden until updateUiForLevels supplies levels.
    chatMessageNavigationWidget.setNavigationWidgetVisible(false);
    
    // Create the panel that will display the response.
    responseComponent = new ResponseMessageComponent(this);
  }
  
  /**
   * Hide the assistant's progress.
   */
  void hideAssistantProgress() {
    if (!progressLabel.isDisposed()) {
      progressLabel.setVisible(false);
    }
  }
  
  /**
   * Compose the text of the AI Positron's response header.
   * 
   * @param optionalModelResponse Model name.
   * 
   * @return The computed text.
   */
  private String getAssistantMessage(Optional<String> optionalModelResponse) {
    String assistentLabelText = "AI Positron";
    // A missing or blank model name gives just "AI Positron". A present name gives "AI Positron
    // (label)", where the label comes from OpenAIModelUtil.
    boolean isAIModelAvailable = optionalModelResponse.isPresent() && !optionalModelResponse.get().isBlank();
    
    if (isAIModelAvailable) {
      assistentLabelText +=  " (" + OpenAIModelUtil.getUILabelForModelSnapshotID(optionalModelResponse.get()) + ")";
    }
    
    return assistentLabelText;
  }
  
  /**
   * Add a chunk to the response to the message.
   * 
   * @param messageChunk    The chunk to add.
   * @param scrollUpdater   Updater of scrolls.
   */
  public void appendChunk(String messageChunk, ChatScrollUpdater scrollUpdater) {
    responseComponent.appendChunk(messageChunk, scrollUpdater);
  }
  
  /**
   * Create dialog about function calls if necessary.
   */
  private void initFunctionCallsDialogIfNecessary() {
    if (functionCallsDetailsDialog == null) {
      // The first function call detail reveals the info button. It also creates the dialog that
      // later details accumulate into.
      functionCallInfoTB.setVisible(true);
      functionCallsDetailsDialog = new FunctionCallsDetailsDialog(getShell(), lastFunctionCallDetails);
    }
  }
  
  /**
   * Show details about the function calls.
   * 
   * @param functionCalls List of called functions.
   */
  public void showFunctionCallsDetails(List<String> functionCalls) {
    initFunctionCallsDialogIfNecessary();
    
    // Every function call detail method first ensures the dialog exists, so calls may arrive
    // before the user ever opens it.
    functionCallsDetailsDialog.addAllFunctionCalls(functionCalls);
  } 
  
  /**
   * Add details about a function that will be called.
   * 
   * @param functionName Function name.
   * @param params Function parameters represented in simplified JSON.
   */
  public void addFunctionExecutedStartedDetails(String functionName, String params) {
    initFunctionCallsDialogIfNecessary();
    
    functionCallsDetailsDialog.addFunctionExecutionStarted(functionName, params);
  }
  
  /**
   * Add details about the result of a function execution.
   * 
   * @param result Result of a function execution.
   */
  public void addFunctionCallResultDetails(String result) {
    initFunctionCallsDialogIfNecessary();
    
    functionCallsDetailsDialog.addFunctionExecutionResult(result);
  }
  
  /**
   * Add details about an error thrown during a function call.
   * 
   * @param error Function call error.
   */
  public void addFunctionCallErrorDetails(String error) {
    initFunctionCallsDialogIfNecessary();
    
    functionCallsDetailsDialog.addFunctionCallError(error);
  }
  
  /**
   * Empty the content of the message response.
   */
  public void clearResponse() {
    responseComponent.clearCurrentResponse();
  }
  
  /**
   * Update the selected model.
   * 
   * @param model The name of the model used to generate the response.
   */
  public void updateModel(String model) {
    // A null model becomes an empty Optional, which resets the label to the plain assistant name.
    roleLabel.setText(getAssistantMessage(Optional.ofNullable(model)));
    responseComponent.updateModelLabel();
    // The label's text width changes, so the header must be laid out again.
    this.layout();
    this.redraw();
  }
  
  /**
   * Update the actions of the popup.
   * 
   * @param actions New actions.
   */
  public void updatePopupActions(List<AbstractAction> actions) {
    responseComponent.updatePopupActions(actions);
  }
  
  /**
   * Get the selected text from the response.
   * 
   * @return The selected text, if any.
   */
  public String getSelectedText() {
    return responseComponent.getSelectedText();
  }

  /**
   * Get the message text from the response.
   * 
   * @return The text.
   */
  public String getText() {
    return responseComponent.getText();
  }
  
  /**
   * The response has been received.
   */
  public void actionFinished() {
    // The final resize runs even if the panel is already disposed. Only the layout propagation
    // below is guarded.
    responseComponent.finalizeResponse();
    
    if (!this.isDisposed()) {
      // Force a layout on the nearest enclosing CompositeInsideScroll only, so the final message
      // height reaches the scrolled conversation.
      Composite parent = this.getParent();
      while (parent != null) {
        if (parent instanceof CompositeInsideScroll) {
          ((CompositeInsideScroll) parent).forceLayout();
          break;
        }
        parent = parent.getParent();
      }
    }
  }
  
  /**
   * Set the tool that allows navigation to message messages.
   * 
   * @param branchNavigator Helps you navigate between message messages.
   */
  public void setBranchNavigator(BranchNavigator branchNavigator) {
    this.branchNavigator = branchNavigator;
  }
  
  /**
   * Update navigation from individual components of a message.
   * 
   * @param computedNavigationLevel Navigation level based on the individual components of a response.
   */
  public void updateUiForLevels(ChatMessageNavigationLevel computedNavigationLevel) {
    // The second argument is always true from this panel.
    chatMessageNavigationWidget.updateUiForLevels(computedNavigationLevel, true);
  }

  public ChatMessageNavigationWidget getChatMessageNavigationWidget() {
    return chatMessageNavigationWidget;
  }
}
