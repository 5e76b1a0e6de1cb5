package com.jalbenix.sfgtoolkit.dynamicparser;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * One packed derivation of an SPPFNode: a single child, or an intermediate node paired with the
 * last symbol. Equality and hash cover the members only, so a family built without a vector serves
 * as a lookup key for one that has it.
 */
public class Family {
	Set<SPPFNode> members;
	/**
	 * The utility vector of this derivation; null for lookup keys.
	 */
	double[] vector;
	/**
	 * The smallest start and the largest end of the members.
	 */
	int start, end;

	/**
	 * A one-member family, valued by the member's current state.
	 */
	public Family(SPPFNode v) {
		this(new HashSet<SPPFNode>());
		members.add(v);
		start = v.getStart();
		end = v.getEnd();
		vector = v.s.getVectorization();
	}

	public Family(Set<SPPFNode> members) {
		this.members = members;
		start = Integer.MAX_VALUE;
		end = Integer.MIN_VALUE;
		for (SPPFNode n : members) {
			start = Math.min(start, n.getStart());
			end = Math.max(end, n.getEnd());
		}
	}

	/**
	 * The vector is the entry of completions keyed by the set of the members' states, the
	 * (completed child, predecessor) pair recorded by the parser.
	 */
	public Family(Set<SPPFNode> members, Map<Set<State>, double[]> completions) {
		this(members);
		Set<State> key = new HashSet<State>();
		for (SPPFNode n : members) key.add(n.s);
		vector = completions.get(key);
	}

	/**
	 * The copy has its own member set; the vector is shared.
	 */
	public Family copy() {
		Family copy = new Family(new HashSet<SPPFNode>(members));
		copy.vector = vector;
		return copy;
	}

	@Override
	public int hashCode() {
		return members.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		return members.equals(((Family) obj).members);
	}
}
