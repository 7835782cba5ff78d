/*
 * Composite with a two-column name/value table and Add, Edit and Delete buttons below it, backed
 * by KeyValueTableModel, which both stores the pairs and serves as the viewer's content provider.
 * Each button opens AddOrEditItemDialog or a confirmation, changes the model, and then refreshes
 * the viewer by passing a fresh object to setInput, since the model ignores the input and returns
 * its own list. Edit and Delete are enabled only while a row is selected in an enabled table.
 * Adding a key that already exists replaces its value once the user confirms. Callers read the
 * result through getItems.
 */
package com.valtevik.positron.eclipse.preferences;

import com.valtevik.positron.api.connector.dto.Pair;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.eclipse.utils.SWTUtils;

import java.text.MessageFormat;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

import ro.sync.basic.util.PlatformDetector;

/**
 * Table for key:value pairs
 */
public class KeyValueTablePanel extends Composite {

	/**
	 * Provides messages for the UI
	 */
	private static final Translator TRANSLATOR = Translator.getInstance();

	private Button editButton;
	private Button addButton;
	private Button deleteButton;

	/**
	 * Holds the pairs shown in the table; created in createTable and changed by each button
	 * handler.
	 */
	private KeyValueTableModel model;

	/**
	 * Identifier -> Value table
	 */
	private TableViewer table;

	/**
	 * Constructor.
	 * 
	 * @param parent The parent component.
	 * @param initialItems  The list of items to display.
	 */
	public KeyValueTablePanel(Composite parent, List<Pair<String, String>> initialItems) {
		super(parent, SWT.NONE);

		// Three columns, one for each button on the row under the table, which spans all three.
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;

		this.setLayout(layout);

		// Fill the panel
		table = createTable(initialItems);

		// Runs after createTable, whose selection listener uses editButton and deleteButton; no
		// row can be selected before the buttons exist.
		createButtonsPanel(this);
	}

	public KeyValueTableModel getModel() {
		return model;
	}

	public TableViewer getTable() {
		return table;
	}

	/**
	 * Create the table containing an editable list of variables
	 * 
	 * @param items An array of entries.
	 * @return The table.
	 */
	private TableViewer createTable(List<Pair<String, String>> items) {

		// SINGLE selection means getSelectionIndex points to the one row that Edit and Delete act
		// on.
		TableViewer table = new TableViewer(this, SWT.BORDER | SWT.SINGLE | SWT.READ_ONLY | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		table.getTable().setHeaderVisible(true);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.heightHint = 150;
		data.widthHint = 400;
		// The table spans the three columns and takes the first row by itself.
		data.horizontalSpan = 3;
		table.getControl().setLayoutData(data);
		table.setLabelProvider(new ITableLabelProvider() {

			@Override
			public void removeListener(ILabelProviderListener listener) {
			}

			@Override
			public boolean isLabelProperty(Object element, String property) {
				return false;
			}

			@Override
			public void dispose() {
			}

			@Override
			public void addListener(ILabelProviderListener listener) {
			}

			@Override
			public String getColumnText(Object element, int columnIndex) {
				@SuppressWarnings("unchecked")
				Pair<String, String> el = (Pair<String, String>) element;
				// Column 0 shows the key; any other column index shows the value.
				return columnIndex == KeyValueTableModel.KEY_COLUMN? el.getFirst(): el.getSecond();
			}

			@Override
			public Image getColumnImage(Object element, int columnIndex) {
				return null;
			}
		});

		final TableColumn nameColumn = new TableColumn(table.getTable(), SWT.LEFT);
		nameColumn.setText(TRANSLATOR.getTranslation("Name"));

		final TableColumn valueColumn = new TableColumn(table.getTable(), SWT.LEFT);
		valueColumn.setText(TRANSLATOR.getTranslation("Value"));

		table.getTable().addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				// Runs on the first resize only: the usable width is split 30/70 between the
				// columns, for example 400 gives 120 and 280.
				int totalSize = getSmartWidth(table.getTable());
				nameColumn.setWidth((int) (totalSize * 0.3));
				valueColumn.setWidth((int) (totalSize * 0.7));
				// Removing the listener keeps later resizes from overriding column widths the user
				// has set.
				table.getTable().removeControlListener(this);
			}
		});

		// The model keeps its own copy of the initial items, and these items are what getItems
		// later returns.
		model = new KeyValueTableModel(items);
		table.setContentProvider(model);
		// The input is only passed along; the model's getElements ignores it and returns its own
		// list.
		table.setInput(items);

		table.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				boolean tableHasSelection = !event.getSelection().isEmpty();

				// Both buttons need a selection and an enabled table.
				editButton.setEnabled(tableHasSelection && table.getTable().isEnabled());
				deleteButton.setEnabled(tableHasSelection && table.getTable().isEnabled());
			}
		});

		return table;
	}

	/**
	 * Usable width is the table width minus the vertical scrollbar width, minus 10 more pixels on
	 * macOS or 3 elsewhere, with a floor of 50. For example, 420 wide with a 17-pixel scrollbar on
	 * a non-Mac system gives 400.
	 */
	private static int getSmartWidth(Table table) {
		int usableWidth = table.getSize().x;

		ScrollBar vBar = table.getVerticalBar();
		if (vBar != null) {
			usableWidth -= vBar.getSize().x;
		}

		usableWidth -= PlatformDetector.isMacOS() ? 10 : 3;

		if (usableWidth < 50) {
			usableWidth = 50;
		}

		return usableWidth;
	}

	/**
	 * Creates the buttons below the table.
	 * 
	 * @param parent Parent component.
	 */
	private void createButtonsPanel(Composite parent) {
		addButton = SWTUtils.createPushButton(parent, TRANSLATOR.getTranslation("Add") + "...");
		// END alignment with horizontal grab pushes Add, and so Edit and Delete after it, to the
		// right edge.
		addButton.setLayoutData(new GridData(SWT.END, 0, true, false));
		addButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Null key and value give an Add dialog with both fields editable and OK disabled.
				AddOrEditItemDialog dialog = new AddOrEditItemDialog(e.display.getActiveShell(), true, null, null);
				if (dialog.open() == IDialogConstants.OK_ID) {
					String key = dialog.getKey();
					String value = dialog.getValue();
					// The dialog asks before replacing, so an existing key here means the user
					// accepted replacement; editItem by key keeps the pair in place.
					final boolean itemAlreadyExist = model.hasKey(key);
					if(itemAlreadyExist) {
						// Item exists; edit
						model.editItem(key, key, value);
					} else {
						// New item
						model.addItem(dialog.getKey(), dialog.getValue());
					}
					// A new input object makes the viewer ask the model again and redraw the rows.
					table.setInput(new Object());
				}
			}
		});

		editButton = SWTUtils.createPushButton(parent, TRANSLATOR.getTranslation("Edit"));
		editButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				int selectedRow = table.getTable().getSelectionIndex();
				// getSelectionIndex returns -1 when nothing is selected, so the handler does
				// nothing.
				if (selectedRow >= 0) {

					// Edit dialog: the key is shown read-only and only the value can change.
					AddOrEditItemDialog dialog = new AddOrEditItemDialog(KeyValueTablePanel.this.getShell(), false,
							model.getValueAt(selectedRow).getFirst(), model.getValueAt(selectedRow).getSecond());

					if (dialog.open() == IDialogConstants.OK_ID) {
						model.editItem(selectedRow, dialog.getKey(), dialog.getValue());
						table.setInput(new Object());
						// The pair at the row is a new object, so it is selected again explicitly
						// and scrolled into view.
						table.setSelection(new StructuredSelection(model.getValueAt(selectedRow)),
								true);
					}
				}
			}
		});

		editButton.setEnabled(false);

		deleteButton = SWTUtils.createPushButton(parent, TRANSLATOR.getTranslation("Delete"));
		deleteButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int selectedRow = table.getTable().getSelectionIndex();
				if (selectedRow >= 0) {

					String key = model.getValueAt(selectedRow).getFirst();
					// The question shows the key of the row to be deleted.
					boolean shouldDelete = MessageDialog.openQuestion(getShell(), TRANSLATOR.getTranslation("Delete_Item"),
								MessageFormat.format(TRANSLATOR.getTranslation("Delete_Item_Message"), key));

					if (shouldDelete) {
						model.deleteItem(selectedRow);
						table.setInput(new Object());
						if(selectedRow >= model.getItems().size()) {
							// When the last row was deleted, selection moves to the row above. For
							// example, deleting row 2 of 3 selects row 1, and deleting the only
							// row gives -1, so nothing is selected.
							selectedRow--;
						}
						if(selectedRow >= 0) {
							table.setSelection(new StructuredSelection(model.getValueAt(selectedRow)),
									true);
						}
					}
				}
			}
		});

		deleteButton.setEnabled(false);
	}
	
	/**
	 * @return The current contents of the table as key-value pairs.
	 */
	public List<Pair<String, String>> getItems() {
	  return model.getItems();
	}
	
	/**
	 * Dialog for adding or editing items
	 */
	private class AddOrEditItemDialog extends Dialog {

		/**
		 * Picks the window title and the OK button label.
		 */
		boolean isAddDialog = false;

		private Text keyTF;
		private Text valueTF;

		private final String oldKey;
		private final String oldValue;
		/**
		 * key and value are filled only by the modify listener, so they stay null until a field is
		 * edited.
		 */
		private String key;
		private String value;

		/**
		 * Create the dialog.
		 * 
		 * @param parentShell The parent shell.
		 * @param isAddDialog <code>true</code> for an Add dialog, <code>false</code> for an Edit
		 *                    dialog.
		 * @param key         The key
		 * @param value       The value
		 */
		public AddOrEditItemDialog(Shell parentShell, final boolean isAddDialog, final String key, final String value) {
			super(parentShell);
			this.isAddDialog = isAddDialog;
			setShellStyle(SWT.DIALOG_TRIM | SWT.WRAP | SWT.RESIZE | SWT.APPLICATION_MODAL);
			this.oldKey = key;
			this.oldValue = value;
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			Composite content = (Composite) super.createDialogArea(parent);
			Composite mainPanel = SWTUtils.createGridComposite(content, 2, 0, 0);
			GridData gd = new GridData(SWT.FILL, 0, true, false);
			mainPanel.setLayoutData(gd);

			SWTUtils.createLabel(mainPanel, TRANSLATOR.getTranslation("Name") + ":");
			// A width hint of 300 and a height of -1, so the height comes from the default size.
			keyTF = SWTUtils.createGridTextField(mainPanel, 300, -1);

			SWTUtils.createLabel(mainPanel, TRANSLATOR.getTranslation("Value") + ":");
			valueTF = SWTUtils.createGridTextField(mainPanel, 300, -1);

			if (oldKey != null) {
				keyTF.setText(oldKey);
				// In edit mode the key is locked, so an edit can change only the value.
				keyTF.setEditable(false);
			}

			if (oldValue != null) {
				valueTF.setText(oldValue);
				// Selecting the old value lets the user type over it at once.
				valueTF.selectAll();
			}

			return content;
		}

		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			super.createButtonsForButtonBar(parent);

			if (isAddDialog) {
				getButton(IDialogConstants.OK_ID).setText(TRANSLATOR.getTranslation("Add"));
			}
			// OK starts enabled only in edit mode, where both old values are given; Add starts
			// disabled.
			getButton(IDialogConstants.OK_ID).setEnabled(oldKey != null && oldValue != null);

			// Validate on typing
			ModifyListener updateOkButtonListener = new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					key = keyTF.getText();
					value = valueTF.getText();
					// OK needs both fields to be non-empty.
					getButton(IDialogConstants.OK_ID)
							.setEnabled(value != null && !value.isEmpty() && key != null && !key.isEmpty());
				}
			};

			// Add OK button listeners
			keyTF.addModifyListener(updateOkButtonListener);
			// Listeners are added after the fields get their initial text, so that text does not
			// fire them.
			valueTF.addModifyListener(updateOkButtonListener);
		}

		@Override
		protected void configureShell(Shell newShell) {
			newShell.setText(TRANSLATOR.getTranslation(isAddDialog? "Add_Item": "Edit_Item"));
			super.configureShell(newShell);
		}

		/**
		 * @return Get the entered key
		 */
		public String getKey() {
			return key;
		}

		/**
		 * @return Get the entered value.
		 */
		public String getValue() {
			return value;
		}

		@Override
		protected void okPressed() {
			// In edit mode OK counts only if the value text changed; the modify listener has then
			// set key and value. An unchanged value closes the dialog as a cancel, so the caller
			// leaves the model untouched.
			if(oldKey != null && oldValue != null) {
				if(!oldValue.equals(valueTF.getText())) {
					// Accept, value was modified
					super.okPressed();
				} else {
					// Cancel, value not modified
					super.cancelPressed();
				}
			} else {
				// Check if variable already exists
				if(model.hasKey(keyTF.getText())) {
					// In add mode an existing key asks for replacement; declining keeps the dialog
					// open so the user can change the name.
					boolean shouldReplace = MessageDialog.openQuestion(getShell(), TRANSLATOR.getTranslation("Add_Item"),
							MessageFormat.format(TRANSLATOR.getTranslation("Replace_Item_Message"), keyTF.getText()));
					if(shouldReplace) {
						super.okPressed();
					}
				} else {
					super.okPressed();
				}
			}
			
		}
	}
}
