/*
 * Shows a dialog listing proposed document changes sorted by URL and lets the user inspect, accept
 * or reject them. "See changes" opens the changes manager's diff view for the remaining changes,
 * and the dialog stays open for that button. The documents the diff view reports as accepted move
 * from the remaining list into acceptedChangesByUser. "Accept changes" then counts every remaining
 * change as accepted, while "Reject changes" returns the remaining ones as rejected. Callers read
 * getAcceptedChangesByUser and getRejectedChangesByUser once the dialog has closed.
 */
package com.valtevik.positron.functions;

import com.valtevik.positron.actions.dialog.internal.CustomWrapDocument;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.tools.ToolsSessionManager;
import com.valtevik.positron.plugin.ui.OKOtherAndCancelDialog;
import com.valtevik.positron.plugin.util.UIUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;

public class ConfirmToolsDocumentChangesDialog extends OKOtherAndCancelDialog {
  
  private static final Logger log = LoggerFactory.getLogger(ConfirmToolsDocumentChangesDialog.class);
	public static final int FILES_SCROLLPANE_PREFERRED_WIDTH = 300;
	public static final int FILES_SCROLLPANE_PREFERRED_HEIGHT = 100;
	/**
	 * Changes still awaiting a decision. This list shrinks as the diff view accepts documents, and
	 * it is what the final button applies to.
	 */
	private final List<DocumentChange> remainingChanges;
	/**
	 * Changes accepted from the diff view. They are part of the accepted result whichever button
	 * closes the dialog.
	 */
	private final List<DocumentChange> acceptedChangesByUser = new ArrayList<>();

	public ConfirmToolsDocumentChangesDialog(List<DocumentChange> changes) {
		super((Frame) PluginWorkspaceProvider.getPluginWorkspace().getParentFrame(),
				Translator.getInstance().getTranslation("Review_Changes"), true);
		// Sorts into a new list by the URL's external form, so the list and the diff view show
		// documents in a stable order. Every change needs a non-null URL here.
		this.remainingChanges = changes.stream().sorted((c1, c2) -> c1.getDocURL().toExternalForm().compareTo(c2.getDocURL().toExternalForm())).collect(Collectors.toList());

		createUI();
	}

	protected void createUI() {
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(0, 5, 5, 10);
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridheight = 1;

		JTextArea textArea = UIUtil.createMessageArea("");
		textArea.setDocument(new CustomWrapDocument());
		textArea.setLineWrap(false);
		textArea.setText(Translator.getInstance().getTranslation("AI_Proposed_Changes_Label"));
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		panel.add(textArea, gbc);
		
		gbc.gridy ++;
		JPanel linksPanel = new JPanel(new GridBagLayout());
		GridBagConstraints panelGBC = new GridBagConstraints();
		panelGBC.gridwidth = 1;
		panelGBC.gridheight = 1;
		panelGBC.weightx = 0;
		panelGBC.weighty = 0;
		panelGBC.gridy = 0;
		panelGBC.gridx = 0;
		panelGBC.fill = GridBagConstraints.NONE;
		panelGBC.anchor = GridBagConstraints.WEST;
		
		// The model mirrors remainingChanges and is pruned together with it.
		DefaultListModel<DocumentChange> model = new DefaultListModel<>();
		remainingChanges.forEach(model::addElement);
		JList<DocumentChange> itemsList = new JList<DocumentChange>(model);
		itemsList.addMouseListener(createShowDiffOnDoubleClickListener(model, itemsList));
		ListCellRenderer<? super DocumentChange> defaultCellRender = itemsList.getCellRenderer();
		itemsList.setCellRenderer(new ListCellRenderer<DocumentChange>() {
			
			@Override
			public Component getListCellRendererComponent(
					JList<? extends DocumentChange> list, 
					DocumentChange value,
					int index, boolean isSelected, boolean cellHasFocus) {
			
				// The default renderer still supplies selection colours and focus; only the
				// label's text and tooltip are replaced below.
				Component toReturn = defaultCellRender.getListCellRendererComponent(itemsList, value, index, isSelected, cellHasFocus);
				
				if(toReturn instanceof JLabel) {
					OxygenUIComponentsFactory.installMultilineTooltip((JLabel) toReturn);
					((JLabel) toReturn).setToolTipText(value.getDocURL().toExternalForm());
					// The row shows the file name, and the tooltip holds the full URL. A URL that
					// is not a valid local file URI shows its full external form instead.
					try {
						((JLabel) toReturn).setText(new File(value.getDocURL().toURI()).getName());
					} catch (URISyntaxException | IllegalArgumentException e) {
						((JLabel) toReturn).setText(value.getDocURL().toExternalForm());
					}
				}
				
				return toReturn;
			}
		});
		
		JScrollPane scollPane = new JScrollPane(itemsList);
		scollPane.setPreferredSize(new Dimension(FILES_SCROLLPANE_PREFERRED_WIDTH, FILES_SCROLLPANE_PREFERRED_HEIGHT));
		
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.gridheight = 1;
		panel.add(scollPane, gbc);
		
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.gridheight = 1;
		panelGBC.fill = GridBagConstraints.BOTH;
		panelGBC.weightx = 1;
		panelGBC.weighty = 1;

		// A placeholder to force maximal size for the label panel.
		linksPanel.add(new JPanel(), panelGBC);

		//links panel
		panel.add(linksPanel, gbc);
		
		gbc.gridy ++;
		textArea = UIUtil.createMessageArea("");
		textArea.setDocument(new CustomWrapDocument());
		textArea.setLineWrap(false);
		textArea.setText(Translator.getInstance().getTranslation("AI_Proposed_Changes_Question"));
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.gridheight = 1;
		panel.add(textArea, gbc);
		
		getCancelButton().setVisible(true);
		getOKButton().setVisible(true);
		getOtherButton().setVisible(true);
		
		setOKButtonText(Translator.getInstance().getTranslation("See_changes"));
		setOtherButtonText(Translator.getInstance().getTranslation("Accept_Changes"));
		setCancelButtonText(Translator.getInstance().getTranslation("Reject_Changes"));
		
		// The manager returns the URLs the user accepted in the diff view. Changes are matched
		// back by URL, so the accepted list, remainingChanges and the list model all drop the same
		// documents.
		getOKButton().addActionListener(e->{
		  ToolsDocumentsChangesManagerBase changesManager =
		      (ToolsDocumentsChangesManagerBase) ToolsSessionManager.getInstance().getToolsDocumentsChangesManager();
		  
		  // A LinkedHashSet keeps the sorted order and drops changes that are equal in all four
		  // fields.
		  List<URL> acceptedChanges = changesManager.showDocumentsChanges(new LinkedHashSet<>(remainingChanges));
		  if (!acceptedChanges.isEmpty()) {
		    // Fill accepted changes from user.
		    acceptedChangesByUser.addAll(
		        remainingChanges.stream().filter(change -> acceptedChanges.contains(change.getDocURL())).collect(Collectors.toList()));
		    
		    // Remove from remaining changes the changes accepted by user.
		    remainingChanges.removeIf(change -> acceptedChanges.contains(change.getDocURL()));
		    
		    // Remove from list model changes accepted by user.
		    for(int i = model.getSize() - 1; i >= 0; i --) {
		      // Walking from the end keeps the lower indices valid while rows are removed.
		      DocumentChange change = model.getElementAt(i);
		      if(acceptedChanges.contains(change.getDocURL())) {
		        model.remove(i);
		      }
		    }
		    
		    // When nothing is left, clicking the Accept button closes the dialog. Because
		    // remainingChanges is empty by then, the accepted result is just the changes gathered
		    // from the diff view.
		    if(remainingChanges.isEmpty()) {
		      // Accept all and dispose.
		      getOtherButton().doClick();
		    }
		  }
		});
		
		getContentPanel().add(panel);
		
		//Use a minimum size for the dialog
		setMinimumSize(new Dimension(FILES_SCROLLPANE_PREFERRED_WIDTH,150));
		
		//use size calculated from components
		pack();
	}
	
	/**
	 * Add double click on a row to show the diff for the content of the clicked document.
	 * 
	 * @param model Model that contains all changes
	 * @param itemsList Shown list with the changes
	 * 
	 * @return The corresponding mouse listener.
	 */
  private MouseAdapter createShowDiffOnDoubleClickListener(DefaultListModel<DocumentChange> model, JList<DocumentChange> itemsList) {
    return new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // A double-click shows the diff of that one change only. The manager's answer is not used
        // here, so nothing moves to the accepted list.
        if (e.getClickCount() == 2) {
          int index = itemsList.locationToIndex(e.getPoint());
          // locationToIndex gives -1 only for an empty list and otherwise the nearest row, so a
          // click below the last row opens the last row.
          if(index != -1) {
            DocumentChange selectedChange = model.getElementAt(index);
            ToolsDocumentsChangesManagerBase changesManager = (ToolsDocumentsChangesManagerBase) ToolsSessionManager.getInstance().getToolsDocumentsChangesManager();
            changesManager.showDocumentsChanges(new HashSet<>(Arrays.asList(selectedChange)));
          }
        }
      }
    };
	}

	
	@Override
	public void dispose() {
		// Result 1 is "See changes", which keeps the dialog open.
		if(getResult() != 1) {
			super.dispose();
		}
	}
	
	/**
	 * Get the changes accepted by user.
	 * 
	 * @return The accepted changes.
	 */
	public List<DocumentChange> getAcceptedChangesByUser() {
	  // Starts from a copy, so callers cannot alter acceptedChangesByUser. For example, with three
	  // changes, accepting one in the diff view and then clicking Accept yields that one plus the
	  // other two.
	  List<DocumentChange> acceptedChanges = new ArrayList<>(acceptedChangesByUser);
	  
	  // Result 2 is "Accept changes".
	  if (getResult() == 2) {
	    acceptedChanges.addAll(remainingChanges);
	  }
	  
	  return acceptedChanges;
	}
	
  /**
   * Get the changes rejected by user.
   * 
   * @return The rejected changes.
   */
	public List<DocumentChange> getRejectedChangesByUser(){
	  // Result 0 is "Reject changes".
	  return getResult() == 0 ? remainingChanges : Collections.emptyList(); 
	}
}
