package com.jalbenix.sfgtoolkit.dynamicparser;

import com.jalbenix.sfgtoolkit.Util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility functions for operating over a set of Trees.
 *
 */
public class TreeUtils {

  /** Trees to be output limited by this value */
  static int k;

  /**
   * A queue for storing SubtreeTask objects
   */
  static PriorityQueue<SubtreeTask> queue;

  /**
   * Task counter
   */
  static int taskCounter = 0;

  /**
   * Captures utility function, used in ranking trees
   */
  static Function<double[], Double> utility;

  /**
   * Maps trees to tasks rooted at them
   */
  static HashMap<Tree, LinkedList<SubtreeTask>> children;

  /**
   * Tasks already completed
   */
  static LinkedList<SubtreeTask> executed = new LinkedList<SubtreeTask>();

  /**
   * Deletion family.
   */
  static Family deletion;

  /**
   * Enforce utility-only calls.
   */
  private TreeUtils() {
  }

  static final Logger Log = LoggerFactory.getLogger(TreeUtils.class);

  /**
   * Used to track a set of trees already developed for an SPPF Node
   */
  public static HashMap<SPPFNode, LinkedList<Tree>> caching;

  /**
   * A pass through method to allow for memoization of the forest method.
   *
   * @param node
   *          input node
   * @return imported results from the recursive forest method (which contains calls to the memoization)
   */
  public static LinkedList<Tree> forest(SPPFNode node) {
    // Reset the cache at the top level.
    caching = null;
    return forestPrivate(node);
  }

  /**
   * A recursive method for decomposing SPPF nodes into one or more parse trees.
   *
   * @param node
   *          node input node
   * @return the resulting list of tree nodes
   */
  private static LinkedList<Tree> forestPrivate(SPPFNode node) {
    // Lazily create the cache.
    if (caching == null) {
      caching = new HashMap<SPPFNode, LinkedList<Tree>>();
    }

    // The cached list object itself is returned, so its trees are shared by every parent that
    // reaches this node.
    if (caching.containsKey(node)) {
      return caching.get(node);
    }

    LinkedList<Tree> results = new LinkedList<Tree>();

    Tree orig = new Tree(node.toString(), null);
    orig.startState = node.s;
    // node.s must be non-null here. The SPPF must be acyclic: a node is cached only after its
    // children finish, so a cycle recurses until the stack overflows.
    orig.i = node.s.getI();
    orig.j = node.s.getJ();

    if (node.families.size() == 0) {
      results.add(orig);
    } else {
      for (Family f : node.families) {
        List<List<Tree>> altAlternatives = new ArrayList<List<Tree>>(f.members.size());

        for (SPPFNode child : f.members) {
          List<Tree> possibleSubtrees = forestPrivate(child);
          altAlternatives.add(possibleSubtrees);
        }

        // alt is only a template; addResults appends new trees to results, so all families share
        // one list. A family whose members have 2 and 3 trees adds 6.
        Tree alt = new Tree(node.toString(), null);
        alt.startState = node.s;
        alt.i = node.s.getI();
        alt.j = node.s.getJ();
        alt.addResults(altAlternatives, results, utility);
      }
    }
    caching.put(node, results);
    return results;
  }

  /**
   * This method takes an SPPF Node and returns a set of k trees from the parse forest rooted at that node. We take apart the SPPF node and rebuild a set of
   * trees with this information. We have a bound of the top-k values, where we use a MAX PQ and then iterate through the set to get the largest value.
   *
   * @param utility
   *          function that takes a vector and returns a score
   * @param root
   *          The imported root node of an SPPF scored tree
   * @param limit
   *          tree limits
   * @return a list of k trees (or as it turns out perhaps fewer than k). Instead of a single utility value, this method uses a vector, and for an end result
   *         returns trees according to the utility function.
   *
   */
  public static LinkedList<Tree> rankedForest(Function<double[], Double> utility, SPPFNode root, int limit) {

    k = limit;
    // k = 1 skips scoring and returns getBest's single tree.
    if (k == 1) {
      return Util.l(LinkedList::new, getBest(root));
    }
    LinkedList<Tree> ret = new LinkedList<Tree>();
    TreeUtils.utility = utility; // hooking the utility func
    // -1 means no limit; 0 or other negatives return an empty list.
    if (limit == -1) {
      limit = Integer.MAX_VALUE;
    }

    PriorityQueue<Tree> pq = new PriorityQueue<Tree>(1, new Comparator<Tree>() {
      @Override
      public int compare(Tree n1, Tree n2) {
        // Highest utility first; never returns 0, so tied trees come out in no set order.
        if (utility.apply(n1.vector) > utility.apply(n2.vector)) {
          return -1;
        }
        return 1;
      }
    });

    LinkedList<Tree> res = forestWithScores(root);

    pq.addAll(res);
    for (int j = 0; j < limit && !pq.isEmpty(); j++) {
      ret.add(pq.poll());
    }
    return ret;
  }

  /**
   * Given an SPPF node build the tree underneath with only the best elements (priority queue maintains this by first element)
   *
   * @param root
   *          root node to generate the optimal tree from
   * @return the generated optimal tree
   */
  public static Tree getBest(SPPFNode root) {
    Tree orig = new Tree(root.toString(), null);
    orig.startState = root.s;
    orig.i = root.s.getI();
    orig.j = root.s.getJ();

    // Takes the head family at each level, relying on families being ordered best-first. A node
    // takes its head family's vector, which ranks the tree when several roots are merged.
    if (root.families.size() > 0) {
      Family best = root.families.peek();
      orig.vector = best.vector;
      for (SPPFNode sub : best.members) {
        orig.addChild(getBest(sub));
      }
    }
    return orig;
  }

  /**
   * Build trees with associated scoring vectors for each tree. This method is private as it's in conjunction with rankedForest method, but we delegate
   * ambiguities to this method as well
   *
   * @param node
   *          the node to build the forest underneath
   * @return a list of trees in the forest with associated vector value, always building the tree and its optimal subtree
   */
  private static LinkedList<Tree> forestWithScores(SPPFNode node) {
    // root needs at least one family; its head family's vector is the starting optimum.
    return recursiveForest(node, node.families.peek().vector );
  }

  /**
   * Recursive method of building trees with a score (passed around with vectors). Processes in the case there are one to many alternatives at each node
   *
   * @param node
   *          node in the SPPF to process
   * @param optimalVector
   *          imported vector (used only when a deviation is made in a child node not along the optimal sub-tree path)
   * @return a list of the trees produced in the tree, with a new vector per tree due to different variations underneath
   */
  private static LinkedList<Tree> recursiveForest(SPPFNode node, double[] optimalVector) {
    LinkedList<Tree> results = new LinkedList<Tree>();

    Tree orig = new Tree(node.toString(), null);
    orig.startState = node.s;
    orig.i = node.s.getI();
    orig.j = node.s.getJ();

    // Leaves take the vector handed down by their parent's family.
    if (node.families.size() == 0) {
      orig.vector = optimalVector;
      results.add(orig);
      return results;
    }

    // Extract the best
    Family best = node.families.peek();

    for (Family f : node.families) {

      // For the best family itself newOpt equals optimalVector; others shift it by their
      // difference from the best.
      double[] newOpt = getDifferentialValue(best, f, optimalVector);

      List<List<Tree>> altAlternatives = new ArrayList<List<Tree>>(f.members.size());
      for (SPPFNode child : f.members) {
        List<Tree> possibleSubtrees = recursiveForest(child, newOpt);
        altAlternatives.add(possibleSubtrees);
      }

      Tree alt = new Tree(node.toString(), null);
      alt.vector = newOpt;
      alt.startState = node.s;
      alt.i = node.s.getI();
      alt.j = node.s.getJ();

      alt.addResults(altAlternatives, results, utility, newOpt);
    }
    return results;
  }

  /**
   * This method takes an SPPF Node and returns a set of k trees from the parse forest rooted at that node. We take apart the SPPF node and rebuild a set of
   * trees with this information. We have a bound of the top-k values, where we use a MAX PQ and then iterate through the set to get the largest value.
   *
   * @param utility
   *          A function that takes a vector and returns a score
   * @param root
   *          The root of the scored SPPF tree
   * @param limit
   *          number of trees
   * @return a list of k trees (or as it turns out more likely perhaps fewer than k). Instead of a single utility value, this method uses a vector, and for an
   *         end result returns trees according to the utility function.
   */
  public static LinkedList<Tree> rankedForestQueueBased(Function<double[], Double> utility, SPPFNode root, int limit) {

    // The loop runs while completed.size() <= k, so k = limit - 1 stops it at limit trees: limit = 3
    // gives k = 2. With limit <= 0 no tree is produced.
    k = limit - 1;

    TreeUtils.utility = utility; // hooking the utility func
    queue = new PriorityQueue<SubtreeTask>(1, new Comparator<SubtreeTask>() {
      @Override
      public int compare(SubtreeTask o1, SubtreeTask o2) {
        // Highest utility first.
        return -1 * Double.compare(o1.utility, o2.utility);
      }
    });

    children = new HashMap<Tree, LinkedList<SubtreeTask>>();

    double[] optimalVector = root.families.peek().vector;
    return queueBasedIterative(root, optimalVector, new LinkedList<Tree>());
  }

  /**
   * Execute subtree extract tasks in a queue and return the top-k completed Trees.
   *
   * @param node
   *          node in the SPPF to process
   * @param optimalVector
   *          the optimal vector for this tree to begin with
   * @param completed
   *          partially completed trees
   * @return only the completed trees so far
   */
  private static LinkedList<Tree> queueBasedIterative(SPPFNode node, double[] optimalVector, LinkedList<Tree> completed) {

    Tree orig = new Tree(node.toString(), null);
    Set<String> completedSet = new HashSet<String>();

    orig.startState = node.s;
    orig.i = node.s.getI();
    orig.j = node.s.getJ();
    orig.vector = optimalVector;
    orig.fam = null;
    orig.node = node;

    node.populateOrderedFamilies();
    // Lowest utility first, the reverse of queue.
    PriorityQueue<SubtreeTask> revQueue = new PriorityQueue<SubtreeTask>(1, new Comparator<SubtreeTask>() {
      @Override
      public int compare(SubtreeTask o1, SubtreeTask o2) {
        return Double.compare(o1.utility, o2.utility);
      }
    });

    // Shared by all tasks through static fields and overwritten on every call.
    SubtreeTask.queue = queue;
    SubtreeTask.revQueue = revQueue;
    SubtreeTask.k = k;
    SubtreeTask.utilityFunc = TreeUtils.utility;

    SubtreeTask first = new SubtreeTask(node.families.peek(), optimalVector, orig, optimalVector, null, null);
    Set<SubtreeTask> tasks = new HashSet<SubtreeTask>();
    SubtreeTask.tasks = tasks;

    tasks.add(first); // store tasks
    queue.add(first);
    revQueue.add(first);

    /* Start by solving initial queue for the family */
    while (!queue.isEmpty() && completed.size() <= k) {
      SubtreeTask task = queue.poll(); // get optimal from top_cands
      Tree t = task.submit(completed.size());

      // Duplicates are found by toString, which uses only labels and child order, so trees
      // differing only in vector count as one; skipped duplicates do not count toward k.
      if (completedSet.contains(t.toString())) {
        continue;
      }
      completed.add(t);
      completedSet.add(t.toString());
    }

    return completed;
  }

  /**
   * Returns the difference between subtree variations
   *
   * @param f
   *          first family
   * @param alternate
   *          second family
   * @param optimalVector
   *          this is the original full vector, we get the difference off of this
   * @return an array of difference elements between the two arrays imported
   */
  public static double[] getDifferentialValue(Family f, Family alternate, double[] optimalVector) {

    // f and alternate vectors must be at least as long as optimalVector.
    double[] vectorNext = new double[optimalVector.length];
    // Same span: swap the best family's vector for the alternate's. Example: optimalVector [10,2],
    // f [4,1], alternate [3,2] gives [9,3].
    if ((alternate.start == f.start) && (alternate.end == f.end)) {
      for (int l = 0; l < optimalVector.length; l++) {
        double better = f.vector[l];
        double worse = alternate.vector[l];
        vectorNext[l] = optimalVector[l] - better + worse;
      }
    } else {
      // Where the extents differ, the third and fourth entries are further adjusted
      // by the token difference and the remaining slack.
      int slack = f.end - alternate.end;
      // Vectors need at least four entries here. Example: optimalVector [5,0,1,1], f ending at 10
      // with [3,0,1,0], alternate ending at 8 with [2,0,1,0]: slack 2, tokenDiff 1, noiseDiff 1,
      // result [4,0,2,2].
      double tokenDiff = f.vector[0] - alternate.vector[0];
      double noiseDiff = slack - tokenDiff;

      for (int l = 0; l < optimalVector.length; l++) {
        vectorNext[l] = optimalVector[l] - f.vector[l] + alternate.vector[l];
      }
      vectorNext[2] = optimalVector[2] - f.vector[2] + alternate.vector[2] + tokenDiff;
      vectorNext[3] = optimalVector[3] - f.vector[3] + alternate.vector[3] + noiseDiff;
    }
    return vectorNext;
  }

  /**
   * Takes the command list and parses out the resulting Tree representation; to do this the SPPF node is rebuilt from scratch.
   *
   * @param parser
   *          the imported parse to reparse
   * @param fewResults
   *          whether to exhaust the queue for a particular parse tree to determine the best alternatives
   * @return a list of the command tuples
   */
  public static List<Tree> treesFromChart(Parser parser, boolean fewResults) {

    utility = parser.getUtility();

    // Streamed parsers and partial solutions yield several roots, merged by forestFromRoots.
    if (parser instanceof StreamedParser) {
      List<SPPFNode> roots = SPPF.buildtree(parser, true);
      return forestFromRoots(roots, parser, fewResults);
    }

    if (parser.getPartialSolutions()) {
      List<SPPFNode> roots = SPPF.buildtree(parser, true);
      return forestFromRoots(roots, parser, fewResults);
    } else {
      SPPFNode root = SPPF.buildtree(parser);
      // With a utility, fewResults builds and sorts the whole forest; otherwise the queue-based
      // search runs. Without one, every tree is returned and kBest is ignored.
      if (parser.getUtility() != null) {
        if (fewResults) {
          return TreeUtils.rankedForest(parser.getUtility(), root, parser.kBest);
        }
        return TreeUtils.rankedForestQueueBased(parser.getUtility(), root, parser.kBest);

      }
      return TreeUtils.forest(root);

    }
  }

  /**
   * Generate a forest from multiple SPPF Node roots
   *
   * @param roots
   *          output from the SPPF.buildTree(parser,true) method
   * @param parser
   *          input parser
   * @param fewResults
   *          whether we're trying to get a set of a dozen or more high quality variants, or whether we trying to find the very best interpretations
   * @return the resulting collection of parse trees
   */
  private static List<Tree> forestFromRoots(List<SPPFNode> roots, Parser parser, boolean fewResults) {

    LinkedList<Tree> returnList = new LinkedList<Tree>();

    // Each root contributes up to kBest trees, so the merged list can hold more than kBest in
    // total.
    if (parser.getUtility() != null) {
      List<LinkedList<Tree>> ret = new ArrayList<LinkedList<Tree>>(roots.size());
      int[] indices = new int[roots.size()];

      for (SPPFNode root : roots) {
        if (fewResults) {
          ret.add(TreeUtils.rankedForest(parser.getUtility(), root, parser.kBest));
        } else {
          ret.add(TreeUtils.rankedForestQueueBased(parser.getUtility(), root, parser.kBest));
        }
      }

      // Now all of the different trees have generated sets of outputs. Natural merge
      boolean done = true;
      // Each list is best-first; each round pops the head with the highest utility. [0.9,0.5] and
      // [0.7] merge to 0.9, 0.7, 0.5.
      int bestIndex = 0;
      do {
        // Look at all the tree heads, and pick the best one.
        done = true;
        for (int index = 0; index < ret.size(); index += 1) {
          LinkedList<Tree> lst = ret.get(index);
          if (lst.isEmpty()) {
            continue;
          }
          done = false;
          // bestIndex carries over between rounds; another list replaces it only with a strictly
          // higher head or when its list is empty.
          if (ret.get(bestIndex).size() == 0
                  || utility.apply(lst.peek().vector) > utility.apply(ret.get(bestIndex).peek().vector)) {
            bestIndex = index;
          }
        }

        if (!done) {
          indices[bestIndex] += 1;
          returnList.add(ret.get(bestIndex).pop());
        }
      } while (!done);
    } else {
      for (SPPFNode root : roots) {
        returnList.addAll(TreeUtils.forest(root));
      }
    }

    // Only the merged head is kept; poll gives null when no tree was produced.
    if (parser.kBest == 1) {
      return Util.l(returnList.poll());
    }
    return returnList;
  }

}
