/*
 * Enumerates ranked alternatives to a best tree built from SPPFNode families. submit copies the
 * tree held in parent and expands the task's family, always taking each node's first ordered
 * family; every other family choice below, beside and above the expanded node then becomes a new
 * task. All tasks share the static queue, revQueue, tasks, k and utilityFunc, which must be set
 * before any task is built or submitted. addIfValid keeps the two queues and the set in step and
 * bounds their size against k.
 */
package com.jalbenix.sfgtoolkit.dynamicparser;

import com.jalbenix.sfgtoolkit.Util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.Function;

/// <summary> A pending alternative family choice for a subtree, ranked by its utility. </summary>
public class SubtreeTask
{

    /**
     * vector holds the alternative family's own vector, while rootVector is the optimalVector
     * argument and the only input to utility, which is fixed once the task is built.
     */
    protected double[] vector;
    protected double[] rootVector;
    /**
     * The tree the expanded family hangs under; submit replaces it with its own copy of that tree.
     */
    protected Tree parent;
    /**
     * Must be set before addIfValid, because equals and hashCode use root together with family.
     */
    protected Tree root;
    protected Family parentFamily;
    /**
     * The node whose family this task chose; the sibling pass skips it.
     */
    protected SPPFNode originNode;
    private Family family;
    protected double utility;
    
    /**
     * addIfValid adds and removes every task in queue, revQueue and tasks together; tasks serves
     * the duplicate check, and k together with the sz argument caps how many tasks are kept.
     */
    static PriorityQueue<SubtreeTask> queue;
    static PriorityQueue<SubtreeTask> revQueue;
    static int k;
    static Set<SubtreeTask> tasks;

    /**
     * Vectors and tree position are ignored, so two tasks that choose the same family for the same
     * root count as one.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((family == null) ? 0 : family.hashCode());
        result = prime * result + ((root == null) ? 0 : root.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;}
        if (obj == null) {
            return false;}
        if (getClass() != obj.getClass()) {
            return false;}
        SubtreeTask other = (SubtreeTask)obj;
        if (family == null) {
            if (other.family != null) {
                return false;}
        } else if (!family.equals(other.family)) {
            return false;}
        if (root == null) {
            if (other.root != null) {
                return false;}
        } else if (!root.equals(other.root)) {
            return false;}
        return true;
    }
    
    /**
     * Must be assigned before the first task is constructed, since the constructor applies it.
     */
    public static Function<double[], Double> utilityFunc;

    public SubtreeTask(Family fam, double[] optimalVector, Tree orig, double[] taskVector, SPPFNode alternativeNode, Family parentFamily)
    {
        parent = orig;
        family = fam;
        rootVector = optimalVector;
        vector = taskVector;
        originNode = alternativeNode;
        this.parentFamily = parentFamily;
        utility = utilityFunc.apply(rootVector);
    }

    /**
     * copyTree returns a pair: left becomes parent and is the node to build under, while right
     * becomes root and is returned. Each member of family gets a child node; a member with no
     * families is a leaf carrying its state's vector, and any other member is expanded through its
     * first ordered family, giving the best subtree under this choice.
     */
    public Tree submit(int sz) {
        Util.Pair<Tree, Tree> optimalPair = parent.copyTree(new HashSet<>());
        
        root = optimalPair.right;
        parent = optimalPair.left;
        Tree parentOptima = optimalPair.left;

        HashMap<Family, Tree> bestSubtrees = new HashMap<Family, Tree>();
        
        for (SPPFNode child : family.members) {
            Tree childTree = new Tree(child.toString(), null);
            childTree.i = child.s.getI();
            childTree.j = child.s.getJ();
            childTree.startState = child.s;
            childTree.fam = family;
            childTree.node = child;
            if (child.families.size() == 0) { 
                childTree.vector = child.s.getVectorization();
                parentOptima.addChild(childTree);
                continue;
            }

            // populateOrderedFamilies must run before familiesInOrder is read; index 0 is the
            // family chosen for the best tree.
            child.populateOrderedFamilies();

            Family optFam = child.familiesInOrder.get(0);
            childTree.vector = optFam.vector;
            parentOptima.addChild(childTree);

            recurse(optFam, rootVector, childTree, sz);
            
            // Keyed by family, so two members whose first family is the same object keep only the
            // last tree built.
            bestSubtrees.put(optFam, childTree);
        }

        // The child pass skips each member's first family, while the sibling and aunt passes also
        // queue it.
        addAlternativeChildren(bestSubtrees, sz);
        
        addAlternativeSiblings(parentOptima, sz);
        
        addAlternativeAunts(optimalPair, sz);
        
        optimalPair.right.vector = rootVector;

        return root;
    }

    /**
     * For each non-leaf member, every family after the first becomes a task. Its vector comes from
     * TreeUtils.getDifferentialValue applied to the first family, the alternative and rootVector,
     * and its parent is a childless copy of that member's best subtree.
     */
    private void addAlternativeChildren(HashMap<Family, Tree> bestSubtrees, int sz) {
        for (SPPFNode child : family.members) {
            if (child.families.size() == 0) { continue; }
            child.populateOrderedFamilies();
            for (int i = 0; i < child.familiesInOrder.size(); i++) {
                if (i != 0) {
                    Family altFam = child.familiesInOrder.get(i);
                    double[] choiceVal = TreeUtils.getDifferentialValue(child.familiesInOrder.get(0), altFam, rootVector);
                    
                    //Copy tree without its children
                    Tree optimalSubtree = bestSubtrees.get(child.familiesInOrder.get(0));
                    // children is detached around copyTreeShallow so the copy carries no children,
                    // then put back so the built tree stays whole.
                    LinkedList<Tree> childrenTemp = optimalSubtree.children;
                    optimalSubtree.children = new LinkedList<Tree>();
                    Tree optimalParentClone = optimalSubtree.copyTreeShallow(new HashSet<>());
                    optimalSubtree.children = childrenTemp;
                    
                    SubtreeTask task = new SubtreeTask(altFam, choiceVal, optimalParentClone, altFam.vector, child, family);
                    task.root = this.root;
                    addIfValid(task, sz);
                }
            }
        }
    }

    /**
     * Runs only when this task came from a parent family, and then needs parentOptima.parent to be
     * non-null. For each other member of that family, and for every one of its ordered families
     * including the first, a shallow copy of the grandparent drops the tree found by
     * getSiblingTree and gains a fresh unexpanded node for the sibling.
     */
    private void addAlternativeSiblings(Tree parentOptima, int sz) {
        if (parentFamily != null) {
            for (SPPFNode sibling : parentFamily.members) {
                
                if (sibling == originNode) { continue;}
                
                Tree sib = getSiblingTree(sibling, parentOptima.parent);

                sibling.populateOrderedFamilies();
                for (int i = 0; i < sibling.familiesInOrder.size(); i++) {
                    //Create a shallow tree
                    Tree grandParentClone = parentOptima.parent.copyTreeShallow(new HashSet<>());
                    grandParentClone.children.remove(sib);
                    Tree sibTree = new Tree(sibling.toString(), null);
                    sibTree.i = sibling.s.getI();
                    sibTree.j = sibling.s.getJ();
                    sibTree.startState = sibling.s;
                    sibTree.node = sibling;
                    grandParentClone.addChild(sibTree);
                    
                    Family altSib = sibling.familiesInOrder.get(i);
                    double[] choiceVal = TreeUtils.getDifferentialValue(sibling.familiesInOrder.get(0), altSib, rootVector);
                    
                    // Each task gets its own copy of the parent family with the origin node and
                    // this sibling removed, so a sibling pass run by that task visits only the
                    // remaining members.
                    Family parentFamilyLoc = parentFamily.copy();
                    parentFamilyLoc.members.remove(this.originNode);
                    parentFamilyLoc.members.remove(sibling);
                    sibTree.fam = parentFamilyLoc;
                    SubtreeTask task = new SubtreeTask(altSib, choiceVal, sibTree, altSib.vector, sibling, parentFamilyLoc);
                    task.root = this.root;
                    addIfValid(task, sz);
                }
            }
        }
    }

    /**
     * Walks up from the parent of the expanded node. With a path R, A, B, C where C is the copied
     * parent, subtree starts as B and backup as A, so every other child of A is varied; next
     * subtree is A and backup is R, and the walk stops once backup has no parent.
     */
    private void addAlternativeAunts(Util.Pair<Tree, Tree> optimalPair, int sz) {
        Tree subtree = optimalPair.left.parent;
        
        if (subtree != null) {
            Tree backup = subtree.parent;
            
            while (backup != null) {
                for (Tree child : backup.children) {
                    if (child == subtree) { continue; }
                    
                    SPPFNode aunt = child.node;
                    aunt.populateOrderedFamilies();
                    for (int i = 0; i < aunt.familiesInOrder.size(); i++) {
                        Tree backupClone = backup.copyTreeShallow(new HashSet<>());
                        backupClone.children.remove(child);
                        Tree newAunt = new Tree(aunt.toString(), null);
                        newAunt.i = aunt.s.getI();
                        newAunt.j = aunt.s.getJ();
                        newAunt.startState = aunt.s;
                        newAunt.node = aunt;
                        backupClone.addChild(newAunt);
                        
                        Family altAunt = aunt.familiesInOrder.get(i);
                        double[] choiceVal = TreeUtils.getDifferentialValue(aunt.familiesInOrder.get(0), altAunt, rootVector);
                        // As in the sibling pass, the aunt's task gets a copy of the aunt tree's
                        // fam with the path node and the aunt removed; child.fam must therefore be
                        // non-null.
                        Family backupFamilyLoc = child.fam.copy();
                        backupFamilyLoc.members.remove(subtree.node);
                        backupFamilyLoc.members.remove(aunt);
                        newAunt.fam = backupFamilyLoc;
                        SubtreeTask task = new SubtreeTask(altAunt, choiceVal, newAunt, altAunt.vector, aunt, backupFamilyLoc);
                        task.root = this.root;
                        addIfValid(task, sz);
                    }
                }
                
                subtree = backup;
                backup = backup.parent;
            }
        }
    }

    /**
     * Matches by identity of the start state, not by equals, and returns null when no child
     * started from that node's state.
     */
    private Tree getSiblingTree(SPPFNode sibling, Tree tree) {
        for (Tree tr : tree.children) {
            if (tr.startState == sibling.s) {
                return tr;
            }
        }
        return null;
    }

    /**
     * Does the same expansion as submit one level down: it attaches the best subtree under
     * parentOptima depth-first, stopping at members with no families. It then queues the non-first
     * families of each member against optimalVector, which every caller passes as rootVector.
     */
    private void recurse(Family family, double[] optimalVector,
            Tree parentOptima, int sz) {
        
        HashMap<Family, Tree> bestSubtrees = new HashMap<Family, Tree>();
        for (SPPFNode child : family.members) {
            Tree childTree = new Tree(child.toString(), null);
            childTree.i = child.s.getI();
            childTree.j = child.s.getJ();
            childTree.startState = child.s;
            childTree.node = child;
            childTree.fam = family;
            if (child.families.size() == 0) { 
                parentOptima.addChild(childTree);
                childTree.vector = child.s.getVectorization();
                continue;
            }

            child.populateOrderedFamilies();
            
            //Take the top-ranked family
            Family optFam = child.familiesInOrder.get(0);
            childTree.vector = optFam.vector;
            parentOptima.addChild(childTree);
            recurse(optFam, optimalVector, childTree, sz);

            bestSubtrees.put(optFam, childTree);
        }
        
        for (SPPFNode child : family.members) {
            if (child.families.size() == 0) { continue; }
            child.populateOrderedFamilies();
            for (int i = 0; i < child.familiesInOrder.size(); i++) {
                if (i != 0) {
                    Family altFam = child.familiesInOrder.get(i);
                    double[] choiceVal = TreeUtils.getDifferentialValue(child.familiesInOrder.get(0), altFam, optimalVector);
                    
                    //Copy tree without its children
                    Tree optimalSubtree = bestSubtrees.get(child.familiesInOrder.get(0));
                    LinkedList<Tree> childrenTemp = optimalSubtree.children;
                    optimalSubtree.children = new LinkedList<Tree>();
                    Tree optimalParentClone = optimalSubtree.copyTreeShallow(new HashSet<>());
                    optimalSubtree.children = childrenTemp;

                    SubtreeTask task = new SubtreeTask(altFam, choiceVal, optimalParentClone, altFam.vector, child, family);
                    task.root = this.root;
                    addIfValid(task, sz);
                }
            }
        }
    }

    /**
     * A task equal to one already in tasks is dropped. If queue is empty or its head's utility is
     * at most the task's, the task is added with no size check. Otherwise, when queue size plus sz
     * exceeds k, the task replaces the head of revQueue only if that head's utility is lower, and
     * is dropped if not. Example with k 10, sz 3 and 8 queued: 11 exceeds 10, so a task at 0.4
     * evicts a head at 0.2 but not one at 0.5.
     */
    private void addIfValid(SubtreeTask task, int sz) {
        if (tasks.contains(task)) { return;}
        SubtreeTask worst = revQueue.peek();
        
        if (queue.size() != 0 && !(queue.peek().utility <= task.utility)) {
            
            if ((queue.size() + sz) > k && worst.utility < task.utility) {
                queue.add(task);
                revQueue.add(task);
                tasks.add(task);
                revQueue.remove(worst);
                queue.remove(worst);
                tasks.remove(worst);
            } else if ((queue.size() + sz) > k) {
                return;
            } else {
                queue.add(task);
                revQueue.add(task);
                tasks.add(task);
            }
        } else {
            queue.add(task);
            revQueue.add(task);
            tasks.add(task);
        }
    }
}
