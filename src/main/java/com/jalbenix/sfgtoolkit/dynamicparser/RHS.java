package com.jalbenix.sfgtoolkit.dynamicparser;

import java.util.Arrays;

/**
 * The right hand side of a rule, and with a dot (Grammar.ATSymbol) among its terms also an Earley
 * item. The dot counts as a term, so size() and getDotIndex() are array positions, and the dot
 * index equals the number of symbols before it.
 *
 * A "^" between two symbols is not a term: it marks the symbol before it as one that must be
 * immediately followed by the next symbol, which isAdj answers by symbol index (the dot not
 * counted). "a ^ b c" gives the terms [a, b, c] with only a adjacent.
 *
 * Instances are never changed; addDot and moveDot return new objects.
 */
public class RHS {
	private final String[] terms;
	private final int dot;
	private final boolean[] adj;
	private final int hash;

	public RHS(String... terms) {
		String[] t = new String[terms.length];
		boolean[] a = new boolean[terms.length];
		int n = 0, symbols = 0, d = -1;
		for (String s : terms) {
			if (s.equals("^")) {
				// A "^" with no symbol before it is dropped.
				if (symbols > 0) a[symbols - 1] = true;
				continue;
			}
			if (s.equals(Grammar.ATSymbol)) d = n;
			else symbols++;
			t[n++] = s;
		}
		this.terms = Arrays.copyOf(t, n);
		this.dot = d;
		this.adj = Arrays.copyOf(a, symbols);
		this.hash = 31 * (31 * Arrays.hashCode(this.terms) + Arrays.hashCode(adj)) + dot;
	}

	private RHS(String[] terms, int dot, boolean[] adj) {
		this.terms = terms;
		this.dot = dot;
		this.adj = adj;
		this.hash = 31 * (31 * Arrays.hashCode(terms) + Arrays.hashCode(adj)) + dot;
	}

	/**
	 * The terms with the dot at its position; callers may not change the array.
	 */
	public String[] getTerms() {
		return terms;
	}

	public int size() {
		return terms.length;
	}

	/**
	 * -1 when there is no dot.
	 */
	public int getDotIndex() {
		return dot;
	}

	public boolean isDotLast() {
		return dot == terms.length - 1;
	}

	/**
	 * "" when the dot is first.
	 */
	public String getPriorToDot() {
		return dot > 0 ? terms[dot - 1] : "";
	}

	/**
	 * "" when the dot is last.
	 */
	public String getAfterDot() {
		return dot + 1 < terms.length ? terms[dot + 1] : "";
	}

	public boolean containsTerm(String sym) {
		for (String s : terms)
			if (s.equals(sym)) return true;
		return false;
	}

	/**
	 * @param k a symbol index, the dot not counted
	 * @return true when symbol k must be immediately followed by symbol k+1
	 */
	public boolean isAdj(int k) {
		return k >= 0 && k < adj.length && adj[k];
	}

	/**
	 * A new RHS with the dot before the first symbol.
	 */
	public RHS addDot() {
		String[] t = new String[adj.length + 1];
		t[0] = Grammar.ATSymbol;
		int n = 1;
		for (int i = 0; i < terms.length; i++)
			if (i != dot) t[n++] = terms[i];
		return new RHS(t, 0, adj);
	}

	/**
	 * A new RHS with the dot one symbol further right.
	 */
	public RHS moveDot() {
		String[] t = terms.clone();
		t[dot] = t[dot + 1];
		t[dot + 1] = Grammar.ATSymbol;
		return new RHS(t, dot + 1, adj);
	}

	@Override
	public int hashCode() {
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		RHS other = (RHS) obj;
		return hash == other.hash && dot == other.dot && Arrays.equals(terms, other.terms) && Arrays.equals(adj, other.adj);
	}

	/**
	 * The terms separated by spaces, with "^" after each adjacent symbol.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		int symbol = 0;
		for (int i = 0; i < terms.length; i++) {
			if (i > 0) sb.append(' ');
			sb.append(terms[i]);
			if (i != dot && isAdj(symbol++)) sb.append(" ^");
		}
		return sb.toString();
	}
}
