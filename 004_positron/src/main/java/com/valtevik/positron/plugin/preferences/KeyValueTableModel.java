package com.valtevik.positron.plugin.preferences;

import com.valtevik.positron.api.connector.dto.Pair;
import com.valtevik.positron.core.plugin.Translator;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * The model of a table with key-value pairs.
 * 
 */
final class KeyValueTableModel extends AbstractTableModel{
  /**
   * <code>KEY_COLUMN</code> identifies the key column.
   */
  public static final int KEY_COLUMN = 0;

  /**
   * <code>VALUE_COLUMN</code> identifies the value column.
   */
  public static final int VALUE_COLUMN = 1;

  /**
   * <code>NO_OF_COLUMNS</code> is the number of columns of the
   * {@link KeyValueTableModel}
   */
  public static final int NO_OF_COLUMNS = 2;

  /**
   * Columns names.
   */
  private static final String[] COLUMNS_NAMES = {Translator.getInstance().getTranslation("Name"),
      Translator.getInstance().getTranslation("Value")}; 

  /**
   * The table items.
   */
  private final List<Pair<String, String>> items = new ArrayList<>();

  /**
   * @see javax.swing.table.TableModel#isCellEditable(int, int)
   */
  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    // The table is read-only; changes go through editItem, addItem and deleteItem so that events
    // are fired.
    return false;
  }

  /**
   * @see javax.swing.table.TableModel#getRowCount()
   */
  @Override
  public int getRowCount() {
    return items.size();
  }

  /**
   * @see javax.swing.table.TableModel#getColumnCount()
   */
  @Override
  public int getColumnCount() {
    return NO_OF_COLUMNS;
  }

  /**
   * @see javax.swing.table.TableModel#getValueAt(int, int)
   */
  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    // Returns null for any column other than key or value.
    Object temp = null;
    switch(columnIndex){
    case KEY_COLUMN:
      temp = items.get(rowIndex).getFirst();
      break;
    case VALUE_COLUMN:
      temp = items.get(rowIndex).getSecond();
      break;
    default: break;
    }
    return temp;
  }

  /**
   * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
   */
  @Override
  public Class<?> getColumnClass(int columnIndex) {
    Class<?> clazz = null;
    switch(columnIndex){
    case KEY_COLUMN:
      clazz = String.class;
      break;
    case VALUE_COLUMN:
      clazz = String.class;
      break;
    default: break;
    }
    return clazz;
  }

  /**
   * @see javax.swing.table.AbstractTableModel#getColumnName(int)
   */
  @Override
  public String getColumnName(int columnIndex) {
    // A column index other than 0 or 1 is out of range for this array and throws.
    return COLUMNS_NAMES[columnIndex];
  }

  
  /**
   * Clear the list of items.
   */
  public void clear(){
    int size = items.size();
    // Remove items.
    items.clear();
    // Math.max keeps the range valid when the list was already empty: size 0 still fires (0, 0).
    fireTableRowsDeleted(0, Math.max(0, size - 1));
  }
  
  /**
   * Sets items.
   * 
   * @param newItems the items to set.
   */
  public void setItems(List<Pair<String,String>> newItems){
    // Clear items.
    clear();
    
    // The entries are copied into the internal list, so later changes to newItems are not
    // reflected here.
    items.addAll(newItems);
    
    fireTableDataChanged();
  }

  /**
   * Edit the item with the given index (row).
   * 
   * @param index The index of the item.
   * @param newKey The new key.
   * @param newValue The new value.
   */
  public void editItem(int index, String newKey, String newValue) {
    // Throws if index is not an existing row.
    items.set(index, new Pair<>(newKey, newValue));
    
    fireTableRowsUpdated(index, index);
  }
  
  /**
   * Edit item with the given old key.
   * 
   * @param oldKey The key whose value will be edited.
   * @param newKey The new value's key.
   * @param newValue The new value.
   */
  public void editItem(String oldKey, String newKey, String newValue) {
    // Only the first row whose key equals oldKey is edited. If no key matches, nothing happens.
    for(int i = 0; i < items.size(); i++) {
      if(items.get(i).getFirst().equals(oldKey)) {
        editItem(i, newKey, newValue);
        
        break;
      }
    }
  }
  
  /**
   * Remove row identified by the given index.
   * 
   * @param index The row index.
   */
  public void deleteItem(int index) {
    items.remove(index);
    
    fireTableRowsDeleted(index, index);
  }
  
  
  /**
   * Adds a new item with the given information.
   * 
   * @param key The key of the item.
   * @param value The value of the item.
   */
  public void addItem(String key, String value){
    // Duplicate keys are accepted; callers check hasKey first if keys must be unique.
    items.add(new Pair<>(key, value));

    // The new row is always last, for example row 3 when the list held 3 items.
    fireTableRowsInserted(items.size()-1, items.size()-1);
  }
  
  /**
   * @return Checks if an entry with a given key exists.
   * 
   * @param key The key of the entry.
   */
  public boolean hasKey(String key) {
    return items.stream().anyMatch(item -> item.getFirst().equals(key));
  }

  /**
   * @return The items.
   */
  public List<Pair<String, String>> getItems() {
    // Returns the live internal list. Changing it directly fires no table events.
    return items;
  }
}
