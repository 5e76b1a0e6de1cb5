/*
 * Tracks a set of feature names whose size is the product of each feature's count, kept in a queue
 * with the highest-count feature at its head. deleteMax takes that feature out and divides its
 * count from the size. compareTo orders by size in reverse, so a PriorityQueue of these yields the
 * largest traversal first. asHashSet returns the features qualified by namespace.
 */
package com.jalbenix.sfgtoolkit;

import java.math.BigInteger;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.PriorityQueue;

public class Traversal implements Comparable<Traversal> {
	PriorityQueue<String> features;
	BigInteger size = BigInteger.ONE;
	HashMap<String,BigInteger> featureToCount;
	String ns;
	
	
	@Override
	public int compareTo(Traversal other) {
		// Negated so the traversal with the larger size sorts first.
		return -1 * size.compareTo(other.getSize());
	}


	public Traversal(HashSet<String> init, BigInteger maxTrav, HashMap<String,BigInteger> featureCounts, String namespace) {
		features = new PriorityQueue<>(init.size(), new Comparator<String>() {
			public int compare(String n1,String n2) {
				// Reads the featureToCount field, which is set before any feature is added to the
				// queue.
				return -1*featureToCount.get(n1).compareTo(featureToCount.get(n2));
			}
		});
		featureToCount = featureCounts;
		features.addAll(init);
		for( String s: init ) {
			// For counts 3 and 4 the size becomes 12.
			size = size.multiply(featureToCount.get(s));
		}
		ns = namespace;
	}
	
	public Traversal(HashSet<String> init, BigInteger maxTrav, HashMap<String,BigInteger> featureCounts, Traversal orig, String namespace) {
		features = new PriorityQueue<>(init.size(), new Comparator<String>() {
			public int compare(String n1,String n2) {
				return -1*featureToCount.get(n1).compareTo(featureToCount.get(n2));
			}
		});
		ns = namespace;
		featureToCount = featureCounts;
		features.addAll(init);
		for( String s: init ) {
			size = size.multiply(featureToCount.get(s));
		}
		// Merges the original's features and multiplies in its size, e.g. orig size 5 and a new
		// feature of count 2 give 10.
		features.addAll(orig.features);
		size = size.multiply(orig.size);
	}

	public String deleteMax() {
		// Only a feature whose count exceeds one is removed; otherwise null is returned and queue
		// and size stay as they were.
		if ( featureToCount.get(features.peek()).compareTo(BigInteger.ONE) > 0) {
			String feature = features.remove();
			size = size.divide(featureToCount.get(feature));
			return feature;
		}
		return null;
	}

	public void add(String s) {
		features.add(s);
	}
	
	public BigInteger getSize() {
		return size;
	}
	
	public HashSet<String> asHashSet() {
		HashSet<String> ret = new HashSet<>();
		for( String feat: features ) {
			// Each element has the form namespace::feature.
			ret.add(ns + "::" + feat);
		}
		return ret;
	}
	
}
