/*
 * A mutable frame holds a random or given UUID, a set of string features, named slot values that
 * may themselves be frames, and per-slot sorted sets of integer indices. Slots form a tree through
 * nested frames. copy clones that tree deeply and contentEquals compares it recursively, and
 * neither ids nor index sets take part in the comparison.
 */
package com.jalbenix.sfgtoolkit;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

public class Frame {
  public static final String
    NO_SEM = "NO_SEM";
  
  UUID id;
  Map<String, TreeSet<Integer>> slotIdx;
  Map<String, Object> slots;
  Set<String> features; 
  
  public static final String
    EMPTY_SLOT = "__EMPTY__";
  
  public Frame()             { this(UUID.randomUUID()); }
  public Frame(UUID id) {
    this.id = id;
    slots = new HashMap<>();
    slotIdx = new HashMap<>();
    features = new HashSet<>();
  }
  
  /**
   * The copy gets a fresh random id. Nested frames are copied recursively, other values are
   * shared, and putAll shares the same TreeSet index objects with the source.
   */
  public Frame copy() {
    Frame f = new Frame();
    f.features.addAll(features);
    
    for (Map.Entry<String, Object> entry : slots.entrySet()) {
      if (entry.getValue() instanceof Frame) {
        f.slots.put(entry.getKey(), ((Frame)entry.getValue()).copy());
      } else {
        f.slots.put(entry.getKey(), entry.getValue());
      } 
    }
    f.slotIdx.putAll(slotIdx);
    return f;
  }
  
  public UUID getId()        { return id; }
  public boolean isEmpty()   { return slots.isEmpty() && features.isEmpty(); }
  public Frame addFeatures(String...featureS) { for (String feature : featureS) { features.add(feature); } return this; }
  public Frame removeFeature(String feature) { features.remove(feature);  return this; }
  public Frame removeSlot(String slot) {
    slots.remove(slot);
    slotIdx.remove(slot);
    return this; 
  }
  
  public boolean hasFeature(String feature) {
    return features.contains(feature);
  }
  
  public Set<String> getFeatures() { return new HashSet<>(features); }
  
  public boolean hasSlotValue(String slot) { return slots.containsKey(slot); }
  
  
  public Frame addSlotValue(String slot, Object value) {
    // A null value deletes the slot together with its indices, so no slot ever maps to null.
    if (null == value) {
      slots.remove(slot);
      slotIdx.remove(slot);
      return this;
    }
    
    slots.put(slot, value);
    return this;
  }
  public Object getSlotValue(String slot) { return slots.get(slot); }
  /**
   * This is the map's live key view, so removing a key from it removes that slot, though its
   * indices stay.
   */
  public Set<String> getSlots() { return slots.keySet(); }
  
  
  
  
  /**
   * Index sets are TreeSets, so the indices of one slot stay sorted and hold no duplicates.
   */
  public void addSlotIdx(String slot, int idx) { Util.putIntoCollection(slotIdx, slot, new Integer(idx), TreeSet::new ); }
  public void removeSlotIdx(String slot) { slotIdx.remove(slot);}
  public Set<Integer> getSlotIdx(String slot) { return slotIdx.get(slot); }
  public Map<String, Set<Integer>> getSlotIdx() { return new HashMap<>(slotIdx); }
  
  
  
  public Set<String> getFrameSlots() {
    return slots.keySet().stream()
        .filter(s -> getSlotValue(s) instanceof Frame)
        .collect(Collectors.toSet());
  }
  
  /**
   * Only String values count as leaves. Values that are neither String nor Frame appear in neither
   * this set nor getFrameSlots.
   */
  public Set<String> getLeafSlots() {
    return slots.keySet().stream()
        .filter(s -> getSlotValue(s) instanceof String)
        .collect(Collectors.toSet());
  }
  
  /**
   * Two frames match when their features and slot names are equal and each slot holds equal
   * Strings or recursively matching Frames. Any other pairing makes them differ, even two equal
   * values of some other type.
   */
  public boolean contentEquals(Frame f) {
    if (!Objects.equals(features, f.features)) {
      return false;
    }
    {
      final Set<String> keys = slots.keySet();
      final Set<String> fkeys = f.slots.keySet();
      if (!Objects.equals(keys, fkeys)) {
        return false;
      }
      
      for (final String key : keys) {
        Object obj = slots.get(key);
        Object fobj = f.slots.get(key);
        
        if (obj instanceof String && fobj instanceof String) {
          if (!Objects.equals(obj, fobj)) {
            return false;
          }
        } else if (obj instanceof Frame && fobj instanceof Frame) {
          if (!((Frame)obj).contentEquals((Frame)fobj)) {
            return false;
          }
        } else return false;
      }
      return true;
    }
  }
  
  @Override
  public String toString() {
    return "frame{\tid = " + id.toString()
    + "\tslots   : " + slots
    + "\tfeatures: " + features
    + "}";
  }
}
