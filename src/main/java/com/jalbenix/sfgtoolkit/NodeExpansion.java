/*
 * Pairs one Stratum with Choco solution lists keyed by other strata. put replaces any earlier list
 * for the same stratum, and get returns null when none was stored.
 */
package com.jalbenix.sfgtoolkit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.chocosolver.solver.Solution;

public class NodeExpansion {
  Stratum stratum;
  Map<Stratum, List<Solution>> map = new HashMap<>();
  NodeExpansion(Stratum s) {
    stratum = s;
  }
  public Stratum getStratum() { return stratum; }
  void put(Stratum s, List<Solution> solutions) { map.put(s, solutions); }
  List<Solution> get(Stratum s) { return map.get(s); }
}
