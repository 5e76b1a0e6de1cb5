/*
 * Groups rules into buckets indexed by rule length, with null at lengths that have no rules; size
 * counts every rule put, not buckets.
 */
package com.jalbenix.sfgtoolkit.dynamicparser;

import com.jalbenix.sfgtoolkit.Util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class LengthOrderedSet{
	ArrayList<ArrayList<Rule>> lengthOrdered;
	int size;
	public LengthOrderedSet(){
		lengthOrdered = new ArrayList<>();
	}
	public LengthOrderedSet copy(){
		LengthOrderedSet copy = new LengthOrderedSet();
		// Only the outer list is new; the bucket lists are shared, so a rule added at an existing
		// length through one copy appears in the other.
		copy.lengthOrdered.addAll(lengthOrdered);
		copy.size = size;
		return copy;
	}
	public String toString(){
		String ret = "";
		for(int i:keySet()){
			for(Rule r:lengthOrdered.get(i))
				ret += r.toString() + " ";
		}
		return ret;
	}
	public void put(int i,Rule r){
		if(lengthOrdered.size() <= i){
			ArrayList<Rule> rules = new ArrayList<>();
			rules.add(r);
			Util.set(lengthOrdered,i,rules);
		}else{
			ArrayList<Rule> e = lengthOrdered.get(i);
			if(null == e){
				e = new ArrayList<>();
				e.add(r);
				lengthOrdered.set(i,e);
			}else
				lengthOrdered.get(i).add(r);
		}
		size++;
	}
	public boolean containsKey(int i){
		return lengthOrdered.size() > i && null != lengthOrdered.get(i);
	}
	public ArrayList<Rule> get(int i){
		// Returns null both past the end of the list and for an empty slot inside it.
		return lengthOrdered.size() <= i ? null: lengthOrdered.get(i);
	}
	public Set<Integer> keySet(){
		IntStream.Builder builder = IntStream.builder();
		for(int i = 0;i < lengthOrdered.size();i++)
			if(containsKey(i)) builder.add(i);
		// Filled lengths come back in descending order, so buckets at 1 and 3 give 3 then 1.
		TreeSet<Integer> ts = new TreeSet<>(Comparator.reverseOrder());
		ts.addAll(builder.build().mapToObj(value -> new Integer(value)).collect(Collectors.toSet()));
		return ts;
	}
}
