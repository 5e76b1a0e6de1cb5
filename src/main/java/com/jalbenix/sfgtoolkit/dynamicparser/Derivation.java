/*
 * Pairs a right and left state and links to the next, forming a chain.
 */
package com.jalbenix.sfgtoolkit.dynamicparser;

public class Derivation {

	State right;
	State left;
	Derivation next;
	
	public Derivation(State rightState, State leftState, Derivation nextDerivation) {
		right = rightState;
		left = leftState;
		next = nextDerivation;
	}
	
}
