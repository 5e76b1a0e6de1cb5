/*
 * A fixed-capacity ring in which idx is the next slot to write and looped records that writing has
 * wrapped, after which each add overwrites the oldest item. Reads start at slot 0 before wrapping
 * and at idx, the oldest item, after it. removeCurrent pops the newest item, and a null slot
 * counts as empty throughout.
 */
package com.jalbenix.sfgtoolkit;

import java.util.ArrayList;
import java.util.List;

public class CircularBuffer<T> {
  int size;
  Object[] items;
  int idx = 0;
  boolean looped = false;
  public CircularBuffer(int size) {
    this.size = size;
    items = new Object[size];
  }
  
  public int getSize() {
    return size;
  }
  
  public boolean isEmpty() {
    return null == items[prev()];
  }
  
  public void clear() {
    for (int i = 0; i < size; i++) {
      items[i] = null;
    }
    idx = 0;
    looped = false;
  }
  
  public void add(T t) {
    items[idx] = t;
    // With size 4, writing slot 3 moves idx back to 0 and sets looped.
    idx = (idx + 1) % size;
    if (0 == idx) {
      looped = true;
    }
  }
  
  public int length() {
    if (looped) {
      int len = getSize();
      for (int i = 0; i < items.length; i++) {
        if (null == items[i]) {
          len--;
        }
      }
      return len;
    } else {
      return idx;
    }
  }
  
  public List<T> subList(int startIdx, int endIdx) {
    if (0 > startIdx) {
      throw new IllegalArgumentException("startIdx invalid:  " + startIdx + "; cannot be < 0");
    }
    if (endIdx <= startIdx) {
      throw new IllegalArgumentException("endIdx invalid:  " + endIdx + "<=" + startIdx);
    }
    if (endIdx > size) {
      throw new IllegalArgumentException("endIdx invalid:  " + endIdx + ">" + size);
    }
    List<T> list = new ArrayList<>(endIdx - startIdx);
    if (!looped) {
      for (int i = startIdx; i < endIdx; i++) {
        if (null != items[i]) {
          list.add((T) items[i]);
        }
      }
    } else {
      // After adding a to e into size 4, the array is [e,b,c,d] with idx 1, so subList(1,3) reads
      // slots 2 and 3 and gives [c,d].
      for (int i = idx; i < endIdx - startIdx + idx; i++) {
        final int mod = (i + startIdx) % size;
        if (null != items[mod]) {
          list.add((T) items[mod]);
        }
      }
    }

    return list;
  }
  
  public List<T> toList() {
    List<T> list = new ArrayList<>(size);
    if (!looped) {
      for (int i = 0; i < idx; i++) {
        list.add((T) items[i]);
      }
    } else {
      // For that same array, the walk reads slots 1, 2, 3, 0 and gives [b,c,d,e].
      for (int i = idx; i < size + idx; i++) {
        int mod = i % size;
        if (null != items[mod]) {
          list.add((T) items[mod]);
        }
      }
    }
    return list;
  }
  
  public T removeCurrent() {
    idx = prev();
    T obj = (T) items[idx];
    items[idx] = null;
    // When the slot before the new idx is empty, no older item remains, so writing restarts at
    // slot 0 in the unwrapped state.
    if (isEmpty()) {
      looped = false;
      idx = 0;
    }
    return obj;
  }
  
  private int prev() {
    return (0 == idx ? size : idx) - 1;
  }
}
