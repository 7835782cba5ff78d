package com.valtevik.positron.plugin.ui.history;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Limited size history list.
 * 
 * @param <T> Types stored in the history list.
 */
public class LimitedSizeHistoryList<T> {
  
  /**
   * The max item count in the list
   */
  private int maxSize;
  
  /**
   * Items in the list;
   */
  private ArrayList<T> list;

  /**
   * Constructor.
   * 
   * @param maxSize The max items in the list.
   */
  public LimitedSizeHistoryList(int maxSize) {
    this.maxSize = maxSize;
    this.list = new ArrayList<T>(maxSize);
  }
  
  /**
   * Adds a history object to the list.
   * 
   * @param historyObject History object.
   */
  public synchronized void addHistoryObject(T historyObject) {
    // Removing first keeps each object at most once, by equals. A re-added object then moves to
    // the front without evicting another entry.
    list.remove(historyObject);
    // The last item is the oldest and is the one dropped. Example: with maxSize 3 and [c, b, a],
    // adding d gives [d, c, b].
    if (list.size() >= maxSize) {
      list.remove(this.list.size() - 1);
    }
    list.add(0, historyObject);
  }
  
  /**
   * Adds the object at the end of the list; the first (oldest) item is dropped when the list is full.
   * 
   * @param historyObject The object to add.
   */
  public synchronized void append(T historyObject) {
    list.remove(historyObject);
    if (list.size() >= maxSize) {
      list.remove(0);
    }
    list.add(historyObject);
  }
  
  /**
   * @return An unmodifiable list of objects.
   */
  public synchronized List<T> getStoredObjects() {
    // A snapshot: later adds or clears do not show through the returned list.
    return Collections.unmodifiableList(new ArrayList<>(this.list));
  }  
  
  
  /**
   * Clear the list.
   */
  public synchronized void clear() {
    this.list.clear();
  }

  /**
   * Initializes the list from the {@link List} object.
   * The objects will be copied at the end of the list until the maxSize is reached.
   * The list is first cleared.
   * 
   * @param toCopy Objects to copy.
   */
  public synchronized void initialize(List<T> toCopy) {
    list.clear();
    // Only the first maxSize elements of toCopy are kept, in their order. Example: maxSize 2 and
    // [x, y, z] give [x, y].
    int cpSize = Math.min(toCopy.size(), maxSize);
    for (int i = 0; i < cpSize; i++) {
      list.add(toCopy.get(i));
    }
  }
  
  /**
   * Remove the object for given index.
   * 
   * @param index index.
   */
  public synchronized void remove(int index) {
    this.list.remove(index);
  }
  
  /**
   * Retrieve the index of the given obj.
   * 
   * @param obj Object to search for.
   * 
   * @return The index of the object.
   */
  public synchronized int indexOf(T obj) {
    return this.list.indexOf(obj);
  }

  /**
   * Get the an object from the list for the given index.
   * 
   * @param index index to retrieve object for
   * 
   * @return The object form the index.
   */
  public synchronized T get(int index) {
    return this.list.get(index);
  }
  
  /**
   * Remove all the given objects from the list.
   * 
   * @param input Objects to remove.
   */
  public synchronized void removeAll(Collection<T> input) {
    this.list.removeAll(input);
  }

  /**
   * Copy the elements in the given array.
   * 
   * @param array Array to copy elements.
   * 
   * @return Array with the list copied.
   */
  public synchronized <T> T[] toArray(T[] array) {
     return this.list.toArray(array);
  }
}
