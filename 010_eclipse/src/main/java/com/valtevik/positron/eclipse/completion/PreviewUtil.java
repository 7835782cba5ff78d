package com.valtevik.positron.eclipse.completion;

import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.eclipse.utils.SWTUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;

import lombok.experimental.UtilityClass;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.CompareUI;
import org.eclipse.compare.ResourceNode;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import ro.sync.exml.workspace.api.editor.WSEditor;

/**
 * Utilities around preview changes.
 */
@UtilityClass
public final class PreviewUtil {
  
  /**
   * Translator.
   */
  private static final Translator TRANSLATOR = Translator.getInstance();
  
  
  /**
   * Label shown above the comparison.
   */
  private static final String MODIFIED_DOCUMENT_LABEL = "The document has been modified as follows:";

  /**
   * Extract the edited resource from a WSEditor.
   *  
   * @param ed The WSEditor.
   * 
   * @return The edited resource. Either an IFile or an URL. 
   */
  public static Object getEditedResource(final WSEditor ed) {
    // Returns whatever the editor location is. The preview code treats any result that is not an
    // IFile as a URL.
    return ed.getEditorLocation();
  }
  
  /**
   * Preview content changes.
   * 
   * @param resource Edited resource. Either an IFile or an URL.
   * @param originalContent The original content.
   * @param modifiedContent The modified content.
   * @param cpc Callback to invoke it the user cancels the operation.
   */
  public static void previewChanges(
      final Object resource,
      final String originalContent, 
      final String modifiedContent, 
      final CancelPressedCallback cpc) {
    // Both sides are read-only, so the dialog only shows the change. Accepting or rejecting is
    // done with its buttons.
    CompareConfiguration compareConfig = new CompareConfiguration();
    compareConfig.setLeftLabel("Original Version");
    compareConfig.setRightLabel("Modified Version");
    compareConfig.setLeftEditable(false);
    compareConfig.setRightEditable(false);
        
    CompareUI.openCompareDialog(
        new CompareEditorInput(compareConfig) {
          // These flags record how the dialog ended. handleDispose uses them to tell a closed
          // window apart from Accept or Reject.
          boolean okPressed = false;
          boolean cancelPressed = false;
          
          
          @Override
          protected Object prepareInput(final IProgressMonitor monitor) {
            // The same resource backs both sides, and only the supplied content differs. A null
            // content makes an IFile side show the file's saved content.
            if (resource instanceof IFile) {
              return new DiffNode(
                  new EditorContentOverResource((IFile) resource, originalContent), 
                  new EditorContentOverResource((IFile) resource, modifiedContent)
                  );
            } else {
              // Any resource that is not an IFile must be a URL, or this cast fails. A null
              // content makes that side empty.
              return new DiffNode(new URLInput((URL)resource, originalContent), new URLInput((URL)resource, modifiedContent));
            }
          }

          @Override
          public String getOKButtonLabel() {
            return TRANSLATOR.getTranslation("Accept");
          }

          @Override
          public String getCancelButtonLabel() {
            return TRANSLATOR.getTranslation("Reject");
          }
          
          @Override
          public boolean isEditionSelectionDialog() {
            // Makes the dialog behave as a selection dialog, so it has OK and Cancel buttons
            // labelled Accept and Reject.
            return true;
          }
          
          @Override
          public Object getSelectedEdition() {
            return resource;
          }
          
          @Override
          public boolean okPressed() {
            okPressed = true;
            return super.okPressed();
          }
          
          @Override
          public void cancelPressed() {
            // Reject runs the cancel callback once. The flag stops handleDispose from running it a
            // second time.
            cancelPressed = true;
            cpc.cancelOperation();
          }
          
          @Override
          protected void handleDispose() {
            // Neither button was pressed, so the window was closed another way. That counts as a
            // reject, so the change is still undone.
            if(!okPressed && !cancelPressed) {
              // The dialog has been closed with X so consider as a cancel operation.
              cpc.cancelOperation();
            }
            super.handleDispose();
          }

          @Override
          public Control createContents(final Composite parent) {
            // The bold label goes first so it sits above the comparison viewer in the parent.
            SWTUtils.createLabelBold(parent, MODIFIED_DOCUMENT_LABEL);

            // Then the standard comparison viewer.
            return super.createContents(parent);
          }
        }
        );
  }

  /**
   * A ResoureNode which returns the specified content.
   */
  private static class EditorContentOverResource extends ResourceNode {
    /**
     * The specified content.
     */
    private final String content;
    
    /**
     * Constructor.
     * 
     * @param file The file.
     * @param content The specified content.
     */
    public EditorContentOverResource(final IFile file, final String content) {
      super(file);
      this.content = content;
    }
    
    /**
     * @return The specified content.
     */
    @Override
    public byte[] getContent() {
      // A null content falls back to the file's own content. getBytes uses the platform default
      // charset.
      if(content != null) {
        return content.getBytes();
      } else {
        return super.getContent();
      }
    }

    /**
     * @return An input stream with the specified content.
     */
    @Override
    public InputStream getContents() throws CoreException {
      if(content != null) {
        return new ByteArrayInputStream(content.getBytes());
      } else {
        return super.getContents();
      }
    }
    
    @Override
    public boolean isEditable() {
      // The preview must never write back to the workspace file.
      return false;
    }
  }

}
