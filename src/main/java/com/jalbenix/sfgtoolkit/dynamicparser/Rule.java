/*
 * Pairs a left-hand symbol with its right-hand side, caching the right side's size as the length
 * that LengthOrderedSet buckets the rule by.
 */
package com.jalbenix.sfgtoolkit.dynamicparser;

public class Rule {
	String lhs;
	RHS rhs;
	int length;
	public Rule(String s,RHS r){
		lhs = s;
		rhs = r;
		length = r.size();
	}
	public String toString(){
		return lhs+"->"+rhs.toString();
	}
	public String getLhs() {
		return lhs;
	}
	public RHS getRhs() {
		return rhs;
	}
	public boolean contains(String sym) {
		return rhs.containsTerm(sym);
	}
}
