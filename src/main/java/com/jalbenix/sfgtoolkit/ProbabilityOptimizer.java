package com.jalbenix.sfgtoolkit;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.chocosolver.sat.PropSat;
import org.chocosolver.solver.Model;
import org.chocosolver.solver.Solution;
import org.chocosolver.solver.search.loop.monitors.IMonitorSolution;
import org.chocosolver.solver.variables.BoolVar;
import org.chocosolver.solver.variables.IntVar;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Pareto front search over two measures, {@code e} and then {@code m},
 * keeping at most {@code n} solutions on the front.
 * </p><p>
 * See {@link #onSolution()} for some code specific notes.
 * </p>
 */
public class ProbabilityOptimizer implements IMonitorSolution {
    private static Logger Log = LoggerFactory.getLogger(ProbabilityOptimizer.class);
    
    /**
     * Held in ascending (e, m) order as given by compare. Each new entry goes right after the last
     * entry it does not compare below, so the head is the lowest entry and the one evicted.
     */
    private LinkedList<EMS> paretoFront;
    
    /**
     * Problem to solve.
     */
    private Model model;

    /**
     * Solutions evicted from the front wait here and are reused by the next insertion, so no new
     * Solution is built while one is available.
     */
    private LinkedList<Solution> pool = new LinkedList<>();
    private IntVar e;
    private IntVar m;
    private int n;
    private int[] lits;
    private PropSat psat;
    
    
    /**
     * Instantiate a solution monitor.
     *
     * @param e decision variable to minimize
     * @param m decision variable to minimize
     * @param n maximum size of the pareto front
     */
    public ProbabilityOptimizer(IntVar e, IntVar m, int n) {
        this.paretoFront = new LinkedList<>();
        
        this.e = e;
        this.m = m;
        this.n = n;
        this.model = e.getModel();
        this.psat = model.getMinisat().getPropSat();

        // Two-literal clause reused for every learnt clause added in onSolution.
        this.lits = new int[2];
    }
    
    
    @Override
    public void onSolution() {
        int eval = e.getValue();
        int mval = m.getValue();
        // Bit 15 of m carries over into e.
        int eplus = (0x8000 & mval) != 0 ? 1 : 0;
        eval += eplus;
        // Example: m = 0x8005 gives e + 1 and m = 5. An m below 0x8000 is left as it is.
        mval = 0x7FFF & mval;
        int size = paretoFront.size();
        
        // Can this solution beat some part of the pareto front?
        int i = size - 1;
        // Scan from the tail for the last entry the new pair does not compare below. i ends at -1
        // when the pair is below every entry; it is then stored at the head while the front has room.
        for(; i >= 0; i--) {
            if (isDominated(paretoFront.get(i), eval, mval)) {
                break;
            }
        }
        
        // If the pareto front is empty, this is the only optimal solution (so far).
        if (paretoFront.isEmpty()) {
            paretoFront.add(new EMS(new Solution(model).record(), eval, mval));
            i = 0;
        } else if (i > -1 || size < n) {
            int j = i+1;
            // If we're at max pareto front size then we need to evict the
            // lowest valued item.
            if (size == n) {
                // Evicting the head shifts every index down by one, hence j--. Example: n = 3 and
                // i = 1 give j = 2; after the pop the new entry lands at 1, between the two
                // remaining entries.
                pool.add(paretoFront.pop().solution);
                size--;
                j--;
            }
            
            // Create the a Solution for the new item.
            Solution solution = null;
            if (pool.isEmpty()) {
                solution = new Solution(model).record();
            } else {
                // record() overwrites the pooled Solution with the current variable values.
                solution = pool.remove();
                solution.record();
            }
            EMS ems = new EMS(solution, eval, mval);

            // Insert the solution into the pareto front.
            if (j == size) {
                paretoFront.add(ems);
            } else {
                paretoFront.add(j, ems);
            }
        }
        
        // Knowing that its utility is now dominated by the least e solution 
        // of our Pareto front, we add a redundant learnt clause to speed up 
        // the propagation later, and remove as many ineffective solutions 
        // from the search space as possible.
        if(i >= -1 && n == paretoFront.size()) {
            // Bounds come from the head entry, the lowest one kept on the full front.
            EMS ems = paretoFront.peek();
            // Each condition is both posted as a constraint and turned into a literal. The two
            // literals form one learnt clause.
            lits[0] = psat.makeLiteral(model.arithm(e, ">=", ems.e - 1).reify(), true);
            model.arithm(e, ">=", ems.e - 1).post();
            Log.debug("dominate constraint: {} {} {}", e.getName(), ">=", ems.e);
            
            BoolVar bv = model.or(
                    model.arithm(e, ">", ems.e), 
                    model.arithm(m, ">", ems.m)).reify();
            lits[1] = psat.makeLiteral(bv, true);
            model.or(
                    model.arithm(e, ">", ems.e), 
                    model.arithm(m, ">", ems.m)).post();
            Log.debug("dominate constraint: {} <= {} => {} > {}", 
                    e.getName(), ems.e,
                    m.getName(), ems.m);
            psat.addLearnt(lits);
        }
    }

    public List<Solution> getParetoFront() {
        // Returned highest (e, m) first, the reverse of the stored order.
        return paretoFront.stream()
                .sorted(Comparator.reverseOrder())
                .map(ems -> ems.solution)
                .collect(Collectors.toList());
    }
    
    /**
     * True when (eval, mval) compares equal to or above the entry, so a tie also counts.
     */
    private boolean isDominated(EMS ems, int eval, int mval) {
        int c = compare(eval, mval, ems.e, ems.m);
        if (c < 0) {
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * A recorded solution with its adjusted e and m, ordered by compare.
     */
    private static class EMS implements Comparable<EMS> {
        Solution solution;
        int e;
        int m;
        
        EMS(Solution solution, int e, int m) {
            this.solution = solution;
            this.e = e;
            this.m = m;
        }
        
        @Override 
        public int compareTo(EMS o) {
            return compare(this.e, this.m, o.e, o.m);
        }
    }
    
    /**
     * Lexicographic: e first, and m breaks ties. Example: (2, 5) against (2, 3) gives a positive
     * result, and (1, 9) against (2, 0) gives a negative one.
     */
    static int compare(int e, int m, int e1, int m1) {
        int c = Integer.compare(e, e1);
        return 0==c ? Integer.compare(m, m1) : c;
    }    
}
