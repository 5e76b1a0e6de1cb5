/*
 * A node of a directed graph holds one data value. Its edges are grouped under string keys in
 * inMap and outMap, and are also kept, regardless of key, in the insertion-ordered in and out
 * sets. addOut and addIn each update only this node, so linking two nodes takes one call on each
 * end. containsPathTo answers reachability with a breadth-first search, and collectPathsTo uses it
 * to skip branches that cannot reach the target.
 */
package com.jalbenix.sfgtoolkit;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class GraphNode<T> {
  Map<String, Set<GraphNode<T>>> inMap = new HashMap<>();
  Map<String, Set<GraphNode<T>>> outMap = new HashMap<>();
  Set<GraphNode<T>> in = new LinkedHashSet<>();
  Set<GraphNode<T>> out = new LinkedHashSet<>();
  T data;
  
  GraphNode(T data) {
    this.data = data;
  }
  
  
  /**
   * The neighbour joins both the keyed set and the flat out set, so one neighbour added under two
   * keys appears once in out.
   */
  void addOut(String key, GraphNode<T> out) {
    Set<GraphNode<T>> lst = outMap.computeIfAbsent(key, k -> new HashSet<>());
    lst.add(out);
    this.out.add(out);
  }
  
  void addIn(String key, GraphNode<T> in) {
    Set<GraphNode<T>> lst = inMap.computeIfAbsent(key, k -> new HashSet<>());
    lst.add(in);
    this.in.add(in);
  }
  
  Set<GraphNode<T>> getIn() {
    return in;
  }
  
  Set<GraphNode<T>> getOut() {
    return out;
  }
  
  public T getData() {
    return data;
  }
  
  public GraphNode<T> setData(T data) {
    this.data = data;
    return this;
  }
  
  Set<GraphNode<T>> getIn(String key) {
    return inMap.get(key);
  }
  
  Set<GraphNode<T>> getOut(String key) {
    return outMap.get(key);
  }
  
  public Set<GraphNode<T>> getDownstreamNodes() {
    Set<GraphNode<T>> nodes = new HashSet<>();
    getDownstreamNodes(this, nodes);
    return nodes;
  }
  
  /**
   * Callers pass the receiver as node, so the visited check and the add concern the same node. The
   * set stops revisits around cycles.
   */
  void getDownstreamNodes(GraphNode<T> node, Set<GraphNode<T>> nodes) {
    if (!nodes.contains(node)) {
      nodes.add(this);
      for (GraphNode<T> outNode : getOut()) {
        outNode.getDownstreamNodes(outNode, nodes);
      }
    }
  }
  
  public List<List<GraphNode<T>>> collectPathsTo(GraphNode<T> node) {
    return collectPathsTo(node, new HashSet<>());
  }
  
  /**
   * chain holds the nodes walked from the first caller to this one; they are not entered again,
   * so a cycle on the way to node is not followed forever.
   */
  List<List<GraphNode<T>>> collectPathsTo(GraphNode<T> node, Set<GraphNode<T>> chain) {
    List<List<GraphNode<T>>> list = new LinkedList<>();
    // A direct edge ends the search here. For A→B→C plus A→C, A.collectPathsTo(C) returns only
    // [[C]], not the longer path through B. Each path lists the nodes after this one and ends with
    // node.
    if (out.contains(node)) {
      List<GraphNode<T>> l = new LinkedList<>();
      l.add(node);
      list.add(l);
    } else {
      chain.add(this);
      for (GraphNode<T> gn : out) {
        if (!chain.contains(gn) && gn.containsPathTo(node)) {
          List<List<GraphNode<T>>> paths = gn.collectPathsTo(node, chain);
          for (List<GraphNode<T>> path : paths) {
            path.add(0, gn);
          }
          list.addAll(paths);
        }
      }
      // Removing this node after its branches finish lets sibling branches pass through it, so
      // different paths that share a node are all found.
      chain.remove(this);
    }
    return list;
  }
  
  public boolean containsPathTo(GraphNode<T> node) {
    Set<GraphNode<T>> visited = new HashSet<>();
    
    @SuppressWarnings("serial")
    class LinkedListHashSet<S> extends LinkedHashSet<S> {
      public S pop() {
        if (isEmpty()) {
          throw new NoSuchElementException();
        } else {
          Iterator<S> it = iterator();
          S v = it.next();
          it.remove();
          return v;
        }
      }
    }
    LinkedListHashSet<GraphNode<T>> working = new LinkedListHashSet<>();
    // The search starts from the out-neighbours, so a node reaches itself only through a cycle.
    working.addAll(out);
    
    while (!working.isEmpty()) {
      // pop takes the earliest inserted element, which makes the search breadth-first.
      GraphNode<T> gn = working.pop();
      visited.add(gn);
      if (gn == node) return true;
      for (GraphNode<T> outNode : gn.out) {
        if (!visited.contains(outNode)) {
          working.add(outNode);
        }
      }
    }
    
    return false;
  }
  
  
  @Override
  public String toString() {
    return "node(" + Objects.toString(data) + ")";
  }
  
  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj instanceof GraphNode) {
      GraphNode<T> gn = (GraphNode<T>)obj;
      // Neighbours are compared by identity hash. Equal nodes must therefore share data and edge
      // keys and point at the very same neighbour objects.
      return Objects.equals(data, gn.data)
          && Objects.equals(inMap.keySet(), gn.inMap.keySet())
          && Objects.equals(outMap.keySet(), gn.outMap.keySet())
          && Objects.equals(in.stream().map(System::identityHashCode).collect(Collectors.toSet()),
              gn.in.stream().map(System::identityHashCode).collect(Collectors.toSet()))
          && Objects.equals(out.stream().map(System::identityHashCode).collect(Collectors.toSet()),
              gn.out.stream().map(System::identityHashCode).collect(Collectors.toSet()))
          ;
    }
    return false;
  }
  
  @Override
  public int hashCode() {
    return System.identityHashCode(this);
  }
  
}
