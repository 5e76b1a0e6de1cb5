package com.jalbenix.sfgtoolkit.dynamicparser;

import com.jalbenix.sfgtoolkit.Util;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * The Chart class encapsulates a collection of states, organized into a priority queue
 * ordered by start index and then by topological sort order.
 *
 * Alongside the queue, a map keyed by state hash code rejects duplicate states (their
 * contents are merged into the existing state instead), and an index of states by the
 * symbol after the dot allows retrieval of states still waiting for that symbol:
 *
 *     chart.getByAfterDot(lhs)
 */
public class Chart {
	
	HashMap<Integer, State> contains;
	PriorityQueue<State> chart;
	HashSet<State> dotNotFirst;
	HashSet<State> dotLast;
	Parser parser;
	
	/**
	 * The map allows each constituent to find states still requiring that constituent.
	 */
	HashMap<String, HashSet<State>> byAfterDot;
	
	public Chart(int requiredCapacity, Parser parser) {
		// Sized so that requiredCapacity entries stay under the default 0.75 load factor. For
		// example, 30 gives 40.
		contains = new HashMap<>((requiredCapacity * 4 + 2) / 3);
		chart = new PriorityQueue<>(new Comparator<State>() {
			@Override
			public int compare(State n1, State n2) {
				// States with the same start index come out in topological order.
				if ( n1.getI() == n2.getI() ) {
					return Integer.compare(n1.topSortOrder, n2.topSortOrder);
				}
				else {
					return Integer.compare(n1.getI(), n2.getI());
				}
			}
		});
		dotLast = new HashSet<>();
		byAfterDot = new HashMap<>();
		this.parser = parser;
	}
	
	public void addState(State s) {
		// For a StreamedParser, index every state (duplicates included) by its
		// absolute index and the symbol after the dot.
		if ( parser instanceof StreamedParser ) {
			int absoluteIndex = s.getNewJ();
			String after = s.getAfterDot();
			StreamedParser sp = (StreamedParser) parser;
			if( !after.equals("") ) {
				if ( !sp.byAfterDot.containsKey(absoluteIndex)) {
					sp.byAfterDot.put(absoluteIndex, new HashMap<>());
				}
				HashMap<String, Set<State>> byDot = sp.byAfterDot.get(absoluteIndex); 
				if( byDot.containsKey(after) ) {
					byDot.get(after).add(s);
				}
				else {
					byDot.put(after, Util.s(HashSet::new, s));
				}
			}
		}
		
		// Duplicates are recognized by hashCode alone. A matching state is merged, not queued or
		// indexed again.
		if(!contains.containsKey(s.hashCode())) {
			chart.add(s);
			contains.put(s.hashCode(), s);
			
			String after = s.getAfterDot();
			if( !after.equals("") ) {
				if ( byAfterDot.containsKey(after)) {
					byAfterDot.get(after).add(s);
				}
				else {
					byAfterDot.put(after, Util.s(HashSet::new, s));
				}
			}			
		}
		else {
			// merge the duplicate into the existing state
			State orig = contains.get(s.hashCode());
			orig.add(s, parser.getUtility());
		}
	}
		
	/**
	 * This is the live queue, and iterating it does not follow priority order.
	 */
	public Collection<State> states() {
		return chart;
	}
	
	/**
	 * Polling leaves the state in contains, so a later equal state still merges into it. Returns
	 * null when empty.
	 */
	public State getNext() {
		return chart.poll();
	}
	
	public int get() {
		return chart.size();
	}
	
	@Override
	public String toString() {
		return chart.toString();
	}

	/**
	 * A symbol with no states gives a fresh empty set that is not stored.
	 */
	public HashSet<State> getByAfterDot(String lhs) {
		if( byAfterDot.containsKey(lhs)) {
			return byAfterDot.get(lhs);
		}
		else {
			return new HashSet<>();
		}
	}

	/**
	 * Drains dormantScans. Each state goes through addState, so duplicates merge.
	 */
	public void addAll(Chart dormantScans) {
		while(!dormantScans.isEmpty()) {
			addState(dormantScans.getNext());
		}
	}

	private boolean isEmpty() {
		return chart.isEmpty();
	}

	/**
	 * Forgets only the hash entries; the states stay queued and indexed. This must run before
	 * addAll drains dormantScans, since it reads that chart's queue.
	 */
	public void removeAll(Chart dormantScans) {
		for ( State s: dormantScans.chart ) {
			contains.remove(s.hashCode());
		}
	}
}
