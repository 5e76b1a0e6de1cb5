/*
 * Represents one grammar token in one of three forms: a plain literal, an XML-tagged literal, or a
 * feature pattern of required and rejected integer feature codes. Static factories build each form
 * from strings. matches decides whether this token accepts another. equals and hashCode compare
 * the four content fields but not the kind flags.
 */
package com.jalbenix.sfgtoolkit.dynamicparser;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GrammarToken {
	Set<Integer> features, rejections;
	String literal;	
	boolean isLiteral,isXML;
	String XMLTag;
	
	public GrammarToken(String tag,String lit) {
		isXML = true;
		isLiteral = false;
		// A tag that already holds a bracket is kept as given; a bare name such as NP is wrapped
		// as <NP>.
		if(tag.contains("<")) XMLTag = tag;
		else XMLTag = "<" + tag + ">";
		literal = lit;
	}
	
	public GrammarToken(String lit){
		isLiteral = true;
		literal = lit;
	}
	
	public GrammarToken(Set<Integer> feats, Set<Integer> rejs){
		isLiteral = false;
		features = feats;
		rejections = rejs;
	}
	
	public String toString() {
		// An XML token prints its tag on both sides, so tag <NP> with literal dog gives
		// <NP>dog<NP>.
		return isXML ? XMLTag+literal+XMLTag:isLiteral ? literal : "(" + features + ")(not " + rejections+")";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((features == null) ? 0 : features.hashCode());
		result = prime * result + ((literal == null) ? 0 : literal.hashCode());
		result = prime * result + ((rejections == null) ? 0 : rejections.hashCode());
		result = prime * result + ((XMLTag == null) ? 0 : XMLTag.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GrammarToken other = (GrammarToken) obj;
		if (features == null) {
			if (other.features != null)
				return false;
		} else if (!features.equals(other.features))
			return false;
		if (literal == null) {
			if (other.literal != null)
				return false;
		} else if (!literal.equals(other.literal))
			return false;
		if (rejections == null) {
			if (other.rejections != null)
				return false;
		} else if (!rejections.equals(other.rejections))
			return false;
		if (XMLTag == null) {
			if (other.XMLTag != null)
				return false;
		} else if (!XMLTag.equals(other.XMLTag))
			return false;
		return true;
	}

	public static List<GrammarToken>[] fromArray(String[] s){
		List<GrammarToken>[] ret = new List[s.length];
		for(int i = 0;i < s.length; i++){
			ret[i] = new LinkedList<>();
			ret[i].add(new GrammarToken(s[i]));
		}
		return ret;
	}
	
	public static GrammarToken fromPreterminal(String lhs, Map<String,Integer> featureEncoding){
		try{
			// Tagged segments are stripped before splitting, so "<x>a,!b" yields the names a and
			// !b; a leading ! marks a rejected feature.
			String[] feats = lhs.replaceAll("<.*?>", "").split(",");
			Set<Integer> sels = new HashSet<Integer>();
			Set<Integer> rejs = new HashSet<Integer>();
			for(String s : feats){
				if(s.charAt(0) == '!'){
					// A name absent from the encoding gets featureEncoding.size()+1, so with
					// encoding {a=3} the name b gets code 2.
					int i = featureEncoding.containsKey(s.substring(1)) ? featureEncoding.get(s.substring(1)):featureEncoding.size()+1;
					rejs.add(i);
				}else{
					int i = featureEncoding.containsKey(s) ? featureEncoding.get(s):featureEncoding.size()+1;
					sels.add(i);
				}
			}
			return new GrammarToken(sels, rejs);
		}catch(NullPointerException e){
			return null;
		}
	}
	
	public boolean matches(GrammarToken tok){
		try{
		if(isLiteral && tok.isLiteral && literal.equals(tok.literal))
			return true;
		// Two XML tokens match on their tag alone; their literals are not compared.
		if(isXML && tok.isXML && XMLTag.equals(tok.XMLTag))
			return true;
		if(isLiteral || isXML || tok.isXML || tok.isLiteral)
			return false;
		// For two feature patterns, every required code must be in tok's features and no rejected
		// code may be.
		for(int feature:features){
			if(!tok.features.contains(feature))
				return false;
		}
		for(int rejection:rejections){
			if(tok.features.contains(rejection))
				return false;
		}
		return true;
		}catch(Exception e){
			throw e;
		}
	}
	
	public static GrammarToken fromTag(String token){
		// Matches a nested form such as <<NP>dog</NP>>, giving tag <NP> and literal dog; a string
		// without this shape yields null.
		Pattern p = Pattern.compile("<<(.*?)>(.*?)<.*?>>");
		Matcher m = p.matcher(token);
		if(m.find()){
			return new GrammarToken("<"+m.group(1)+">",m.group(2));
		}else{
			return null;
		}
	}
	
}
