/*
 * A Choco solution monitor that keeps a Pareto front over several integer objectives, all
 * maximized or all minimized. Each onSolution call reads the objective values and moves front
 * members the new solution dominates into a small pool for reuse. It then appends the new solution
 * and, when it improved the front or is the first, posts bounds so that later solutions must match
 * it. The nested Ordered variant compares objectives lexicographically, and only between solutions
 * whose role sets overlap, so its posted bounds are conditional to match.
 */
package com.jalbenix.sfgtoolkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.chocosolver.sat.PropSat;
import org.chocosolver.solver.Model;
import org.chocosolver.solver.Solution;
import org.chocosolver.solver.constraints.Constraint;
import org.chocosolver.solver.constraints.Operator;
import org.chocosolver.solver.search.loop.monitors.IMonitorSolution;
import org.chocosolver.solver.variables.IntVar;
import org.chocosolver.solver.variables.SetVar;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ParetoOptimizerMod implements IMonitorSolution {
  private static Logger Log = LoggerFactory.getLogger(ParetoOptimizerMod.class);
  List<Solution> paretoFront;
  Model model;
  /**
   * Holds Solution objects taken off the front so their storage can be reused. Adding when every
   * slot is full overwrites the slot at idx.
   */
  CircularList pool = new CircularList(16);
  boolean maximize;
  IntVar[] objectives;
  int n;
  int[] vals;
  int[] lits;
  PropSat psat;
  
  public ParetoOptimizerMod(
      boolean maximize,
      IntVar[] objectives
      ) {
    this.paretoFront = new ArrayList<>();
    this.objectives = objectives.clone();
    this.maximize = maximize;
    n = objectives.length;
    // The model and its SAT propagator come from the first objective, so all objectives must share
    // that model, and an empty array fails here.
    model = objectives[0].getModel();
    psat = model.getMinisat().getPropSat();
    vals = new int[n];
    lits = new int[n];
  }
  
  void setMore() {}
  
  @Override
  public void onSolution() {
    for (int i = 0; i < n; i++) {
      vals[i] = objectives[i].getValue();
    }
    // This hook runs before the domination checks, and Ordered relies on that order to capture the
    // current solution's role set.
    setMore();
    
    boolean dominates = false;
    for (int i = paretoFront.size() - 1; i >= 0; i--) {
      int d = isDominated(paretoFront.get(i), vals);
      if (1 == d) {
        pool.add(paretoFront.remove(i));
        dominates |= true;
      } else {
        if (Log.isDebugEnabled() && -1 == d) Log.debug("New solution {} is dominated by a found solution", Arrays.toString(vals));
        dominates |= false;
      }
    }
    
    if (pool.isEmpty()) {
      paretoFront.add(new Solution(model).record());
    } else {
      // A pooled Solution is re-recorded with the current values instead of allocating a new one.
      Solution solution = (Solution)pool.removeCurrent();
      for (int i = 0; i < n; i++) {
      }
      solution.record();
      paretoFront.add(solution);
    }
    Log.trace("{}", paretoFront.get(paretoFront.size()-1));
    
    // Bounds are posted only when the new solution removed a front member or started the front. An
    // equal or incomparable solution leaves the bounds unchanged.
    if (dominates || 1 == paretoFront.size()) {
      Operator symbol = Operator.GE;
      if (!maximize) {
        symbol = Operator.LE;
      }
      postDynamicConstraint(symbol);
    }
  }
  
  void postDynamicConstraint(Operator symbol) {
    // require every objective to be at least as good as the current solution
    for (int i = 0; i < n; i++) {
      // Each bound is also reified into a SAT literal, and the literals go to the propagator
      // together as one learnt clause.
      lits[i] = psat.makeLiteral(model.arithm(objectives[i], symbol.toString(), vals[i]).reify(), true);
      model.arithm(objectives[i], symbol.toString(), vals[i]).post();
      Log.debug("dominate constraint: {} {} {}", objectives[i].getName(), symbol, vals[i]);
    }
    psat.addLearnt(lits);
  }
  
  public List<Solution> getParetoFront() { return paretoFront; }
  
  protected int statsCounter = 0;
  int isDominated(Solution solution, int[] vals) {
    int cnt = 0;
    int[] sv = new int[n];
    for (int i = 0; i < n; i++) {
      sv[i] = solution.getIntVal(objectives[i]);
      int delta = sv[i] - vals[i];
      
      // delta is stored minus new. When maximizing, stored [4,5] against new [3,6] gives delta 1
      // at the first objective and returns -1 at once, so -1 means the stored solution is better
      // somewhere.
      if ((delta > 0 && maximize)
          || (delta < 0 && !maximize)) {
        Log.debug("not dominated {} by {}", Arrays.toString(sv), Arrays.toString(vals));
        return -1; // solution dominates the newly found one
      } else if (0 == delta) {
        cnt++;
      }
    }
    
    // When maximizing, stored [3,5] against new [3,6] ties once and is worse once, so cnt is 1 of
    // 2 and the result is 1. Only a full tie returns 0.
    if (n == cnt) {
      Log.debug("not dominated {} by {}", Arrays.toString(sv), Arrays.toString(vals));
      return 0; //equal
    } else {
      Log.debug("removing dominated {} by {}", Arrays.toString(sv), Arrays.toString(vals));
      Log.trace("Solution:  {}", solution);
      return 1; // the new found solution dominates the pre-existing one
    }
  }
  
  static class CircularList {
    int size;
    Object[] items;
    int idx = 0;
    
    CircularList(int size) {
      this.size = size;
      items = new Object[size];
    }
    
    public boolean isEmpty() {
      return null == items[prev()];
    }
    
    public void add(Object obj) {
      items[idx] = obj;
      idx = (idx + 1) % size;
    }
    
    public Object removeCurrent() {
      idx = prev();
      Object obj = items[idx];
      items[idx] = null;
      return obj;
    }
    
    private int prev() {
      return (0 == idx ? size : idx) - 1;
    }
  }
  
  /**
   * A lexicographic variant whose comparisons and bounds apply only when the current role set and
   * a stored one share a value other than -1.
   */
  static class Ordered extends ParetoOptimizerMod {
    
    static final String DYNAMIC_ROLESET_VAR = "dynamicRoleSetVar";
    /**
     * Field initializers run after the superclass constructor, so n is already set when upto and
     * the constraint array are sized.
     */
    int upto = n;
    SetVar roleSetVar;
    int[] roleSetVarValues;
    SetVar intersectionSet;
    Constraint[] dynamicRoleSetConstraints = new Constraint[n];
    
    public Ordered(
        boolean maximize,
        IntVar[] objectives,
        SetVar roleSetVar) {
      super(maximize, objectives);
      this.roleSetVar = roleSetVar;
      // A constant set {-1}; an intersection equal to it counts as no overlap.
      this.intersectionSet = model.setVar(new int[] {-1});
    }
    
    @Override
    void postDynamicConstraint(Operator symbol) {
      
      SetVar dynamicRoleSetVar = null;
        for (SetVar sv : model.retrieveSetVars()) {
          if (Objects.equals(sv.getName(), DYNAMIC_ROLESET_VAR)) {
            dynamicRoleSetVar = sv;
            break;
          }
        }
        // Constraints posted on the previous call are removed first, so only those built for the
        // latest dominating solution stay active.
        for (Constraint posted : dynamicRoleSetConstraints) {
          if (null != posted) {
            model.unpost(posted);
          }
        }
        dynamicRoleSetVar = model.setVar(DYNAMIC_ROLESET_VAR, roleSetVarValues);
        // drsc holds when the current role set is disjoint from the recorded one or meets it only
        // in {-1}. OR-ing drsc into every bound switches the bounds off for solutions outside that
        // overlap.
        Constraint drsc = model.or(
            model.disjoint(roleSetVar, dynamicRoleSetVar),
            model.intersection(new SetVar[] {roleSetVar, dynamicRoleSetVar}, intersectionSet)
            );
        Log.debug("dynamic constraint conditional built: {} disjoint {}", roleSetVar.getName(), dynamicRoleSetVar);
      
      for (int i = 0; i < n; i++) {
        Constraint c = model.arithm(objectives[i], symbol.toString(), vals[i]);
        Log.debug("\tcond: {} {} {}", objectives[i].getName(), symbol.toString(), vals[i]);
        Constraint ifcond = null;
          // Each bound is guarded by equality of all earlier objectives. With maximize and vals
          // [3,5], the bounds become drsc or obj0 >= 3, and drsc or obj0 != 3 or obj1 >= 5.
          for (int j = 0; j < i; j++) {
            final Constraint current = model.arithm(objectives[j], "=", vals[j]);
            Log.debug("\tcond: {} = {}", objectives[j].getName(), vals[j]);
            if (0 == j) {
              ifcond = current;
            } else {
              ifcond = model.and(current, ifcond);
              Log.debug("\tand...");
            }
            c = model.or(model.not(ifcond),  c);
            Log.debug("\tifcond: {}", objectives[j].getName(), vals[j]);
          }
          
          if (null != ifcond) {
            c = model.or(model.not(ifcond), c);
          }
          c = model.or(drsc, c);
          lits[i] = psat.makeLiteral(c.reify(), true);
          Log.debug("dominate constraint: {} {} {}: {}", objectives[i].getName(), symbol, vals[i], c);
      }
      psat.addLearnt(lits);
      // also post the same conditional constraints directly to the model
      for (int i = 0; i < n; i++) {
        Constraint c = model.arithm(objectives[i], symbol.toString(), vals[i]);
        Log.debug("\tcond: {} {} {}", objectives[i].getName(), symbol.toString(), vals[i]);
        Constraint ifcond = null;
          for (int j = 0; j < i; j++) {
            final Constraint current = model.arithm(objectives[j], "=", vals[j]);
            Log.debug("\tcond: {} = {}", objectives[j].getName(), vals[j]);
            if (0 == j) {
              ifcond = current;
            } else {
              ifcond = model.and(current, ifcond);
              Log.debug("\tand...");
            }
            c = model.or(model.not(ifcond),  c);
            Log.debug("\tifcond: {}", objectives[j].getName(), vals[j]);
          }
          
          if (null != ifcond) {
            c = model.or(model.not(ifcond), c);
          }
          c = model.or(drsc, c);
          dynamicRoleSetConstraints[i] = c;
          c.post();
      }
    }
    
    @Override
    void setMore() {
      // Copies the role set before isDominated and postDynamicConstraint read roleSetVarValues.
      roleSetVarValues = roleSetVar.getValue().toArray();
    }
    
    @Override
    int isDominated(Solution solution, int[] vals) {
      int[] oldRoleSetVal = solution.getSetVal(roleSetVar);
      
      // Non-overlapping role sets are incomparable, so returning 0 keeps both solutions on the
      // front.
      if (Util.disjoint(roleSetVarValues, oldRoleSetVal) || Arrays.equals(Util.intersect(roleSetVarValues, oldRoleSetVal), new int[] {-1})) {
        if (Log.isDebugEnabled()) Log.debug("not dominated {} by {}", Arrays.toString(roleSetVarValues), Arrays.toString(oldRoleSetVal));
        return 0; // no overlap, so neither dominates
      }
      
      int[] sv = new int[n];
      for (int i = 0; i < n; i++) {
        sv[i] = svCache_get(Util.l(solution, objectives[i]));
        int delta = sv[i] - vals[i];
        
        // The first objective that differs decides. When maximizing, stored [2,9] against new
        // [3,1] returns 1 at the first objective and sets upto to 1, whatever the later values
        // are.
        if ((delta < 0 && maximize)
            || (delta > 0 && !maximize)) {
          if (Log.isDebugEnabled()) {
            for (int j = i + 1; j < n; j++) {
              sv[j] = svCache_get(Util.l(solution, objectives[j]));
            }
            Log.debug("about to dominate {} by {}", Arrays.toString(sv), Arrays.toString(vals));
            Log.trace("Solution:  {}", solution);
          }
          upto = i + 1;
          
          return 1; // the new found solution dominates the pre-existing one
        } else if ((delta > 0 && maximize)
            || (delta < 0 && !maximize)) {
          
          Log.debug("not dominated {} by {}", Arrays.toString(sv), Arrays.toString(vals));
          return -1;
        }
      }

      Log.debug("not dominated {} by {}", Arrays.toString(sv), Arrays.toString(vals));
      return 0;
    }
    
    /**
     * Expects element 0 to be a Solution and element 1 an IntVar, and returns that variable's
     * value in the solution.
     */
    static int svCache_get(List<Object> l) {
      return ((Solution)l.get(0)).getIntVal((IntVar)l.get(1));
    }
  }
  
  
}
