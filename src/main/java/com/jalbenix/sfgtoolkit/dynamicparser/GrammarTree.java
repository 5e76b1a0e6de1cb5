/*
 * Stores grammar rules in a binary tree that splits on symbols, so that rules using or avoiding
 * chosen symbols can be pulled out without scanning every rule. symbolTable and symbolTable2 map
 * each symbol to a level and back. The node at level n sends rules lacking that level's symbol
 * left and rules containing it right. Each rule also stays in the set of every node along its
 * path, so a node's set holds all rules of its subtree.
 */
package com.jalbenix.sfgtoolkit.dynamicparser;

import com.jalbenix.sfgtoolkit.Util;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GrammarTree {
	Map<String,Integer> symbolTable;
	Map<Integer,String> symbolTable2;
	GrammarNode root;
	HashSet<Integer> missingSymbols;
	HashSet<Integer> containedSymbols;
	int startLevel = 1;
	public GrammarTree(){
		symbolTable = new Object2IntOpenHashMap<>();
		symbolTable2 = new Int2ObjectOpenHashMap<>();
		root = new GrammarNode();
	}
	public GrammarTree copy(){
		GrammarTree copy = new GrammarTree();
		// The symbol tables are copied into new maps, but the root node is shared, so rules added
		// through either tree appear in both.
		copy.root = root;
		copy.symbolTable.putAll(symbolTable);
		copy.symbolTable2.putAll(symbolTable2);
		return copy;
	}
	public String toString(){
		return root.toString();
	}
	public void addRule(Rule r){
		addRule2(root,r,1);
	}
	public GrammarNode addRule2(GrammarNode node,Rule r,int level){
		node.set.put(r.length,r);
		// A node with one rule stays a leaf; splitting starts only once it holds two.
		if(node.set.size == 1) return node;
		// On reaching two rules, both are pushed down by this level's symbol: with level 1 symbol
		// A, a rule lacking A goes left and a rule with A goes right.
		if(node.set.size == 2){
			for(int len:node.set.keySet()){
				for(Rule rule:node.set.get(len)){
					// With no symbol assigned to this level the tree cannot split further, so the
					// rules stay at this node only.
					if(!symbolTable2.containsKey(level))
						return node;
					String sym = symbolTable2.get(level);
					if(!rule.contains(sym)){
						GrammarNode leftChild = node.left;
						if(leftChild == null)
							leftChild = new GrammarNode();
						addRule2(leftChild,rule,level+1);
						node.left = leftChild;
					} else {
						GrammarNode rightChild = node.right;
						if(rightChild == null)
							rightChild = new GrammarNode();
						addRule2(rightChild,rule,level+1);
						node.right = rightChild;
					}
				}
			}
		}else{
			if(!symbolTable2.containsKey(level))
				return node;
			String sym = symbolTable2.get(level);
			if(!r.contains(sym)){
				GrammarNode leftChild = node.left;
				if(leftChild == null)
					leftChild = new GrammarNode();
				addRule2(leftChild,r,level+1);
				node.left = leftChild;
			} else {
				GrammarNode rightChild = node.right;
				if(rightChild == null)
					rightChild = new GrammarNode();
				addRule2(rightChild,r,level+1);
				node.right = rightChild;
			}
		}
		return null;
	}
	public Map<String,ArrayList<RHS>> mergedSets(Set<String> missing,int length) throws EarleyParseException{
		HashMap<String,ArrayList<RHS>> ret = new HashMap<>();
		missingSymbols = new HashSet<>();
		int maxDepth = 0;
		for(String s:missing){
			int i = symbolTable.get(s);
			if(i>maxDepth){
				maxDepth = i;
			}
			missingSymbols.add(i);
		}
		List<GrammarNode> l = findIndices(root,startLevel,maxDepth,new LinkedList<>());
		// With length -1, every length is taken node by node, longest first as keySet orders them;
		// otherwise lengths 1 to length are taken, shortest first across all nodes.
		if(length == -1){
			for(GrammarNode gn:l){
				for(int i:gn.set.keySet()){
					if(gn.set == null || !gn.set.containsKey(i))
						continue;
					for(Rule r:gn.set.lengthOrdered.get(i)){
						if(ret.containsKey(r.lhs))
							ret.get(r.lhs).add(r.rhs);
						else
							ret.put(r.lhs, Util.l(ArrayList::new,r.rhs));
					}
				}
			}
		}else{
			for(int i = 1;i <= length;i++){
				for(GrammarNode gn:l){
					if(gn.set == null || !gn.set.containsKey(i))
						continue;
					for(Rule r:gn.set.lengthOrdered.get(i)){
						if(ret.containsKey(r.lhs))
							ret.get(r.lhs).add(r.rhs);
						else
							ret.put(r.lhs, Util.l(ArrayList::new,r.rhs));
					}
				}
			}
		}
		return ret;
	}
	private List<GrammarNode> findIndices(GrammarNode node, int level, int lastLevel,LinkedList<GrammarNode> indices) throws EarleyParseException{
		if(node == null)
			return indices;
		// At a leaf, one rule that uses any missing symbol excludes the whole leaf.
		if(node.left == null && node.right == null){
			for(Integer i:missingSymbols){
				String s = symbolTable2.get(i);
				for(int len:node.set.keySet()){
					for(Rule rule:node.set.get(len)){
						if(rule.contains(s)){
							return indices;
						}
					}
				}
			}
			// leaf whose rules use none of the missing symbols
			indices.add(node);
			return indices;
		}
		// When this level's symbol is missing, only the left subtree, whose rules lack it, can
		// qualify.
		if(missingSymbols.contains(level)){
			level++;
			GrammarNode leftChild = node.left;
			findIndices(leftChild, level, lastLevel, indices);
			return indices;
		}
		// Below the deepest missing symbol no further split can involve one, so this node's set,
		// holding all rules of its subtree, is taken whole.
		if(level > lastLevel){
			indices.add(node);
			return indices;
		}else{
			level++;
			GrammarNode leftChild = node.left;
			GrammarNode rightChild = node.right;
			if(leftChild == null && rightChild == null){
				throw new EarleyParseException("Invalid state--this should never occur!");
			}
			findIndices(leftChild, level, lastLevel, indices);
			findIndices(rightChild, level, lastLevel, indices);
		}
		return indices;
	}
	/**
	 * Moves the rules of qualifying nodes into g's rule map and adds each terminal of their
	 * right-hand sides to g's relevant tokens; nodes taken are unlinked from their parents.
	 */
	public void streamedMergeSets(Set<String> contained, Grammar g){
		containedSymbols  = new HashSet<>();
		int maxDepth = 0;
		for(String s:contained){
			int i = symbolTable.get(s);
			if(i>maxDepth){
				maxDepth = i;
			}
			containedSymbols.add(i);
		}
		LinkedList<GrammarNode> l = new LinkedList<>();
		// The root has no parent to unlink it, so a root taken whole is replaced by an empty node.
		if(streamedFindIndices(root,startLevel,maxDepth,l))
			root = new GrammarNode();
		for(GrammarNode gn:l){
			for(int i:gn.set.keySet()){
				if(gn.set == null || !gn.set.containsKey(i))
					continue;
				for(Rule r:gn.set.lengthOrdered.get(i)){
					if(g.rules.containsKey(r.lhs))
						g.rules.get(r.lhs).add(r.rhs);
					else
						g.rules.put(r.lhs, Util.l(ArrayList::new,r.rhs));
					for(String t:r.rhs.getTerms())
						if(g.isTerminal(t))
							g.relevantTokens.add(g.convertToGrammarToken(t));
				}
			}
		}
	}
	private boolean streamedFindIndices(GrammarNode node, int level, int lastLevel,LinkedList<GrammarNode> indices){
		if(node == null)
			return false;
		// A leaf is taken only if each of its rules contains every contained symbol; returning
		// true tells the parent to unlink it.
		if(node.left == null && node.right == null){
			boolean add = true;
			for(Integer i:containedSymbols){
				String s = symbolTable2.get(i);
				for(int len:node.set.keySet()){
					for(Rule rule:node.set.get(len)){
						if(!rule.contains(s)){
							add = false;
						}
					}
				}
			}
			if(add){
				indices.add(node);
				return true;
			}else{
				return false;
			}
		}
		// At a contained symbol's level, the right subtree, whose rules contain this level's
		// symbol, is taken and cut off here; false is returned because this node itself stays.
		if(containedSymbols.contains(level)){
			if(node.right != null)
				indices.add(node.right);
			node.right = null;
			return false;
		}
		// Past the deepest contained level the node is taken whole and its parent unlinks it;
		// otherwise both children are searched and any child taken is detached.
		if(level > lastLevel){
			indices.add(node);
			return true;
		}else{
			int nextLevel = level+1;
			GrammarNode leftChild = node.left;
			GrammarNode rightChild = node.right;
			boolean leftSearch = streamedFindIndices(leftChild, nextLevel, lastLevel, indices);
			boolean rightSearch = streamedFindIndices(rightChild, nextLevel, lastLevel, indices);
			if(leftSearch){
				node.left = null;
			}
			if(rightSearch){
				node.right = null;
			}
		}
		return false;
	}
}
