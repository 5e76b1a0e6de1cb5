/*
 * Keeps a directed graph of symbol nodes, built edge by edge from pairs of names, together with a
 * name-to-node map and the set of nodes that have no predecessor.
 */
package com.jalbenix.sfgtoolkit.dynamicparser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class UnaryGraph {
  public Map<String, UnaryNode> nodes = new HashMap<>();
  public Set<UnaryNode> sources = new HashSet<>();

  public static class UnaryNode {
    HashSet<UnaryNode> predecessors;
    HashSet<UnaryNode> successors;
    boolean seen = false;
    String symbol;

    public UnaryNode(String s) {
      this.symbol = s;
      this.predecessors = new HashSet<>();
      this.successors = new HashSet<>();
    }

    @Override
    public String toString() {
      return symbol;
    }

    public void addPredecessor(UnaryNode n) {
      this.predecessors.add(n);
    }
    public void addSuccessor(UnaryNode n) {
      this.successors.add(n);
    }

    /**
     * Equality and hash use only the symbol, so sets treat nodes with the same symbol as one.
     */
    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((symbol == null) ? 0 : symbol.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      UnaryNode other = (UnaryNode) obj;
      if (symbol == null) {
        if (other.symbol != null)
          return false;
      } else if (!symbol.equals(other.symbol))
        return false;
      return true;
    }

  }

  public UnaryGraph copy() {
    UnaryGraph copy = new UnaryGraph();
    // The maps are new but hold the same UnaryNode objects, so an edge added to an existing node
    // through either graph shows in both.
    copy.nodes = new HashMap<>(nodes);
    copy.sources = new HashSet<>(sources);
    return copy;
  }

  public void addEdge(String lhs, String rhs) {
    UnaryNode left, right;

    if (nodes.containsKey(lhs))
      left = nodes.get(lhs);
    else
      left = new UnaryNode(lhs);

    if (nodes.containsKey(rhs))
      right = nodes.get(rhs);
    else
      right = new UnaryNode(rhs);
    nodes.put(lhs, left);
    nodes.put(rhs, right);

    // The edge runs from rhs to lhs: addEdge("A","B") makes B a predecessor of A and a source; a
    // later addEdge("B","C") gives B a predecessor, so C replaces it in sources.
    left.addPredecessor(right);
    if (right.predecessors.size() == 0)
      sources.add(right);
    if (sources.contains(left))
      sources.remove(left);

    right.addSuccessor(left);
  }}
