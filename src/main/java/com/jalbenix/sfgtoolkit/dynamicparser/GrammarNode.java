package com.jalbenix.sfgtoolkit.dynamicparser;

/**
 * A node of GrammarTree: the rules that reached it, and the subtrees of rules without (left) and
 * with (right) the symbol of the next level. A leaf has no children.
 */
public class GrammarNode {
	LengthOrderedSet set = new LengthOrderedSet();
	GrammarNode left, right;

	/**
	 * The node's rules, then each child in parentheses, prefixed by L or R.
	 */
	public String toString() {
		return "[" + set + "]" + (left == null ? "" : " L(" + left + ")") + (right == null ? "" : " R(" + right + ")");
	}
}
