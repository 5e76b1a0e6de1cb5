/*
 * Represents one node of the parse forest: a symbol node carrying lhs, or an intermediate node
 * whose name is a rule with its dot marker, with start, end and newJ completing its identity. A
 * node's alternative derivations are families, held in two mirrored collections: a priority queue
 * ordered by the utility of each family's vector, highest first, and a hash set for membership
 * tests, so every add or remove touches both. SPPF builds nodes and calls addFamily or
 * updateFamily, then walks the finished forest with substituteNames, decrementValues and
 * breakCycles, each carrying its own visited set because nodes can be shared and cycles can occur.
 */
package com.jalbenix.sfgtoolkit.dynamicparser;

import com.jalbenix.sfgtoolkit.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class SPPFNode implements Comparable<SPPFNode> {
	/**
	 * A symbol node has lhs and a null name; an intermediate node built from a State has a name
	 * and a null lhs.
	 */
	String lhs = null;
	String[] name = null;
	boolean subst;
	/**
	 * hash caches hashCode, with Integer.MIN_VALUE meaning not yet computed; newJ takes part in
	 * equality alongside the span.
	 */
	private int start; private int end; int hash = Integer.MIN_VALUE; int newJ; boolean seen = false;
	private int tokensSkipped;
	private int noiseSkipped;
	private int tokensExplained;
	private int subsequencesSkipped;
	private int constituentCount;
	private Function<double[], Double> utility;
	HashSet<Family> familySet = new HashSet<Family>();
	/**
	 * A higher utility ranks first; with no utility function every pair compares equal, so poll
	 * order follows no score.
	 */
	PriorityQueue<Family> families = new PriorityQueue<Family>(1, new Comparator<Family>() {		
		@Override
		public int compare(Family n1, Family n2) {
			if (utility == null) return 0;
			if (utility.apply(n1.vector) > utility.apply(n2.vector)) return -1;
			else return 1;
		}
	});
	ArrayList<Family> familiesInOrder = null;
	public State s;
	/**
	 * Set by SPPF on the root to the count of distinct nodes built.
	 */
	public int size;
	int inFlow;
	HashSet<Family> backPointers;
	int maxFamiliesBelow;

	public String toString() {
		return name == null ? "(" + lhs + "," + getStart() + "," + getEnd() + ")" : "(" + String.join(",", name) + "," + getStart() + "," + getEnd() + ")";
	}

	public String deepToString() {
		seen = true;
		String val = name == null ? "(" + lhs + "," + getStart() + "," + getEnd() + ")" : "(" + String.join(",", name) + "," + getStart() + "," + getEnd() + ")";
		if (families.size() > 0) {
			// The header shows the top-ranked family's vector, with brackets turned into
			// parentheses and whitespace removed.
			val += "-" + Arrays.toString(families.peek().vector).replaceAll("\\[","(").replaceAll("\\]", ")").replaceAll("\\s","");
		}
		String ret = "[" + val;
		for (Family f : families) {
			String fam = " [ ";
			for (SPPFNode child : f.members) {
				fam += child.deepToString() + " ";
			}
			fam += "]";
			ret += " " + fam;
		}
		ret += "]";
		return ret;
	}

	public SPPFNode(String lhs, int i, int j, Function<double[], Double> util) {
		utility = util;
		this.lhs = lhs; setStart(i); setEnd(j); this.newJ = j; 
	}
	/**
	 * Builds an intermediate node named [LHS, ::=, terms...], but with each dot marker swapped one
	 * place left. Example with D standing for Grammar.ATSymbol: LHS X and terms [A, D, B] give [X,
	 * ::=, D, A, B], since at k=1 the marker takes A's slot and A moves right. The terms array is
	 * cloned, so these writes never reach the state's rule.
	 */
	public SPPFNode(State p,int i, int j, int newJ, Function<double[], Double> util) {
		utility = util;
		setStart(i); setEnd(j); String [] terms = p.getRHS().getTerms().clone();
		name = new String[terms.length+2];
		name[0] = p.getLHS(); name[1] = "::=";
		this.newJ = newJ;
		int nameIndex = 2;
		for (int k = 0; k < terms.length; k++) {
			if (terms[k].equals(Grammar.ATSymbol)) {
				terms[k] = name[nameIndex-1];
				name[nameIndex]=terms[k];
				name[nameIndex-1]=Grammar.ATSymbol;
			} else {
				name[nameIndex] = terms[k];
			}
			nameIndex++;
		}
	}
	public SPPFNode() {}

	/**
	 * The probe family is matched through Family's equality, not by identity.
	 */
	public boolean hasFamily(SPPFNode v, SPPFNode v2) {
		return familySet.contains(new Family(Util.s(v,v2)));
	}
	public void addFamily(SPPFNode v) {
		Family vf = new Family(v);
		families.add(vf);
		familySet.add(vf);
	}
	public void addFamily(Family vf) {
		families.add(vf);
		familySet.add(vf);
	}
	public void addFamily(SPPFNode w, SPPFNode v, Map<Set<State>,double[]> completions) {
		Family wv = new Family(Util.s(v,w),completions);
		families.add(wv);
		familySet.add(wv);
	}
	
	public boolean hasFamily(SPPFNode v) {
		return familySet.contains(new Family(Util.s(v)));
	}
	/**
	 * Cached after the first call: later changes to start, end, lhs or name, as made by
	 * decrementValues and substituteNames, leave the hash as it was while equals sees the new
	 * values, so a node changed that way after being put in a hash map or set may not be found
	 * again.
	 */
	@Override
	public int hashCode() {
		if (hash != Integer.MIN_VALUE) return hash;
		final int prime = 31;
		int result = 1;
		result = prime * result + getEnd();
		result = prime * result + ((lhs == null) ? 0 : lhs.hashCode());
		result = prime * result + Arrays.hashCode(name);
		result = prime * result + getStart();
		result = prime * result + newJ;
		hash = result;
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
		SPPFNode other = (SPPFNode) obj;
		if (getEnd() != other.getEnd())
			return false;
		if (newJ != other.newJ)
			return false;
		if (lhs == null) {
			if (other.lhs != null)
				return false;
		} else if (!lhs.equals(other.lhs))
			return false;
		if (!Arrays.equals(name, other.name))
			return false;
		if (getStart() != other.getStart())
			return false;
		return true;
	}

	/**
	 * Replaces lhs and each name entry found in the grammar's subst map, then recurses into every
	 * family member; the visited set stops repeats on shared or cyclic nodes.
	 */
	public void substituteNames(Parser parser, HashSet<SPPFNode> hashSet) {
		if (hashSet.contains(this)) return;
		hashSet.add(this);
		if (lhs != null && parser.getGrammar().subst.containsKey(lhs)) lhs = parser.getGrammar().subst.get(lhs);
		if (name != null) for (int k = 0; k<name.length; k++) {
			if (parser.getGrammar().subst.containsKey(name[k])) name[k] = parser.getGrammar().subst.get(name[k]);
		} 
		for (Family fam : families) for (SPPFNode n : fam.members) n.substituteNames(parser, hashSet);
	}

	/**
	 * Copies the finish state's counters onto this node and returns it for chaining.
	 */
	public SPPFNode setValues(State finish) {
		this.setTokensExplained(finish.tokensExplained);
		this.setTokensSkipped(finish.tokensSkipped);
		this.setNoiseSkipped(finish.noiseSkipped);
		this.setConstituentCount(finish.constituentCount);
		return this;
	}

	private void setConstituentCount(int constituentCount) {
		this.constituentCount = constituentCount;
	}
	public int getTokensExplained() {
		return tokensExplained;
	}

	public void setTokensExplained(int tokensExplained) {
		this.tokensExplained = tokensExplained;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	public int getNoiseSkipped() {
		return noiseSkipped;
	}

	public void setNoiseSkipped(int noiseSkipped) {
		this.noiseSkipped = noiseSkipped;
	}

	public int getTokensSkipped() {
		return tokensSkipped;
	}

	public void setTokensSkipped(int tokensSkipped) {
		this.tokensSkipped = tokensSkipped;
	}

	public int getConstituentCount() {
		return constituentCount;
	}

	/**
	 * Iterating a PriorityQueue does not follow priority, so every family is polled into the list
	 * and then put back; after the first call the snapshot is kept even if families later change.
	 */
	public void populateOrderedFamilies() {
		// snapshot the families in priority order, highest utility first
		if (familiesInOrder == null) {
			familiesInOrder = new ArrayList<Family>(families.size());
			while (families.size() > 0) {
				familiesInOrder.add(families.poll());
			}
			for (Family f : familiesInOrder) {
				families.add(f);
			}
		}
	}

	/**
	 * Walks a copy of familySet so removals don't disturb iteration. An equal family is replaced
	 * only when a utility exists and v's current state scores strictly higher; with a null utility
	 * nothing changes.
	 */
	public void updateFamily(SPPFNode v) {
		LinkedList<Family> stack = new LinkedList<Family>(familySet);
		Family vf = new Family(v);
		while (!stack.isEmpty()) {
			Family f = stack.pop();
			if (f.equals(vf)) {
				if (utility != null && utility.apply(f.vector) < utility.apply(v.s.getVectorization())) {
					families.remove(f);
					familySet.remove(f);
					addFamily(vf);
				}
			}
		}
	}

	/**
	 * Same as above, except the candidate's score comes from a new family built from w, v and
	 * completions.
	 */
	public void updateFamily(SPPFNode w, SPPFNode v, Map<Set<State>,double[]> completions) {
		LinkedList<Family> stack = new LinkedList<Family>(familySet);
		while (!stack.isEmpty()) {
			Family f = stack.pop();
			Family newFam = new Family(Util.s(v,w),completions);
			if (f.equals(newFam)) {
				if (utility != null && utility.apply(f.vector) < utility.apply(newFam.vector)) {
					families.remove(f);
					familySet.remove(f);
					families.add(newFam);
					familySet.add(newFam);
				}
			}
		} 
	}

	boolean isValid() {	return inFlow > 0 && families.size() > 0; }

	/**
	 * Copies this node with every family except f, which is compared by identity, and records
	 * grandF as its only back pointer. Families are shared with the original, not cloned. The
	 * constructor call needs s to be non-null, and the name it computes is then replaced by this
	 * node's name array, which the copy shares.
	 */
	public SPPFNode copy(Family f, Family grandF) {
		SPPFNode copy = new SPPFNode(this.s, start, end, newJ, utility);
		copy.lhs = lhs;
		copy.subst = subst;
		copy.name = name;
		copy.constituentCount = constituentCount;
		copy.noiseSkipped = noiseSkipped;
		copy.subsequencesSkipped = subsequencesSkipped;
		copy.tokensExplained = tokensExplained;
		copy.tokensSkipped = tokensSkipped;
		copy.s = s;
		copy.backPointers = new HashSet<Family>();
		copy.backPointers.add(grandF);
		for (Family fam : familySet) if (fam != f) {
			copy.families.add(fam);
			copy.familySet.add(fam);
		}
		return copy;
	}

	/**
	 * Shifts start and end down by downshift across the reachable forest, leaving newJ as is. The
	 * visited list compares by identity, so each distinct object is shifted once, and every lookup
	 * scans the whole list.
	 */
	public void decrementValues(int downshift, LinkedList<SPPFNode> list) {
		if (contains(list, this)) return;
		list.add(this);
		start-=downshift;
		end-=downshift;
		for (Family f : familySet) for (SPPFNode n : f.members) {
			n.decrementValues(downshift, list);
		}
	}

	private boolean contains(LinkedList<SPPFNode> list, SPPFNode sppfNode) {
		Iterator<SPPFNode> iter = list.iterator();
		while (iter.hasNext()) if (iter.next() == sppfNode) return true;
		return false;
	}

	/**
	 * Collects rule strings of the form lhs->rhs. A node with a null lhs only descends into its
	 * first family's members and then returns. In a two-member family the member with a name is
	 * taken as the intermediate, since set iteration order is not fixed. The right side is that
	 * name's entries from index 2 up to the dot marker, then last's lhs. Example with D as the
	 * marker: this.lhs S, intermediate name [S, ::=, A, B, D, C] and last.lhs C give S->A B C.
	 */
	public HashSet<String> getAllRules(HashSet<String> collected) {
		for (Family f : familySet) {
			String rule = this.lhs+"->";
			Iterator<SPPFNode> iter = f.members.iterator();
			SPPFNode s1;
			if (f.members.size() == 1) {
				s1 = iter.next();
				if (this.lhs == null) {
					s1.getAllRules(collected);
					return collected;
				}
				rule += s1.lhs;
				collected.add(rule);
				s1.getAllRules(collected);
				continue;
			}
			// two-member family: an intermediate node and the last symbol
			SPPFNode intermediate = iter.next();
			SPPFNode last = iter.next();
			if (this.lhs == null) {
				intermediate.getAllRules(collected);
				last.getAllRules(collected);
				return collected;
			}
			if (intermediate.name == null) {
				// swap
				SPPFNode temp = last;
				last = intermediate;
				intermediate = temp;
			}
			int counter = 0;
			String rhsPrefix = "";
			for (String s : intermediate.name) {
				if (counter < 2) {
					counter++;
					continue;
				} else {
					counter++;
					// stop at the dot marker
					if (s.equals(Grammar.ATSymbol)) break;
					rhsPrefix += s+" ";
				}
			}
			rule += rhsPrefix;
			rule += last.lhs;
			collected.add(rule);
			intermediate.getAllRules(collected);
			last.getAllRules(collected);
		}
		return collected;
	}
	
	// throw out cyclic productions from the parse forest
	public SPPFNode breakCycles(HashMap<List<SPPFNode>,Integer> productions, HashSet<SPPFNode> ancestors) {
		// productions counts how often each production, this node followed by its family's members
		// sorted by start, is open on the current recursion path; with cutoff 0 a production is
		// dropped as soon as it is already open once.
		int cutoff = 0;
		Iterator<Family> fams = familySet.iterator();
		int familySize = familySet.size();
		
		ancestors.add(this);
		
		while (fams.hasNext()) {
			Family next = fams.next();
			List<SPPFNode> production = new LinkedList<>();
			production.add(this);
			// The key is built from the original members; the copies made below are equal to them,
			// so a repeated production is still recognised.
			production.addAll(next.members.stream().sorted().collect(Collectors.toList()));
			HashSet<SPPFNode> newMems = new HashSet<>();
			if (productions.containsKey(production) && productions.get(production) > cutoff) {
				fams.remove();
				families.remove(next);
			}
			else {
				for (SPPFNode member : next.members) {
					// members already on the ancestor path are replaced by copies
					SPPFNode possibleReplacement = ancestors.contains(member) ? member.copy() : member;
					newMems.add(possibleReplacement);
				}
				next.members = newMems;
				for (SPPFNode member : next.members) {
					// The count is raised only around the recursive call, so it tracks the open
					// path rather than all visits.
					productions.compute(production, (k, v) -> v == null ? 1 : v + 1);
					SPPFNode res = member.breakCycles(productions, ancestors);
					// Decrementing leaves a zero entry in place of removing the key, which is why
					// the check above also tests the count.
					productions.compute(production, (k, v) -> v == null ? 0 : v - 1);

					// A member that lost all its families makes this family unusable, so the
					// family is removed from both collections.
					if (res == null) {
						fams.remove();
						families.remove(next);
						break;
					}
				}
			}
		}
		ancestors.remove(this);

		// A node that had families but lost them all returns null so its parent drops the family
		// that uses it; a node that had no families returns itself.
		if (familySize != 0 && familySet.size() == 0) {
			return null;
		} else {
			return this;
		}
	}

	/**
	 * Deep copy used by breakCycles: each family is cloned with Family.copy, so removals on the
	 * clone's families leave the original's intact. name is shared, and backPointers and inFlow
	 * are not carried over.
	 */
	private SPPFNode copy() {
		SPPFNode clone = new SPPFNode();
		clone.start = this.start;
		clone.end = this.end;
		clone.constituentCount = this.constituentCount;
		clone.name = this.name;
		clone.lhs=this.lhs;
		clone.newJ = this.newJ;
		clone.noiseSkipped = this.noiseSkipped;
		clone.s = this.s;
		clone.subsequencesSkipped = this.subsequencesSkipped;
		clone.size = this.size;
		clone.tokensExplained = this.tokensExplained;
		clone.tokensSkipped = this.tokensSkipped;
		clone.utility = this.utility;
		for (Family f : this.familySet) {
			Family fClone = f.copy();
			clone.families.add(fClone);
			clone.familySet.add(fClone);
		}
		return clone;
	}

	/**
	 * Orders by start alone; breakCycles uses it to sort family members into the production key.
	 */
	@Override
	public int compareTo(SPPFNode o) {
		return Integer.compare(start, o.start);
	}
}
