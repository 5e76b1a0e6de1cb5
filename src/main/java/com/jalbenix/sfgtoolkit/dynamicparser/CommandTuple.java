package com.jalbenix.sfgtoolkit.dynamicparser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class CommandTuple {
	
	public int start, end;
	public String network;
	/**
	 * Matches "<tag/>" or "<tag>body</tag>", where the closing tag repeats the same text. Group 2
	 * is the body, or null for the self-closing form.
	 */
	private static Pattern pattern = Pattern.compile("<(.*?)(?:/>|>(.*?)</\\1>)");

	public CommandTuple(int start, int end, String networkToken) {
		this.start = start;
		this.end = end;
		network = networkToken;
	}
	
	/**
	 * Uses the same three fields as equals, so the two stay consistent.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + end;
		result = prime * result + ((network == null) ? 0 : network.hashCode());
		result = prime * result + start;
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
		CommandTuple other = (CommandTuple) obj;
		if (end != other.end)
			return false;
		if (network == null) {
			if (other.network != null)
				return false;
		} else if (!network.equals(other.network))
			return false;
		if (start != other.start)
			return false;
		return true;
	}

	/**
	 * Extracts the network's namespace as a string
	 * @return namespace
	 */
	public String getNamespace() {
		// Returns the text between the first '<' and the first "::", so "<ns::X/>" gives "ns".
		// Without "::", substring throws.
		int begin = network.indexOf('<');
		int end = network.indexOf("::");
		return network.substring(begin+1, end);
	}
	
	/**
	 * Extracts the required features from this command tuple's network.
	 * That is, features not marked by a "!" negation operator.
	 * @return list of features/morpheme labels
	 */
	public List<String> getRequiredFeatures() {
		Matcher m = pattern.matcher(network);
		List<String> required = new ArrayList<>();
		// The whole network must match; otherwise the list is empty.
		if ( m.matches() ) {
			String s = m.group(2);
			if(null != s) {
				// Splits on commas without trimming. "<ns::X>a,!b</ns::X>" gives [a] here and [b]
				// as rejected. An empty body yields one empty string.
				required.addAll(Arrays.stream(s.split(",")).filter(v -> !v.startsWith("!")).collect(Collectors.toList()));
			}
		}
		return required;
	}
	
	/**
	 * Extracts the rejected features from this command tuple's network.
	 * That is, "negative" features marked by an explicit "!" operator.
	 * @return list of features/morpheme labels
	 */
	public List<String> getRejectedFeatures() {
		Matcher m = pattern.matcher(network);
		List<String> rejected = new ArrayList<>();
		if ( m.matches() ) {
			String s = m.group(2);
			if(null != s) {
				rejected.addAll(Arrays.stream(s.split(",")).filter(v -> v.startsWith("!")).map(v -> v.substring(1)).collect(Collectors.toList()));
			}
		}
		return rejected;
	}
	
	@Override
	public String toString() {
		return "Run network: " + network + " over span [" + start + ", " + end +")";
	}
	
}
