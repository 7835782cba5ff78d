package com.valtevik.positron.plugin.chat;

import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.util.TextUtils;
import com.valtevik.positron.plugin.util.IconsLoader;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

import ro.sync.basic.util.PlatformDetector;
import ro.sync.ecss.extensions.api.AuthorAccess;
import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.ecss.extensions.api.AuthorDocumentType;
import ro.sync.ecss.extensions.api.AuthorOperationException;
import ro.sync.ecss.extensions.api.access.AuthorEditorAccess;
import ro.sync.ecss.extensions.api.node.AuthorDocumentFragment;
import ro.sync.ecss.extensions.api.node.AuthorElement;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;

/**
 * Defines the component that renders the visual content of a response in the chat.<br>
 * It rotates between an XML - rendering component and a plain-text - rendering component.
 */	
public class ResponseMessageComponent extends JPanel {

  /**
   * State logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ResponseMessageComponent.class.getName());

  /**
   * Translator
   */
  private static final Translator TRANSLATOR = Translator.getInstance();

  /**
   * Set of actions that are always enabled.
   */
  private static final Set<String> ALWAYS_ENABLED_ACTIONS = Set.of(
      TRANSLATOR.getTranslation("Edit_Copy"),
      TRANSLATOR.getTranslation("Select_all"));

  /**
   * Text area to render textual content.
   * Either this one or the authorComponent are part of the UI content at a given time, never both.
   */
  private final JTextArea messageTextArea;

  /**
   * Author preview component in the author preview API here is the returned instance from the:
   * <tt>
   * StandalonePluginWorkspace.createAuthorPreviewComponentProvider()
   * </tt> method
   * 
   */
  private Object previewComp;

  /**
   * Popup menu for the message text area.
   */
  private JPopupMenu textAreaChatMessageMenu = OxygenUIComponentsFactory.createPopupMenu();

  /**
   * Popup menu for message editing component.
   */
  private JPopupMenu authorPreviewChatMessageMenu = OxygenUIComponentsFactory.createPopupMenu();


  /**
   * Action that copies the selection from the authorPreview component.
   */
  private AbstractAction authorPreviewCopyAction;

  /**
   * Selects all the content of the Author preview component.
   */
  private AbstractAction authorSelectAllAction;

  /**
   * Component that shows the Author aspect of the editor preview.<br>
   * This component is only lazily loaded if needed.
   */
  private Component authorSwingComp;

  /**
   * The content type detected in the message text.
   */
  private String detectedContentType = null;

  /**
   * Constructor.
   */
  public ResponseMessageComponent() {
    // MESSAGE AREA
    messageTextArea = MessageTextAreaCreator.createMessageTextArea();
    messageTextArea.setBounds(0, 0, 200, 20);
    // Runs before this class adds its own edit-menu listener, so only listeners already installed
    // by the factory can be removed.
    MessageTextAreaCreator.removeBasePopupMenuListener(messageTextArea);
    // Add popup menu to text area.
    // Edit menu
    messageTextArea.addMouseListener(new EditMenuMouseListener(messageTextArea, () -> textAreaChatMessageMenu) {
      @Override
      protected boolean shouldShowMenu() {
        // No popup for an empty message.
        return messageTextArea.getDocument().getLength() > 0;
      }
    });

    this.setLayout(new BorderLayout());
    add(messageTextArea, BorderLayout.NORTH);
    // Stays hidden until the first chunk arrives or the response is finalized with content.
    messageTextArea.setVisible(false);

    createAuthorPreviewComponent();
  }

  /**
   * Create a component that shows a preview of visual editing in the Author Mode of
   * the Oxygen XML Editor.
   * 
   * <p>
   * This is only meaningful (and is only invoked) when running in Standalone mode.
   * </p>
   * 
   * <p>
   * The method is called through reflection because it is only present in Oxygen
   * versions that have this new API.
   * </p>
   */
  private void createAuthorPreviewComponent() {
    // Call this new method: StandalonePluginWorkspace.createAuthorPreviewComponentProvider()
    PluginWorkspace pw = PluginWorkspaceProvider.getPluginWorkspace();
    // Outside the standalone workspace, previewComp, authorSwingComp and both preview actions stay
    // null, so every Author path is skipped.
    if (pw instanceof StandalonePluginWorkspace) {
      StandalonePluginWorkspace pw2 = (StandalonePluginWorkspace) pw;
      Method meth;
      try {
        // getDeclaredMethod only finds methods declared on the runtime class itself, not inherited
        // ones.
        meth = pw2.getClass().getDeclaredMethod("createAuthorPreviewComponentProvider");
        previewComp = meth.invoke(pw2);

        // Obtain the wrapped Swing component.
        Method getComp = previewComp.getClass().getDeclaredMethod("getComponent");
        authorSwingComp = (Component) getComp.invoke(previewComp);
      } catch (NoSuchMethodException e) {
        // This is OK, the running Oxygen does not have the new API.
      } catch (Throwable e) {
        LOGGER.error(e.getMessage(), e);
      }
      
      // Both actions resolve the Author access only when triggered, so creating them here needs no
      // loaded preview.
      authorPreviewCopyAction = createAuthorPreviewCopyAction();
      authorSelectAllAction =   createAuthorSelectAllAction();
    }
  }
  
  /**
   * Creates the action that selects all the message contents (as displayed)
   */
  private AbstractAction createAuthorSelectAllAction() {
    
    return new AbstractAction(Translator.getInstance().getTranslation("Select_all")) {
        @Override
        public void actionPerformed(ActionEvent e) {
          try {
            AuthorAccess authorAccess = getAuthorAccess();
            // Selects from offset 0 to the end of the document node, covering the whole preview.
            authorAccess.getEditorAccess().select(0, authorAccess.getDocumentController().getAuthorDocumentNode().getEndOffset());
          } catch (Exception e1) {
            LOGGER.error(e1.getMessage(), e1);
          }
        }
      };
  }

  /**
   * Clear the contents of the component before attempting to update them with submitted chat
   * messages.
   */
  public void clearCurrentResponse() {
    messageTextArea.setText("");
    if (detectedContentType != null && !"text/html".equals(detectedContentType)) {
      OxygenUIComponentsFactory.changeContentType(messageTextArea, "text/html");
    }
    detectedContentType = null;
    // Also switches back from the Author preview so the next response streams into the text area.
    presentTextComponent();
  }
  
  /**
   * This method gets called when the model name changed and we need to update the can render state.
   */
  public void updateModelLabel() {
    presentTextComponent();
  }

  /**
   * Add a message chunk in response to a question.
   * 
   * @param messageChunk Message chunk to add to the response.
   */
  public void appendChunk(String messageChunk) {
    if (!messageTextArea.isVisible()) {
      messageTextArea.setVisible(true);
    }
    messageTextArea.append(messageChunk);
    
    // Detection repeats on each chunk until a type is found, then stops; without an Author preview
    // it never runs.
    if (detectedContentType == null && authorSwingComp != null) {
      detectAndImposeContentType(false);
    }
  }

  /**
   * Detect and impose content type on the text area.
   * @param force <code>true</code> to force change.
   */
  private void detectAndImposeContentType(boolean force) {
    String text = messageTextArea.getText();
    detectedContentType = TextUtils.getDetectedContentType(text);
    
    // "text/html" is the area's initial type, so only a different detected type switches it unless
    // forced.
    if(force || (detectedContentType != null  && !"text/html".equals(detectedContentType))){
      OxygenUIComponentsFactory.changeContentType(messageTextArea, detectedContentType);
      // The text captured before the content type change is set again afterwards, so the message
      // survives the switch.
      messageTextArea.setText(text);
    }
  }
  
  /**
   * Get text selection in the text area or author comp.
   * 
   * @return selected text
   */
  public String getSelectedText() {
    String selectedText = null;
    if (isShowingMessageInTextArea()) {
      selectedText = messageTextArea.getSelectedText();
    } else {
      // First let's see if the Author preview comp is available at all
      // and there might be a selection.
      try {
        AuthorAccess authorAccess = getAuthorAccess();
        AuthorEditorAccess editorAccess = authorAccess.getEditorAccess();
        if(editorAccess.hasSelection()) {
          // Offsets in TextArea must be converted as they are different. In TextArea they give
          // the index in String while in AuthorEditor they start with 1
          int selStart  = editorAccess.getSelectionStart();
          int selEnd  = editorAccess.getSelectionEnd() - 1 /* max exclusive */;
          AuthorElement root = authorAccess.getDocumentController().getAuthorDocumentNode().getRootElement();
          // When the selection covers the whole root element, the raw message text is returned
          // instead of serialized XML.
          if(selStart <= root.getStartOffset()
              && root.getEndOffset() <= selEnd) {
            // Only whole text selected
            selectedText = messageTextArea.getText();
          } else {
            AuthorDocumentFragment frag = 
                authorAccess.getDocumentController().createDocumentFragment(selStart,
                    selEnd);
            // A partial selection comes back as serialized XML markup, not plain text.
            selectedText = authorAccess.getDocumentController().serializeFragmentToXML(frag);              
          }
        }
      } catch (Exception e) {
        // On failure the result stays null.
        LOGGER.error(e.getMessage(), e);
      }
    }
    return selectedText;
  }

  /**
   * @return true if the messages are shown in the text area.
   */
  private boolean isShowingMessageInTextArea() {
    // changeComponent keeps exactly one child, so an attached text area means it is the one shown.
    return messageTextArea.getParent() != null;
  }
  
  /**
   * @return true if the messages are shown in the Author area.
   */
  public boolean isShowingMessageInAuthorArea() {
    return authorSwingComp != null && authorSwingComp.getParent() != null;
  }

  /**
   * Finalize the response and trigger a re-painting.
   * 
   */
  public void finalizeResponse() {
    presentTextComponent();
    // An empty response leaves nothing visible; otherwise the Author preview may still replace the
    // text area below.
    messageTextArea.setVisible(messageTextArea.getDocument().getLength() > 0);
    loadAndPresentAuthorComponent();
  }

  /**
   * Make text area visible.
   */
  public void presentTextComponent() {
    changeComponent(true);
  }

  /**
   * Create the Swing component for the new response.<br>
   * Present it if possible (and the user policy so wishes).
   */
  public void loadAndPresentAuthorComponent() {
    // The preference defaults to "true" when the option was never stored.
    if (previewComp != null && isPreferAuthorResponse()) {
      tryUseAuthorPreviewComponent();
    }
  }

  /**
   * Try to use the component that can preview the HTML response in *Author Mode*,
   *  just like if the response would be a regular XML document.
   */
  private void tryUseAuthorPreviewComponent() {
    if (canRenderAuthorResponse()) {
      try {
        try {
          loadPossibleXMLResponseInPreview(
              PluginWorkspaceProvider.getPluginWorkspace().getCurrentEditorAccess(0),
              messageTextArea.getText().trim());
        } catch (InvocationTargetException ex) {
          // Unwraps the reflection wrapper so parse and Author errors from the loaded content
          // reach the debug-only branch below.
          throw ex.getCause();
        }
      } catch (SAXException | AuthorOperationException e2) {
        // Responses that are not well-formed XML are expected, so they are logged only at debug
        // level and the text area stays shown.
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(e2.getMessage(), e2);
        }
      } catch (Throwable e) {
        LOGGER.error(e.getMessage(), e);
      }
    }
  }

  /**
   * Try to present the chat message providing as if it was a regular XML file, in 
   * Oxygen XML Editor's Author Mode
   * 
   * @param ed Editor access
   * @param text Text to try to create document from
   * @throws Exception
   */
  private void loadPossibleXMLResponseInPreview(WSEditor ed, String text) throws Exception {
    text = TextUtils.extractInsertionContentFromResponse(text).trim();
    // Text without an XML declaration or DOCTYPE is treated as a fragment and inserted into a copy
    // of the current editor's root.
    if (!text.startsWith("<?xml") && !text.contains("<!DOCTYPE")) {
      // We may have incomplete XML, try generating HTML document clone and 
      // insert the fragment as Text
      handleCreatePreviewFromIncompleteXMLContent(ed, text);
    } else {
      // This is a regular XML, show it in Author Preview
      Method loadMeth = previewComp.getClass().getDeclaredMethod("load", URL.class, Reader.class);
      loadMeth.invoke(previewComp, ed.getEditorLocation(), new StringReader(text));
    }

    AuthorAccess authorAccess = getAuthorAccess();
    JComponent authorComp = (JComponent) authorAccess.getEditorAccess().getAuthorComponent();
    // Make it look nice.
    authorComp.setFont(messageTextArea.getFont());
    // Edit menu
    authorComp.addMouseListener(new EditMenuMouseListener(authorComp, () -> authorPreviewChatMessageMenu) {
      @Override
      protected boolean shouldShowMenu() {
        return true;
      }
    });
    registerShortcutActions(authorComp);

    // Reached only after loading succeeded; any exception above leaves the text area in place.
    changeComponent(false);
  }

  /**
   * Select and make visible the requested chat message render component.
   * 
   * @param changeToTextComponent <code>true</code> to show the message in the text area and <code>false</code> to
   * show the message in the XML {@link #authorSwingComp author comp}.
   */
  private void changeComponent(boolean changeToTextComponent) {
    if ((changeToTextComponent && !isShowingMessageInTextArea()) 
        || (!changeToTextComponent && authorSwingComp != null && authorSwingComp.getParent() == null)) {
      // Removing everything first keeps exactly one render component as the child.
      removeAll();
      add(changeToTextComponent ? messageTextArea : authorSwingComp, BorderLayout.NORTH);
      invalidate();
      // If this container is finished is it's parent not layout, not visible add will do nothing,
      // need to fix the height
      Container p = getParent();
      if (p instanceof JComponent) {
        ((JComponent) p).revalidate();
        ((JComponent) p).doLayout();
        Container p1 = ((JComponent) p).getParent();
        if (p1 != null) {
          p1.doLayout();
          p1.repaint();
        } 
      }
    }
  }
  
  /**
   * Check if we received Author XML response and prefer to see it in the preview component
   * (when possible).
   * 
   * @return <code>true</code> if preview Component is available and visual response is preferred by the user.
   */
  public boolean isPreferAuthorResponse() {
    return "true".equals(PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage()
        .getOption("oxygen.positron.plugin.prefer.visual.author.response", "true"));
  }

  /**
   * @return <code>true</code> if the last received HTML/XML response can be rendered in the Author Mode DOC!
   */
  public boolean canRenderAuthorResponse() {
    // Q: why 'author preview' is used only when we're in 
    // 'Author Mode' of a regular XML editor?
    // A: Because it doesn't know much besides that so it just crashes with NPE (in AWTPainter.eraseAll()),
    // gets window handle = 0.
    if (authorSwingComp != null) {
      WSEditor ed = PluginWorkspaceProvider.getPluginWorkspace().getCurrentEditorAccess(0);
      if (ed != null && "Author".equals(ed.getCurrentPageID())) {
        // Any '<' counts as possible markup; responses without one stay in the text area.
        return messageTextArea.getText().contains("<"); 
      }
    }
    return false;
  }

  /**
   * Registers the Copy and Select All actions for the provided element.
   * 
   * @param authorComp The element to add the shortcut for.
   */
  private void registerShortcutActions(JComponent authorComp) {
    String actionID = "copy_preview";
    authorComp.getActionMap().put(actionID, authorPreviewCopyAction);
    // Command on macOS, Control elsewhere.
    int modifierKey = PlatformDetector.isMacOS() ? KeyEvent.META_DOWN_MASK : KeyEvent.CTRL_DOWN_MASK;
    KeyStroke copyKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_C, modifierKey);
    // The accelerator is also shown next to the action in the popup menu.
    authorPreviewCopyAction.putValue(Action.ACCELERATOR_KEY, copyKeyStroke);
    authorComp.getInputMap().put(copyKeyStroke, actionID);
    
    // Add action for select all
    String selectAllActionID = "select_all_preview";
    authorComp.getActionMap().put(selectAllActionID, authorSelectAllAction);
    modifierKey = PlatformDetector.isMacOS() ? KeyEvent.META_DOWN_MASK : KeyEvent.CTRL_DOWN_MASK;
    KeyStroke selectAllKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_A, modifierKey);
    authorSelectAllAction.putValue(Action.ACCELERATOR_KEY, selectAllKeyStroke);
    authorComp.getInputMap().put(selectAllKeyStroke, selectAllActionID);
  }

  /**
   * Creates the action that copies the selected Author content.
   * 
   * @return The action.
   */
  private AbstractAction createAuthorPreviewCopyAction() {
    AbstractAction copyAction = new AbstractAction(TRANSLATOR.getTranslation("Edit_Copy"), IconsLoader.loadIcon("/images/Copy16.png")) {
      @Override
      public void actionPerformed(ActionEvent e) {
        try {
          AuthorEditorAccess editorAccess = getAuthorAccess().getEditorAccess();
          // Looked up on the runtime class; if the method is missing or fails, the error is logged
          // only at debug level.
          Method copyMethod = editorAccess.getClass().getMethod("copy");
          copyMethod.invoke(editorAccess);
        } catch (Exception e1) {
          LOGGER.debug(e1.getMessage(), e1);
        }
      }
    };
    
    return copyAction;
  }

  /**
   * Sometimes documentation provided in response can contain incomplete XML/HTML and the only what
   * needs to be done is to create an empty document and try inserting the fragment in it as Text.
   * 
   * @param ed  Editor access
   * @param text Text to attempt to insert.
   * @throws Exception
   */
  private void handleCreatePreviewFromIncompleteXMLContent(WSEditor ed, String text) throws Exception {
    // 1. Try generating HTML document clone and insert content as text.
    WSAuthorEditorPage editorPage = (WSAuthorEditorPage) ed.getCurrentPage();
    AuthorDocumentController ctrl = editorPage.getDocumentController();
    AuthorElement root = ctrl.getAuthorDocumentNode().getRootElement();
    // The span ends at the root's start offset, so none of the current document's content is
    // copied.
    AuthorDocumentFragment rootFrag = ctrl.createDocumentFragment(1, root.getStartOffset());
    AuthorDocumentType dt = ctrl.getDoctype();
    String serializedRoot = editorPage.getDocumentController().serializeFragmentToXML(rootFrag);
    if (dt != null) {
      // Prepending the doctype lets the preview load the copy under the same document type.
      serializedRoot = dt.serializeDoctype() + serializedRoot;
    }
    Method loadMeth = previewComp.getClass().getDeclaredMethod("load", URL.class, Reader.class);
    loadMeth.invoke(previewComp, ed.getEditorLocation(), new StringReader(serializedRoot));

    // 2. Insert response contents
    AuthorAccess authorAccess = getAuthorAccess();
    try {
      // The preview is editable only during the insertion; the finally block restores read-only
      // even if insertion fails.
      authorAccess.getEditorAccess().setEditable(true);
      AuthorElement insertedRoot = authorAccess.getDocumentController().getAuthorDocumentNode().getRootElement();
      // Start offset plus one places the fragment inside the root element, as its first content.
      authorAccess.getDocumentController().insertXMLFragment(text, insertedRoot.getStartOffset() + 1);
    } finally {
      authorAccess.getEditorAccess().setEditable(false);
    }
  }
  
  /**
   * Obtain our {@link #previewComp} preview Author access on the loaded documentation.
   * 
   * @return The author access to operate on the loaded content.
   */
  private AuthorAccess getAuthorAccess() throws Exception {

    // Resolved by reflection on every call; callers catch the resulting exceptions, including when
    // previewComp is null.
    Method getAuthAccess = previewComp.getClass().getDeclaredMethod("getAuthorAccess");
    return (AuthorAccess) getAuthAccess.invoke(previewComp);
  }

  /**
   * Updates the actions used for popups.
   * @param actions The actions to be used for popups.
   */
  public void updatePopupActions(List<AbstractAction> actions) {
    // The edit-menu listener's supplier picks up this replacement menu on the next popup.
    textAreaChatMessageMenu = ChatUtil.createChatMessagePopup(messageTextArea, actions);
    createAuthorPreviewPopup(actions);
  }

  /**
   * Creates the Author preview popup.
   * 
   * @param actions The actions to be added.
   */
  private void createAuthorPreviewPopup(List<AbstractAction> actions) {
    authorPreviewChatMessageMenu = OxygenUIComponentsFactory.createPopupMenu();
    actions.forEach(action -> {
      // An action whose display name matches the preview copy action is replaced by it, so Copy
      // takes its selection from the Author preview.
      if (authorPreviewCopyAction != null && authorPreviewCopyAction.getValue(Action.NAME).equals(action.getValue(Action.NAME))) {
        authorPreviewChatMessageMenu.add(authorPreviewCopyAction);
      } else {
        authorPreviewChatMessageMenu.add(action);
      }
    });
    // The separator is added even when there is no select-all action to follow it.
    authorPreviewChatMessageMenu.addSeparator();
    if(authorSelectAllAction !=null) {
      authorPreviewChatMessageMenu.add(authorSelectAllAction);
    }
  }

  /**
   * Gets the text of the message.
   * @return The message.
   */
  public String getText() {
    return messageTextArea.getText();
  }

  /**
   * Enables/disables the menu actions.
   * @param enabled <code>true</code> to enable the menu actions.
   */
  public void updatePopupActionsEnabledState(boolean enabled) {
    // Only the text area menu is updated; the Author preview menu keeps its state.
    int componentCount = textAreaChatMessageMenu.getComponentCount();
    for (int i = 0; i < componentCount; i++) {
      Component component = textAreaChatMessageMenu.getComponent(i);
      if (component instanceof JMenuItem) {
        JMenuItem jMenuItem = (JMenuItem) component;
        Action action = jMenuItem.getAction();
        String actionName = String.valueOf(action.getValue(Action.NAME));
        // Copy and Select all stay enabled, matched by their translated display names.
        if (!ALWAYS_ENABLED_ACTIONS.contains(actionName)) {
          jMenuItem.setEnabled(enabled);

        }
      }
    }
  }
}
