/*
 * Base for parsers that expose their charts, completed states and grammar, with optional ranking
 * of states by a utility over their vectorization.
 */
package com.jalbenix.sfgtoolkit.dynamicparser;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.Function;

public abstract class Parser {
	LinkedList<State> topK;
	int kBest = 5;
	abstract boolean getPartialSolutions();
	public abstract Set<State> getCompletedStates();
	public abstract int getLastIndex();
	public abstract Chart[] getCharts();
	public abstract boolean isSubst();
	public abstract Grammar getGrammar();
	public abstract State getFinishState();
	PriorityQueue<State> rankedStates;
	Function<double[],Double> utility = null;
	public void setUtility(Function<double[],Double> utility) {
		// A null utility is ignored and keeps any earlier one; rankedStates exists only after a
		// non-null utility is set.
		if(utility == null)return;
		this.utility = utility;
		rankedStates = new PriorityQueue<>(new Comparator<State>() {
			
			@Override
			public int compare(State s1, State s2) {
				// Double.MAX_VALUE marks a utility not yet computed; the value is computed once
				// and cached on the state, and the queue yields the lowest utility first.
				if(s1.utility == Double.MAX_VALUE)
					s1.utility = utility.apply(s1.getVectorization());
				if(s2.utility == Double.MAX_VALUE)
					s2.utility = utility.apply(s2.getVectorization());
				return Double.compare(s1.utility, s2.utility);
			}
		});
	}
	public Function<double[], Double> getUtility() {
		return utility;
	}
}
