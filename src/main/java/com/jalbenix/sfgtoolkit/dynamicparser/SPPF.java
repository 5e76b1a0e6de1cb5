/*
 * Builds a shared packed parse forest by walking back from a finish state through each state's
 * predecessors and reductions. The recursive builder keeps one canonical node per key in nodes and
 * marks states in processed, so shared or cyclic states are expanded only once. The static entry
 * points then optionally substitute grammar names, shift positions down by one for a
 * StreamedParser and, on the single-result path only, remove cyclic productions.
 */
package com.jalbenix.sfgtoolkit.dynamicparser;

import com.jalbenix.sfgtoolkit.Util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SPPF {

	Parser ep;
	/**
	 * Canonical nodes: each freshly built node is swapped for the stored equal one, so every path
	 * reaching the same symbol or rule, span and newJ shares one node, and the map's size is the
	 * forest's node count.
	 */
	Map<SPPFNode,SPPFNode> nodes;
	Map<State, SPPFNode> statesToNodes = new HashMap<State, SPPFNode>();
	Set<State> processed = new HashSet<State>();

	static int downshift;
    
	public SPPF(Parser parser) {
		ep = parser;
		nodes = new HashMap<SPPFNode,SPPFNode>();
	}

	/**
	 * With partialSolutions there is one forest per candidate: the parser's topK states if set,
	 * otherwise every completed state, each stamped with its finish state's counters. Otherwise
	 * the result is a one-element list holding the full parse.
	 */
	public static List<SPPFNode> buildtree(Parser parser, boolean partialSolutions) {
		if (partialSolutions) {
			LinkedList<SPPFNode> nodes = new LinkedList<SPPFNode>();
			if (parser.topK != null) {
				for (State finish : parser.topK) {
					nodes.add(SPPF.buildtree(finish, parser).setValues(finish));
				}
			} else {
				for (State finish : parser.getCompletedStates()) {
					nodes.add(SPPF.buildtree(finish, parser).setValues(finish));
				}
			}
			return nodes;
		} else {
			return Util.l(buildtree(parser));
		}
	}

	public static SPPFNode buildtree(Parser parser){
		State finish = parser.getFinishState();
		SPPF sppf = new SPPF(parser);
		SPPFNode u0 = new SPPFNode(Grammar.RootSymbol,finish.getI(),finish.getJ(), parser.getUtility()); u0.s = finish;
		sppf.buildtree(u0,finish);
		u0.size = sppf.nodes.size();
		if (parser.isSubst()) u0.substituteNames(parser, new HashSet<SPPFNode>());
		if (parser instanceof StreamedParser) u0.decrementValues(1, new LinkedList<SPPFNode>());
		// Cycle removal runs after names and positions are final; it returns null if the root
		// loses every family.
		return u0.breakCycles(new HashMap<List<SPPFNode>, Integer>(), new HashSet<SPPFNode>());
	}
	
	private static SPPFNode buildtree(State finish, Parser ep) {
		SPPF sppf = new SPPF(ep);
		SPPFNode u0 = new SPPFNode(Grammar.RootSymbol,finish.getI(),finish.getJ(), ep.getUtility()); u0.s = finish;
		if (ep instanceof StreamedParser) { downshift = finish.getI(); }
		sppf.statesToNodes.put(finish, u0);
		sppf.buildtree(u0,finish);
		u0.size = sppf.nodes.size();
		if (ep.isSubst()) u0.substituteNames(ep, new HashSet<SPPFNode>());
		if (ep instanceof StreamedParser) u0.decrementValues(1, new LinkedList<SPPFNode>());
		return u0;
	}
	
	/**
	 * Picks one of four cases by whether the symbol before the dot is a terminal and whether the
	 * dot index is 1 or larger. Dot index 1 gives one-child families; a larger index gives
	 * two-child families that pair an intermediate node w for the rule prefix with a node v for
	 * the last symbol.
	 */
	private void buildtree(SPPFNode u, State p)
	{
		State newState = p;
		// keep the node's existing state if it compares higher under the utility
		if (ep.getUtility() != null && u.s != null && u.s.compareTo(newState, ep.getUtility()) == 1)
			newState = u.s;
		u.s = newState;
		processed.add(p);
		statesToNodes.put(p,u);
		// A terminal before the dot is the last token read, so its leaf spans j-1..j; the
		// synthetic one-token state lets the leaf's family be scored like any other.
		if(ep.getGrammar().isTerminal(p.getRHS().getPriorToDot()) && p.getDotIndex() == 1)
		{
			SPPFNode v = new SPPFNode(p.getPriorToDot(),p.getJ()-1,p.getJ(), ep.getUtility());
			if(nodes.containsKey(v)) {
				v = nodes.get(v);
			}
			else {
				nodes.put(v, v);	
			}
			RHS r = new RHS(new String [] {v.lhs, Grammar.ATSymbol});
			State ns = new State(v.lhs,r,v.getStart(),v.getEnd(),0,null); ns.tokensExplained = 1; v.s = ns;
			if(!u.hasFamily(v)) u.addFamily(v); else u.updateFamily(v);
		}
		else if(!ep.getGrammar().isTerminal(p.getRHS().getPriorToDot()) && p.getDotIndex() == 1)
		{
			SPPFNode v = new SPPFNode(p.getPriorToDot(),p.getI(),p.getJ(), ep.getUtility());
			if(nodes.containsKey(v)) {
				v = nodes.get(v);
			}
			else {
				nodes.put(v, v);	
			}
			for(State q : p.getReductions(p.getI()))
			{
				// v.s is set to q first because updateFamily scores a one-child family by its
				// child's state vectorization.
				v.s = q;
				if(!u.hasFamily(v)) u.addFamily(v); else u.updateFamily(v);
				if(!processed.contains(q))
					buildtree(v,q);	
			}
		}
		else if(ep.getGrammar().isTerminal(p.getRHS().getPriorToDot()) && p.getDotIndex() > 1)
		{
			SPPFNode v = new SPPFNode(p.getPriorToDot(),p.getJ()-1,p.getJ(), ep.getUtility());
			if(nodes.containsKey(v)) {
				v = nodes.get(v);
			}
			else {
				nodes.put(v, v);	
			}
			for(int k : p.getPreds().keySet())
			{
				if(k<=p.getJ()-1)
				{
					for(State pprime : p.getPredecessors(k))
					{
						// w is the same rule one step earlier, spanning the predecessor's i and j;
						// the assert checks that both share an origin.
						SPPFNode w = new SPPFNode(p,pprime.getI(),pprime.getJ(),pprime.getNewJ(), ep.getUtility());
						assert pprime.getI() == p.getI();
						if(nodes.containsKey(w)) {
							w = nodes.get(w);
						} 
						else if (p.getPreds().containsKey(k)) {
							nodes.put(w, w);
						}
						if(!processed.contains(pprime)) {
							buildtree(w, pprime);
						}
						if(!u.hasFamily(w,v)) {
							RHS r = new RHS(new String [] {v.lhs, Grammar.ATSymbol});
							State ns = new State(v.lhs,r,v.getStart(),v.getEnd(),0,null); ns.tokensExplained = 1; v.s = ns;
							u.addFamily(w,v,p.completions);
						} else {
							RHS r = new RHS(new String [] {v.lhs, Grammar.ATSymbol});
							State ns = new State(v.lhs,r,v.getStart(),v.getEnd(),0,null); ns.tokensExplained = 1; v.s = ns;
							u.updateFamily(w,v,p.completions);
						}
					}
				}
				else
				{
					// Predecessor keys above j-1 are taken as impossible; with assertions enabled
					// such a key fails here.
					assert false;
				}	
			}
		}
		else if(!ep.getGrammar().isTerminal(p.getRHS().getPriorToDot()) && p.getDotIndex() > 1)
		{
			// For each origin l of a completed reduction, v covers the nonterminal from l to j and
			// is paired with every predecessor state keyed at l.
			for(Integer l : p.getReductions())
			{
				for(State q : p.getReductions(l))
				{
					SPPFNode v = new SPPFNode(p.getPriorToDot(),l,p.getJ(), ep.getUtility());
					if(nodes.containsKey(v)) {
						v = nodes.get(v);
					}
					else {
						nodes.put(v, v);
					}
					if(!processed.contains(q)) {
						buildtree(v,q);
					}
					for(State pprime : p.getPredecessors(l))
					{
						SPPFNode w = new SPPFNode(p,pprime.getI(),pprime.getJ(),pprime.getNewJ(), ep.getUtility());
						if(nodes.containsKey(w)) {
							w = nodes.get(w);
						}
						else {
							nodes.put(w, w);
						}
						if(!processed.contains(pprime)) {
							buildtree(w,pprime);
						}
						if(!u.hasFamily(w,v)) {
							u.addFamily(w,v,p.completions);
						} else {
							u.updateFamily(w,v,p.completions);
						}
					}
				}
			}
		}
	}
}
