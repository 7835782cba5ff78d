package com.valtevik.positron.eclipse.preferences;

import com.valtevik.positron.api.connector.dto.Pair;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;

/**
 * Table model for key:value pairs
 */
final class KeyValueTableModel implements IStructuredContentProvider {
	
	/**
	 * Column indices must match the order in which the panel creates its columns: key first, then
	 * value.
	 */
	public static final int KEY_COLUMN = 0;
	public static final int VALUE_COLUMN = 1;
	public static final int NO_OF_COLUMNS = 2;
	

	/**
	 * Items currently listed
	 */
	private final List<Pair<String, String>> items = new ArrayList<>();
	
	
	/**
	 * @param initialItems List of items
	 */
	public KeyValueTableModel(List<Pair<String, String>> initialItems) {
		// A null list gives an empty model. The items are copied into this model's own list, so
		// later edits don't change the caller's list.
		if (initialItems != null) {
			this.items.addAll(initialItems);
		}
	}
	

	//////////////////////////////////////////////////////////////////////////
	////////////////////////// RETRIEVING VALUES /////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	/**
	 * @param index the index of the item.
	 * @return an item at the given index in the table.
	 */
	public Pair<String, String> getValueAt(int index) {
		// Throws IndexOutOfBoundsException for an index outside 0 to size-1.
		return items.get(index);
	}
	
	//////////////////////////////////////////////////////////////////////////
	////////////////////////// LIST OPERATIONS ///////////////////////////////
	//////////////////////////////////////////////////////////////////////////

  
  @Override
  public Object[] getElements(Object inputElement) {
    // The viewer input is ignored and the current items are always returned, so any new input
    // object makes the viewer refresh.
    return items.toArray();
  }
  
	/**
	 * Clears all the items from the table
	 */
	public void clear() {
		this.items.clear();
	}
	
	/**
	 * Set items
	 * 
	 * @param newItems New items
	 */
	public void setItems(List<Pair<String, String>> newItems) {
		this.clear();
		// newItems must not be null.
		this.items.addAll(newItems);
	}
	
	/**
	 * Edits an item.
	 * 
	 * @param index 		the index of the item
	 * @param newKey 		the key to be set
	 * @param newValue 	the value to be set
	 */
	public void editItem(int index, String newKey, String newValue) {
		items.set(index, new Pair<>(newKey, newValue));
	}
	
	/**
	 * Edits an item.
	 * 
	 * @param oldKey 			the key of the item
	 * @param newKey The key to be set
	 * @param newValue The value to be set
	 */
	public void editItem(String oldKey, String newKey, String newValue) {
		for (int i = 0; i < items.size(); i++) {
			// Only the first matching key is edited, and an unknown key changes nothing. Every
			// stored key must be non-null.
			if (items.get(i).getFirst().equals(oldKey)) {
				editItem(i, newKey, newValue);
				break;
			}
		}
	}
	
	/**
	 * Deletes an item from a given row.
	 * 
	 * @param index The table row.
	 */
	public void deleteItem(int index) {
		items.remove(index);
	}
	
	/**
	 * Adds a new item.
	 * 
	 * @param key the key of the item.
	 * @param value the value of the item.
	 */
	public void addItem(String key, String value) {
		// Duplicates are not checked here; callers test hasKey first.
		items.add(new Pair<>(key, value));
	}
	
	/**
	 * @param key The key.
	 * 
	 * @return <code>true</code> if the given key exists.
	 */
	public boolean hasKey(String key) {
	  // Exact, case-sensitive match.
	  return items.stream().anyMatch(item -> item.getFirst().equals(key));
	}
	
	/**
	 * @return All the items as key-value pairs.
	 */
	public List<Pair<String, String>> getItems() {
    // Returns the live list, not a copy; changes through it alter the table contents.
    return items;
  }
}
