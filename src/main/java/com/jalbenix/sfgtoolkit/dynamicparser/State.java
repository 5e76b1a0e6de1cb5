/*
 * Represents one dotted Earley item (a rule head, a rule body with a dot, and a token span) and
 * links it into a graph of related items. Items merge through add: it unions their reduction and
 * predecessor maps, moves the in-edges of the merged item onto this one, and keeps whichever score
 * vector has the higher utility. Dependents and inEdges are kept as mirror images by addDependent.
 * Equality and hashing use only the span indices and the rule, so scores may change while an item
 * sits in a hash set, but the indices and the rule should not.
 */
package com.jalbenix.sfgtoolkit.dynamicparser;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/// <summary> The State class is pivotal in maintaining information in a parsing algorithm.
/// Each state is a state/activation in Earley's algorithm.  
/// </summary>
public class State
{
    private String lhs;
    private int i;
    private RHS rhs;
    private int j;
    /**
     * Starts equal to j and takes part in equals and hashCode; copy sets it one higher, so a fresh
     * copy does not equal its source even though lhs, rhs, i and j match.
     */
    private int newJ;
    public int topSortOrder;

    /**
     * These six values form the score vector that getVectorization returns, in the order it lists
     * them; setValues overwrites them from a merged item when that item has the higher utility.
     */
    public int constituentCount;
    int tokensExplained;
    int tokensSkipped;
    int noiseSkipped;
    int subsequencesSkipped;
    double logProb;

    /**
     * Outgoing edges, null until the first dependent is added; every state added here through
     * addDependent also gets this state in its own inEdges.
     */
    public HashSet<State> dependents;
    public HashSet<State> inEdges;

    /**
     * Keyed by a set of states; setValues merges these maps only for StreamedParser items, and the
     * constructor may swap this default for another map.
     */
    public Map<Set<State>, double[]> completions = new Object2ObjectLinkedOpenHashMap<Set<State>, double[]>();
    
    /**
     * Double.MAX_VALUE marks a utility not yet computed; setValues and compareTo fill it in lazily
     * and then cache it.
     */
    double utility = Double.MAX_VALUE;

    double[] vectorization = null;

    /**
     * Keys are token indices. The sets stored here can be shared with other states: add stores a
     * merged state's set object itself when the key is new, and copy copies only the outer map.
     */
    private Int2ObjectMap<HashSet<State>> preds = new Int2ObjectOpenHashMap<HashSet<State>>();
    private Int2ObjectMap<HashSet<State>> reds = new Int2ObjectOpenHashMap<HashSet<State>>();
    
    private int skippedCount;

    /**
     * Counts in-edges gained through add and copy; addDependent itself leaves this counter
     * unchanged.
     */
    int in;
    
    private Parser parser;
    
    
    /// <summary>Add a reduction at index k</summary>
    /// <param name="k">The index where a reduction of the state starts</param>
    /// <param name="s">The successive state of rhs computation</param>
    public void addReduction(int k, State s) {
        // The map and the per-index set are created on demand, so the first call for any k works
        // and repeated states at one index collapse by equals.
        if (reds == null) { reds = new Int2ObjectOpenHashMap<HashSet<State>>(); }
        if (reds.get(k) == null) {reds.put(k, new HashSet<State>());}
        reds.get(k).add(s);
    }
    
    /// <summary>Add a predecessor at index k</summary>
    /// <param name="k">The end <b>j</b> index of the <b>predecessor</b> item</param>
    /// <param name="s">The <b>predecessor</b> of state</param>
    public void addPredecessor(Integer k, State s) {
        // setPreds converts whatever map it gets into an int-keyed map, so the empty HashMap here
        // only seeds it.
        if (getPreds() == null) { setPreds(new HashMap<Integer, HashSet<State>>()); }
        if (getPreds().get(k) == null) {getPreds().put(k, new HashSet<State>());}
        getPreds().get(k).add(s);
    }

    /// <summary>The state class captures four key pieces of information:
    /// rhs, lhs, token indices, and topological sort value of lhs  </summary>
    /// <param name="lhs">The LHS string</param>
    /// <param name="rhs">The RHS value</param>
    /// <param name="i">Token Index i</param>
    /// <param name="j">Token Index j</param>
    /// <param name="sort">Token Topological Sort Value</param>
    public State(String lhs, RHS rhs, int i, int j, int sort, Parser parser) 
    {
        this.lhs = lhs;
        this.topSortOrder = sort;
        this.rhs = rhs;
        this.i = i;
        this.j = j;
        this.newJ = j;
        this.parser = parser;
        
        // With no parser, the default linked map is kept. An EarleyParser item shares the parser's
        // single map with every other item of that parser, so entries written through one item are
        // seen by all. A StreamedParser item gets its own unordered map, and any other parser type
        // keeps the default.
        if (parser == null) { return;}
        if (parser instanceof EarleyParser) {
            completions = ((EarleyParser)parser).getCompletions();
        } else if (parser instanceof StreamedParser) {
            completions = new Object2ObjectOpenHashMap<Set<State>,double[]>();
        }
    }
    public String getLHS() { return lhs; }
    public RHS getRHS() { return rhs; }
    public int getI() { return this.i; }
    public int getJ() { return this.j; }
    
    public String getPriorToDot() { return rhs.getPriorToDot(); }
    public String getAfterDot() { return rhs.getAfterDot(); }
    public boolean isDotLast() { return rhs.isDotLast(); }
    public void moveDot() { rhs = rhs.moveDot(); }
    
    /**
     * Combines only i, j, newJ, lhs and rhs, matching equals. setI, setJ, setNewJ and moveDot
     * change this hash, so those calls on an item already held in a hash set or map leave it under
     * its old bucket.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + i;
        result = prime * result + j;
        result = prime * result + newJ;
        result = prime * result + ((lhs == null) ? 0 : lhs.hashCode());
        result = prime * result + ((rhs == null) ? 0 : rhs.hashCode());
        return result;
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        State other = (State) obj;
        if (i != other.i) return false;
        if (j != other.j) return false;
        if (newJ != other.newJ) return false;
        if (lhs == null) {
            if (other.lhs != null) return false;
        } else if (!lhs.equals(other.lhs)) return false;
        if (rhs == null) {
            if (other.rhs != null) return false;
        } else if (!rhs.equals(other.rhs)) return false;
        return true;
    }
    
    @Override
    public String toString() {
        return ("(" + lhs + ", " + rhs.toString() + ", [" + i + ", " + j + "])");
    }
    
    /**
     * Gives the toString text only for a completed item (dot last) and an empty string otherwise;
     * shallowToString does the same with just the head.
     */
    public String deepToString() {
        return ((isDotLast()) ? "(" + lhs + ", " + rhs.toString() + ", [" + i + ", " + j + "])" : "");
    }
    
    public String shallowToString() {
        return ((isDotLast()) ? lhs : "");
    }

    /**
     * Merges s into this item. For each index in the reduction and predecessor maps of s, a key
     * this item lacks takes the set object of s directly, while a key it already has gets the
     * elements of s added.
     */
    public void add(State s, Function<double[], Double> function) {
        for (Integer label : s.getReductions()) {               
            if (!reds.containsKey(label)) {
                reds.put(label, s.reds.get(label));    
            } else {
               reds.get(label).addAll(s.reds.get(label));
            }
        }
        
        for (Integer label : s.getPredecessors()) {               
            if (!getPreds().containsKey(label)) {
                getPreds().put(label, s.getPreds().get(label));    
            } else {
                getPreds().get(label).addAll(s.getPreds().get(label));
            }
        }
        
        // Dependents of s are unioned in through addDependent, so each new dependent also records
        // this item in its inEdges.
        if (s.dependents != null || this.dependents != null) {
            this.dependents = (this.dependents == null) ? new HashSet<State>() : this.dependents;
            if (s.dependents != null) {
                for (State dep : s.dependents) {
                    if (this.dependents.contains(dep)) {continue;}
                    this.addDependent(dep);
                }
            }
        }
        
        // Each in-edge of s that this item lacks is rewired: s is removed from that state's
        // dependents, this item is added in its place, and in counts the new edge. The inEdges set
        // of s itself is left as it was.
        if (s.inEdges != null || this.inEdges != null) {
            this.inEdges = (this.inEdges == null) ? new HashSet<State>() : this.inEdges;
            if (s.inEdges != null) {
                for (State in : s.inEdges) {
                    if (this.inEdges.contains(in)) {continue;}
                    in.dependents.remove(s);
                    this.in++;
                    in.addDependent(this);
                }
            }
        }

        // The smaller skip count wins; merging counts 2 and 0 leaves 0.
        this.skippedCount = Integer.min(this.skippedCount, s.skippedCount);
        setValues(s, function);
    }

    private void setValues(State s, Function<double[], Double> function) {
        // With no function, utility is the first vector entry, tokensExplained. Worked case: this
        // item has vector [3,…] and s has [5,…], giving utilities 3 and 5, so the counters and
        // utility 5 of s are copied and the cached vector is cleared so it is rebuilt from the new
        // counters. On a tie this item keeps its own values. Each utility is cached once computed,
        // so a later call with another function reuses it.
        function = (function == null) ? (p -> p[0]) : function;
        if (this.utility == Double.MAX_VALUE) { utility = function.apply(getVectorization()); }
        if (s.utility == Double.MAX_VALUE) { s.utility = function.apply(s.getVectorization()); }

        // A higher utility wins. The six counters are read from s by their vectorization indices.
        // The outcome is kept, because the utility of s is copied here when it wins.
        boolean sBetter = this.utility < s.utility;
        if (sBetter) {
            this.tokensExplained = (int)s.getVectorization()[0];
            this.constituentCount = (int)s.getVectorization()[1];
            this.tokensSkipped = (int)s.getVectorization()[2];
            this.noiseSkipped = (int)s.getVectorization()[3];
            this.subsequencesSkipped = (int)s.getVectorization()[4];
            this.logProb = s.getVectorization()[5];
            this.utility = s.utility;
            this.vectorization = null;
        }
        
        // For a StreamedParser, every completion of s is copied in; a key already present is
        // overwritten only when s won above.
        if (parser instanceof StreamedParser) {
            for (Set<State> completion : s.completions.keySet()) {
                if (sBetter || !completions.containsKey(completion)) {
                    completions.put(completion, s.completions.get(completion));
                }
            }
        }
    }

    public int getDotIndex() {
        return this.rhs.getDotIndex();
    }
    
    /// <summary>Deep Clone does not copy reds or preds </summary>
    /// <returns> A deep-cloned state </returns>
    public State deepClone() {
        // Passes i for both ends, so the clone spans no tokens and starts at i, with fresh maps,
        // zero counters, no graph links and an uncomputed utility.
        return new State(lhs, rhs, i, i, topSortOrder, parser);
    }

    /**
     * Returns null when nothing was recorded at that index; getPredecessors(int) behaves the same
     * way.
     */
    public HashSet<State> getReductions(int jIndex) {
        return reds.get(jIndex);
    }
    
    public HashSet<State> getPredecessors(int k) {
        return getPreds().get(k);
    }
    
    public Set<Integer> getReductions() {
        return reds.keySet();
    }
    
    private Set<Integer> getPredecessors() {
        return getPreds().keySet();
    }

    public void setSkipped(int k) {
        skippedCount = k;
    }
    
    public int getSkipped() {
        return skippedCount;
    }

    public Map<Integer, HashSet<State>> getPreds() {
        return preds;
    }

    /**
     * Copies the entries into a new int-keyed map; the sets held as values are not copied.
     */
    public void setPreds(Map<Integer, HashSet<State>> preds) {
        this.preds = new Int2ObjectOpenHashMap<HashSet<State>>(preds);
    }

    /**
     * Orders by ascending utility, so a negative result means this item scores lower than o. The
     * function is applied only to an item whose utility is still Double.MAX_VALUE, so an already
     * cached utility is reused even if it came from a different function. Any argument that is not
     * a State compares as 0.
     */
    public int compareTo(Object o, Function<double[], Double> utility) {
        if (o instanceof State) {
            State s = (State) o;
            if (this.utility == Double.MAX_VALUE) { this.utility = utility.apply(getVectorization()); }
            if (s.utility == Double.MAX_VALUE) { s.utility = utility.apply(s.getVectorization()); }
            
            //Compare by utility
            return Double.compare(this.utility, s.utility);
        }
        return 0;
    }

    /**
     * Entries are tokensExplained, constituentCount, tokensSkipped, noiseSkipped,
     * subsequencesSkipped and logProb, and setValues reads them by these indices. The array is
     * cached; setValues drops it when it changes the counters.
     */
    public double[] getVectorization() {
        if (this.vectorization == null) {
            this.vectorization = new double[] {tokensExplained, constituentCount, 
                                                tokensSkipped, noiseSkipped,               
                                                    subsequencesSkipped, logProb};
        }
        
        return vectorization;
    }

    public void setNewJ(int k) {
        this.newJ = k;
    }
    
    public void setJ(int k) {
        this.j = k;
    }
    
    public int getNewJ() {
        return newJ;
    }
    
    public void setI(int k) {
        this.i = k;
    }
    
    /**
     * Builds a twin with newJ one higher, making it a distinct key in hash-based sets and maps.
     * The outer preds and reds maps are new but hold the same sets, completions is shared, the
     * cached vector is not carried over, and inEdges is not copied.
     */
    public State copy() {
        State stateCopy = new State(this.getLHS(), this.getRHS(), this.getI(), this.getJ(), this.topSortOrder, parser);
        stateCopy.setNewJ(1 + this.getNewJ());
        stateCopy.preds = new Int2ObjectOpenHashMap<HashSet<State>>(preds);
        stateCopy.reds = new Int2ObjectOpenHashMap<HashSet<State>>(reds);
        stateCopy.utility = this.utility;
        stateCopy.tokensExplained = this.tokensExplained;
        stateCopy.tokensSkipped = this.tokensSkipped;
        stateCopy.constituentCount = this.constituentCount;
        stateCopy.logProb = this.logProb;
        stateCopy.noiseSkipped = this.noiseSkipped;
        stateCopy.subsequencesSkipped = this.subsequencesSkipped;
        stateCopy.dependents = (this.dependents == null) ? null : new HashSet<State>();
        stateCopy.completions = this.completions;
        stateCopy.parser = this.parser;
        
        // Every dependent of the source also becomes a dependent of the copy, and that dependent's
        // in count rises by one for the new edge.
        if (stateCopy.dependents != null) {
            for (State dep : this.dependents) {
                dep.in++;
                stateCopy.addDependent(dep);
            }
        }
        
        return stateCopy;
    }

    /**
     * An item equal to this one, not just the same object, is never linked. Otherwise the edge is
     * recorded in both directions, and either set is created if it is still null.
     */
    public void addDependent(State s) {
        if (this.equals(s)) { return;}
        
        if (dependents == null) { dependents = new HashSet<State>();}
        dependents.add(s);
        
        if (s.inEdges == null) { s.inEdges = new HashSet<State>(); }
        s.inEdges.add(this);
    }
}
