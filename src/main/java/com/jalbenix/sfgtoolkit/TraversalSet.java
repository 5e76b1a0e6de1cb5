/*
 * Walks a stratum's feature tree from "network_root" and counts, for each feature, its product
 * over systems of the summed counts of that system's features; a feature with no systems counts
 * one. The bounded constructor then keeps splitting the largest traversal: it removes that
 * traversal's highest-count feature and adds one traversal per way of choosing one feature from
 * each of that feature's systems. Splitting stops once the largest size is at most the bound, or
 * no feature can be split. getTopFeatures lists the counts in descending order.
 */
package com.jalbenix.sfgtoolkit;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.stream.Collectors;

public class TraversalSet {

	PriorityQueue<Traversal> traversalSets;
	HashMap<String, BigInteger> featureToCount;
	BigInteger minTrav;
	BigInteger maxTrav;
	HashMap<String, HashMap<String,Object>> featureToSubtree;
	HashMap<String, HashSet<String>> featureToRole;
	HashMap<String, HashSet<String>> roleToFeature;

	public TraversalSet(int maxTraversals, Stratum stratum) {
		maxTrav = new BigInteger(maxTraversals+"");
		traversalSets = new PriorityQueue<>();
		featureToCount = new HashMap<>();
		HashMap<String,Object> root = (HashMap<String,Object>)stratum.stratum.get("network_root");
		featureToSubtree = new HashMap<>();
		constructCount(root);
		HashSet<String> init = new HashSet<>();
		init.add((String)root.get("name"));
		// The first traversal holds only the root, so its size is the root's count.
		traversalSets.add(new Traversal(init, featureToCount.get(root.get("name")), featureToCount, stratum.getNamespace()));
		minTrav = featureToCount.get(root.get("name"));
		// Runs after constructCount, because splitting reads featureToSubtree and featureToCount.
		makeSets(stratum);
	}
	
	public TraversalSet(Stratum stratum) {
		featureToRole = new HashMap<>();
		roleToFeature = new HashMap<>();
		traversalSets = new PriorityQueue<>();
		featureToCount = new HashMap<>();
		HashMap<String,Object> root = (HashMap<String,Object>)stratum.stratum.get("network_root");
		featureToSubtree = new HashMap<>();
		constructCount(root);
	}
	
	public List<Map.Entry<String, BigInteger>> getTopFeatures() {
		// Negated so larger counts come first.
		Comparator<Map.Entry<String,BigInteger>> valueComparator = (Map.Entry<String, BigInteger> e1, Map.Entry<String, BigInteger> e2) -> { 
	        return -1*e1.getValue().compareTo(e2.getValue()); 
	    };
		return featureToCount.entrySet().stream().sorted(valueComparator).map(e-> {
			return e;
		}).collect(Collectors.toList());
	}

	private void makeSets(Stratum stratum) {
		// minTrav holds the size at the queue head, which is the largest, so the loop ends once
		// every traversal is within maxTrav.
		while( minTrav.compareTo(maxTrav) > 0 && !traversalSets.isEmpty()) {
			Traversal traversalToDecompose = traversalSets.remove();
			// Null means the largest feature has count one and cannot be split.
			String feat = traversalToDecompose.deleteMax();
			if ( feat == null ) {
				break;
			}
			ArrayList<HashMap<String, Object>> systems = (ArrayList<HashMap<String, Object>>) featureToSubtree.get(feat).get("systems");
			ArrayList<HashSet<String>> chooseOne = new ArrayList<>();
			if (systems.isEmpty()) {
				break;
			}
			// Seeds the combinations with the first system's features, one set each.
			ArrayList<HashMap<String, Object>> feats = (ArrayList<HashMap<String, Object>>) systems.get(0).get("features");
			for( HashMap<String, Object> newFeat: feats ) {
				HashSet<String> choice = new HashSet<>();
				choice.add((String)newFeat.get("name"));
				chooseOne.add(choice);
			}
			// Builds the cartesian product; systems {a,b} and {c,d,e} give six sets such as {a,c}.
			for( int i = 1; i < systems.size(); i++ ) {
				HashMap<String, Object> sys = systems.get(i);
				ArrayList<HashSet<String>> chooseCopy = new ArrayList<>();

				ArrayList<HashMap<String, Object>> sysFeats = (ArrayList<HashMap<String, Object>>) sys.get("features");
				for( HashMap<String, Object> newFeat: sysFeats) {
					for( HashSet<String> trav: chooseOne ) {
						String featName = (String)newFeat.get("name");
						// Cloned so that each combination owns a separate set.
						HashSet<String> travCopy =  (HashSet<String>) trav.clone();
						travCopy.add(featName);
						chooseCopy.add(travCopy);
					}
				}
				chooseOne = chooseCopy;
			}
			for( HashSet<String> trav: chooseOne ) {
				// The sizes of the new traversals add up to the decomposed one's size before its
				// feature was removed, because that feature's count is this same product of sums.
				Traversal t = new Traversal(trav, maxTrav, featureToCount, traversalToDecompose, stratum.getNamespace());
				traversalSets.add(t);
			}
			minTrav = traversalSets.peek().getSize();
		}
	}

	private BigInteger constructCount(HashMap<String, Object> feature) {
		// Memoised, so a subtree that is reached more than once is counted only once.
		if (featureToCount.containsKey(feature.get("name"))) {
			return featureToCount.get(feature.get("name"));
		}
		String name = (String)feature.get("name");
		ArrayList<HashMap<String,Object>> systems = (ArrayList<HashMap<String, Object>>) feature.get("systems");
		BigInteger ret = BigInteger.ONE;
		// Recorded so that makeSets can find a feature's systems by name.
		featureToSubtree.put(name, feature);
		HashMap<String, ArrayList<Object>> rules = (HashMap<String, ArrayList<Object>>) feature.get("rules");
		addRoles(name, rules);
		for(HashMap<String,Object> sys: systems) {
			ret = ret.multiply(countPerSystem(sys));
		}
		featureToCount.put(name, ret);
		return ret;
	}
	
	private void addRoles(String name, HashMap<String, ArrayList<Object>> rules) {
		for( String k: rules.keySet() ) {
			Object o = rules.get(k);
			if ( o instanceof ArrayList ) {
				
			}
		}
	}

	private BigInteger countPerSystem(HashMap<String, Object> sys) {
		ArrayList<HashMap<String, Object>> fs = (ArrayList<HashMap<String, Object>>) sys.get("features");
		BigInteger ret = BigInteger.ZERO;
		for ( HashMap<String, Object> feature: fs ) {
			// Alternatives within one system add; an empty feature list gives zero.
			ret = ret.add(constructCount(feature));
		}
		return ret;
	}

}
