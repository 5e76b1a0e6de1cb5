/*
 * Signals a state whose in-edges did not match an expected count; the message gives that count,
 * the state's recorded in-edges and those actually found.
 */
package com.jalbenix.sfgtoolkit.dynamicparser;

import java.util.LinkedList;
import java.util.List;

public class InvalidActiveStateException extends Exception {
	private static final long serialVersionUID = 1L;
	State s;
	List<State> foundEdges;
	public InvalidActiveStateException(State s,int in,LinkedList<State> inEdgeActual) {
		super("State " + s.toString() + " expected " + in + " in-edges\n with the following edges " + s.inEdges.toString() + "\n only the following in-edges found " + inEdgeActual.toString());
		foundEdges = inEdgeActual;
		this.s = s;
	}

}
