package com.jalbenix.sfgtoolkit.dynamicparser;

import com.jalbenix.sfgtoolkit.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents a parse forest using the Tree data structure where a tree represents one potential parse for the input string. Capable of converting an
 * SPPF into a Parse Forest (this is where multiple choices are possible for interpretation).
 *
 */
public class Tree implements Comparable<Tree> {


  private static final Logger Log = LoggerFactory.getLogger(Tree.class);

  /**
   * Used to track a set of trees already developed for an SPPF Node
   */
  public static HashMap<SPPFNode, HashSet<Tree>> caching;

  /**
   * Sorted by start index only on demand; addChild clears sorted so the next hashCode, equals or
   * toString sorts again.
   */
  LinkedList<Tree> children = new LinkedList<Tree>();

  /**
   * A State object for this node in the Tree.
   */
  State startState;

  /**
   * The text representation of the symbol represented by this node.
   */
  String contents;

  /** The family underneath this Tree node. */
  Family fam;

  /** The SPPF node underneath this Tree node. */
  SPPFNode node;

  /**
   * Handle to enclosing parent Tree element.
   */
  Tree parent;

  /** Starting token index for this Tree node. */
  int i;

  /** Ending token index for this Tree node. */
  int j;

  /**
   * For efficiency, we keep track of when this node is sorted assuming all of its children are too.
   */
  boolean sorted = false;

  /**
   * The score values of this tree node.
   */
  public double[] vector;


  /**
   * Add parse tree results to an existing list of Parse Tree Results.
   *
   * @param alts
   *          All of the possible children for this node (imported list of Alternative trees)
   * @param results
   *          A list to where all the subtrees for each alternative is combined and appended
   * @param utility
   *          A utility function to score this parse tree
   */
  public void addResults(List<List<Tree>> alts, LinkedList<Tree> results, Function<double[], Double> utility) {

    List<List<Tree>> possibleAlts = Tree.cartesianProduct(alts);
    for (int i = 0; i < possibleAlts.size(); i++) {
      List<Tree> children = possibleAlts.get(i);

      // The same child objects go into every combination holding them, and addChild repoints their
      // parent, so each child's parent ends as the last tree built with it.
      Tree alt = new Tree(this.contents, null);
      alt.startState = this.startState;
      alt.i = this.startState.getI();
      alt.j = this.startState.getJ();
      alt.vector = this.vector;
      for (Tree childTree : children) {
        alt.addChild(childTree);
      }
      results.add(alt);
    }
  }

  /**
   * Add parse tree results to a list of existing results
   *
   * @param alts
   *          Imported list of alternative trees that can be used at each production
   * @param results
   *          A list to place concatenations of possible subtrees onto at each step of the production based on this particular alternative
   * @param utility
   *          A utility function to score this parse tree branch
   * @param optimalVector
   *          The optimal vector value to use; any families from the SPPF node that deviate will no longer take an optimal vector as passed in, but instead a
   *          weighted vector taking into account the new terminal nodes in the SPPF which aren't optimal
   */
  public void addResults(List<List<Tree>> alts, LinkedList<Tree> results, Function<double[], Double> utility, double[] optimalVector) {

    List<List<Tree>> possibleAlts = Tree.cartesianProduct(alts);
    for (int i = 0; i < possibleAlts.size(); i++) {
      List<Tree> children = possibleAlts.get(i);

      Tree alt = new Tree(this.contents, null);
      alt.startState = this.startState;
      alt.vector = this.vector;
      alt.i = alt.startState.getI();
      alt.j = alt.startState.getJ();
      double[] diffVector = new double[optimalVector.length];
      double[] totalDiff = new double[optimalVector.length];

      // This node's vector cut or zero-padded to optimalVector's length; vector must be non-null.
      double[] result = Arrays.copyOf(alt.vector, optimalVector.length);

      for (Tree childTree : children) {
        // Only children scoring below this node add their difference from this node's vector.
        // minus and plus size their output by the first argument, so the second must be at least
        // as long.
        if (utility.apply(childTree.vector) < utility.apply(result)) {
          diffVector = minus(childTree.vector, this.vector);
          totalDiff = plus(diffVector, totalDiff);
        }
        alt.addChild(childTree);
      }

      // Example with utility = sum: optimalVector [1,2], this.vector [1,2], one child [0,2] gives
      // totalDiff [-1,0] and result [0,2]; 2 < 3, so the tree takes [0,2].
      result = plus(totalDiff, optimalVector);
      if (utility.apply(result) < utility.apply(vector))
        alt.vector = result;
      else
        alt.vector = vector;

      results.add(alt);
    }
  }

  /**
   * Return each of the individual elements of one array subtracted by the other
   *
   * @param d1
   *          one double array
   * @param d2
   *          another double array
   * @return the difference of these two arrays
   */
  public double[] minus(double[] d1, double[] d2) {
    double[] difference = new double[d1.length];
    for (int i = 0; i < d1.length; i++)
      difference[i] = d1[i] - d2[i];
    return difference;
  }

  /**
   * Return each of the individual elements of one array added to the other
   *
   * @param d1
   *          one double array
   * @param d2
   *          another double array
   * @return the sum of these two arrays
   */
  public double[] plus(double[] d1, double[] d2) {
    double[] sum = new double[d1.length];
    for (int i = 0; i < d1.length; i++)
      sum[i] = d1[i] + d2[i];
    return sum;
  }

  /**
   * Calculates the cartesian product of the imported values
   *
   * @param treeList
   *          a imported list of lists to calculate the cartesian product on
   * @return a list of lists containing the cartesian product of arbitrary length of the imported lists
   */
  public static List<List<Tree>> cartesianProduct(List<List<Tree>> treeList) {

    // Empty lists are dropped rather than emptying the product: [[a],[],[b]] yields [[a,b]]. The
    // caller's list is left unchanged.
    if (treeList.stream().anyMatch(l -> l.isEmpty()))
      Log.warn("Calling cartesianProduct() with a empty inner list; filtering it out");
    treeList = treeList.stream().filter(l -> !l.isEmpty()).collect(Collectors.toList());

    List<List<Tree>> retList = new ArrayList<List<Tree>>();

    int[] positions = new int[treeList.size()];
    Arrays.fill(positions, 0);

    int idx = treeList.size() - 1;
    int size = idx;

    boolean cont = idx > -1;

    while (cont) {
      idx = treeList.size() - 1;
      // Odometer: the last position turns fastest; an overflowing position resets and carries
      // left, and a carry past the first list ends the product. [[a,b],[c]] yields [a,c], then
      // [b,c].
      while (positions[idx] == treeList.get(idx).size()) {
        positions[idx] = 0;

        if (--idx <= -1) {
          return retList;
        }
        positions[idx]++;
      }
      List<Tree> tmp = new ArrayList<Tree>(size);

      for (int t = 0; t < treeList.size(); t++) {
        tmp.add(t, treeList.get(t).get(positions[t]));
      }

      retList.add(tmp);
      positions[size]++;
    }

    return retList;
  }

  /**
   * Mutator for vector of this tree node
   *
   * @param v
   *          array to set
   */
  public void setVector(double[] v) {
    vector = v;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Sorting by start index first makes trees whose children were added in another order hash
    // alike; children with equal i keep insertion order.
    if (!sorted) {
      this.children.sort(new Comparator<Tree>() {
        @Override
        public int compare(Tree o1, Tree o2) {
          return Integer.compare(o1.i, o2.i);
        }
      });
      this.sorted = true;
    }
    // vector, i, j, parent, node and fam take no part, so a HashSet keeps only one of several
    // trees differing only in those. A Tree in a HashSet must not gain children afterwards.
    result = prime * result + ((children == null) ? 0 : children.hashCode());
    result = prime * result + ((contents == null) ? 0 : contents.hashCode());
    result = prime * result + ((startState == null) ? 0 : startState.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final Tree other = (Tree) obj;
    if (!sorted) {
      this.children.sort(new Comparator<Tree>() {
        @Override
        public int compare(Tree o1, Tree o2) {
          return Integer.compare(o1.i, o2.i);
        }
      });
      sorted = true;
    }
    if (!other.sorted) {
      other.children.sort(new Comparator<Tree>() {
        @Override
        public int compare(Tree o1, Tree o2) {
          return Integer.compare(o1.i, o2.i);
        }
      });
      other.sorted = true;
    }
    if (children == null) {
      if (other.children != null) {
        return false;
      }
    } else if (!children.equals(other.children)) {
      return false;
    }
    if (contents == null) {
      if (other.contents != null) {
        return false;
      }
    } else if (!contents.equals(other.contents)) {
      return false;
    }
    if (startState == null) {
      if (other.startState != null) {
        return false;
      }
    } else if (!startState.equals(other.startState)) {
      return false;
    }
    return true;
  }

  /**
   * Generic Constructor used by Tree subclasses.
   *
   * @param s
   *          contents of this node
   * @param p
   *          parent node
   */
  public Tree(String s, Tree p) {
    this.contents = s;
    this.parent = p;

  }

  /**
   * Add a new child to the Tree.
   *
   * @param t
   *          Tree node for child
   */
  public void addChild(Tree t) {
    t.parent = this;
    children.add(t);
    sorted = false;
  }

  /**
   * Copy the parent connections for the given tree node
   *
   * @param t
   *          tree to copy
   * @return reference to the root of the shallow copied tree (hook for downward navigation)
   */
  public static Tree copyFromParent(Tree t) {
    // Returns the copy of t, linked up to copies of its ancestors. Those ancestor copies hold
    // fresh copies of their children, not this copy, so it is not reachable going down.
    Tree copy = t.shallowCopy();
    if (copy.parent != null) {
      copy.parent = copyFromParent(copy.parent);
    }
    return copy;
  }

  /**
   * Generate a copy of the current tree
   *
   * @return a copied tree
   */
  private Tree shallowCopy() {
    // i, j, vector and sorted are not copied (0, 0, null, false), and parent is the original's.
    // The loop also repoints each original child's parent to the copy.
    Tree t = new Tree(this.contents, this.parent);
    t.startState = this.startState;
    t.node = this.node;
    t.fam = this.fam;
    for (Tree tr : this.children) {
      tr.parent = t;
      t.addChild(tr.shallowCopy());
    }
    return t;
  }

  /**
   * Simple Constructor.
   */
  public Tree() {

  }

  /**
   * Build a forest of Tree objects for an SPPFNode.
   *
   * @param root
   *          the SPPFNode to build a tree for
   * @return the set of generated trees
   */
  public static HashSet<Tree> forest(SPPFNode root) {
    // A fresh cache for each call, so trees from an earlier root are never reused; recurse
    // requires this map to be set.
    caching = new HashMap<SPPFNode, HashSet<Tree>>();
    HashSet<Tree> ret = new HashSet<Tree>();
    Tree orig = new Tree(root.toString(), null);
    orig.startState = root.s;

    for (Family family : root.families) {
      LinkedList<HashSet<Tree>> alternatives = new LinkedList<HashSet<Tree>>();

      for (SPPFNode sub : family.members) {
        alternatives.add(recurse(sub, Util.s(HashSet::new, root)));
      }

      // orig has no parent or children, so copyFromParent just yields a fresh node per result.
      // Single-member subtrees are added as they are, not copied.
      if (alternatives.size() == 1) {
        for (Tree t : alternatives.get(0)) {
          Tree altOrig = copyFromParent(orig);
          altOrig.addChild(t);
          ret.add(altOrig);
        }
      }

      if (alternatives.size() == 2) {
        HashSet<Tree> altChild1 = alternatives.get(0);
        HashSet<Tree> altChild2 = alternatives.get(1);

        for (Tree t1 : altChild1) {
          for (Tree t2 : altChild2) {
            Tree altOrig = copyFromParent(orig);
            altOrig.addChild(t1.shallowCopy());
            altOrig.addChild(t2.shallowCopy());
            ret.add(altOrig);
          }
        }
      }
      // Note: not handled more than N-ary ambiguous trees at this time
    }
    return ret;
  }

  /**
   * Recursively build the alternative trees for a give SPPF node
   *
   * @param n
   *          next SPPF node
   * @param hs
   *          list of nodes "downstream"
   * @return the resulting list of Trees for a state of the SPPF node passed in
   */
  public static HashSet<Tree> recurse(SPPFNode n, HashSet<SPPFNode> hs) {
    // Keyed on the node only: a set built under one path is returned for every later path reaching
    // n.
    if (caching.containsKey(n)) {
      return caching.get(n);
    }

    HashSet<Tree> ret = new HashSet<Tree>();
    hs.add(n);
    Tree orig = new Tree(n.toString(), null);

    orig.startState = n.s;
    try {
      // A missing state is built from lhs and the node's span; if that throws
      // NullPointerException, the error is printed and the state stays null.
      if (orig.startState == null) {
        orig.startState = new State(n.lhs, new RHS(new String[] { n.lhs, Grammar.ATSymbol }), n.getStart(), n.getEnd(), 0, null);
      }
    } catch (NullPointerException e) {
      System.err.println(Tree.class.getName() + " at 153");
      System.err.println(Util.getLastElements(e.getStackTrace(), 2) + "\n\tmessage=" + e);
    }
    for (Family family : n.families) {
      LinkedList<HashSet<Tree>> alternatives = new LinkedList<HashSet<Tree>>();

      for (SPPFNode sub : family.members) {
        // Skipping members already on the path stops recursion on SPPF cycles; it can also turn a
        // two-member family into a single-member one.
        if (hs.contains(sub)) {
          continue; // only consider unseen nodes
        }

        alternatives.add(recurse(sub, (HashSet<SPPFNode>) hs.clone()));
      }

      if (alternatives.size() == 1) {
        for (Tree t : alternatives.get(0)) {
          Tree altOrig = copyFromParent(orig);
          altOrig.addChild(t);
          ret.add(altOrig);
        }
      }

      if (alternatives.size() == 2) {
        HashSet<Tree> altChild1 = alternatives.get(0);
        HashSet<Tree> altChild2 = alternatives.get(1);
        for (Tree t1 : altChild1) {
          for (Tree t2 : altChild2) {
            Tree altOrig = copyFromParent(orig);
            altOrig.addChild(t1.shallowCopy());
            altOrig.addChild(t2.shallowCopy());
            ret.add(altOrig);
          }
        }
      }
      // Note: not handled more than N-ary ambiguous trees at this time
    }

    // A node with no usable family stands for itself, so the result is never empty. Trees built
    // here keep i = j = 0.
    if (ret.size() == 0) {
      ret.add(orig);
    }
    caching.put(n, ret);
    return ret;
  }

  /**
   * @return display all children in Tree as nested strings. Useful for debugging.
   */
  @Override
  public String toString() {
    String re = "[" + contents + " ";
    // Sorts children as a side effect. S with leaves a and b prints as [S [a ] [b ] ].
    this.children.sort(new Comparator<Tree>() {
      @Override
      public int compare(Tree o1, Tree o2) {
        return Integer.compare(o1.i, o2.i);
      }
    });
    this.sorted = true;
    for (Tree child : this.children) {
      re += child.toString() + " ";
    }
    return re + "]";
  }

  /**
   * Extract all command tuples from a Tree.
   *
   * @param t
   *          the imported tree to extract commands from
   * @param nonterminals
   *          nonterminal symbols to report as commands
   * @param subst
   *          substitution mappings of the form (nonterminal,replacement)
   * @return the list of command states represented in the Tree.
   */
  public static List<CommandTuple> extractCommands(Tree t, Set<String> nonterminals, Map<String, String> subst) {
    // The walk lists a node before its descendants; reversing puts the last visited first: A with
    // children B, C gives C, B, A.
    List<CommandTuple> ret = t.extractCommands(nonterminals, subst);
    Collections.reverse(ret);
    return ret;
  }

  /**
   * Extract all command tuples from a Tree.
   *
   * @param nonterminals
   *          nonterminal symbols to report as commands
   * @param subst
   *          Substitution mappings for any semantic rules needed
   * @return the list of command states represented in the Tree.
   */
  private List<CommandTuple> extractCommands(Set<String> nonterminals, Map<String, String> subst) {
    List<CommandTuple> ret = new LinkedList<CommandTuple>();
    // Reported only for complete states whose LHS is listed or matches <x>...</y> as a whole. The
    // span is the tree's i and j, which are 0 unless set.
    if (this.startState != null && this.startState.isDotLast()
            && (nonterminals.contains(this.startState.getLHS()) || this.startState.getLHS().matches("<.*?>.*?</.*?>"))) {
      String lhs = this.startState.getLHS();
      int start = this.getI();
      int end = this.getJ();
      if (subst != null && subst.containsKey(lhs)) {
        lhs = subst.get(lhs);
      }
      ret.add(new CommandTuple(start, end, lhs));
    }

    for (Tree c : children) {
      ret.addAll(c.extractCommands(nonterminals, subst));
    }
    return ret;
  }

  /**
   * Alter the starting count of a parse tree.
   *
   * @param downshift
   *          how much to shift the indices by
   * @param hs
   *          the list of already seen locations
   */
  public void decrementValues(int downshift, HashSet<Tree> hs) {
    // hs compares by equals, so a structurally equal subtree is visited once even when it is a
    // separate object. Every node reached needs a startState.
    if (hs.contains(this)) {
      return;
    }
    hs.add(this);

    // Example: span 5 to 8, downshift 5, LHS S gives i = 0, j = 3, contents (S,0,3).
    i = startState.getI() - downshift;
    j = startState.getJ() - downshift;

    contents = "(" + startState.getLHS() + "," + i + "," + j + ")";

    for (Tree child : children) {
      child.decrementValues(downshift, hs);
    }
  }

  /**
   * Accessor for i of this node
   *
   * @return i of this node
   */
  public int getI() {

    return i;
  }

  /**
   * Accessor for j of this node
   *
   * @return j of this node
   */
  public int getJ() {

    return j;
  }

  /**
   * Construct a deep copy of the imported tree. In general it's easier to use shallowCopy, unless we're trying to partially collapse a tree.
   *
   * @param seen
   *          strings already seen (used to track recursion location)
   * @return copied tree
   */
  public Util.Pair<Tree, Tree> copyTree(HashSet<String> seen) {
    // left is this node's copy; right is the topmost ancestor's copy, or null if the walk stops
    // below it. seen holds labels, so nodes whose contents repeat are not copied.
    Util.Pair<Tree, Tree> ret = new Util.Pair<Tree, Tree>();
    Tree copy = new Tree(this.contents, null);
    copy.startState = this.startState;
    copy.i = this.i;
    copy.j = this.j;
    copy.vector = this.vector;
    copy.node = this.node;
    copy.fam = this.fam;
    ret.left = copy;
    copy.sorted = this.sorted;
    seen.add(contents);
    if (parent == null) {
      ret.right = copy;
    }
    // The parent's copy skips this node in its own child loop, because its contents is already in
    // seen; the copy is attached below instead.
    if (parent != null && !seen.contains(parent.contents)) {
      Util.Pair<Tree, Tree> parentResults = parent.copyTree(seen);

      copy.parent = parentResults.left;
      if (parentResults.right != null) {
        ret.right = parentResults.right;
      }
    }
    if (copy.parent != null)
      copy.parent.addChild(copy);

    for (Tree child : children) {
      if (seen.contains(child.contents)) {
        continue;
      }
      Util.Pair<Tree, Tree> newChildRes = child.copyTree(seen);
      if (newChildRes.right != null) {
        ret.right = newChildRes.right;
      }
      copy.addChild(newChildRes.left);

    }
    return ret;
  }

  /**
   * Accessor method for children
   *
   * @return handle to first child, else null
   */
  public Tree getFirstChild() {
    for (Tree child : children) {
      return child;
    }
    return null;
  }

  /**
   * Make a shallow copies of the tree by reference
   *
   * @return a shallow copy of the tree passed in, that maintains references
   */
  public Tree copyTreeShallow(HashSet<Tree> seen) {
    // The top copy keeps the original parent. seen compares by equals, so a child equal to a tree
    // already copied is left out.
    Tree copy = new Tree(this.contents, null);
    copy.startState = this.startState;
    copy.i = this.i;
    copy.j = this.j;
    copy.vector = this.vector;
    copy.parent = this.parent;
    copy.node = this.node;
    copy.fam = this.fam;
    copy.sorted = this.sorted;
    seen.add(this);
    for (Tree child : children) {
      if (seen.contains(child)) {
        continue;
      }
      copy.addChild(child.copyTreeShallow(seen));
    }
    return copy;
  }

  @Override
  public int compareTo(Tree o) {
    return Integer.compare(i, o.i);
  }

  /**
   * Predicate method to see if this tree contains a node with children spanning outside its bounds
   *
   * @return whether this Tree contains malformed coverings
   */
  public boolean isMalformed() {
    // Children's smallest i and largest j must equal this node's. Node (2,6) with children
    // (2,4),(4,5) is malformed since 5 != 6; leaves always pass.
    int max = 0;
    int min = Integer.MAX_VALUE;
    for (Tree child : this.children) {
      if (child.j > max) {
        max = child.j;
      }
      if (child.i < min) {
        min = child.i;
      }
      if (child.isMalformed()) {
        return true;
      }
    }
    if (children.isEmpty()) {
      return false;
    }
    return !(max == this.j && min == this.i);
  }

  /**
   * Locates the root of the tree that is imported for this node
   *
   * @return the root of the tree
   */
  public Tree getRoot() {
    if (parent == null) {
      return this;
    } else {
      return parent.getRoot();
    }
  }
}
