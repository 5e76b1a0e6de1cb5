package com.jalbenix.sfgtoolkit.dynamicparser;

import com.jalbenix.sfgtoolkit.Util;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parses a whole sentence at once, the batch sibling of StreamedParser. Chart k holds the states
 * waiting at position k (their newJ); a state that may skip a token is carried to the next chart
 * with newJ raised by one, as StreamedParser's dormant states are.
 *
 * The parse runs on a copy of the grammar, since filtering replaces its rules and empties its
 * nonterminal-only rules, and one grammar serves every sentence.
 */
public class EarleyParser extends Parser {

	private Grammar grammar;
	private Chart[] charts;
	private List<GrammarToken>[] tokens;
	private boolean partialSolutions;
	private HashSet<State> completedStates = new HashSet<State>();
	private State finishState;

	/**
	 * One map for every state of this parser, keyed by (completed child, predecessor).
	 */
	private Map<Set<State>, double[]> completions = new Object2ObjectOpenHashMap<Set<State>, double[]>();

	/**
	 * @param partialSolutions accept parses of any span of the input, not only of all of it
	 * @param limitResults the number of trees to keep; 0 or less keeps every tree
	 */
	public EarleyParser(Grammar grammar, boolean partialSolutions, int limitResults) {
		this.grammar = grammar.copy();
		this.partialSolutions = partialSolutions;
		this.kBest = limitResults <= 0 ? Integer.MAX_VALUE : limitResults;
	}

	/**
	 * @param skipWidth how many tokens a rule may skip between two of its symbols that need not be
	 * adjacent; -1 means no limit. Without allowSkipping no token is skipped.
	 * @return true when a parse of the whole input exists or, with partial solutions, of any span
	 */
	public boolean parseSentence(List<GrammarToken>[] tokens, boolean allowSkipping, int skipWidth) {
		this.tokens = tokens;
		int width = !allowSkipping ? 0 : skipWidth == -1 ? Integer.MAX_VALUE : skipWidth;
		int n = tokens.length;

		// With filtering, rules are empty until a pass over the tokens of the sentence fills them.
		if (grammar.filtering) {
			HashSet<GrammarToken> uniqueTokens = new HashSet<>();
			for (List<GrammarToken> interpretations : tokens)
				uniqueTokens.addAll(interpretations);
			grammar.filterOutRules(uniqueTokens, -1);
		}

		charts = new Chart[n + 1];
		for (int k = 0; k <= n; k++)
			charts[k] = new Chart(0, this);

		for (int k = 0; k <= n; k++) {
			// Partial solutions may start anywhere, so the root is seeded at every position.
			if (k == 0 || partialSolutions)
				charts[k].addState(new State(Grammar.RootSymbol, new RHS(Grammar.ATSymbol, Grammar.SententialSymbol), k, k, Integer.MAX_VALUE, this));

			HashSet<String> predicted = new HashSet<>();
			List<State> carried = new LinkedList<>();

			for (State st = charts[k].getNext(); st != null; st = charts[k].getNext()) {

				if (st.isDotLast()) {
					completer(st, k);
					continue;
				}

				// Same skip rules as StreamedParser: below the width, when the symbol before the dot
				// need not be adjacent, the state also waits at the next position. Past the width,
				// or any wait before an adjacent symbol, prunes it.
				if (st.getDotIndex() > 0) {
					int numSkipped = st.getNewJ() - st.getJ();
					boolean adj = st.getRHS().isAdj(st.getDotIndex() - 1);
					if (numSkipped < width && !adj) {
						carried.add(st);
					} else if (numSkipped > width || (numSkipped != 0 && adj)) {
						continue;
					}
				}

				String next = st.getAfterDot();
				if (grammar.isTerminal(next)) {
					scanner(st, k);
				} else if (predicted.add(next)) {
					predictor(next, k);
				}
			}

			// Copied only once chart k is done, so the copies hold every derivation merged into the
			// originals.
			if (k < n)
				for (State st : carried)
					charts[k + 1].addState(st.copy());
		}

		if (utility != null && !rankedStates.isEmpty()) {
			// Best first: the queue gives the lowest utility first.
			topK = new LinkedList<>();
			while (!rankedStates.isEmpty())
				topK.push(rankedStates.poll());
		}

		return partialSolutions ? !completedStates.isEmpty() : finishState != null;
	}

	/**
	 * A terminal after the dot that matches a reading at k gives a one-token state from k to k+1,
	 * completed when chart k+1 is processed.
	 */
	private void scanner(State s, int k) {
		String sym = s.getAfterDot();
		if (k < tokens.length && grammar.matches(sym, tokens[k])) {
			State ns = new State(sym, new RHS(sym, Grammar.ATSymbol), k, k + 1, sort(sym), this);
			ns.tokensExplained = 1;
			charts[k + 1].addState(ns);
		}
	}

	private void predictor(String sym, int k) {
		ArrayList<RHS> rhs = grammar.getRHS(sym);
		if (rhs == null) return;
		for (RHS r : rhs)
			charts[k].addState(new State(sym, r.addDot(), k, k, sort(sym), this));
	}

	/**
	 * Moves the dot of each state waiting for s's symbol where s starts, recording what SPPF reads:
	 * the predecessor, the reduction (for nonterminals) and the vector of the pair in completions.
	 */
	private void completer(State s, int k) {
		String lhs = s.getLHS();

		if (lhs.equals(Grammar.RootSymbol)) {
			if (s.getI() == 0 && s.getJ() == tokens.length) {
				finishState = s;
			} else if (!partialSolutions) {
				return;
			}
			completedStates.add(s);
			if (utility == null) {
				return;
			} else if (rankedStates.size() < kBest) {
				rankedStates.add(s);
			} else if (rankedStates.peek().compareTo(s, utility) < 0) {
				rankedStates.poll();
				rankedStates.add(s);
			}
			return;
		}

		boolean terminal = grammar.isTerminal(lhs);

		for (State st : charts[s.getI()].getByAfterDot(lhs)) {
			if (!(st.getJ() == s.getI() || (st.getDotIndex() > 0 && !st.getRHS().isAdj(st.getDotIndex() - 1)))) {
				continue;
			}

			State ns = new State(st.getLHS(), st.getRHS().moveDot(), st.getI(), s.getJ(), sort(st.getLHS()), this);
			int tokensSkipped = s.getI() - st.getJ();

			ns.tokensExplained = st.tokensExplained + s.tokensExplained;
			ns.tokensSkipped = st.tokensSkipped + tokensSkipped + s.tokensSkipped;
			ns.noiseSkipped = st.noiseSkipped + s.noiseSkipped;
			ns.constituentCount = st.constituentCount + s.constituentCount;
			if (ns.isDotLast()) ns.constituentCount += 1;

			if (terminal) {
				if (st.getDotIndex() > 0) ns.addPredecessor(st.getJ(), st);
			} else {
				if (st.getDotIndex() > 0) ns.addPredecessor(s.getI(), st);
				ns.addReduction(s.getI(), s);
			}

			completions.put(Util.s(new State[] { s, st }), new double[] { ns.tokensExplained, ns.constituentCount, ns.tokensSkipped, ns.noiseSkipped, ns.subsequencesSkipped, ns.logProb });
			charts[k].addState(ns);
		}
	}

	private int sort(String lhs) {
		return grammar.topologicalSort.containsKey(lhs) ? grammar.topologicalSort.get(lhs) : 0;
	}

	public Map<Set<State>, double[]> getCompletions() {
		return completions;
	}

	@Override
	boolean getPartialSolutions() {
		return partialSolutions;
	}

	/**
	 * The completed roots: over the whole input, or with partial solutions over any span.
	 */
	@Override
	public Set<State> getCompletedStates() {
		return completedStates;
	}

	@Override
	public int getLastIndex() {
		return tokens.length;
	}

	@Override
	public Chart[] getCharts() {
		return charts;
	}

	@Override
	public boolean isSubst() {
		return grammar.subst != null;
	}

	/**
	 * The copy the parse ran on.
	 */
	@Override
	public Grammar getGrammar() {
		return grammar;
	}

	/**
	 * The completed root over the whole input, or null when there is none.
	 */
	@Override
	public State getFinishState() {
		return finishState;
	}
}
