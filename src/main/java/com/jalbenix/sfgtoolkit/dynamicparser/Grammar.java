package com.jalbenix.sfgtoolkit.dynamicparser;

import com.jalbenix.sfgtoolkit.SFGGrammar;
import com.jalbenix.sfgtoolkit.SFGParser;
import com.jalbenix.sfgtoolkit.Stratum;
import com.jalbenix.sfgtoolkit.Token;
import com.jalbenix.sfgtoolkit.Util;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Grammar {
	final static Logger Log = LoggerFactory.getLogger(Grammar.class);
	public static final String ATSymbol = "†@†";
	public static final String Noise = "†[noise]†";
	public static final String EndNoise = "†[/noise]†";
	final static String SententialSymbol = "†Sentence†";
	final static String RootSymbol = "†root†";
	
	Set<GrammarToken> relevantTokens = new HashSet<GrammarToken>();
	
	Set<GrammarToken> seenTokens = new HashSet<>();
	
	UnaryGraph unaryGraph = new UnaryGraph();
	
	/**
	 * Returns a mapping from nonterminal to the corresponding rules.
	 * Evaluate rhs as a sequence of terms to unpack the rhs of the rule
	 */
	Map<String, ArrayList<RHS>> rules;
	
	/**
	 * The backup set of rules. 
	 */
	Map<String, ArrayList<RHS>> backupRules;

	Map<String, Integer> topologicalSort = new Object2IntOpenHashMap<String>();
	
	/**
	 * A map of all rules whose right hand sides are composed entirely of
	 * nonterminal symbols
	 */
	Map<String, ArrayList<RHS>> nonTerminalOnlyRules = new Object2ObjectOpenHashMap<String, ArrayList<RHS>>();
	/**
	 * A backup copy of the nonterminal-only rules
	 */
	Map<String, ArrayList<RHS>> nonTerminalOnlyRulesBackup = new Object2ObjectOpenHashMap<String, ArrayList<RHS>>();
	
	Set<String> terminals = new ObjectOpenHashSet<>();

	Map<String, GrammarToken> vocabMap = new Object2ObjectOpenHashMap<String, GrammarToken>();
	
	Set<String> preterminals = new ObjectOpenHashSet<>();
	
	Set<String> nonterminals = new ObjectOpenHashSet<>();

	Set<String> tags = new ObjectOpenHashSet<>();

	GrammarTree tree;
	
	Map<String, String> subst;
	
	Map<String, Integer> featureEncoding = new Object2IntOpenHashMap<>();
	
	/**
	 * This is a map from the number of  terminals and non-terminals in
	 * the the right hand side of each rule to the rules themselves. Used by the lengthFiltering method.
	 */
	LengthOrderedSet lengthOrdered = new LengthOrderedSet();
	
	LengthOrderedSet lengthOrderedBackup = new LengthOrderedSet();
	
	Set<String> strata;
	
	boolean buildTree = false;
	
	boolean filtering = false;
	
	public Map<String, ArrayList<RHS>> getRules(){return rules;}

	private Grammar() {
		backupRules = new Object2ObjectOpenHashMap<String, ArrayList<RHS>>();
		nonTerminalOnlyRules = new Object2ObjectOpenHashMap<String, ArrayList<RHS>>();
		nonTerminalOnlyRulesBackup = new Object2ObjectOpenHashMap<String, ArrayList<RHS>>();
		rules = new Object2ObjectOpenHashMap<String, ArrayList<RHS>>();
		terminals = new ObjectOpenHashSet<>();
		nonterminals = new ObjectOpenHashSet<>();
		preterminals = new ObjectOpenHashSet<>();
		lengthOrdered = new LengthOrderedSet();
		lengthOrderedBackup = new LengthOrderedSet();
		featureEncoding = new Object2IntOpenHashMap<>();
		vocabMap = new Object2ObjectOpenHashMap<String, GrammarToken>();
		tags = new ObjectOpenHashSet<>();
	}
	
	public Grammar copy() {
		Grammar copy = new Grammar();
		copy.relevantTokens = new HashSet<>(relevantTokens);
		copy.seenTokens = new HashSet<>(seenTokens);
		copy.unaryGraph = null == unaryGraph ? null : unaryGraph.copy();
		copy.topologicalSort = new Object2IntOpenHashMap<>(topologicalSort);
		// The map is new, but its ArrayList values are shared with the original, so adding rules
		// to a list through one grammar changes the other.
		copy.rules = new Object2ObjectOpenHashMap<>(rules);
		copy.backupRules = null == backupRules ? null : new Object2ObjectOpenHashMap<>(backupRules);
		copy.nonTerminalOnlyRules = new Object2ObjectOpenHashMap<>(nonTerminalOnlyRules);
		copy.nonTerminalOnlyRulesBackup = new Object2ObjectOpenHashMap<>(nonTerminalOnlyRulesBackup);
		copy.terminals = new ObjectOpenHashSet<>(terminals);
		copy.vocabMap = new Object2ObjectOpenHashMap<>(vocabMap);
		copy.preterminals = new ObjectOpenHashSet<>(preterminals);
		copy.nonterminals = new ObjectOpenHashSet<>(nonterminals);
		copy.tags = new ObjectOpenHashSet<>(tags);
		copy.tree = null == tree ? null : tree.copy();
		copy.subst = null == subst ? null : new HashMap<>(subst);
		copy.featureEncoding = new Object2IntOpenHashMap<>(featureEncoding);
		copy.lengthOrdered = null == lengthOrdered ? null : lengthOrdered.copy();
		copy.lengthOrderedBackup = null == lengthOrderedBackup ? null : lengthOrderedBackup.copy();
		copy.strata = null == strata ? null : new HashSet<>(strata);
		copy.buildTree = buildTree;
		copy.filtering = filtering;
		return copy;
	}
	
	/**
	 * Create an object to house the rules for a grammar. 
	 * @param tree Indicates whether we are building a tree or not. Building a tree
	 * implies filtering.
	 * 
	 * @param filter indicates whether to build the data structures required for
	 * filtering. If set to false, the program will only have raw production rules,
	 * with no structure for handling filtering.
	 */
	public Grammar(boolean tree, boolean filter) {this();buildTree = tree;filtering = filter; if(tree) filtering = true;}
	
	/**
	 * Specify whether the code should construct filtering structures
	 * @param filter
	 */
	public Grammar(boolean filter) {this();filtering = filter;}
	
	public static class CFGOptions {
		boolean usingSubstitutions = false;
		
		boolean usingTree = false;

		/**
		 * Indicates whether to build the data structures required for
		 * filtering. If tree is false but filtering is true, the built additional
		 * structures will be a set ordered by length.
		 */
		boolean usingFiltering = false;
		
		boolean partialSolutions = false;
		
		boolean allowSkipping = false;
		
		boolean failOnCFGFailure = false;
		
		boolean optimizeRankingForFewResults = false;
		/**
		 * Default utility: a weighted sum of the four ranking parameters.
		 */
		Function<double[], Double> utility = (double[] vals) -> {
			// Example: vals {1, 2, 3, 4} gives 3 + 2 - 6 - 3 = -4.
			return 3.0* vals[0] + 1*vals[1] - 2*vals[2] - .75 * vals[3];
		};
		
		int skipWidth = -1;
		
		String startNetwork;
		
		Path cfgPath; Reader cfg; Reader keys;
		
		int limitResults = 10;
		
		@Override public void finalize() throws Throwable {
			try{if(null != cfg)cfg.close();}catch(Throwable t){}
			try{if(null != keys)keys.close();}catch(Throwable t){}
		}
		
		/**
		 * If a cfg path is already set, the default keys are loaded now. setCFG(Path) does the
		 * same in the other order, so either call order works.
		 */
		public CFGOptions useSubstitutions() {
			this.usingSubstitutions = true;
			if(null != cfgPath)
				try {
					setDefaultKeys();
				} catch (FileNotFoundException e) {
					throw new RuntimeException(e);
				}
			return this;
		}
		
		public boolean getUseSubstitutions() { return this.usingSubstitutions; }
		
		public CFGOptions optimizeRankingForFewResults() {
			this.optimizeRankingForFewResults = true;
			return this;
		}
		
		public boolean getOptimizeRankingForFewResults() { return this.optimizeRankingForFewResults; }
		
		public CFGOptions failOnCFGFailure() {
			this.failOnCFGFailure = true;
			return this;
		}
		
		public boolean getFailOnCFGFailure() { return this.failOnCFGFailure; }
		
		public CFGOptions useTree() {
			usingFiltering = true;
			usingTree = true;
			return this;
		}
		
		public boolean getUseTree() { return this.usingTree; }
		
		public CFGOptions useFiltering() {
			this.usingFiltering = true;
			return this;
		}
		
		public boolean getUseFiltering() { return this.usingFiltering; }
		
		public CFGOptions setLimitResults(final int limit) throws Exception {
			this.limitResults = limit;
			return this;
		}
		
		public int getLimitResults() { return limitResults; }
		
		public CFGOptions setStartNetwork(String startNetwork) {
			this.startNetwork = startNetwork;
			return this;
		}
		
		public String getStartNetwork() { return this.startNetwork; }
		
		public CFGOptions setCFG(Reader cfg) { this.cfg = cfg; return this; }
		
		/**
		 * Sets the context free grammar from a file and, when substitutions are used,
		 * attempts to set default keys from the matching "-keys" file.
		 * Throws a runtime exception if the file cannot be opened.
		 */
		public CFGOptions setCFG(final Path cfg) {
			if(null==cfg)
				throw new IllegalGrammarOptionsException("cfg parameter cannot be null");
			this.cfgPath = cfg;
			try {
				this.cfg = new InputStreamReader(new FileInputStream(cfg.toFile()), StandardCharsets.UTF_8);
				if(this.getUseSubstitutions()) {
					setDefaultKeys();
				}
			} catch (FileNotFoundException e) {
				throw new RuntimeException(e);
			}
            return this;
		}
		
		/**
		 * Does nothing once keys are set, so keys given through setKeys take precedence.
		 */
		void setDefaultKeys() throws FileNotFoundException {
			if(null==keys) {
				String cfgPath = this.cfgPath.toString();
				int idx = cfgPath.lastIndexOf('.');
				// Inserts "-keys" before the last dot of the file name: "grammar.cfg" becomes
				// "grammar-keys.cfg". A name without a dot gets "-keys" at its end.
				if(idx <= cfgPath.lastIndexOf(File.separatorChar)) idx = cfgPath.length();
				String keyPath = cfgPath.substring(0, idx)+"-keys"+cfgPath.substring(idx,cfgPath.length());
				File f = new File(keyPath);
				if(f.exists()) {
					keys = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8);
				} else {
					Log.warn("default key file '"+keyPath+"' does not exist; must call 'setKeys()' to set the keys");
				}
			}
		}
		
		public Reader getCFG() { return this.cfg; }
		
		public CFGOptions setKeys(Reader keys) {
			if(null==keys)
				throw new IllegalGrammarOptionsException("keys parameter may not be null");
			this.keys = keys;
			return this;
		}
		
		public CFGOptions setKeys(final Path keys) {
			if(null==keys)
				throw new IllegalGrammarOptionsException("keys parameter many not be null");
			try {
				this.keys = new InputStreamReader(new FileInputStream(keys.toFile()), StandardCharsets.UTF_8);
			} catch (FileNotFoundException e) {
				throw new RuntimeException(e);
			}
			return this;
		}
		
		public Reader getSubKeys() { return this.keys; }
		
		/**
		 * The start network and cfg are always required; keys are required only when substitutions
		 * are on.
		 */
		public void verify() {
			if(null==getStartNetwork()||getStartNetwork().trim().isEmpty())
					throw new IllegalGrammarOptionsException("startnetwork cannot be null or empty");
			if(usingSubstitutions)
				if(null==keys)
					throw new IllegalGrammarOptionsException("using substitutions, but keys are not set");
			if(null==cfg)
				throw new IllegalGrammarOptionsException("the cfg is not set");
		}
		
		public CFGOptions allowSkipping() {
			this.allowSkipping = true;
			return this;
		}
		
		public boolean getAllowSkipping() {return this.allowSkipping;}
		
		public CFGOptions setSkipWidth(int skipWidth) { this.skipWidth = skipWidth; return this; }
		
		public int getSkipWidth() {return this.skipWidth;}
		
		public CFGOptions returnPartialSolutions() {this.partialSolutions = true; return this;}
		
		public boolean getReturnPartialSolutions() { return this.partialSolutions; }
		
		public Function<double[], Double> getUtilityFunction() { return utility; }
		
	}
	
	public static class IllegalGrammarOptionsException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		
		public IllegalGrammarOptionsException(final String message) {
			super(message);
		}
	}

	
	
	public Map<String, String> subst() {
		return subst;
	}

	public Set<String> getNonterminals() {
		return Util.union(nonterminals, preterminals);
	}

	
	public ArrayList<RHS> getRHS(String lhs) {
		if(rules.containsKey(lhs))
			return rules.get(lhs);
		return null;
	}

	

	public boolean isTerminal(String str) {
		return terminals.contains(str);
	}
	
	public void constructGrammar(final Reader r, final String startSymbol, final List<Stratum> strats) throws IOException {

		if(strats != null) {
			strata = new HashSet<>();
			for(Stratum strt: strats) {
				strata.add("<" + strt.getNamespace() + "::" + strt.getNetworkRoot() + ">");
			}
		}

		tree = new GrammarTree();
		rules = backupRules; // if filtering, will be set null, otherwise will create backup
		// When filtering is off, rules and backupRules are now the same map, so every rule stored
		// in backupRules below is what getRules() returns. When filtering is on, rules stays the
		// empty map from the constructor and backupRules becomes null; the filtering methods later
		// replace rules.
		if(filtering)
			backupRules = null;
		// string representation of all terminal and non terminal symbols
		HashSet<String> vocab = new HashSet<String>();

		try(BufferedReader bf = new BufferedReader(r);){

			String ln;
			String[] line;
	
			try {
				Pattern andOr = Pattern.compile("[|]");
				while (bf.ready()) {
					ln = bf.readLine();
					if(null==ln)break;
					// Every "|" is deleted rather than treated as a separator, so "A -> b | c"
					// yields one right-hand side with the terms b and c.
					ln = andOr.matcher(ln).replaceAll("");
					line = ln.split("->");
	
					String lhs = line[0].trim().intern();
					nonterminals.add(lhs);
					try {
	
						StringTokenizer st = new StringTokenizer(line[1].trim());
		
						String[] rhsArray = new String[st.countTokens()];
	
						for(int i = 0; i < rhsArray.length; ++i) {
							rhsArray[i] = st.nextToken().intern();
						}

						RHS rhs = new RHS(rhsArray);
						
						for(String s: rhs.getTerms())
							vocab.add(s);

 						// Single-term rules become edges of the unary graph, which is used only
 						// for the topological sort.
 						if (rhs.getTerms().length == 1)
							unaryGraph.addEdge(lhs, rhs.getTerms()[0]);

 						if(!filtering) {
 							if(backupRules.containsKey(lhs))
								backupRules.get(lhs).add(rhs);
 							else
								backupRules.put(lhs, Util.l(ArrayList::new,rhs));	
 						} else {
 							// The same Rule object goes into both sets, keyed by the number of
 							// right-hand terms.
 							Rule rule = new Rule(lhs, rhs);
 							lengthOrdered.put(rhs.size(), rule);
						
 							lengthOrderedBackup.put(rhs.size(), rule);
 						}

					} catch (ArrayIndexOutOfBoundsException e) {
						// Catches lines without a production, such as blank lines
					}
				}
			} catch (NullPointerException n) {
				System.err.println(this.getClass().getName() + " at 558");
				System.err.println(Util.getLastElements(n.getStackTrace(), 6)+"\n\tmessage="+n);
			}

			// Adds the rule Sentence -> startSymbol unless the start symbol already is the
			// sentential symbol. This rule is not added to the unary graph.
			if (!startSymbol.equals(SententialSymbol)) {
				if(!filtering)
					backupRules.put(SententialSymbol, 
							Util.l(ArrayList::new,new RHS(startSymbol)));
				else {
					Rule rule = new Rule(SententialSymbol, new RHS(startSymbol));
					lengthOrdered.put(1, rule);
					lengthOrderedBackup.put(1, rule);
				}
			}

		}

		String symbolPatternOneLine = "<.*?>.*?</.*?>";

		Pattern p =  Pattern.compile(symbolPatternOneLine);
		
		Pattern tag =  Pattern.compile("<.*?>");

		for (String s: vocab) {
			
			// A symbol that never appears as a left-hand side is a terminal. When a key map is
			// loaded, classification uses the substituted text.
			if(nonterminals.contains(s) == false) {
				terminals.add(s);
				String str = s;
				if(subst != null)
					str = subst.get(s);
				Matcher xmlTag =  tag.matcher(str);
				// With no strata, any terminal whose text contains "<...>" becomes a tag and can
				// never be a preterminal. With strata, it is a tag only when its first "<...>" is
				// not one of the "<namespace::root>" names built above; otherwise it is checked
				// for the preterminal form.
				if(strata != null && xmlTag.find() && !strata.contains(xmlTag.group())) {
					tags.add(xmlTag.group());
				} else if(strata == null && xmlTag.find()) {
					tags.add(xmlTag.group());					
				} else {
					
					Matcher preterminal = p.matcher(str);
					if (preterminal.find()) {
						preterminals.add(s);
						// Features are the text left after removing every "<...>" and every "!",
						// split on commas. Each unseen feature gets the next index. Example:
						// "<ns::root>a,!b</ns::root>" yields "a" and "b", numbered 0 and 1 if the
						// encoding was empty.
						String[] feats = tag.matcher(str).replaceAll("").replace("!", "").split(",");
						for(String f: feats)
							if(!featureEncoding.containsKey(f))
								featureEncoding.put(f, featureEncoding.size());
					} else if(subst != null) {
						preterminal = p.matcher(subst.get(s));
						if(preterminal.find()) {
							preterminals.add(s);
							if(subst != null)
								s = subst.get(s);					
							String[] feats = tag.matcher(s).replaceAll("").replace("!", "").split(",");
							for(String f: feats)
								if(!featureEncoding.containsKey(f))
									featureEncoding.put(f, featureEncoding.size());
						}
					}			
				}
			}
		}
		
		// Runs only after the terminal set is complete, because allNonTerminals depends on it.
		// Rules with no terminal on the right are removed from the backup and kept per lhs in
		// nonTerminalOnlyRules. Removing from the backup rather than from lengthOrdered leaves the
		// set being iterated unchanged. When filtering is off, lengthOrdered is empty and this
		// does nothing.
		for(int i:lengthOrdered.keySet()) {
			for(Rule rule:lengthOrdered.get(i)) {
				if(allNonTerminals(rule.rhs)) {
					lengthOrderedBackup.get(i).remove(rule);
					if(nonTerminalOnlyRules.containsKey(rule.lhs))
						nonTerminalOnlyRules.get(rule.lhs).add(rule.rhs);
					else
						nonTerminalOnlyRules.put(rule.lhs, Util.l(ArrayList::new,rule.rhs));
				}
			}
		}
		
		// Snapshot taken before any filtering, since filterOutRules and streamedFiltering replace
		// nonTerminalOnlyRules with an empty map after merging it.
		fillNonTerminalOnlyRules();
		
		// From here lengthOrdered holds only rules with at least one terminal; the
		// nonterminal-only rules are merged back into rules after each filtering pass.
		lengthOrdered = lengthOrderedBackup.copy();

		// Must run before unaryGraph is dropped below. The sort consumes the graph's predecessor
		// sets and node map, so it can run only once per graph.
		constructTopologicalSort();

		unaryGraph = null; // free from memory. We don't currently have a use for it.
		
		if(!buildTree)
			return;
		
		// Terminals are numbered from 1 in set iteration order. symbolTable and symbolTable2 are
		// inverse maps of each other.
		int i = 1;
		
		for(String s: terminals) {
			tree.symbolTable.put(s, i);
			tree.symbolTable2.put(i, s);
			i++;
		}
		
		for(int j : lengthOrdered.keySet()) {
			for(Rule rule : lengthOrdered.get(j)) {
				tree.addRule(rule);
			}
		}
		// Once a tree is built, the length-ordered sets are gone, so only the tree filtering paths
		// may run on this grammar.
		lengthOrdered = null;
		lengthOrderedBackup = null;
	}

	private boolean allNonTerminals(RHS rhs) {
		for(String s:rhs.getTerms())
			if(isTerminal(s))
				return false;
		return true;
	}

	public GrammarTree getTree() {
		return tree;
	}
	
	public void constructGrammar(final Reader sub,final Reader key,  final String startNetwork, final List<Stratum> strats) throws IOException {
		if(null != key) {
		
			List<String> symbols = new ArrayList<>();
			subst = new HashMap<>();
		
			BufferedReader bf = new BufferedReader(key);
			String[] arr;
			while (bf.ready()) {

				// Each key line is split on ATSymbol. Lines without exactly two parts are skipped,
				// and the map goes from the second part to the first.
				arr = bf.readLine().split(ATSymbol);

				if (arr.length != 2)	continue;

				subst.put(arr[1], arr[0]);
				symbols.add(arr[1]);
			}
	
			// The start network must appear as the second part of some key line.
			if (!subst.containsKey(startNetwork))
				throw new IllegalArgumentException("Provided startNetwork '"+startNetwork+"' isn't mapped by the key Reader");
		}
		constructGrammar(sub,startNetwork,strats);
	}

	/**
	 * Level-by-level ordering of the unary graph: a symbol gets the next integer once all its
	 * unary predecessors are numbered. Example: with edges A->B and B->C, A gets 0, B gets 1 and C
	 * gets 2. Symbols on a cycle never reach zero predecessors, stay in nodes and get no entry.
	 */
	private void constructTopologicalSort() {
		int topCount = 0;
		List<UnaryGraph.UnaryNode> processing = new LinkedList<UnaryGraph.UnaryNode>();
		List<UnaryGraph.UnaryNode> nextLevel;
		for(UnaryGraph.UnaryNode n:unaryGraph.sources)
			processing.add(n);
		for(;!processing.isEmpty();) {
			nextLevel = new LinkedList<UnaryGraph.UnaryNode>();
			for(UnaryGraph.UnaryNode n: processing) {
				// Place all unigrams that will need to be expanded before n lower in the sorted set
				topologicalSort.put(n.symbol, topCount);
				topCount++;
				// For all symbols that use n as a predecessor, remove that predecessor
				// so that we can understand which unigrams are free to be placed next
				for(UnaryGraph.UnaryNode succ:n.successors) {
					succ.predecessors.remove(n);
					if(succ.predecessors.size() == 0) {
						nextLevel.add(succ);
					}
				}
				// n's posterity has now been resolved so we can remove it from
				// the set of nodes that needs to be resolved.
				unaryGraph.nodes.remove(n.symbol);
			}
			// Propagate the set of nodes that might be unresolvable next so
			// the loop knows where to keep going
			processing = nextLevel;
		}
		// What unigrams are left cannot be resolved as part of actual unigram paths, and
		// will have to either be the root of a unigram or the root of a higher production,
		// and there is nothing else imposing an identifiable order on the rules
		if(unaryGraph.nodes.size() != 0) {
			Log.info("Grammar contains unary cycle:  Utility function not necessarily valid");
		}
	}
	
	/**
	 * Removes unary productions whose left and right sides name the same network, like:
	 * <CommonNoun-C> -> <ncmn::CommonNoun-C>1
	 * @param substitutedInputFile
	 * @param inputKeyFile
	 * @param out
	 * @throws IOException
	 */
	public static void filterRedundantProductions(String substitutedInputFile, String inputKeyFile, String out) throws IOException {
		
		HashMap<String, String> encoding = new HashMap<String, String>();
		boolean useKeys = null != inputKeyFile;
		
		if (useKeys) {
			try (BufferedReader keyFile = Util.getBufferedFileReader(new File(inputKeyFile))) {
				while(keyFile.ready()) {
					String[] subs = keyFile.readLine().split(ATSymbol);
					// Lines without exactly two parts are skipped, as constructGrammar skips them.
					if (subs.length == 2)
						encoding.put(subs[1], subs[0]);
				}
			}
		}
		
		try (BufferedReader bf = Util.getBufferedFileReader(new File(substitutedInputFile))) {
			try (PrintWriter fFile = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(out)), StandardCharsets.UTF_8))) {
				String l;
				String[] rule;
				String[] rhs;
				String lhs;
	
				// Group 1 is the name inside the first single "<name>" or "</name>" that does not
				// touch another angle bracket. A unary line is dropped when both sides yield the
				// same name.
				Pattern netPat = Pattern.compile("(?<!<)<([^<>]*?)(/)?>(?!>)"); 
	
				while (bf.ready()) {
					l = bf.readLine();
					rule = l.split("->");
					// The right side is split on single spaces without trimming. A line counts as
					// unary only when there is no space after "->" and the right side holds one
					// symbol. A line without a right side, such as a blank line, is written as it is.
					rhs = rule.length > 1 ? rule[1].split(" ") : new String[0];
					lhs = rule[0];
					String lhsText="";
					String rhsText="";
	
					if (rhs.length == 1) {
						lhsText = useKeys ? encoding.get(lhs) : lhs;
						rhsText = useKeys ? encoding.get(rhs[0]) : rhs[0];
						try{
							Matcher mLHS = netPat.matcher(lhsText);
							Matcher mRHS = netPat.matcher(rhsText);
							if(mLHS.find() &&  mRHS.find()) {
								if(mLHS.group(1).equals(mRHS.group(1)))
									continue;
							}
						}catch(NullPointerException n) {
							// A symbol absent from the key file gives a null side. The
							// NullPointerException is reported and the line is still written.
							System.out.println(n.getMessage());
						}
					}
					fFile.println(l);
				}
			}
		}
	}
	
	public static void filterRedundantProductions(String substitutedInputFile, String out) throws IOException {
		filterRedundantProductions(substitutedInputFile, null, out);
	}

	/**
	 * Reads inputFile with ".txt" appended. Writes each production line once, in first-seen order,
	 * and drops lines without "->".
	 */
	public static void filterRWS(String inputFile, String outputFile) throws IOException {
		try (BufferedReader bf = Util.getBufferedFileReader(new File(inputFile+".txt"))) {
			try (PrintWriter fFile = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(outputFile)), StandardCharsets.UTF_8))) {
				String l;
				HashSet<String> str = new HashSet<>();
	
				while (bf.ready()) {
					l = bf.readLine();
					if(l.split("->").length == 1) {
						// skip lines without a production
					} else if(str.contains(l)) {
						// filter redundant production rule
					} else {
						fFile.println(l);
						str.add(l);
					}
				}
			}
		}
	}

	public int numberOfRules() {
		int k = 0;
		
		if(rules == null) {
			return 0;
		}
		
		for(String l:rules.keySet()) {
			k += rules.get(l).size();
		}
		return k;
	}

	/**
	 * The four values are: [0] filtering time in ms, [1] time to drop rules that use emptied
	 * nonterminals, [2] rule count after filtering but before the nonterminal-only rules are
	 * merged back, [3] final rule count.
	 */
	public double[] filterOutRules(Set<GrammarToken> uniqueTokens, int length) throws EarleyParseException {
		double[] speeds = new double[4];
		double strt = System.currentTimeMillis();
		if(buildTree) {
			treeFiltering(uniqueTokens, length);
			speeds[2] = numberOfRules();
		} else {
			strt = System.currentTimeMillis();
			lengthFiltering(uniqueTokens, length);
			speeds[2] = numberOfRules();
		}
		
		speeds[0] = System.currentTimeMillis() - strt;
		// Nonterminal-only rules are not filtered by tokens, so they are merged back in full.
		// Cloning keeps rules from sharing lists with nonTerminalOnlyRules.
		for(String lhs: nonTerminalOnlyRules.keySet()) {
			if(rules.containsKey(lhs)) {
				rules.get(lhs).addAll(nonTerminalOnlyRules.get(lhs));
			} else {
				rules.put(lhs, (ArrayList<RHS>) nonTerminalOnlyRules.get(lhs).clone());
			}
		}
		
		nonTerminalOnlyRules = new HashMap<String, ArrayList<RHS>>();
		
		strt = System.currentTimeMillis();
		removeNewTerminals();
		speeds[1] =  System.currentTimeMillis()-strt;
		speeds[3] = numberOfRules();
		
		return speeds;
		
	}

	/**
	 * Filters the grammar incrementally with newly seen tokens, reintroducing
	 * the rules that the new tokens make possible.
	 *
	 * @param uniqueTokens
	 * @return the timings and rule counts, or null if the tokens contribute nothing new
	 */
	public double[] streamedFiltering(Set<GrammarToken> uniqueTokens) {
		double[] speeds = new double[4];
		
		if(!newContribution(uniqueTokens)) {
			// there wasn't anything new
			return null;
		}
		
		// seenTokens is updated before filtering, so passing the same tokens again counts as
		// nothing new.
		seenTokens.addAll(uniqueTokens);

		double strt = System.currentTimeMillis();

		if(buildTree) {
			streamedTreeFiltering(uniqueTokens);
			speeds[2] = numberOfRules();
		} else {
			strt = System.currentTimeMillis();
			streamedLengthFiltering(uniqueTokens);
			speeds[2] = numberOfRules();
		}

		speeds[0] = System.currentTimeMillis() - strt;
		for(String lhs: nonTerminalOnlyRules.keySet()) {
			if(rules.containsKey(lhs)) {
				rules.get(lhs).addAll(nonTerminalOnlyRules.get(lhs));
			} else {
				rules.put(lhs, (ArrayList<RHS>) nonTerminalOnlyRules.get(lhs).clone());
			}
		}
		
		nonTerminalOnlyRules = new HashMap<String, ArrayList<RHS>>();
		
		strt = System.currentTimeMillis();
		removeNewTerminalsStreamed();
		speeds[1] =  System.currentTimeMillis()-strt;
		speeds[3] = numberOfRules();
		
		return speeds;
	}

	/**
	 * Rules are judged only by their first term. Rejected rules go back into lengthOrdered or
	 * nonTerminalOnlyRules so later tokens can admit them again.
	 */
	private void removeNewTerminalsStreamed() {
		
		HashMap<String, ArrayList<RHS>> tempRules = new HashMap<String, ArrayList<RHS>>();

		ArrayList<RHS> curRHSSet;
		HashSet<String> newTerminal = new HashSet<String>();
		
		for(String sym:nonterminals)
			if(!rules.containsKey(sym))
				newTerminal.add(sym);

		for(String lhs: rules.keySet()) {
			for(RHS rhs: rules.get(lhs)) {
				
				if(!streamedInvalid(rhs.getTerms(), newTerminal)) {
					
					if(!tempRules.containsKey(lhs))
						tempRules.put(lhs, new ArrayList<RHS>());

					tempRules.get(lhs).add(rhs);
					
				} else {
					
					// When a tree is built, lengthOrdered is null, hence the buildTree check.
					if(!buildTree && !allNonTerminals(rhs))
						lengthOrdered.put(rhs.size(), new Rule(lhs, rhs));

					if(allNonTerminals(rhs)) {
						if(nonTerminalOnlyRules.containsKey(lhs)) {
							curRHSSet = nonTerminalOnlyRules.get(lhs);
							curRHSSet.add(rhs);
						} else {
							nonTerminalOnlyRules.put(lhs, Util.l(ArrayList::new,rhs));
						}
					}
				}
			}
		}

		rules = tempRules;
	}


	/**
	 * 
	 * @param terms
	 * @param newTerminal
	 * @return true if the first term of the right hand side is a newly discovered
	 * terminal symbol and no relevant token matches it
	 */
	private boolean streamedInvalid(String[] terms, Set<String> newTerminal) {
		// Only the first term is examined. The rule stays if that term's token matches an entry of
		// relevantTokens; otherwise it is rejected exactly when that term is a nonterminal left
		// with no rules.
		boolean ret = true;
		GrammarToken tok;
		String s = terms[0];
		if(newTerminal.contains(s)) 
			ret &= true;
		else
			ret &= false;
		
		if(isPreterminal(s)||tags.contains(s))
			tok = convertToGrammarToken(s);
		else
			tok = new GrammarToken(s);

		if(preterminalContains(relevantTokens, tok))
			return false;
		
		return ret;
	}

	/**
	 * Tokens with no features that are not XML are compared by equality; others need a match
	 * against some token in the set.
	 */
	private boolean preterminalContains(Set<GrammarToken> uniqueTokens, GrammarToken grammarToken) {
		if(grammarToken.features == null && !grammarToken.isXML)
			return uniqueTokens.contains(grammarToken);
		
		for(GrammarToken t:uniqueTokens) {
			if(grammarToken.matches(t))
				return true;
		}
		
		return false;
		
	}

	/**
	 * A nonterminal with no rules left after filtering cannot be expanded, so any rule using it is
	 * dropped. Dropped rules made only of nonterminals are kept in nonTerminalOnlyRules so a later
	 * merge can restore them.
	 */
	private void removeNewTerminals() {

		HashMap<String, ArrayList<RHS>> tempRules = new HashMap<String, ArrayList<RHS>>();

		ArrayList<RHS> curRHSSet;
		HashSet<String> newTerminal = new HashSet<String>();
		
		for(String sym:nonterminals)
			if(!rules.containsKey(sym))
				newTerminal.add(sym);

		for(String lhs: rules.keySet()) {
			for(RHS rhs: rules.get(lhs)) {
				
				if(!invalid(rhs.getTerms(), newTerminal)) {
					
					if(!tempRules.containsKey(lhs))
						tempRules.put(lhs, new ArrayList<RHS>());

					tempRules.get(lhs).add(rhs);
					
				} else {
					
					if(allNonTerminals(rhs)) {
						if(nonTerminalOnlyRules.containsKey(lhs)) {
							curRHSSet = nonTerminalOnlyRules.get(lhs);
							curRHSSet.add(rhs);
						} else {
							nonTerminalOnlyRules.put(lhs, Util.l(ArrayList::new,rhs));
						}
					}
				}
			}
		}

		rules = tempRules;
	}


	private boolean invalid(String[] terms, HashSet<String> newTerminal) {
		for(String s: terms) 
			if(newTerminal.contains(s)) 
				return true;

		return false;
	}


	private void streamedTreeFiltering(final Set<GrammarToken> uniqueTokens) {
		// An empty tree, whose root has no children, leaves the rules as they are.
		if(tree.root.left == null && tree.root.right == null)
			return;

		Set<String> contained = contained(uniqueTokens);

		// Merge over the trees
		tree.streamedMergeSets(contained,this);

	}

	/**
	 * Returns the set of terminal symbols which are matched by the given tokens.
	 *
	 * @param uniqueTokens
	 * @return
	 */
	private Set<String> contained(final Set<GrammarToken> uniqueTokens) {
		Set<String> contained = new HashSet<String>();

		for(String term: terminals) {
			if(isTerminal(term)) {
				if(isPreterminal(term)) {
					if(matches(term, uniqueTokens)) {
						contained.add(term);
					}
				} else if(tags.contains(term)) {
					for(GrammarToken tok: uniqueTokens)
						if(tok.isXML)
							if(tok.XMLTag.equals(term)) {
								contained.add(term);
							}
				} else {
					if(uniqueTokens.contains(new GrammarToken(term))) {
						contained.add(term);
					}
				}
			}
		}

		return contained;
	}


	private void treeFiltering(Set<GrammarToken> uniqueTokens, int length) throws EarleyParseException {
		
		Set<String> missingSymbols = missing(uniqueTokens);
		
		// Merge over the trees
		rules = tree.mergedSets(missingSymbols, length);
	}

	/**
	 * Given a set of uniqueTokens, returns a set of the terminals
	 * which no token matches. A tag counts as matched when an XML
	 * token carries it.
	 * @param uniqueTokens
	 * @return
	 */
	private Set<String> missing(Set<GrammarToken> uniqueTokens) {
		Set<String> missing = new HashSet<String>();
		
		for(String term: terminals) {
			if(isTerminal(term)) {
				if(isPreterminal(term)) {
					if(!matches(term, uniqueTokens))
						missing.add(term);
				} else if(tags.contains(term)) {
					missing.add(term);
					for(GrammarToken tok: uniqueTokens)
						if(tok.isXML)
							if(tok.XMLTag.equals(term)) {
								missing.remove(term);
							}
				} else {
					if(!uniqueTokens.contains(new GrammarToken(term))) {
						missing.add(term);
					}
				}
			}
		}
		
		return missing;
	}


	/**
	 * @param uniqueTokens
	 * @param length The largest right hand side length to keep, or -1 to keep rules of every length
	 */
	public void lengthFiltering(Set<GrammarToken> uniqueTokens, int length) {
		
		HashMap<String, ArrayList<RHS>> tempRules = new HashMap<String, ArrayList<RHS>>();
		
		/*
		 * See which rules aren't invalid, and which are
		 */
		if(length == -1) {
			for(int i : lengthOrdered.keySet()) {
				if(lengthOrdered.containsKey(i)) {
					for(Rule r: lengthOrdered.get(i)) {
						if(!invalid(r.rhs, r.lhs, uniqueTokens)) {
							if(!tempRules.containsKey(r.lhs))
								tempRules.put(r.lhs, new ArrayList<RHS>());
							tempRules.get(r.lhs).add(r.rhs);
						}
					}
				}
			}
		}
		else {
			// Keeps right-hand sides of 0 up to and including length terms; the -1 branch above
			// keeps every length.
			for(int i = 0; i<=length;i++) {
				if(lengthOrdered.containsKey(i)) {
					for(Rule r: lengthOrdered.get(i)) {
						if(!invalid(r.rhs, r.lhs, uniqueTokens)) {
							if(!tempRules.containsKey(r.lhs))
								tempRules.put(r.lhs, new ArrayList<RHS>());
							tempRules.get(r.lhs).add(r.rhs);
						}
					}
				}
			}
		}
		rules = tempRules;
	}

	/**
	 * Admitted rules are added to the existing rules rather than replacing them, and the rejects
	 * become the new lengthOrdered. A rule is therefore added only once unless it is later put
	 * back.
	 */
	public void streamedLengthFiltering(Set<GrammarToken> uniqueTokens) {
		LengthOrderedSet residuals = new LengthOrderedSet();
		for(int i : lengthOrdered.keySet()) {
			if(lengthOrdered.containsKey(i)) {
				for(Rule r: lengthOrdered.get(i)) {
					if(!streamedInvalid(r.rhs, r.lhs, uniqueTokens)) {
						if(!rules.containsKey(r.lhs))
							rules.put(r.lhs, new ArrayList<RHS>());
						rules.get(r.lhs).add(r.rhs);
					} else {
						residuals.put(i, r);
					}
				}
			}
		}

		lengthOrdered = residuals;
	}

	/**
	 * Decides from the first token only. A literal is new if it has not been seen; any other token
	 * is new if no seen token matches it. An empty set is never new.
	 */
	private boolean newContribution(final Set<GrammarToken> uniqueTokens) {
		// The set of tokens is going to be the same nature, if we find one that is relevant,
		// we can move the entire set through the whole filter process.
		for(GrammarToken t:uniqueTokens) {
			
			if(t.isLiteral) {
				if(!seenTokens.contains(t))
					return true;
			} else {
				// we need to know specifically if this token
				// has a meaningful match just once to know.
				for(GrammarToken rel: seenTokens) {
					if(rel.matches(t))
						return false;
				}
				
				// We found no matching tokens in seenTokens
				return true;
				
			}
				
		}
		return false;
	}


	/**
	 * A rule is admitted when at least one of its terminals matches a token, unlike invalid(RHS,
	 * String, Set), which needs all of them. Rules with no terminals are never rejected here.
	 */
	private boolean streamedInvalid(RHS rhs, String lhs, Set<GrammarToken> uniqueTokens) {

		int numTerm = 0;
		boolean ret = true;
		for(String term: rhs.getTerms()) {
			String t = term;
			if(isTerminal(t)) {
				numTerm++;
				if(isPreterminal(t)) {
					if(matches(t, uniqueTokens)) {
						ret = false;
					}
				} else if(tags.contains(t)) {
					for(GrammarToken tok: uniqueTokens)
						if(tok.isXML)
							if(tok.XMLTag.equals(t)) {
								ret = false;
							}
				} else {
					if(uniqueTokens.contains(new GrammarToken(t))) {
						ret = false;
					}
				}
			}
		}
		
		// Once a rule is admitted, all of its terminals become relevant tokens, which
		// streamedInvalid(String[], Set) then consults. Example: if x and y are terminals and only
		// x matches, both x and y are added.
		if(!ret) {
			for(String t: rhs.getTerms()) {
				if(isTerminal(t)) {
					relevantTokens.add(convertToGrammarToken(t));
				}
			}
		}
		return ret && numTerm > 0;
	}

	/**
	 * Preterminal and tag tokens are cached in vocabMap under their substituted text, so repeated
	 * lookups return the same object. Literal tokens are built anew each time.
	 */
	public GrammarToken convertToGrammarToken(String s) {
		if(preterminals.contains(s)) {
			GrammarToken ret;
			if(subst != null && subst.size() > 0)
				s = subst.get(s);
			if(vocabMap.containsKey(s)) {
				ret = vocabMap.get(s);
			} else {
				ret = GrammarToken.fromPreterminal(s, featureEncoding);
				vocabMap.put(s, ret);
			}
			return ret;
		} else if(tags.contains(s)) {
			if(subst != null && subst.size() > 0)
				s = subst.get(s);
			GrammarToken ret;
			if(vocabMap.containsKey(s)) {
				ret = vocabMap.get(s);
			} else {
				ret = new GrammarToken(s, null);
				vocabMap.put(s, ret);
			}
			return ret;
		} else {
			if(subst != null && subst.size() > 0)
				s = subst.get(s);
			return new GrammarToken(s);
		}
	}

	/**
	 * A rule is invalid when any preterminal or literal terminal on its right has no matching
	 * token.
	 */
	public boolean invalid(RHS rhs, String lhs, Set<GrammarToken> uniqueTokens) {

		for(String term: rhs.getTerms()) {
			String t = term;
			if(isTerminal(t)) {
				if(isPreterminal(t)) {
					if(!matches(t, uniqueTokens)) {
						return true;
					}
				} else if(tags.contains(t)) {
					// Tags are compared with the angle brackets removed. The first tag that
					// matches an XML token makes the whole rule valid at once, and later terms are
					// not checked. A tag with no match does not invalidate the rule.
					for(GrammarToken tok: uniqueTokens)
						if(tok.isXML)
							if(tok.XMLTag.equals(t.replaceAll("[<>]", "")))
								return false;
				} else {
					if(!uniqueTokens.contains(new GrammarToken(t))) {
						return true;
					}
				}
			}
		}
		return false;
	}

 
	private boolean isPreterminal(String term) {
		return preterminals.contains(term);
	}

	/**
	 * @param lhs A terminal symbol
	 * @param posTags A list of grammar tokens we are filtering the grammar over.
	 * Preterminals and tags are matched as grammar tokens; any other symbol is
	 * substituted if substitutions are used and compared against literal tokens.
	 * @return
	 */
	boolean matches(String lhs, List<GrammarToken> posTags)
	{
		if(preterminals.contains(lhs)||tags.contains(lhs)) {
			GrammarToken gt = convertToGrammarToken(lhs);
			for(GrammarToken tok : posTags) {
				if(gt.matches(tok))
					return true;
			}
		} else {
			if(subst != null && subst.size() > 0) {
				lhs = subst.get(lhs);
			}
			for(GrammarToken tok: posTags)
				if(tok.isLiteral)
					if(tok.literal.equals(lhs))
							return true;
		}
		return false;
	}


	/**
	 * A List argument selects the List overload above. Any other Collection, such as the Set the
	 * filters pass, selects this one, which converts literal symbols too.
	 */
	boolean matches(String lhs, Collection<GrammarToken> uniqueTokens) {
		GrammarToken gt = convertToGrammarToken(lhs);
		for(GrammarToken t:uniqueTokens) {
			if(gt.matches(t))
				return true;
		}
		return false;
	}
	
	/**
	 * Without a parser, each token is its own single tagging; with one, SFGGrammar.tagPOS may give
	 * several taggings per position.
	 */
	public List<GrammarToken>[] tagPOS(SFGParser p, List<Token> input) {
		List<Token>[] tagged;
		if(p != null ) {
			tagged = SFGGrammar.tagPOS(input, p.getStrata());
		} else {
			tagged = new List[input.size()];
			for(int i = 0; i < input.size(); i++)
				tagged[i] = Util.l(LinkedList::new,input.get(i));
		}
		List<GrammarToken>[] ret = new List[tagged.length];
		for(int i = 0; i < tagged.length; i++) {
			ret[i] = new LinkedList<GrammarToken>();
			for(Token t:tagged[i]) {
				// The double-angle test must come first: a string like "<<a>b<c>>" also matches
				// the single-angle preterminal pattern.
				if(t.getToken().matches("<<(.*?)>.*?<.*?>>"))
					ret[i].add(GrammarToken.fromTag(t.getToken()));
				else if(t.getToken().matches("<(.*?)>.*?<.*?>"))
					ret[i].add(GrammarToken.fromPreterminal(t.getToken(), featureEncoding));
				else
					ret[i].add(new GrammarToken(t.getToken()));
			}
		}
		return ret;
	}
	
	public List<Token> markXMLTags(final List<?> input) throws EarleyParseException {
		// The element type is decided from the first element only. An empty list makes get(0)
		// throw IndexOutOfBoundsException.
		if(input.get(0) instanceof Token) {
			
			List<Token> ret = new LinkedList<>();
			
			// Only tokens whose opening and closing tag names agree, such as "<x>y</x>", are
			// wrapped in an extra pair of angle brackets. This gives the "<<...>>" form that
			// tagPOS reads as a tag.
			Pattern p = Pattern.compile("<(.*?)>(.*?)</\\1>");
			
			int i = 0;
			
			for(Object token : input) {
				Matcher isXML = p.matcher(((Token)token).getToken());
				if(isXML.find()) {
					// Wrapped tokens get start and end set to their list index; unwrapped Token
					// inputs keep their own positions.
					ret.add(new Token("<" + ((Token)token).getToken() + ">", i,i));
				} else {
					ret.add((Token)token);
				}
				i++;
			}
			
			return ret;
			
		} else if(input.get(0) instanceof String) {
			
			List<Token> ret = new LinkedList<>();

			Pattern p = Pattern.compile("<(.*?)>(.*?)</\\1>");

			int i = 0;

			for(Object token : input) {
				Matcher isXML = p.matcher((String)token);
				if(isXML.find()) {
					ret.add(new Token("<" + token + ">", i,i));
				} else {
					ret.add(new Token((String)token, i,i));
				}
				i++;
			}

			return ret;

		} else  {
			throw new EarleyParseException("Invalid input "+input.toString());
		}
	}
	
	public void print(String string) throws IOException {
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(string)), StandardCharsets.UTF_8));
		try {
			for(String lhs: rules.keySet()) {
				for(RHS r: rules.get(lhs)) {
					pw.print(lhs+"->");
					for(String s:r.getTerms())
						pw.print(s+" ");
					pw.print("\n");
				}
			}
		} finally {
			pw.close();
		}
	}
	
	public String[] tagNoise(String[] split) {
		List<GrammarToken>[] toks = GrammarToken.fromArray(split);
		String[] ret = new String[split.length];
		for(int i = 0; i < split.length; i++) {
			List<GrammarToken> token = toks[i];
			
			if(inVocabulary(token)) {
				ret[i] = split[i];
			} else {
				ret[i] = Noise + split[i] + EndNoise;
			}
		}
		return ret;
	}

	public List<GrammarToken>[] tagNoise(List<GrammarToken>[] toks) {
		List<GrammarToken>[] ret = new LinkedList[toks.length];
		for(int i = 0; i < ret.length; i++) {
			List<GrammarToken> token = toks[i];
			if(inVocabulary(token)) {
				ret[i] = token;
			} else {
				// Every interpretation at an unknown position is replaced by one literal wrapped
				// in the noise markers.
				ret[i] = token.stream().map(x->new GrammarToken(Noise + x.literal + EndNoise)).collect(Collectors.toCollection(LinkedList::new));
			}
		}
		return ret;
	}

	
	/**
	 * Given a GrammarString which has been tagged, checks to see whether each token
	 * in the tagging could be generated by the grammar. This is used to decide which
	 * tokens require noise backup rules rather than actual grammar rules.
	 *
	 * @param taggings
	 * @return
	 */
	private boolean inVocabulary(List<GrammarToken> taggings) {
		// True when any one tagging could be generated. Literals are compared with the substituted
		// terminals, XML tokens with the substituted tags, and other tokens are matched against
		// every preterminal. An empty list is never in the vocabulary.
		for(GrammarToken tok:taggings) {
			if(tok.isLiteral) {
				for(String s:terminals) {
					String term = s;
	                if(subst != null && subst.size() > 0) {
	                    term = subst.get(s);
	                }
					if(tok.isLiteral)
						if(tok.literal.equals(term))
	                        return true;
				}
			} else if(tok.isXML) {
				//Tags have not had substitutions run on them yet
				for(String s:tags) {
					String term = s;
					if(subst != null && subst.size() > 0) {
	                    term = subst.get(s);
	                }
					if(tok.isXML)
						if(tok.XMLTag.equals(term))
							return true;
				}
			} else {
				for(String s: preterminals) {
					String term = s;
					if(subst != null && subst.size() > 0) {
	                    term = subst.get(s);
	                }
					GrammarToken gt;
					if(vocabMap.containsKey(term)) {
						gt = vocabMap.get(term);
					} else {
						gt = GrammarToken.fromPreterminal(term, featureEncoding);
						vocabMap.put(term, gt);
					}
					if(gt.matches(tok))
						return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Positions with no in-vocabulary tagging are dropped, so the result can be shorter and later
	 * indices shift left.
	 */
	public List<GrammarToken>[] removeNoise(List<GrammarToken>[] in) {
		ArrayList<List<GrammarToken>> ret = new ArrayList<>();
		for(int i = 0; i < in.length; i++) {
			List<GrammarToken> token = in[i];
			if(inVocabulary(token))
				ret.add(token);
		}
		
		List<GrammarToken>[] arr = new List[ret.size()];
		for(int i = 0; i < ret.size(); i++)
			arr[i] = ret.get(i);
		
		return arr;
	}

	/**
	 * @param sfgParser
	 * @param token
	 * @return The set of grammartokens which would be possible interpretations of this
	 * token
	 */
	public List<GrammarToken> getInterpretations(SFGParser sfgParser, Token token) {
		// Runs the single token through the same XML marking, tagging and noise marking as full
		// input, then returns its only position.
		List<Token> xmlTagged = markXMLTags(Util.l(token));
		List<GrammarToken>[] tokens = tagPOS(sfgParser, xmlTagged);
        tokens = tagNoise(tokens);
        
        return tokens[0];
	}
    
	/**
	 * Copies the nonterminal-only rules into the backup map.
	 */
	public void fillNonTerminalOnlyRules() {
		// Lists are cloned so later changes to nonTerminalOnlyRules do not reach the backup.
		nonTerminalOnlyRulesBackup = new HashMap<String, ArrayList<RHS>>();
		for(String s:nonTerminalOnlyRules.keySet())
			this.nonTerminalOnlyRulesBackup.put(s, (ArrayList<RHS>) nonTerminalOnlyRules.get(s).clone());
	}
}
