/*
 * Runs an incremental Earley-style chart parse over a stream of tokens, with one call to take per
 * token. Charts and token interpretations live in a circular window of bandwidth slots addressed
 * by relative index, while states carry absolute positions. Each take records noise
 * interpretations as spans, seeds a root state at the new position and re-attaches states held in
 * dormantScans. It then runs scanner and predictor over that position's chart, and completer over
 * the chart at end. States are linked through dependents and in-edge counts; states whose count
 * reaches zero, or that exceed the skip limit, are queued in deadStates and removed in a cascade
 * by removeDeadStates, which also trims the noise maps.
 */
package com.jalbenix.sfgtoolkit.dynamicparser;

import com.jalbenix.sfgtoolkit.SFGParser;
import com.jalbenix.sfgtoolkit.Token;
import com.jalbenix.sfgtoolkit.Util;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses streamed input
 */
public class StreamedParser extends Parser {
	
	private static final Logger Log = LoggerFactory.getLogger(StreamedParser.class);
	
	/**
	 * Completed root states, keyed by the relative chart index of their J position as computed in
	 * completer; overwriteBuffer drops the entry of the slot being reused.
	 */
	public HashMap<Integer, HashSet<State>> completedStates = new HashMap<Integer, HashSet<State>>();
	/**
	 * Lowest absolute position still present in byAfterDot after the last cleanup, or
	 * Integer.MAX_VALUE when byAfterDot was empty.
	 */
	int smallestRelevantAbsoluteIndex = 0;
	/**
	 * States held back from the current position so they can be retried at the next token, which
	 * lets a rule skip over tokens; take starts a fresh holding chart each time it seeds a
	 * non-noise position.
	 */
	Chart dormantScans;
	/**
	 * Running token number passed to each Token built in take.
	 */
	int counter = 0;
	Grammar grammar;
	/**
	 * Circular buffer of charts indexed by relative slot; absoluteToIndex maps a state's absolute
	 * position to its slot.
	 */
	private Chart[] charts;
	/**
	 * Stays true until the first take; indexToAbsolute uses it to decide whether slot start maps
	 * to absoluteOffset or to one full window later.
	 */
	boolean firstRead = true;
	/**
	 * Grammar interpretations of the token held in each relative slot, read by scanner.
	 */
	private List<GrammarToken>[] tokens;

	private int bandwidth;
	private int skipWidth; // If the ubiquitous skip state is set. -1 means inf,
							// 0 means no, N means skip up to N times
	private SFGParser sfgParser;

	/**
	 * Size of the window.
	 */
	int size = 0;

	/**
	 * The start of the window
	 */
	int start = 0;

	/**
	 * The end of the window (not inclusive)
	 */
	int end = 0;

	/**
	 * The index of the most recent token
	 */
	int lastToken = 0;

	/**
	 * The number of tokens we've moved the window past
	 */
	int absoluteOffset = 0;
	
	/**
	 * States that have been relegated to death for whatever reason
	 */
	LinkedList<State> deadStates;

	/**
	 * Noise runs as absolute first position to absolute last position, both inclusive; a single
	 * noise token maps to itself.
	 */
	private Int2IntMap noisySpans;

	/**
	 * Inverse of noisySpans, from last position to first; take checks it to see whether the newest
	 * position is noise.
	 */
	private Int2IntMap noisySpansReverseMap;

	/**
	 * Key is a two-element [from, to] list of absolute positions, and the value is how many noise
	 * positions lie in that range, cached by scanner and completer.
	 */
	private Object2IntMap<List<Integer>> noiseSkippedFromRange; // the same, but for ranges instead of places relative to where the dot is
	
	/**
	 * Set by the constructors when the grammar has a subst value.
	 */
	private boolean subst;

	/**
	 * The outer key is an absolute position, since getByAfterDot and removeDeadStates look it up
	 * by getI and getNewJ.
	 */
	public Int2ObjectMap<HashMap<String, Set<State>>> byAfterDot; // This is index i, and the next term (token or non-terminal) -> states

	/**
	 * Counts non-noise positions in [from, to): on reaching the start of a noisy span it jumps to
	 * the span's last position, and the loop increment then steps past it. Example with span 5->6,
	 * from 3 to 7: positions 3 and 4 count, 5 jumps to 6, the loop ends at 7, result 2.
	 */
	private int tokensInInterval(int from, int to) {
		
		int tokens = 0;
		for(int i = from; i < to; i++) {
			if(getNoisySpans().containsKey(i)) {
				i = getNoisySpans().get(i);
			} else {
				tokens++;
			}
		}
		return tokens;
	}
	
	/**
	 * Converts absolute values to relative values!
	 * 
	 * @param abs
	 *            absolute
	 * @return relative
	 */
	private int absoluteToIndex(int abs) {
		// Example with bandwidth 5, start 2 and absoluteOffset 10: absolute 14 gives (14 - 10 + 2)
		// % 5 = 1.
		return (abs - absoluteOffset + start) % bandwidth;
	}

	/**
	 * Converts relative values to absolute values
	 * 
	 * @param idx
	 *            relative
	 * @return absolute
	 */
	private int indexToAbsolute(int idx) {
		// Inverse of absoluteToIndex: slots after start are unwrapped directly, and slots before
		// it lie one window later. With the same window, slot 4 gives 12 and slot 1 gives 5 - 2 +
		// 1 + 10 = 14. Slot start itself counts as unwrapped only before the first read.
		if (!firstRead && idx > start) {
			return idx - start + absoluteOffset;
		} else if (firstRead && idx >= start) {
			return idx - start + absoluteOffset;
		} else {
			return bandwidth - start + idx + absoluteOffset;
		}
	}
	
	/**
	 * Runs before lastToken advances, so indexToAbsolute(lastToken) + 1 is the absolute position
	 * of the incoming token; a noise interpretation either extends the span ending at the previous
	 * position or opens a one-position span.
	 */
	private void modifyNoiseMaps(List<GrammarToken> interpretations) {
		
		for(GrammarToken gt : interpretations) {
			if(gt.isLiteral && gt.literal.matches("†\\[noise\\]†.*?†\\[/noise\\]†")) {
				
				int absoluteMostRecentIndex = indexToAbsolute(lastToken);
				
				// Example: previous token at 4 and noise arrives, giving span 5->5; on the next
				// noise token the reverse map holds 5, so the span becomes 5->6 and the reverse
				// key moves from 5 to 6.
				if(getNoisySpansReverseMap().containsKey(absoluteMostRecentIndex)) {
					
					int beginningOfNoise = getNoisySpansReverseMap().get(absoluteMostRecentIndex);
					getNoisySpans().put(beginningOfNoise, absoluteMostRecentIndex + 1);
					getNoisySpansReverseMap().put(absoluteMostRecentIndex + 1, beginningOfNoise);
					getNoisySpansReverseMap().remove(absoluteMostRecentIndex);
					
				}
				else {
					
					getNoisySpans().put(indexToAbsolute(lastToken) + 1, indexToAbsolute(lastToken) + 1);
					getNoisySpansReverseMap().put(indexToAbsolute(lastToken) + 1, indexToAbsolute(lastToken) + 1);
				}
			}
		}
	}

	/**
	 * Moves the window past the old "start" of the window.
	 */
	private void overwriteBuffer() {
		indexToAbsolute(start);
		// Called when end has caught up with start: slot end is cleared for reuse, then start
		// moves one slot and absoluteOffset grows by one, so the absolute positions of the
		// remaining unwrapped slots stay the same.
		charts[end] = new Chart(0, this);
		tokens[end] = null;
		completedStates.remove(end);
		start = increment(start);
		absoluteOffset++;
	}

	private void refreshDataStructures() {

		// Rebuilds the grammar's non-terminal-only rules and then points nonTerminalOnlyRules at
		// the backup copy, the same assignment closeStream makes.
		grammar.fillNonTerminalOnlyRules();
		grammar.nonTerminalOnlyRules = grammar.nonTerminalOnlyRulesBackup;

		// All per-stream maps, charts, rankings and the grammar's token sets start empty here.
		byAfterDot = new Int2ObjectOpenHashMap<>();

		setNoisySpans(new Int2IntOpenHashMap());
		setNoisySpansReverseMap(new Int2IntOpenHashMap());

		charts = new Chart[bandwidth + 1];
		tokens = new List[bandwidth + 1];

		setNoiseSkippedFromRange(new Object2IntOpenHashMap<List<Integer>>());

		completedStates = new HashMap<>();

		topK = null;

		grammar.relevantTokens = new HashSet<GrammarToken>();
		grammar.seenTokens = new HashSet<GrammarToken>();
	}

	public StreamedParser(Grammar g, SFGParser p, int bandwidth, int skip) {

		this.bandwidth = bandwidth;
		sfgParser = p;
		this.grammar = g;

		refreshDataStructures();

		// A skip of -1 means unlimited skipping and becomes Integer.MAX_VALUE; this constructor
		// does not set kBest.
		skipWidth = skip == -1 ? Integer.MAX_VALUE : skip;
		
		if(grammar.subst != null) {
			subst = true;
		}
	}

	public StreamedParser(Grammar g, SFGParser p, int bandwidth, int skip, int kBest) {

		this.bandwidth = bandwidth;
		sfgParser = p;
		this.grammar = g;

		refreshDataStructures();

		// Any kBest of zero or below means an unbounded ranking here.
		this.kBest = kBest <= 0 ? Integer.MAX_VALUE : kBest;
		
		skipWidth = skip == -1 ? Integer.MAX_VALUE : skip;
		
		if(grammar.subst != null) {
			subst = true;
		}
	}

	StreamedParser(Grammar g, int bandwidth, int skip, int kBest) {
		
		// Neither package-private constructor sets sfgParser, so it stays null and the null checks
		// in tuplesFromChart apply.
		this.bandwidth = bandwidth;
		this.grammar = g;

		refreshDataStructures();

		// Only -1 maps to Integer.MAX_VALUE here; other values, including 0, are kept as given.
		this.kBest = kBest == -1 ? Integer.MAX_VALUE : kBest;
		
		skipWidth = skip == -1 ? Integer.MAX_VALUE : skip;
		
		if(grammar.subst != null) {
			subst = true;
		}
	}
	
	StreamedParser(Grammar g, int bandwidth, int skip) {
		
		this.bandwidth = bandwidth;
		this.grammar = g;

		refreshDataStructures();
		skipWidth = skip == -1 ? Integer.MAX_VALUE : skip;
		
		if(grammar.subst != null) {
			subst = true;
		}
	}

	/**
	 * Recomputes each active state's in-degree from scratch by counting the active states that
	 * list it as a dependent and begin at its newJ. It throws if that count, the in field and the
	 * inEdges size disagree. Active means present in byAfterDot; the check is quadratic in their
	 * number and take runs it once per token.
	 */
	private void assertActiveStatesValid() throws InvalidActiveStateException {

		LinkedList<State> activeStates = new LinkedList<>();

		for(int k : byAfterDot.keySet()) {
			for(String key : byAfterDot.get(k).keySet()) {
				for(State st : byAfterDot.get(k).get(key)) {
					activeStates.add(st);
				}
			}
		}

		for(State s1 : activeStates) {

			LinkedList<State> inEdgeActual = new LinkedList<>();

			int inCount = 0;

			for(State s2 : activeStates) {
				if(s2.dependents != null && s2.dependents.contains(s1)) {
					// Only edges from states starting where s1's dot now sits are counted.
					if(s1.getNewJ() == s2.getI()) {
						inEdgeActual.add(s2);
						inCount++;
					}

				}
			}

			if(s1.in != inCount || (s1.inEdges != null && inCount != s1.inEdges.size()) || (s1.inEdges != null && s1.in != s1.inEdges.size())) {
				throw new InvalidActiveStateException(s1, s1.in, inEdgeActual);
			}
		}
	}

	/**
	 * Debug dump of the active states: each state's toString gets its newJ inserted before the
	 * closing brackets, followed first by its dependents and then by its in count and in-edges.
	 */
	public String printActiveStateGraph() {

		String str = "\nDependencies:";

		LinkedList<State> activeStates = new LinkedList<>();

		for(int k : byAfterDot.keySet()) {
			for(String key : byAfterDot.get(k).keySet()) {
				for(State st : byAfterDot.get(k).get(key)) {
					activeStates.add(st);
				}
			}
		}

		for(State s : activeStates) {
			str += "\n\t" + s.toString().replace("])", " ," + s.getNewJ() + "])") + " ---> ";
			
			if(s.dependents != null) {
				
				str += "\n\t\t";
				
				for(State dep : s.dependents) {
					str += dep.toString().replace("])", " ," + dep.getNewJ() + "])") + " ";
				}
			}
		}

		str += "\nIn-edges:";

		for(State s : activeStates) {
			
			str += "\n\t" + s.toString().replace("])", " ," + s.getNewJ() + "])") + " <--- in count: " + s.in;
			
			if(s.inEdges != null) {
				
				str += "\n\t\t";

				for(State dep : s.inEdges) {
					
					str += dep.toString().replace("])", " ," + dep.getNewJ() + "])") + " ";
				}
			}
		}

		str += "\n";

		return str;
	}

	public Collection<State> take(Token input) {
		return take(input.getToken());
	}

	public Collection<State> take(String input) {

		// A topK left by the previous call is replaced by an empty list, so rankings drained
		// earlier are not returned again.
		if (topK != null) {
			topK = new LinkedList<>();
		}

		// Interned so equal tokens share one String instance.
		input = input.intern();

		List<GrammarToken> interpretations = grammar.getInterpretations(sfgParser, new Token(input, counter++, 0));

		// Noise interpretations are left out of the set given to streamedFiltering.
		if (grammar.filtering) {

			HashSet<GrammarToken> uniqueTokens = new HashSet<>();

			for (GrammarToken t : interpretations) {
				if (!(t.isLiteral && t.literal.contains(Grammar.Noise))) {
					uniqueTokens.add(t);
				}
			}

			grammar.streamedFiltering(uniqueTokens);
		}

		modifyNoiseMaps(interpretations);

		// Advance to the slot of the new token; end follows only when the new position lies beyond
		// it. On the first call all three indices are 0, the new token lands at absolute 1, and
		// end moves to slot 1.
		lastToken = increment(lastToken);
		if (indexToAbsolute(lastToken) > indexToAbsolute(end)) {
			end = increment(end);
		}
		firstRead = false;

		// start == end means the window is full, so the oldest slot is recycled; otherwise the
		// window grows.
		if (start == end) {
			overwriteBuffer();
		} else {
			size++;
		}

		if (charts[lastToken] == null) {
			charts[lastToken] = new Chart(0, this);
		}
		
		// At a noise position no root state is seeded and dormantScans is left in place, so held
		// states wait out the noise and are re-attached at the next non-noise token.
		if (!getNoisySpansReverseMap().containsKey(indexToAbsolute(lastToken))) {
			
			String[] startSymbols = { Grammar.ATSymbol, Grammar.SententialSymbol };
			RHS startRHS = new RHS(startSymbols);
			// This local named start hides the window field start inside this block; it is a
			// zero-width root state whose RHS is Grammar.ATSymbol followed by the sentential
			// symbol.
			State start = new State(Grammar.RootSymbol, startRHS, indexToAbsolute(lastToken), indexToAbsolute(lastToken), Integer.MAX_VALUE, this);
			
			charts[lastToken].addState(start);
			if (dormantScans != null) {

				for(State s : dormantScans.chart) {

					if(s.getDotIndex() == 0) {
						s.setI(indexToAbsolute(lastToken));
						s.setJ(indexToAbsolute(lastToken));
					}

					// The state leaves its old byAfterDot bucket, with emptied maps pruned, and it
					// is taken out of its dependents' inEdges before newJ changes and put back
					// afterwards, keeping in equal to the inEdges size.
					if(s.getNewJ() != indexToAbsolute(lastToken)) {

						Set<State> set;

						set = byAfterDot.get(s.getNewJ()).get(s.getAfterDot());

						set.remove(s);

						if(set.size() == 0) {

							byAfterDot.get(s.getNewJ()).remove(s.getAfterDot());

							if(byAfterDot.get(s.getNewJ()).size() == 0) {
								byAfterDot.remove(s.getNewJ());
							}

						}

						if(s.dependents != null) {		
							for(State dep : s.dependents) {
								dep.inEdges.remove(s);
							}
						}

						s.setNewJ(indexToAbsolute(lastToken));

						if(s.dependents != null) {
							for(State dep : s.dependents) {

								dep.inEdges.add(s);

								if(Log.isWarnEnabled() && dep.in != dep.inEdges.size()) {
									Log.warn("Invalid State:  dep.in = {}, dep.inEdges.size() = {}", dep.in, dep.inEdges.size());
								}

								assert(dep.in == dep.inEdges.size());

							}
						}
					}
				} 

				// Held states join the new chart, and a fresh holding chart starts for this
				// position.
				charts[lastToken].addAll(dormantScans);
				dormantScans = null;
			}
			dormantScans = new Chart(lastToken, this);
		}

		tokens[lastToken] = interpretations;

		// A graph inconsistency is only logged unless assertions are enabled.
		try {
			assertActiveStatesValid();
		} catch (InvalidActiveStateException e) {
			Log.warn("{}", e.getMessage());
			assert(false);
		}

		int i = lastToken;

		deadStates = new LinkedList<State>();
		
		while (true) {

			State st = charts[i].getNext();

			if (st == null) {
				break;
			}

			String next_term = st.getAfterDot();

			// Completed states are placed in the chart at end, so one appearing here is treated as
			// an error.
			if (st.isDotLast()) {
				throw new RuntimeException("Invalid CFG state");
			}

			if (grammar.isTerminal(next_term)) {
				
				if(getNoisySpansReverseMap().containsKey(indexToAbsolute(lastToken))) {
					
					if(st.getDotIndex() == 0) {

						st.setI(st.getI() + 1);
						st.setJ(1 + st.getJ());
					}

					st.setNewJ(1 + st.getNewJ());
					dormantScans.addState(st);
					continue;
				}

				// numSkipped is how far newJ has moved past J through holding. With skipWidth 2, a
				// count of 0 or 1 keeps a held copy and scans, 2 scans without a copy, and 3 is
				// pruned. A previous symbol marked adjacent allows no skip, so any nonzero count
				// prunes.
				int numSkipped = st.getNewJ() - st.getJ();
				boolean bad = false;
				if (st.getDotIndex() > 0) {
					if (numSkipped < skipWidth && !st.getRHS().isAdj(st.getDotIndex() - 1)) { // If this scan state needs a skip
						// then add to dormantScans instead.
						dormantScans.addState(st.copy());
					}
					else if (numSkipped > skipWidth || (numSkipped != 0 && st.getRHS().isAdj(st.getDotIndex() - 1))) { // If there have been too many skips and backed up, prune.
						deadStates.add(st);
						bad = true;
					}
				}
				if (!bad)
					scanner(st);
			} 
			else {
				
				// Same holding and pruning rules as for terminals, with predictor instead of
				// scanner.
				if(getNoisySpansReverseMap().containsKey(indexToAbsolute(lastToken))) {
					
					if(st.getDotIndex() == 0) {

						st.setI(st.getI() + 1);
						st.setJ(1 + st.getJ());
					}

					st.setNewJ(1 + st.getNewJ());
					dormantScans.addState(st);
					continue;
				}
				
				int numSkipped = st.getNewJ() - st.getJ();
				boolean bad = false;
				if (st.getDotIndex() > 0) {
					if (numSkipped < skipWidth && !st.getRHS().isAdj(st.getDotIndex() - 1)) { // If this state needs a skip
						// then add to dormantScans instead.
						dormantScans.addState(st.copy());
					}
					else if (numSkipped > skipWidth || (numSkipped != 0 && st.getRHS().isAdj(st.getDotIndex() - 1))) { // If there have been too many skips and backed up, prune.
						deadStates.add(st);
						bad = true;
					}
				}
				if (!bad) {
					predictor(st);
				}
			}
		}
		
		// handle intermediate trees....
		
		i = end;
		
		// Scanner moves end past lastToken when a token matched, and only then is the chart at end
		// completed; its incomplete states are held for the next token and removed from that
		// chart.
		if(indexToAbsolute(end) > indexToAbsolute(lastToken)) {
			
			while (true) {

				State st = charts[i].getNext();
				
				if (st == null) {
					break;
				}

				if (st.isDotLast()) {
					completer(st);
				} else {
					dormantScans.addState(st);
				}
			}

			charts[i].removeAll(dormantScans);
			
			removeDeadStates();
			
			// No result is reported when the newest matched position ends a noise span.
			return getNoisySpansReverseMap().containsKey(indexToAbsolute(end)) ? null : returnResults();
		}

		removeDeadStates();

		// Nothing matched this token, so null is returned.
		return null;
	}

	/**
	 * With a utility, every ranked state is polled and pushed onto topK, so the last one polled
	 * ends up first. Without one, the root states completed at end are returned, or null if there
	 * are none.
	 */
	private Collection<State> returnResults() {
		if (utility != null) {
			while (rankedStates.size() != 0) {
				if (topK == null) {
					topK = new LinkedList<State>();
				}
				topK.push(rankedStates.poll());
			}
		}
		
		return topK != null ? topK : completedStates.get(end);
	}

	/**
	 * Matches the terminal after the dot against the interpretations stored in the slot of its
	 * newJ. On success a completed state for the terminal spans j to j + 1 and goes into the chart
	 * at end; on failure s is queued as dead.
	 */
	private void scanner(State s) {
		String lhs = s.getAfterDot();
		int j = s.getNewJ();
		int index = absoluteToIndex(j);
		if (grammar.matches(lhs, tokens[index])) {

			RHS r = new RHS(new String[] { lhs, Grammar.ATSymbol });
			State ns = new State(lhs, r, j, j+1, grammar.topologicalSort.containsKey(lhs) ? grammar.topologicalSort.get(lhs) : 0, this);

			// skipped counts positions between J and newJ. The noise cache for [J, j] stores
			// skipped minus non-noise tokens: J 3, j 7 and span 5->6 give 4 - 2 = 2 noise
			// positions.
			ns.setSkipped(j - s.getJ());
			
			if(getNoiseSkippedFromRange() == null) {
				setNoiseSkippedFromRange(new Object2IntOpenHashMap<List<Integer>>());
			}
			
			List<Integer> l = IntArrayList.wrap(new int[]{s.getJ(), j});
			
			if(!getNoiseSkippedFromRange().containsKey(l)){
				
				int tokensInInterval = tokensInInterval(s.getJ(), j);
				getNoiseSkippedFromRange().put(IntArrayList.wrap(new int[]{s.getJ(), j}), ns.getSkipped() - tokensInInterval);
			}
			
			ns.tokensExplained = 1;

			// Matching at end advances end, recycling the oldest slot when it meets start.
			if (index == end) {
				end = increment(end);
				if (end == start) {
					overwriteBuffer();
				} else {
					size++;
				}
			}

			if (charts[end] == null) {
				charts[end] = new Chart(0, this);
			}

			charts[end].addState(ns);

		}

		else {
			deadStates.add(s);
		}
	}

	private int increment(int in) {
		return (in + 1) % bandwidth;
	}

	/**
	 * For each alternative of the non-terminal after the dot, adds a dotted state at position j
	 * and links s to it as a dependent. s counts one more in-edge unless the new state equals s or
	 * is already among its in-edges. Non-terminals missing from grammar.rules get no predictions.
	 */
	private void predictor(State s) {
		String lhs = s.getAfterDot();
		ArrayList<RHS> rhs = grammar.getRHS(lhs);
		int j = s.getNewJ();
		if (grammar.rules.containsKey(lhs)) {
			for (int i = 0; i < rhs.size(); i++) {

				List<int[]> indices = getPredictedIndices(j, s, lhs);
				
				for (int[] vals : indices) {

					int index = absoluteToIndex(vals[0]);
					int noiseSkipped = vals[1];

					State ns = new State(lhs, rhs.get(i).addDot(), vals[0], vals[0], grammar.topologicalSort.containsKey(lhs) ? grammar.topologicalSort.get(lhs) : 0, this);

					if(!s.equals(ns) && !(s.inEdges != null && s.inEdges.contains(ns))) {
						s.in++;

					}

					// index comes from j, so this is normally 0.
					ns.setSkipped(indexToAbsolute(index) - j);
					ns.addDependent(s);
					
					if(s.inEdges != null) {
						
						if(Log.isWarnEnabled() && s.in != s.inEdges.size()) {
							Log.warn("Invalid State:  s.in = {}, s.inEdges.size() = {}", s.in, s.inEdges.size());
						}
						
						assert(s.in == s.inEdges.size());
					} else {
						
						if(Log.isWarnEnabled() && s.in != 0 && s.inEdges == null) {
							Log.warn("Invalid State:  s.in = {}, s.inEdges.size() = {}", s.in, s.inEdges);
						}
						
						assert(s.in == 0 || s.inEdges != null);
					}
					
					if(getNoiseSkippedFromRange() == null) {
						setNoiseSkippedFromRange(new Object2IntOpenHashMap<List<Integer>>());
					}
					
					List<Integer> l = IntArrayList.wrap(new int[]{j, vals[0]});
					
					if(getNoiseSkippedFromRange().containsKey(l)){
						getNoiseSkippedFromRange().put(IntArrayList.wrap(new int[]{j, vals[0]}), noiseSkipped);
					}

					if (charts[index] == null) {
						charts[index] = new Chart(0, this);
					}

					charts[index].addState(ns);
				}

			}
		}
	}
	
	private List<Integer> getValidIndices(State s) {

		int start = s.getI();

		List<Integer> indices = new ArrayList<>();
		
		if(start >= 0) {
			indices.add(start);
		}

		int curr = start;
		for (int i = 1; i <= skipWidth && i <= indexToAbsolute(end); i++) {
			curr--;
			if(getNoisySpansReverseMap().containsKey(curr)) {
				curr = getNoisySpansReverseMap().get(curr);
			}
			if(curr < 0) break;
			indices.add(curr);
		}
		return indices;
	}

	/**
	 * Always returns one pair: position j with 0 noise skipped; s and lhs are not read.
	 */
	private List<int[]> getPredictedIndices(int j, State s, String lhs) {

		List<int[]> indices = new LinkedList<>();

		int curr = j;
		int noiseSkipped = 0;
		
		indices.add(new int[]{curr, noiseSkipped});

		return indices;
	}

	private void completer(State s) {
		String lhs = s.getLHS();

		if (lhs.equals(Grammar.RootSymbol)) {
			if (utility == null) {
				HashSet<State> complete = new HashSet<>();
				int index = absoluteToIndex(s.getJ());
				if (completedStates.containsKey(index)) {
					complete = completedStates.get(index);
				}
				complete.add(s);
				completedStates.put(index, complete);
			} else if (rankedStates.size() < kBest) {
				rankedStates.add(s);
			} else {
				State kthWorst = rankedStates.peek();
				if (kthWorst.compareTo(s, utility) < 0) {
					rankedStates.poll();
					rankedStates.add(s);
				}
			}
		}

		if(!grammar.isTerminal(s.getLHS())) {

			if(s.dependents != null) {

				for(State dep : s.dependents) {

					// A dependent whose dot sits before its final symbol stops counting s as an
					// in-edge and is queued as dead when none remain.
					if(dep.getDotIndex() == dep.getRHS().size() - 2) {
						dep.in--;
						dep.inEdges.remove(s);

						if(Log.isWarnEnabled() && dep.in != dep.inEdges.size()) {
							Log.warn("Invalid State:  dep.in = {}, dep.inEdges.size() = {}", dep.in, dep.inEdges.size());
						}

						assert(dep.in == dep.inEdges.size());

						if(dep.in == 0) {
							deadStates.add(dep);
						}
					}
				}
			}
		}

		Set<State> completed = getCompleted(s, lhs);

		for (State st : completed) {
			State ns = new State(st.getLHS(), st.getRHS().moveDot(), st.getI(), s.getJ(), 
					grammar.topologicalSort.containsKey(st.getLHS()) ? grammar.topologicalSort.get(st.getLHS()) : 0, this);

			ns.setSkipped(st.getSkipped());

			if(grammar.isTerminal(s.getLHS())) {
				
				// st advances only if s starts where st ended, or if st's previous symbol is not
				// marked adjacent and so allows a gap.
				if(st.getJ() == s.getI() || (st.getDotIndex() > 0 && !st.getRHS().isAdj(st.getDotIndex() - 1))) {

					// A terminal completion replaces st: st is queued as dead and its dependents
					// move to ns, with dep.in lowered first when ns is already among its in-edges
					// so the count is not doubled.
					deadStates.add(st);

					if(st.dependents != null) {
						for(State dep : st.dependents) {

							if(dep.inEdges.contains(ns)) {
								dep.in--;
							}

							ns.addDependent(dep);

							dep.inEdges.remove(st);

							if(Log.isWarnEnabled() && dep.in != dep.inEdges.size()) {
								Log.warn("Invalid State:  dep.in = {}, dep.inEdges.size() = {}", dep.in, dep.inEdges.size());
							}   

						}
					}
					st.dependents = null;

					ns.tokensExplained = s.tokensExplained + st.tokensExplained;


					// Counters for the gap from st's J to s's I: with J 3, I 7 and noise span
					// 5->6, the cached noise count is 2, so tokensSkipped grows by 7 - 3 - 2 = 2.
					// The cache entry is normally made by scanner for the same range.
					int j = st.getJ();
					List<Integer> l = IntArrayList.wrap(new int[]{j, s.getI()});
					
					int tokensInInterval = tokensInInterval(j, s.getI());
					
					if(!getNoiseSkippedFromRange().containsKey(l)){
						tokensInInterval = tokensInInterval(j, s.getI());
						getNoiseSkippedFromRange().put(l, ns.getSkipped() - tokensInInterval); // Skipping forward from the last token to the one with the dot
					}
					
					int noiseSkipped = getNoiseSkippedFromRange().get(l);


					ns.noiseSkipped = st.noiseSkipped + noiseSkipped; // tokens skipped forward while in the middle of a command, after the last actual token

					int tokensSkipped = s.getI() - j - noiseSkipped; // number of tokens skipped in the middle of a command sequence
					ns.tokensSkipped = st.tokensSkipped + tokensSkipped; 

					ns.constituentCount += st.constituentCount;
					
					if(ns.isDotLast()) ns.constituentCount += 1;

					// Each way of building ns is recorded under the pair (s, st) together with its
					// feature vector.
					ns.completions.put(Util.s(new State[]{s, st}), new double[]{ns.tokensExplained, ns.constituentCount, ns.tokensSkipped, ns.noiseSkipped, ns.subsequencesSkipped, ns.logProb});
					if (st.getDotIndex() > 0) {
						ns.addPredecessor(st.getJ(), st);
					}
				} else {
					continue;
				}
			} else {
				
				if(st.getJ() == s.getI() || (st.getDotIndex() > 0 && !st.getRHS().isAdj(st.getDotIndex() - 1))) { // Constituent or isLast (only predecessor is the completer)

					if (st.getDotIndex() > 0) {


						ns.tokensExplained = st.tokensExplained;

						int j = st.getJ();
						List<Integer> l = IntArrayList.wrap(new int[]{j, s.getI()});

						ns.setSkipped(s.getI() - j);

						int tokensInInterval = tokensInInterval(j, s.getI());

						if(!getNoiseSkippedFromRange().containsKey(l)){
							getNoiseSkippedFromRange().put(l, ns.getSkipped() - tokensInInterval);
						}

						int noiseSkipped = getNoiseSkippedFromRange().get(l);


						ns.noiseSkipped = st.noiseSkipped + noiseSkipped; // tokens skipped forward while in the middle of a command, after the last actual token

						int tokensSkipped = s.getI() - st.getJ() - noiseSkipped; // number of tokens skipped in the middle of a command sequence
						ns.tokensSkipped = st.tokensSkipped + tokensSkipped; 
						ns.constituentCount = st.constituentCount; // We don't increment the constituent count here, only when the dot is at the last index of the RHS
						ns.addPredecessor(s.getI(), st);
					}

					// If st has symbols left after this one, s is dropped from its inEdges. Its
					// dependents then gain ns as an extra in-edge while st still has others, or
					// swap st for ns once st has none left.
					if (!(st.getDotIndex() == st.getRHS().size() - 2)) {
						if(st.inEdges != null) {
							st.in = st.inEdges.remove(s) ? st.in - 1 : st.in;

							if(Log.isWarnEnabled() && st.in != st.inEdges.size()) {
								Log.warn("Invalid State:  st.in = {}, st.inEdges.size() = {}", st.in, st.inEdges.size());
							}
						}
						
						if(st.dependents != null) {

							for(State dep : st.dependents) {

								if(Log.isWarnEnabled() && dep.in != dep.inEdges.size()) {
									Log.warn("Invalid State:  dep.in = {}, dep.inEdges.size() = {}", dep.in, dep.inEdges.size());
								}

								if(st.in > 0 && !dep.equals(ns) && !(dep.inEdges != null && dep.inEdges.contains(ns))) {
									dep.in++;
								} else if(dep.inEdges != null && st.in == 0) {
									dep.inEdges.remove(st);

									if(dep.inEdges.contains(ns)) {
										dep.in--;
									}
								}

								ns.addDependent(dep);

								if(Log.isWarnEnabled() && dep.in != dep.inEdges.size()) {
									Log.warn("Invalid State:  dep.in = {}, dep.inEdges.size() = {}", dep.in, dep.inEdges.size());
								}

							}
						}
						
						// An st with no in-edges left is queued as dead and loses its dependents.
						if(st.in == 0) {
							deadStates.add(st);
							st.dependents = null;
						}
					}

					ns.addReduction(s.getI(), s);

					// s's own counters are added on top of those carried from st.
					ns.tokensExplained += s.tokensExplained;
					ns.tokensSkipped += s.tokensSkipped;
					ns.noiseSkipped += s.noiseSkipped;
					ns.constituentCount += s.constituentCount;
					
					if(ns.isDotLast()) ns.constituentCount += 1;
					

					ns.completions.put(Util.s(new State[]{s, st}), new double[]{ns.tokensExplained, ns.constituentCount, ns.tokensSkipped, ns.noiseSkipped, ns.subsequencesSkipped, ns.logProb});

				} else {
					continue;
				}
			}
			// ns goes into the chart of the slot for s's J.
			if (charts[absoluteToIndex(s.getJ())] == null) {
				charts[absoluteToIndex(s.getJ())] = new Chart(0, this);
			}
			charts[absoluteToIndex(s.getJ())].addState(ns);
		}
	}

	private Set<State> getCompleted(State s, String lhs) {
		if (skipWidth == 0) {
			// No skipping, so any completed constituents must've ended at the current I
			return getByAfterDot(s.getI() - s.getSkipped(), lhs);
		} else {
			Set<State> states = new HashSet<State>();
			// Pull in constituents with different I's if # possible skips >= difference between the I's
			Set<State> complete = getByAfterDot(s.getI(), lhs);
			
			for (State comp : complete) {
				if (s.getI() - comp.getJ() <= skipWidth) {
					states.add(comp);
				}
			}
			
			return states;
		}
	}

	/**
	 * Returns a new empty set when nothing waits on lhs at i, so callers can iterate without null
	 * checks.
	 */
	private Set<State> getByAfterDot(int i, String lhs) {

		if (byAfterDot.containsKey(i) && byAfterDot.get(i).containsKey(lhs)) {
			return byAfterDot.get(i).get(lhs);
		}
		return new HashSet<State>();

	}


	@Override
	public Function<double[], Double> getUtility() {
		return utility;
	}

	@Override
	boolean getPartialSolutions() {
		return false;
	}

	@Override
	public HashSet<State> getCompletedStates() {
		// Slot end is used as the key, so this is null when nothing completed there.
		return completedStates.get(end);
	}

	@Override
	public int getLastIndex() {
		return end;
	}

	@Override
	public Chart[] getCharts() {
		return charts;
	}

	@Override
	public boolean isSubst() {
		return subst;
	}
	
	@Override
	public Grammar getGrammar() {
		return grammar;
	}

	@Override
	public State getFinishState() {
		// Takes one element of that set; HashSet iteration order decides which.
		return getCompletedStates().iterator().next();
	}

	/**
	 * Extracts the commands from the parse tree
	 * @return Extracted Tokens and CommandTuples
	 */
	public Util.Pair<List<List<Token>>, List<List<CommandTuple>>> tokenTuplesFromChart() {
		// Each tree's sentence from getString is split on spaces into Tokens numbered from the
		// tree's start minus one, so a tree starting at absolute 1 yields indices 0, 1, 2 and so
		// on. Positions in the tree are then shifted by that start before commands are extracted.
		List<List<CommandTuple>> tuples = new ArrayList<>();
		List<List<Token>> toks = new ArrayList<>();

		Grammar.CFGOptions options = sfgParser.getSFGGrammar().getOptions();

		//extract set of trees that are present in the parse chart
		List<Tree> trees = TreeUtils.treesFromChart(this, options == null ? false : options.getOptimizeRankingForFewResults());

		//extract tokens and commands from each tree
		for (Tree t : trees) {
			int absStart = t.startState.getI();

			t.toString();
			String string = getString(t);
			String[] ss = string.split(" +");

			List<Token> tokens = new ArrayList<Token>();
			for(int i=0; i<ss.length; i++){
				tokens.add(new Token(ss[i], i+absStart-1, 0));
			}
			t.decrementValues(absStart, new HashSet<Tree>());
			tuples.add(Tree.extractCommands(t, grammar.nonterminals, grammar.subst));
			toks.add(tokens);

		}
		return new Util.Pair<>(toks, tuples);
	}

	/**
	 * Extracts the commands from the parse tree
	 * @return Extracted strings and CommandTuples
	 */
	public Util.Pair<List<String>, List<List<CommandTuple>>> tuplesFromChart() {
		List<List<CommandTuple>> tuples = new ArrayList<>();
		List<String> strings = new ArrayList<String>();

		// A missing sfgParser or SFG grammar leaves options null, and the ranking flag becomes
		// false.
		Grammar.CFGOptions options = sfgParser == null ? null : sfgParser.getSFGGrammar() == null ? null : sfgParser.getSFGGrammar().getOptions();

		//extract set of trees that are present in the parse chart
		List<Tree> trees = TreeUtils.treesFromChart(this, options == null ? false : options.getOptimizeRankingForFewResults());

		//extract strings and commands from each tree
		for (Tree t : trees) {
			int absStart = t.startState.getI();
			t.toString();
			String string = getString(t);

			t.decrementValues(absStart, new HashSet<Tree>());
			tuples.add(Tree.extractCommands(t, grammar.nonterminals, grammar.subst));
			strings.add(string);
		}

		return new Util.Pair<>(strings, tuples);
	}

	/**
	 * A leaf contributes its LHS, and between consecutive children one noise placeholder is
	 * inserted per position of gap. Example: a previous child with J 5 ends at 4 and the next
	 * starts at 7, so the gap is 7 - 4 - 1 = 2 and two placeholders follow a space.
	 */
	private String getString (Tree t){
		StringBuilder ret= new StringBuilder();
		if(t.children == null || t.children.size() == 0){
			ret.append(t.startState.getLHS());
			return ret.toString();
		}

		int lastEnd = -1;
		for(Tree sub : t.children){
			int start = sub.startState.getI();
			int end = sub.startState.getJ()-1;

			if(lastEnd != -1){
				int gapSize = start - lastEnd -1;

				ret.append(" ");
				for(int i = 0; i < gapSize; i++){
					ret.append("†noise† ");
				}
			}

			ret.append(getString(sub));
			lastEnd = end;
		}

		return ret.toString();
	}

	/**
	 * Restores the grammar's length-ordered and non-terminal-only rule lists from their backups at
	 * the end of a stream.
	 */
	public void closeStream() {
		grammar.lengthOrdered = grammar.lengthOrderedBackup;
		grammar.nonTerminalOnlyRules = grammar.nonTerminalOnlyRulesBackup;
	}

	/**
	 * Works through deadStates as a queue: each state leaves its byAfterDot bucket, with empty
	 * maps pruned, and each of its dependents loses one in-edge. Dependents left with none are
	 * appended, so removal cascades; the noise bookkeeping is then trimmed to what the remaining
	 * states can reach.
	 */
	private void removeDeadStates() {

		while (!deadStates.isEmpty()) {

			State st = deadStates.removeFirst();

			Set<State> set = byAfterDot.get(st.getNewJ()).get(st.getAfterDot());

			set.remove(st);

			if(set.size() == 0) {

				byAfterDot.get(st.getNewJ()).remove(st.getAfterDot());

				if(byAfterDot.get(st.getNewJ()).size() == 0) {
					byAfterDot.remove(st.getNewJ());
				}
			}

			if(st.dependents == null) continue;

			for(State dep : st.dependents) {

				dep.in--;
				dep.inEdges.remove(st);

				if(Log.isWarnEnabled() && dep.in != dep.inEdges.size()) {
					Log.warn("Invalid State:  dep.in = {}, dep.inEdges.size() = {}", dep.in, dep.inEdges.size());
				}

				if(dep.in == 0) {
					deadStates.add(dep);
				}
			}
		}
		
		clearNoiseDataStructures();
	}
	
	private void clearNoiseDataStructures() {

		// The smallest byAfterDot key bounds the cleanup; when byAfterDot is empty it stays
		// Integer.MAX_VALUE and all ranges and spans are dropped.
		int min = Integer.MAX_VALUE;

		for (int k : byAfterDot.keySet()) {

			if(k < min) {
				min = k;
			}
		}

		smallestRelevantAbsoluteIndex = min;

		Iterator<List<Integer>> iter = getNoiseSkippedFromRange().keySet().iterator();

		while(iter.hasNext()) {
			List<Integer> range = iter.next();
			if(range.get(0) < smallestRelevantAbsoluteIndex || range.get(1) < smallestRelevantAbsoluteIndex) {
				iter.remove();
			}
		}

		// Spans ending below the bound are dropped along with their reverse entry, spans crossing
		// it are clipped to start at the bound, and later spans are kept. Example with bound 6:
		// span 3->4 goes, 5->8 becomes 6->8, and 7->7 stays.
		Int2IntMap noisySpansMod = new Int2IntOpenHashMap();

		for (int k : noisySpans.keySet()) {

			int end = noisySpans.get(k);

			if(k < smallestRelevantAbsoluteIndex) {

				if(end < smallestRelevantAbsoluteIndex) {
					noisySpansReverseMap.remove(end);
				} else {
					noisySpansMod.put(smallestRelevantAbsoluteIndex, end);
					noisySpansReverseMap.put(end, smallestRelevantAbsoluteIndex);
				}
			} else {
				noisySpansMod.put(k, end);
			} 
		}

		noisySpans = noisySpansMod;
	}
	
	/**
	 * Number of states still indexed in byAfterDot.
	 */
	public int countResidualStates() {
		
		int count = 0;

		for (int i : byAfterDot.keySet()) {
			for (String key : byAfterDot.get(i).keySet()) {
				count += byAfterDot.get(i).get(key).size();
			}
		}
		
		return count;
	}

	/**
	 * Total completion records across all states in byAfterDot.
	 */
	public int getCompletionsSize() {
		
		int count = 0;

		for (int i : byAfterDot.keySet()) {
			for (String key : byAfterDot.get(i).keySet()) {
				for (State state : byAfterDot.get(i).get(key)) {
					count += state.completions.size();
				}
			}
		}

		return count;
	}

	public Int2IntMap getNoisySpans() {
		return noisySpans;
	}

	public void setNoisySpans(Int2IntMap noisySpans) {
		this.noisySpans = noisySpans;
	}

	public Int2IntMap getNoisySpansReverseMap() {
		return noisySpansReverseMap;
	}

	public void setNoisySpansReverseMap(Int2IntMap noisySpansReverseMap) {
		this.noisySpansReverseMap = noisySpansReverseMap;
	}

	public Object2IntMap<List<Integer>> getNoiseSkippedFromRange() {
		return noiseSkippedFromRange;
	}

	public void setNoiseSkippedFromRange(Object2IntMap<List<Integer>> noiseSkippedFromRange) {
		this.noiseSkippedFromRange = noiseSkippedFromRange;
	}

}
