/*
 * Builds and solves Choco constraint models over one feature-structure grammar network held as a
 * JSON-style map, both to generate selections and to parse token lists. The constructor reads the
 * rule maps once with JsonPath and fills indexes of lexifications, preselections, prerejections,
 * unifications, expansions and conflations. Each call to generateSolutions or parseSolutions then
 * creates a new Model, resets the per-model maps (role vars, feature-role links, conflation
 * groups, expansion info) and posts the constraint families in a fixed order before running the
 * solver. Feature, gate and system BoolVars mark selections. Role IntVars hold a word position, or
 * -1 when the role is absent. Methods that read a Solution look it up through these per-model
 * maps, so they must be given solutions of the most recent model.
 */
package com.jalbenix.sfgtoolkit;

import static com.jalbenix.sfgtoolkit.Util.append;
import static com.jalbenix.sfgtoolkit.Util.combinatorics;
import static com.jalbenix.sfgtoolkit.Util.containsAny;
import static com.jalbenix.sfgtoolkit.Util.intersection;
import static com.jalbenix.sfgtoolkit.Util.l;
import static com.jalbenix.sfgtoolkit.Util.m;
import static com.jalbenix.sfgtoolkit.Util.s;
import static com.jalbenix.sfgtoolkit.Util.toArray;
import static com.jayway.jsonpath.Option.ALWAYS_RETURN_LIST;
import static com.jayway.jsonpath.Option.AS_PATH_LIST;
import static com.jayway.jsonpath.Option.DEFAULT_PATH_LEAF_TO_NULL;
import static com.jayway.jsonpath.Option.SUPPRESS_EXCEPTIONS;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.emptySet;
import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;
import static java.util.stream.Collectors.toSet;
import static org.chocosolver.solver.Model.MAXIMIZE;

import com.jalbenix.sfgtoolkit.SFGParser.ParseInternals;
import com.jalbenix.sfgtoolkit.SFGParser.ParseInternals.NetworkConfig;
import com.jalbenix.sfgtoolkit.Util.Pair;
import com.jalbenix.sfgtoolkit.struct.ExpansionInfo;
import com.jalbenix.sfgtoolkit.struct.GenerateParameters;
import com.jalbenix.sfgtoolkit.struct.GeneratedFrame;
import com.jalbenix.sfgtoolkit.struct.LexRole;
import com.jalbenix.sfgtoolkit.struct.PreRole;
import com.jalbenix.sfgtoolkit.struct.RoleFeatureLexTriple;
import com.jalbenix.sfgtoolkit.struct.SemRole;
import com.jalbenix.sfgtoolkit.struct.SemRoleFrame;
import com.jalbenix.sfgtoolkit.struct.SemRoleNoFrame;
import com.jalbenix.sfgtoolkit.struct.UniRole;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.github.benmanes.caffeine.cache.stats.CacheStats;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Predicate;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.chocosolver.solver.Model;
import org.chocosolver.solver.Solution;
import org.chocosolver.solver.Solver;
import org.chocosolver.solver.constraints.Constraint;
import org.chocosolver.solver.constraints.nary.alldifferent.conditions.Condition;
import org.chocosolver.solver.search.loop.monitors.IMonitorContradiction;
import org.chocosolver.solver.variables.BoolVar;
import org.chocosolver.solver.variables.IntVar;
import org.chocosolver.solver.variables.SetVar;
import org.chocosolver.solver.variables.Variable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Stratum {
	/**
	 * Separate logger names let token dumps, cache statistics, solution listings and solution
	 * counts be enabled on their own, apart from the main constraint-posting log.
	 */
	final private static Logger Log = LoggerFactory.getLogger(Stratum.class);
	final private static Logger LogTokens = LoggerFactory.getLogger(Stratum.class.getName() + ".tokens");
	final private static Logger LogCache = LoggerFactory.getLogger(Stratum.class.getName() + ".cache");
	final private static Logger LogSolution = LoggerFactory.getLogger("com.jalbenix.sfgtoolkit.solution.Stratum");
	final private static Logger LogFoundCount = LoggerFactory.getLogger("com.jalbenix.sfgtoolkit.solution.foundCount.Stratum");
	/**
	 * Keys of a feature's "rules" map; each one names a rule kind that the posting methods look
	 * for with containsKey.
	 */
	final private static String PARTITION = "partition";
	final private static String ADJACENCY = "adjacency";
	final private static String INSERTION = "insertion";
	final private static String EXPANSION = "expansion";
	final private static String CONFLATION = "conflation";
	final private static String LEXIFICATION = "lexification";
	final private static String PRESELECTION = "preselection";
	final private static String PREREJECTION = "prerejection";
	final private static String SEMSELECTION = "semselection";
	final private static String UNIFICATION = "unification";
	/**
	 * Names given to the optimizer variables that postParseOptimization creates.
	 */
	final private static String ParseOptimizerLexes = "parse-optimizer-lexes";
	final private static String ParseOptimizerFeatures = "parse-optimizer-features";

	boolean isRecursive = false;
	boolean isChildRecursive = false;

	/**
	 * Word to the roles that may carry it, filled from lexification, preselection and prerejection
	 * rules; its NAMESPACE-free entries set the role upper bound used in generation.
	 */
	Map<String, Set<String>> lexificationRoles;
	/**
	 * Every (role, feature, word) seen in lexification, preselection and prerejection rules;
	 * postUnmatchedWords splits these by whether any parsed token matches the word.
	 */
	Set<RoleFeatureLexTriple> roleFeatureLexTriples;

	/**
	 * Feature name to its lexification list of [role, word] pairs, filled by populateRules only
	 * when the list is non-empty.
	 */
	Map<String, List<List<String>>> lexificationsFor;
	/**
	 * Feature name to its non-empty preselection list, filled by populateRules;
	 * initialPopulatePrerejections reads it to skip roles that are also preselected.
	 */
	Map<String, List<Map<String, String>>> preselectionsFor;

	/**
	 * Role to the features that preselect or prerejct on it; postLimitPreselections builds one
	 * counted entry per role from it.
	 */
	Map<String, Set<String>> selectionRoleToFeatures;
	/**
	 * Roles that are keys of some expansion rule, widened by their conflation partners;
	 * addRoleVars gives each such role a pair of _exp_start/_exp_end variables instead of a single
	 * variable.
	 */
	Set<String> expansionRoles;
	/**
	 * Expansion role to the roles conflated with it; updateExpansionInfo stores the same
	 * ExpansionInfo under each of these names.
	 */
	Map<String, Set<String>> expansionConflations;
	/**
	 * Feature to expansion role to contained roles; lists are concatenated when the same feature
	 * name is met in more than one rules map.
	 */
	Map<String, Map<String, List<String>>> expansionsMap;
	/**
	 * Role to the slots it unifies, later extended so that every role conflated with a unifying
	 * role is listed with the same slots.
	 */
	Map<String, Set<String>> unifications;
	/**
	 * Key "role@slot" to the features that declare that unification; postSemificationConstraints
	 * reads it to find which features can fill a semselected frame slot.
	 */
	Map<String, Set<String>> unificationToFeatures;
	/**
	 * Feature name to selection probability, 0.5 when the JSON gives none and 1.0 for the network
	 * root.
	 */
	Map<String, Double> probabilities;

	/**
	 * Per-model variables rebuilt by postCommonConstraints; every gate name is also a feature
	 * name, so each gateVars entry is the same BoolVar as the featureVars entry.
	 */
	Map<String, BoolVar> featureVars;
	Map<String, BoolVar> systemVars;
	Map<String, BoolVar> gateVars;

	/**
	 * Frame roles named by a semselection but never given a role variable; getSemantics(Solution)
	 * leaves them out so it never reads a missing variable.
	 */
	Set<String> invalidRoles;

	/**
	 * "SEM-" names to BoolVars; frameless annotations are created up front in generateSolutions,
	 * and frame ones ("SEM-role-annotation") on demand.
	 */
	Map<String, BoolVar> semVars;
	/**
	 * Semantic variable to the features whose semselection sets it; used both to force it false
	 * when none of them is selected and by the generation optimizer.
	 */
	Map<BoolVar, Set<BoolVar>> semVarToFeatures;

	/**
	 * Every map in the network that carries a "rules" key, in JsonPath order; each posting method
	 * iterates this set.
	 */
	Set<Map<String, Object>> rules;

	/**
	 * Merged groups of conflated role variables, built once per model by
	 * updateConflationConstraints from the pairs in conflationToFeatures.
	 */
	Set<Set<IntVar>> conflations;
	/**
	 * Each declared conflation pair {r1, r2} to the features that declare it; the key set is the
	 * edge set searched by getPathFromV12V2, and a pair holds when any of its features is
	 * selected.
	 */
	Map<Set<IntVar>, Set<BoolVar>> conflationToFeatures;

	/**
	 * Role name to its IntVar in the current model; in generation it also holds the optimizer
	 * variables that postGenerateOptimization adds.
	 */
	Map<String, IntVar> roleVars;
	/**
	 * Feature to its role variables and the reverse; roles of insertion rules are moved out of
	 * roleToFeatures into insertionRolesToFeatures, so getRoles2Features merges the three maps to
	 * get every link.
	 */
	Map<BoolVar, Set<IntVar>> featureRoles;
	Map<IntVar, Set<BoolVar>> roleToFeatures;
	/**
	 * Roles required by insertion rules, and roles named in unification rules, each with the
	 * features that name them.
	 */
	Map<IntVar, Set<BoolVar>> insertionRolesToFeatures;
	Map<IntVar, Set<BoolVar>> unificationRolesToFeatures;

	Set<String> features;
	Set<String> systems;
	Set<String> gates;
	Set<String> requiredFeatures;
	Set<String> requiredNotFeatures;

	/**
	 * Expansion role name to its ExpansionInfo, holding the start/end variables and, per feature,
	 * the contained role variables.
	 */
	Map<String, ExpansionInfo> expansionInfo;

	/**
	 * The network's JSON map; all JsonPath queries and the caches are evaluated against it.
	 */
	Map<String, Object> stratum;

	String ns;
	String name;
	String networkRoot;

	/**
	 * Set by every generateSolutions and parseSolutions call; getGenerateVariables looks up helper
	 * variables in it, and getParseVariables refuses to run while it is null.
	 */
	private Model mostRecentModel = null;

	/**
	 * Shared by all instances and keyed by (network map, feature name), so strata with equal maps
	 * share entries; the loader returns role to comma-joined prerejected sub-features for every
	 * feature, root or gate of that name. Example: prerejections of role R with sub-features "a"
	 * and "b,c" give R mapped to "a", "b" and "c" joined by commas in HashSet order. At most 128
	 * entries are kept.
	 */
	static LoadingCache<List<Object>, Map<String, String>> prerejectionCache =
	        Caffeine.newBuilder()
	            .maximumSize(128)
	            .recordStats()
	            .build(l -> {
	    			Map<String, Object> stratum = (Map<String, Object>)l.get(0);
	    			String f = (String)l.get(1);

	    			List<Map<String, String>> prerejections = JsonPath.read(
	    					stratum,
	    					"$..features[?(@.name == \"" + f + "\")].rules.prerejection[*]");
	    			prerejections.addAll(JsonPath.read(
	    					stratum,
	    					"$.network_root[?(@.name == \"" + f + "\")].rules.prerejection[*]"));
	    			prerejections.addAll(JsonPath.read(
	    					stratum,
	    					"$..gates[?(@.name == \"" + f + "\")].rules.prerejection[*]"));

	    			Map<String, Set<String>> prMap =
	    					new HashMap<String, Set<String>>();
	    			// Entries without a "sub-feature" key add nothing, so a role rejected without
	    			// sub-features does not appear in the result.
	    			for (Map<String, String> map : prerejections) {
	    				if (map.containsKey("sub-feature")) {
	    					String s = map.get("sub-feature");
	    					// Comma-separated sub-features are split and deduplicated per role, so
	    					// repeated rejections of the same sub-feature across rules collapse to
	    					// one.
	    					for (String sf : s.split(",")) {
	    						Util.putIntoCollection(
	    								prMap,
	    								map.get("role"),
	    								sf,
	    								HashSet::new);
	    					}
	    				}
	    			}

	    			// Collectors.toMap here needs no merge function because prMap already has one
	    			// entry per role.
	    			Map<String, String> pr =
	    					prMap.entrySet()
	    						.stream()
	    						.collect(Collectors.toMap(e -> e.getKey(),
	    								e -> e.getValue()
	    										.stream()
	    										.collect(Collectors.joining(","))));

	    			return pr;
	            });
	/**
	 * Per-instance caches keyed by feature name and filled on first use with computeIfAbsent;
	 * copy() carries over some of them so a copy can skip the JsonPath reads.
	 */
	ConcurrentHashMap<String, List<Map<String, String>>> prerejectionListCache =
			new ConcurrentHashMap<>();
	ConcurrentHashMap<String, List<Map<String, String>>> semselectionCache =
			new ConcurrentHashMap<>();
	ConcurrentHashMap<String, List<List<String>>> unificationCache =
			new ConcurrentHashMap<>();
	ConcurrentHashMap<String, List<List<String>>> adjacencyCache =
			new ConcurrentHashMap<>();

	// <left, right>
	ConcurrentHashMap<Pair<String, String>, Set<String>> adjacencyRoleCache =
			new ConcurrentHashMap<>();
	/**
	 * Feature name to itself followed by its ancestor features up to the network root, as computed
	 * by parentFeatures.
	 */
	ConcurrentHashMap<String, String[]> parentFeaturesCache =
			new ConcurrentHashMap<>();

	/**
	 * Scans the model's variables linearly and returns the first whose name equals the id, or null
	 * when none does, so callers must check for null; a match that is not an IntVar raises
	 * ClassCastException.
	 */
	static IntVar variableCache_get(final List<Object> l) {
		Model model = (Model) l.get(0);
		String id = (String) l.get(1);

		Variable[] vars = model.getVars();
		for (Variable v : vars) {
			if (Objects.equals(id, v.getName())) {
				return (IntVar) v;
			}
		}

		return null;
	}

	/**
	 * Weak keys let entries go once a Solution is no longer referenced; each value maps feature,
	 * gate and system names to their value only when it is positive, that is, only the selected
	 * ones, and is read from the current getFeatureVars when first loaded.
	 */
	LoadingCache<Solution, Map<String, Integer>> solutionCache =
	        Caffeine.newBuilder()
	            .weakKeys()
	            .recordStats()
	            .build(s -> getFeatureVars()
			            .stream()
			            .filter(var -> 0 < s.getIntVal(var))
			            .collect(
			                toMap(bv -> bv.getName(),
			                      bv -> s.getIntVal(bv))));

	/**
	 * Leaves every field at its default; copy() uses it and fills the fields itself.
	 */
	Stratum() {
	}

	/**
	 * [constructor] Creates a Stratum and imports the related feature-structure
	 * grammar network
	 *
	 * @param name
	 *            The name of the sub-network
	 * @param stratum
	 *            The JSON representation of the sub-network
	 */
	@SuppressWarnings("unchecked")
	public Stratum(
			String name,
			Map<String, Object> stratum) {
		// Delegates with empty sets for the required and required-not features.
		this(name, stratum, emptySet(), emptySet());
	}

	/**
	 * [constructor] Creates a Stratum and imports the related feature-structure
	 * grammar network
	 *
	 * @param name
	 *            The name of the sub-network
	 * @param stratum
	 *            The JSON representation of the sub-network
	 */
	@SuppressWarnings("unchecked")
	public Stratum(
			String name,
			Map<String, Object> stratum,
			Set<String> requiredFeatures,
			Set<String> requiredNotFeatures) {
		// The order matters: initializeVariables creates the index maps that populateRules and the
		// initialPopulate methods write into, and populateRules must fill preselectionsFor before
		// initialPopulatePrerejections reads it.
		this.stratum = stratum;

		this.name = name;
		this.ns = (String)stratum.get("namespace");

		this.requiredFeatures = requiredFeatures;
		this.requiredNotFeatures = requiredNotFeatures;

		// Reads the root name once; postOnlyTraverseMostProbable and parentFeatures compare
		// against it.
		networkRoot = JsonPath.read(stratum, "$.network_root.name");

		initializeVariables();
		populateRules();

		// The deep filter matches any map with a "rules" key at any depth, so features, gates and
		// the root all land in the list.
		List<Map<String, Object>> featureRuleList = JsonPath.read(stratum, "$..[?(@.rules)]");
		rules =
				new LinkedHashSet<Map<String, Object>>(featureRuleList);

		// Preselections are handled before prerejections for each feature because
		// initialPopulatePrerejections skips roles the same feature preselects, whose rejections
		// were folded into the preselection word.
		for (Map<String, Object> hasRules : featureRuleList) {
			String feature = (String)hasRules.get("name");
			Map<String, Object> frules = (Map<String, Object>)hasRules.get("rules");

			initialPopulateExpansion(feature, frules);
			initialPopulateLexifications(feature, frules);
			initialPopulateUnifications(feature, frules);
			initialPopulatePreselections(feature, frules);
			initialPopulatePrerejections(feature, frules);
		}

		// Runs after every expansion rule is read, since it must know the full expansionRoles set
		// before spreading it to conflation partners.
		initializeNonTransitiveExpansionConflationHandling(featureRuleList);

		// Runs after all unifications are read so every conflated role can take over the complete
		// slot set of its partners.
		applyConflationsToUnifications();

		List<Map<String, Object>> featuresSet = JsonPath.read(stratum, "$..features[*]");
		initializeFeatures(featuresSet);

		String networkRootName = JsonPath.read(stratum, "$.network_root.name");
		initializeProbabilities(networkRootName, featuresSet);

		List<Map<String, Object>> systemSet = JsonPath.read(stratum, "$..systems[*]");
		// A system with a namespace is named "namespace/name", otherwise by its bare name;
		// postNetworkConstraints looks systems up by the bare "name" value.
		systems = systemSet.stream()
				.map(m -> null == m.get("namespace") ?
							(String)m.get("name") :
							(String)m.get("namespace") + "/" + m.get("name"))
				.collect(Collectors.toSet());

		List<String> gatesList = JsonPath.read(stratum, "$..gates[*].name");
		// The gate names are kept in order; adding them to features makes postCommonConstraints
		// create a BoolVar for each, which gateVars then reuses.
		gates = new LinkedHashSet<>(gatesList);
		// add the gates to the features
		features.addAll(gates);
	}

	Set<String> getGates() {
		return gates;
	}

	/**
	 * Resets only the indexes built from the JSON; the per-model maps are reset in
	 * generateSolutions and parseSolutions.
	 */
	void initializeVariables() {
		expansionRoles = new LinkedHashSet<String>();
		expansionConflations = new HashMap<String, Set<String>>();
		expansionsMap = new HashMap<String, Map<String, List<String>>>();
		lexificationRoles = new LinkedHashMap<String, Set<String>>();
		roleFeatureLexTriples = new HashSet<RoleFeatureLexTriple>();
		selectionRoleToFeatures = new LinkedHashMap<String, Set<String>>();
		unifications = new LinkedHashMap<String, Set<String>>();
		unificationToFeatures = new LinkedHashMap<String, Set<String>>();
		lexificationsFor = new HashMap<String, List<List<String>>>();
		preselectionsFor = new HashMap<String, List<Map<String, String>>>();
		probabilities = new HashMap<String, Double>();
		invalidRoles = new HashSet<String>();
	}

	/**
	 * Collects feature names, qualified as "namespace/name" when the feature map has a namespace,
	 * then the root name and every gate entry condition; the LinkedHashSet keeps first-seen order
	 * and drops repeats.
	 */
	void initializeFeatures(List<Map<String, Object>> featuresSet) {
		List<String> featureList =
				featuresSet.stream()
					.map(m -> null == m.get("namespace") ?
								(String)m.get("name") :
								(String)m.get("namespace") + "/" + m.get("name"))
					.collect(Collectors.toList());

		// The root and entry conditions are added so each gets a BoolVar even when it is not
		// listed under any system.
		featureList.add(JsonPath.read(stratum, "$.network_root.name"));
		featureList.addAll(JsonPath.read(stratum, "$..gates[*].entry_conditions[*]"));

		// remove duplicates
		features = new LinkedHashSet<String>(featureList);
	}

	/**
	 * Collectors.toMap without a merge function throws IllegalStateException when two feature maps
	 * share a name; keys are bare names, without namespace.
	 */
	void initializeProbabilities(String networkRootName, List<Map<String, Object>> featuresSet) {
		Map<String, Double> probs =
				featuresSet.stream()
					.collect(toMap(
							m -> (String)m.get("name"),
							m -> ((Number)m.getOrDefault("probability", 0.5)).doubleValue()));

		// The root is put after putAll so its 1.0 replaces any probability given for it.
		probabilities.putAll(probs);
		// the network root is always selected
		probabilities.put(networkRootName, 1.0);
	}

	/**
	 * Records each expansion role and, per feature, the roles it expands to; a copy of every list
	 * is stored so later merges do not change the JSON lists.
	 */
	void initialPopulateExpansion(String feature, Map<String, Object> frules) {
		if (frules.containsKey(EXPANSION)) {
			Map<String, List<String>> expansions = (Map<String, List<String>>)frules.get(EXPANSION);

			expansionRoles.addAll(expansions.keySet());

			for (Entry<String, List<String>> entry : expansions.entrySet()) {
				String expansionRole = entry.getKey();
				List<String> expandedTo = entry.getValue();

				// A feature name met again in another rules map has its lists for the same
				// expansion role appended, not replaced.
				if (expansionsMap.containsKey(feature)) {
					Map<String, List<String>> current =
							expansionsMap.get(feature);

					current.merge(
							expansionRole,
							new ArrayList<String>(expandedTo),
							(x, y) -> Util.append(x, y, ArrayList<String>::new));
				} else {
					expansionsMap.put(
							feature,
							m(expansionRole, new ArrayList<String>(expandedTo)));

				}
			}
		}
	}

	/**
	 * Each lexification entry is [role, word]; the word is indexed to its roles and a triple is
	 * kept for postUnmatchedWords.
	 */
	void initialPopulateLexifications(String feature, Map<String, Object> frules) {
		if (frules.containsKey(LEXIFICATION)) {
			List<List<String>> lexifications = (List<List<String>>)frules.get(LEXIFICATION);

			for (List<String> lex : lexifications) {
				String word = lex.get(1);
				String role = lex.get(0);
				Util.putIntoCollection(
						lexificationRoles,
						word,
						role,
						LinkedHashSet::new);

				roleFeatureLexTriples.add(new RoleFeatureLexTriple(role, feature, word));
			}
		}
	}

	/**
	 * Each unification entry is [role, slot]; the "role@slot" key links the pair back to every
	 * feature that declares it.
	 */
	void initialPopulateUnifications(String feature, Map<String, Object> frules) {
		if (frules.containsKey(UNIFICATION)) {
			List<List<String>> unis = (List<List<String>>)frules.get(UNIFICATION);

			for (List<String> uni : unis) {
				String role = uni.get(0);
				String u = uni.get(1);

				Util.putIntoCollection(unifications, role, u, LinkedHashSet::new);
				// Example: feature F declares [Subject, agent]; unifications gets Subject to
				// {agent} and unificationToFeatures gets "Subject@agent" to {F}.
				Util.putIntoCollection(unificationToFeatures, role + "@" + u, feature, HashSet::new);
			}
		}
	}

	/**
	 * add conflations for all unifications to the unifications map
	 */
	void applyConflationsToUnifications() {
		// Iterates over a copy because the loop adds entries to unifications for conflated roles.
		// Example: A unifies slot s and is conflated with B; then B is mapped to s and "B@s" takes
		// every feature listed under "A@s".
		for (Map.Entry<String, Set<String>> entry : new LinkedHashMap<>(unifications).entrySet()) {
			String role = entry.getKey();
			Set<String> confls = getConflationsWithRole(role);
			if (!confls.isEmpty()) {
				Set<String> unifs = entry.getValue();
				for (String conflation : confls) {
					for (String u : unifs) {
						Util.putIntoCollection(unifications, conflation, u, HashSet::new);

						// Every "role@slot" key from unifications was filled by
						// initialPopulateUnifications, so this lookup finds a set for each
						// original role.
						Set<String> ftrs = unificationToFeatures.get(role + "@" + u);
						for (String feature : ftrs) {
							Util.putIntoCollection(unificationToFeatures, conflation + "@" + u, feature, HashSet::new);
						}
					}
				}
			}
		}
	}

	/**
	 * Builds the word a preselected role must carry, folding in the same feature's prerejections
	 * of that role as "!"-prefixed sub-features. Example: preselection of role R with feature F
	 * and sub-feature x, plus a prerejection of R with "y,z", gives featureToWord(F, "!y,!z",
	 * [x]).
	 */
	void initialPopulatePreselections(String feature, Map<String, Object> frules) {
		if (frules.containsKey(PRESELECTION)) {
			List<Map<String, String>> preselections = (List<Map<String, String>>)frules.get(PRESELECTION);
			Map<String, String> prerejections = getPrerejectionsFor(feature);

			for (Map<String, String> preselection : preselections) {
				String role = preselection.get("role");
				String f = preselection.get("feature");
				String sf = preselection.get("sub-feature");

				// Roles with no prerejection pass null as the rejection string.
				String prerejs = null == prerejections.get(role) ?
						null:
						Arrays.stream(prerejections.get(role).split(","))
						.map(pr -> "!" + pr)
						.collect(joining(","));

				String word = SFGGrammar.featureToWord(f, prerejs, new String[]{sf});
				Util.putIntoCollection(lexificationRoles, word, role, LinkedHashSet::new);
				roleFeatureLexTriples.add(new RoleFeatureLexTriple(role, feature, word));
				Util.putIntoCollection(selectionRoleToFeatures, role, feature, HashSet::new);
			}
		}
	}

	/**
	 * Adds a word for each prerejection whose role the feature does not also preselect; those
	 * roles were already covered by the preselection word built above.
	 */
	void initialPopulatePrerejections(String feature, Map<String, Object> frules) {
		if (frules.containsKey(PREREJECTION)) {
			List<Map<String, String>> prerejections = (List<Map<String, String>>)frules.get(PREREJECTION);
			Set<String> preselectionRoles =
					getPreselectionsFor(feature)
						.stream()
						.map(m -> m.get("role"))
						.collect(toSet());

			for (Map<String, String> prerejection : prerejections) {
				String role = prerejection.get("role");

				// Skipping here keeps one word per (role, feature) when both rule kinds name the
				// role.
				if (preselectionRoles.contains(role)) {
					continue;
				}

				String f = prerejection.get("feature");
				String sf = prerejection.get("sub-feature");

				String prerejs = null == sf ?
						null:
						Arrays.stream(sf.split(","))
							.map(pr -> "!" + pr)
							.collect(joining(","));

				String word = SFGGrammar.featureToWord(f, prerejs, null);
				Util.putIntoCollection(lexificationRoles, word, role, LinkedHashSet::new);
				roleFeatureLexTriples.add(new RoleFeatureLexTriple(role, feature, word));
				Util.putIntoCollection(selectionRoleToFeatures, role, feature, HashSet::new);
			}
		}
	}

	/**
	 * Spreads expansion status across each declared conflation pair, checked once in list order,
	 * so a chain A–B, B–C reaches C from A only when the A–B pair is seen first.
	 */
	void initializeNonTransitiveExpansionConflationHandling(List<Map<String, Object>> featureRuleList) {
		for (Map<String, Object> hasRules : featureRuleList) {
			Map<String, Object> frules = (Map<String, Object>)hasRules.get("rules");

			// updating expansions and conflations for non-transitive conflations and expansions
			if (frules.containsKey(CONFLATION)) {
				List<List<String>> conflations = (List<List<String>>)frules.get(CONFLATION);
				for (List<String> confl : conflations) {
					String r0 = confl.get(0);
					String r1 = confl.get(1);
					// Either end may be the expansion role; the partner becomes an expansion role
					// and is recorded as conflated with it.
					if (expansionRoles.contains(r0)) {
						expansionRoles.add(r1);
						expansionConflations.merge(
								r0,
								s(r1),
								(x, y) -> append(x, y, HashSet::new));
					}
					if (expansionRoles.contains(r1)) {
						expansionRoles.add(r0);
						expansionConflations.merge(
								r1,
								s(r0),
								(x, y) -> append(x, y, HashSet::new));
					}
				}
			}
		}
	}

	/**
	 * Every feature, gate and the root must have a "rules" map, since containsKey is called on it
	 * without a null check; only non-empty lexification and preselection lists are indexed.
	 */
	@SuppressWarnings("unchecked")
	private void populateRules() {
		List<Map<String, Object>> featuresSet = JsonPath.read(stratum, "$..features[*]");
		featuresSet.addAll(JsonPath.read(stratum, "$..gates[*]"));
		featuresSet.add(JsonPath.read(stratum, "$.network_root"));

		for (Map<String ,Object> map : featuresSet) {
			String name = (String)map.get("name");
			Map<String, Object> rules = (Map<String, Object>)map.get("rules");

			// Feature names here are bare "name" values, so lookups in lexificationsFor and
			// preselectionsFor use bare names.
			if (rules.containsKey(LEXIFICATION)) {
				List<List<String>> lexes = (List<List<String>>)rules.get(LEXIFICATION);
				if (!lexes.isEmpty()) {
					lexificationsFor.put(name, lexes);
				}
			}

			if (rules.containsKey(PRESELECTION)) {
				List<Map<String, String>> pres =
						(List<Map<String, String>>)rules.get(PRESELECTION);
				if (!pres.isEmpty()) {
					preselectionsFor.put(name, pres);
				}
			}
		}
	}

	public String getNamespace() {
		return ns;
	}

	public String getName() {
		return name;
	}

	public String getNetworkRoot() {
		return networkRoot;
	}

	public Map<String, Double> getProbabilities() {
		return probabilities;
	}

	/**
	 * Solves without a consumer, so found solutions are collected into the returned list.
	 */
	public List<Solution> generateSolutions(
			GenerateParameters gp) {
		return generateSolutions(gp, null);
	}

	/**
	 * Posts every constraint family on a new model and solves it in one of three modes:
	 * probability-ranked features, plain feature enumeration, or frame-based Pareto optimisation.
	 * When a consumer is given in plain enumeration mode, solutions go only to the consumer and
	 * the returned list is empty.
	 */
	public List<Solution> generateSolutions(
			GenerateParameters gp,
			Consumer<Solution> consumer) {
		// Variables belong to one Model, so every map that holds variables is replaced before the
		// new model is built.
		roleVars = new LinkedHashMap<String, IntVar>();
		featureRoles = new LinkedHashMap<>();
		roleToFeatures = new LinkedHashMap<>();
		insertionRolesToFeatures = new LinkedHashMap<IntVar, Set<BoolVar>>();
		unificationRolesToFeatures = new LinkedHashMap<IntVar, Set<BoolVar>>();
		expansionInfo = new LinkedHashMap<>();
		conflations = new HashSet<Set<IntVar>>();
		conflationToFeatures = new HashMap<>();

		// Recording the model lets getGenerateVariables and getParseVariables find helper
		// variables in it later.
		Model model = new Model(name);
		mostRecentModel = model;

		semVarToFeatures = new LinkedHashMap<>();
		Set<String> emptySemselections = getEmptySemselections();
		// Frameless semselection annotations become "SEM-annotation" BoolVars before any rule is
		// posted, since postSemificationConstraints only looks these up.
		semVars =
				emptySemselections.stream()
					.map(s -> "SEM-" + s)
					.collect(toMap(
							Function.identity(),
							s -> model.boolVar(s),
							(u, v) -> {
								throw new IllegalStateException(String.format("Duplicate key %s", u));
							},
							LinkedHashMap::new));

		/* upper bound for role positions:  non-namespaced lexifications plus unifications */
		int upperBound =
				lexificationRoles.values()
					.stream()
					.mapToInt(s -> (int)s.stream().filter(v -> !v.contains("NAMESPACE")).count())
					.reduce(0, (x, y) -> x + y)
				+ unifications.size();

		// The bound computed above counts, per word, the roles carrying it that are not
		// NAMESPACE'd, plus the number of unified roles. Example: word "a" on roles {R1,
		// R2/NAMESPACE}, word "b" on {R1} and unifications for R3 give 1 + 1 + 1 = 3, so role
		// variables range over -1..3. postCommonConstraints must come first because it creates
		// featureVars, which every later step reads.
		postCommonConstraints(model);
		// postRuleConstraints creates role variables and conflation groups that the lexification,
		// unification and insertion steps read, so it runs before them.
		postRuleConstraints(model, upperBound, gp.isIgnoreRoleOrdering(getName()));
		// Each role variable collects the word positions it matched; in generation the word list
		// is empty, so no positions are recorded.
		Map<IntVar, Set<Integer>> m = new HashMap<>();
		postLexificationConstraints(model, emptyList(), m, upperBound, true);
		postParsePreConstraints(model, emptyList(), m, upperBound, true);
		lexAndPreRules2(model, m);
		// Receives the frame's slots so unifications to slots the frame lacks can be routed
		// through conflations or switched off.
		postUnificationConstraints(model, gp.getAllSlots(), upperBound, gp.isFeaturesOnly());
		// Needs the role variables created by the rule and unification steps, since frame
		// semselections on roles without a variable are marked invalid.
		postSemificationConstraints(model, gp.getAvailableSemselections(), emptySemselections, gp.getFrame(), gp.isFeaturesOnly());
		postInsertionConstraints(model, upperBound);

		// In frame mode the number of selection entries that may hold is capped at one more than
		// the frame's slot count.
		if (!gp.isFeaturesOnly()) {
			postLimitPreselections(model, gp.getFrameSlots().size() + 1);
		}

		// Both run after every role and semantic variable exists, so each is tied to its full
		// feature set.
		postIfFeaturesFalseAllRolesFalse(model);
		postIfFeaturesFalseAllSemsFalse(model);
		// The ordering constraints below run after all-different, and only one of the two ordering
		// schemes is posted.
		postAllDiffConstraint(model);
		// Ignoring order gives each role group a fixed position, and otherwise positions must form
		// a consecutive run from 0.
		if (gp.isIgnoreRoleOrdering(getName())) {
			postIgnoreRoleOrderingRoles(model);
		} else {
			postRoleVarsMonotonicallyIncreasing(model);
		}

		// Provided features are a set of sets: each inner set is OR'd and the results AND'd;
		// additional features are then forced true and rejected ones false.
		postProvidedFeatures(model, gp.getFeatures());
		postAdditionalProvidedFeatures(model, gp.getAdditionalFeatures(), 1);
		postAdditionalProvidedFeatures(model, gp.getRejectedFeatures(), 0);

		// Forces lower-probability alternatives to false along the system tree before solving.
		if (gp.getOnlyTraverseMostProbable()) {
			postOnlyTraverseMostProbable(model, gp.getAdditionalFeatures(), gp.getRejectedFeatures());
		}

		if (Log.isTraceEnabled()) {
			model.getSolver().showDecisions();
			model.getSolver().showContradiction();
			model.getSolver().plugMonitor(
					(IMonitorContradiction) cex -> Log.trace(String.format("\t/!\\ %s", cex.c.getClass().getSimpleName() + " : " + cex.toString())));
			model.getSolver().showStatistics();
		}

		List<Solution> solutions = null;
		Solver solver = model.getSolver();
		// Features-only mode draws no frame; with a top-N limit the probability optimizer collects
		// its front, otherwise every solution is enumerated.
		if (gp.isFeaturesOnly()) {
			Log.debug("Generating using features");
			// The loop below runs until the search is exhausted; the plugged monitor keeps the
			// best solutions seen.
			if (0 < gp.getTopNProbable()) {
				ProbabilityOptimizer po = postProbabilityOptimization(model, gp.getTopNProbable());
				solver.plugMonitor(po);
				if (Log.isTraceEnabled()) {
					solver.showSolutions();
				}
				while (solver.solve()) {
					;
				}
				solutions = po.getParetoFront();
			} else {
				// push adds at the head, so the default consumer leaves the newest solution first.
				LinkedList<Solution> results = new LinkedList<Solution>();
				if (null == consumer) {
					consumer = (s -> results.push(s));
				}
				Variable[] generateVariables = getGenerateVariables().toArray(new Variable[]{});
				// Only the generate variables are recorded, including the among helpers of the
				// ordering constraints when they exist.
				Solution solution = new Solution(model, generateVariables);
				if (Log.isTraceEnabled()) {
					solver.showSolutions();
				}
				int count = 0;
				while (model.getSolver().solve()) {
					if (Log.isTraceEnabled()) {
						Log.trace("{}", Arrays.toString(model.getVars()));
					}
					// record() copies the current values into this Solution, which is handed on; a
					// new Solution is made afterwards so the next record() does not overwrite the
					// one passed on.
					solution.record();
					consumer.accept(solution);
					if (Log.isTraceEnabled()) {
						count++;
						if (0 == count % 10000) {
							Log.trace("Found {} solutions", count);
						}
					}
					solution = new Solution(model, generateVariables);
				}
				solutions = results;
			}
		} else {
			// Frame mode always optimises, minimising the unmatched frame roles, unmatched leaf
			// roles and unselected semantic features.
			Log.debug("Generating using frames");
			ParetoOptimizerMod po = postGenerateOptimization(model, gp.getFrameSlots(), gp.getLeafSlots(), gp.getAvailableSemselections());
			solver.plugMonitor(po);
			while (model.getSolver().solve()) {
				;
			}
			solutions = po.getParetoFront();
		}

		// With role ordering ignored, solutions that differ only in role positions are collapsed
		// to one.
		if (gp.isIgnoreRoleOrdering(getName())) {
			if (LogFoundCount.isDebugEnabled()) {
				LogFoundCount.debug("Before ignoring role ordering:  found {} solutions for network {}::{}", solutions.size(), getNamespace(), getName());
			}

			// getRoles reads "$.roles"; with no roles or a single role there is nothing to
			// collapse.
			if (!getRoles().isEmpty() && 1 != getRoles().size()) {
				// only networks with more than one role need their role ordering ignored
				ignoreRoleOrdering(solutions);
			}
		}

		if (LogFoundCount.isDebugEnabled()) {
			LogFoundCount.debug("Found {} solutions for network {}::{}", solutions.size(), getNamespace(), getName());
		}

		if (LogSolution.isDebugEnabled()) {
			SFGGenerator.logSelectedFromSolutions(
					solutions,
					this,
					true,
					s -> LogSolution.debug(s));
		}

		return solutions;
	}

	/**
	 * Solves for this stratum, then expands each chosen solution into generated frames through the
	 * generator, carrying each solution's probability. Additional and rejected features are first
	 * narrowed to this namespace for the solver; the full sets are kept locally so the
	 * other-namespace entries go to the extractor.
	 */
	public Set<GeneratedFrame> generate(GenerateParameters gp) {
		Set<String> additionalFeatures = new HashSet<String>(gp.getAdditionalFeatures());
		Set<String> rejectedFeatures = new HashSet<String>(gp.getRejectedFeatures());
		// gp is changed in place here, before the stratum check below, so the narrowed sets stay
		// in gp even when that check throws.
		gp.setAdditionalFeatures(
				additionalFeatures.stream()
					.filter(f -> f.startsWith(getNamespace() + "::"))
					.collect(toSet()));
		gp.setRejectedFeatures(
				rejectedFeatures.stream()
					.filter(f -> f.startsWith(getNamespace() + "::"))
					.collect(toSet()));

		// Identity comparison; gp must have been built for this very instance.
		if (gp.getWorkingStratum() != this) {
			throw new IllegalStateException("Mismatched strata:  working stratum doesn't match current stratum");
		}

		List<Solution> solutions = generateSolutions(gp);

		Set<GeneratedFrame> results = new LinkedHashSet<GeneratedFrame>();
		// In features-only mode solutions may be grouped by their text-bearing semantics before
		// ranking.
		if (gp.isFeaturesOnly()) {
			List<Solution> groupings = new ArrayList<Solution>();
			// Solutions with no lexification, preselection or prerejection are dropped, and of
			// those whose five semantic maps are equal only the first is kept. The check against
			// groupings is a linear scan, so the loop is quadratic in the solution count.
			if (gp.isIgnoreNonTextFeatures()) {
				Map<Solution, Map[]> comparators = new HashMap<Solution, Map[]>();
				for (Solution solution : solutions) {
					Map[] semantics = getSemantics(solution);
					Map lexifications = semantics[0];
					// Only these three maps are passed to removeEmptyValuesFrom; unifications and
					// semifications are compared as getSemantics returns them.
					Util.removeEmptyValuesFrom(lexifications);
					Map preselections = semantics[2];
					Util.removeEmptyValuesFrom(preselections);
					Map prerejections = semantics[3];
					Util.removeEmptyValuesFrom(prerejections);
					Map unifications = semantics[1];
					Map semifications = semantics[4];
					// The three maps were cleaned just above, so "empty" here means no feature
					// contributes any entry of these kinds.
					if (lexifications.isEmpty() && preselections.isEmpty() && prerejections.isEmpty()) {
						// if there are no lexes, preselections, or prerejections, then there is no text
						continue;
					}

					Map[] comparator = {
							lexifications,
							unifications,
							preselections,
							prerejections,
							semifications
					};
					comparators.put(solution, comparator);

					// Arrays.equals compares the five maps pairwise with equals, so two solutions
					// match only when all five are equal.
					boolean matched = false;
					for (Solution s : groupings) {
						Map[] comp = comparators.get(s);
						if (Arrays.equals(comparator, comp)) {
							matched = true;
							break;
						}
					}

					if (!matched) {
						groupings.add(solution);
					}
				}

				LogFoundCount.debug("Ignoring non text solutions--resulting solution count = {}", groupings.size());
			} else {
				groupings.addAll(solutions);
			}

			// The node stores every solution of the solve, not only the kept groupings.
			gp.getNode().getData().put(gp.getWorkingStratum(), solutions);

			// Probabilities are computed on the kept groupings only and sorted highest first.
			Pair<List<Pair<BigDecimal, Solution>>, Map<Solution, BigDecimal>> solutionProbabilities = getSolutionProbabilities(groupings);
			// A positive top-N keeps at most that many of the most probable solutions; for example
			// 12 solutions and top-N 5 keep the first 5 of the sorted list.
			if (0 < gp.getTopNProbable()) {
				int len = solutionProbabilities.left.size();
				groupings =
						solutionProbabilities.left.stream()
							.limit(Math.min(len, gp.getTopNProbable()))
							.map(p -> p.right)
							.collect(Collectors.toList());
			}

			// Namespaces other than this one are passed on, so the extractor can continue into
			// other networks.
			for (Solution s : groupings) {
				Set<GeneratedFrame> temp = new LinkedHashSet<GeneratedFrame>();
				temp.addAll(
						gp.getGenerator()
							.extractGeneratedFromSolutionWithFeatures(
									s,
									gp.getWorkingStratum(),
									gp.getNode(),
									additionalFeatures.stream()
										.filter(f -> !f.startsWith(getNamespace() + "::"))
										.collect(toSet()),
									rejectedFeatures.stream()
										.filter(f -> !f.startsWith(getNamespace() + "::"))
										.collect(toSet()),
									gp.getSemFeaturesFromPreselection(),
									gp.getIgnoreRoleOrdering(),
									gp.isIgnoreNonTextFeatures(),
									gp.getTraversalCount(),
									gp.getTraversalDepth(),
									gp.getNoDanglingSelectionsDuringTraversal(),
									gp.getTopNProbable(),
									gp.getOnlyTraverseMostProbable(),
									false));

				// Each frame from one solution gets that solution's probability, looked up by
				// identity.
				for (GeneratedFrame gf : temp) {
					gf.probability = solutionProbabilities.right.get(s);
				}

				results.addAll(temp);
			}
		} else {
			// Frame mode stores, ranks and limits the full solution list, with no grouping step.
			gp.getNode().getData().put(gp.getWorkingStratum(), solutions);

			Pair<List<Pair<BigDecimal, Solution>>, Map<Solution, BigDecimal>> solutionProbabilities = getSolutionProbabilities(solutions);
			if (0 < gp.getTopNProbable()) {
				int len = solutionProbabilities.left.size();
				solutions =
						solutionProbabilities.left.stream()
							.limit(Math.min(len, gp.getTopNProbable()))
							.map(p -> p.right)
							.collect(Collectors.toList());
			}

			for (Solution solution : solutions) {
				Set<GeneratedFrame> temp = new LinkedHashSet<GeneratedFrame>();
				temp.addAll(
						gp.getGenerator()
							.extractGeneratedFromSolutionWithFrame(
									solution,
									gp.getNode(),
									gp.getWorkingStratum(),
									gp.getFrame(),
									gp.getFrameSlots(),
									gp.getLeafSlots(),
									gp.getSemFeaturesFromPreselection(),
									gp.getTopNProbable()));

				for (GeneratedFrame gf : temp) {
					gf.probability = solutionProbabilities.right.get(solution);
				}
				results.addAll(temp);
			}
		}

		return results;
	}

	/**
	 * Pairs each solution with its probability; the list is sorted highest first and the map is
	 * keyed by identity, so lookups need the very Solution objects passed in.
	 */
	Pair<List<Pair<BigDecimal, Solution>>, Map<Solution, BigDecimal>> getSolutionProbabilities(List<Solution> solutions) {
		List<Pair<BigDecimal, Solution>> map = new ArrayList<>();
		// IdentityHashMap compares keys with ==, so distinct Solution objects never share an
		// entry.
		Map<Solution, BigDecimal> reverseMap =
				new IdentityHashMap<>();
		for (Solution solution : solutions) {
			BigDecimal prob = getProbabilityOfSolution(solution);
			map.add(new Pair<BigDecimal, Solution>(prob, solution));
			reverseMap.put(solution, prob);
		}

		// Collections.sort is stable, so equally probable solutions keep their input order.
		Collections.sort(map, (x, y) -> y.left.compareTo(x.left));

		return new Pair<>(map, reverseMap);
	}

	/**
	 * Multiplies the probabilities of every selected non-gate feature; unselected features
	 * contribute nothing, and systems are not in featureVars. Example: root 1.0 with selected A at
	 * 0.5 and B at 0.25 gives 0.125.
	 */
	BigDecimal getProbabilityOfSolution(Solution solution) {
		BigDecimal probability = BigDecimal.ONE;
		// Gates are in featureVars, so they are removed here from a copy, leaving featureVars
		// unchanged.
		Map<String, BoolVar> vars = new HashMap<>(featureVars);
		for (String key : gateVars.keySet()) {
			vars.remove(key);
		}

		for (Entry<String, BoolVar> entry : vars.entrySet()) {
			BoolVar var = entry.getValue();
			// Values are 0 or 1, so a positive value means the feature is selected.
			if (0 < solution.getIntVal(var)) {
				String name = entry.getKey();
				// the BigDecimal value is exactly equivalent to the double's binary representation
				probability =
						probability.multiply(new BigDecimal(
								probabilities.get(name)
									.doubleValue(),
								MathContext.UNLIMITED));
			}
		}

		return probability;
	}

	/**
	 * Splits "ns::feature" at the first "::"; a name without "::" is given this stratum's
	 * namespace. Example: "core::Noun" gives ["core", "Noun"], and "Noun" gives [ns, "Noun"].
	 */
	String[] splitFeature(String feature) {
		String featureNs = ns;
		String f = feature;
		if (feature.indexOf("::") != -1) {
			featureNs = feature.substring(0, feature.indexOf("::"));
			f = f.substring(feature.indexOf("::") + 2, f.length());
		}

		return new String[] { featureNs, f };
	}

	/**
	 * Removes, in place, solutions whose selected feature values match a solution taken from a
	 * snapshot. A removed solution also leaves the snapshot, so the scan starts at the index
	 * following the taken solution's position in both.
	 */
	void ignoreRoleOrdering(List<Solution> solutions) {
		ArrayDeque<Solution> working =
				new ArrayDeque<Solution>(solutions);
		// i counts pops; each removal takes the same Solution out of both lists, so the i-th
		// popped solution sits at index i-1 of the shrunk list and the scan starts just after it.
		for (int i = 0; !working.isEmpty();) {
			Solution s = working.pop();
			++i;
			// Example: [a, b, c] where c selects the same values as a. Popping a scans b (kept)
			// and c (removed from both), leaving [a, b]; popping b then scans nothing.
			for (int j = i; j < solutions.size();) {
				Solution so = solutions.get(j);
				if (solutionFeaturesEqual(s, so)) {
					// List.remove(int) returns the removed Solution, which is then dropped from
					// working so it is never popped.
					working.remove(solutions.remove(j));
				} else {
					++j;
				}
			}
		}
	}

	/**
	 * Compares the name-to-value maps of selected variables; the hash check is a cheap pre-test
	 * before the full equals.
	 */
	boolean solutionFeaturesEqual(Solution s1, Solution s2) {
		Map<String, Integer> s1fvs = solutionCache.get(s1);
		Map<String, Integer> s2fvs = solutionCache.get(s2);

		return	s1fvs.hashCode() == s2fvs.hashCode() && s1fvs.equals(s2fvs);
	}

	/**
	 * Diffs the selected values of two solutions in sorted key order: "key=(v & w)" for differing
	 * values, "<key" for keys only in s and ">key" for keys only in t. Example: s {A=1, B=1} and t
	 * {A=1, C=1} give "{ diff = [<B,>C] }".
	 */
	String getSolutionDiffs(Solution s, Solution t) {
		Map<String, Integer> m = solutionCache.get(s);
		Map<String, Integer> n = new TreeMap<String, Integer>(solutionCache.get(t));

		StringBuilder builder = new StringBuilder("{ diff = [");
		for (Entry<String, Integer> entry : new TreeMap<>(m).entrySet()) {
			String key = entry.getKey();
			if (n.containsKey(key)) {
				if (!Objects.equals(entry.getValue(), n.get(key))) {
					builder.append(key);
					builder.append("=(");
					builder
						.append(null == entry.getValue() ? "" : entry.getValue().toString());
					builder.append(" & ");
					builder.append(null == n.get(key) ? "" : n.get(key));
					builder.append("),");
				}
				n.remove(key);
			} else {
				builder.append("<");
				builder.append(key);
				builder.append(",");
			}
		}

		for (String key : n.keySet()) {
			builder.append(">");
			builder.append(key);
			builder.append(",");
		}

		// Removes the trailing comma of the last entry before the list is closed.
		builder.deleteCharAt(builder.length() - 1);
		builder.append("] }");

		return builder.toString();
	}

	/**
	 * Lists selected variables as "name=value" pairs sorted by name. The root feature is forced to
	 * 1 in every model, so the map is never empty and the trailing comma can always be removed.
	 */
	String getSolutionAsString(Solution s) {
		Map<String, Integer> m = solutionCache.get(s);

		StringBuilder builder = new StringBuilder();
		for (Entry<String, Integer> entry : new TreeMap<>(m).entrySet()) {
			builder.append(entry.getKey());
			builder.append("=");
			builder
				.append(null == entry.getValue() ? "" : entry.getValue().toString());
			builder.append(",");
		}

		// Drops the comma after the last pair.
		builder.deleteCharAt(builder.length() - 1);

		return builder.toString();
	}

	/**
	 * Forces true every known feature of this namespace, given as "ns::name"; entries without "::"
	 * or with another namespace are ignored. One match is posted as a clause and several as an
	 * and.
	 */
	protected void postIncludedFeatures(Model model, Set<String> knownFeaturesToInclude) {
		Set<BoolVar> filtered =
				knownFeaturesToInclude.stream()
					.filter(s -> s.contains("::")
							&& Objects.equals(
									ns,
									s.substring(0, s.indexOf("::"))))
					.map(s -> s.substring(s.indexOf("::") + 2))
					.map(s -> getBoolVar(s))
					.collect(Collectors.toSet());

		// With no matching feature nothing is posted.
		if (1 == filtered.size()) {
			model.addClauseTrue(filtered.iterator().next());
			Log.debug("{} is true", filtered.iterator().next().getName());
		} else if (1 < filtered.size()) {
			model.and(toArray(filtered, BoolVar.class)).post();
			Log.debug("(and {})", filtered);
		}
	}

	/**
	 * Forces every known feature of this namespace false by requiring their sum to be 0; other
	 * namespaces are ignored.
	 */
	protected void postExcludedFeatures(Model model, Set<String> knownFeaturesToExclude) {
		Set<BoolVar> filtered =
				knownFeaturesToExclude.stream()
					.filter(s -> s.contains("::")
							&& Objects.equals(
									ns,
									s.substring(0, s.indexOf("::"))))
					.map(s -> s.substring(s.indexOf("::") + 2))
					.map(s -> getBoolVar(s))
					.collect(Collectors.toSet());

		if (0 < filtered.size()) {
			model.sum(toArray(filtered, BoolVar.class), "=", 0).post();
			Log.debug("all false {}", filtered);
		}
	}

	/**
	 * Keeps distinct placements apart: expansion bound variables and NAMESPACE'd roles are left
	 * out, and each remaining role forms a group with its conflation partners. Util.combinatorics
	 * turns the groups into the arrays that each receive one all-different constraint.
	 */
	protected void postAllDiffConstraint(Model model) {
		List<IntVar> rvs =
				roleVars.values()
					.stream()
					.filter(v -> !v.getName().endsWith("_exp_start")
								&& !v.getName().endsWith("_exp_end")
								&& !v.getName().contains("NAMESPACE"))
					.collect(Collectors.toList());

		if (rvs.isEmpty()) {
			return;
		}

		// A Set of lists removes the repeats that conflation partners would otherwise produce,
		// since each member yields the same group.
		Set<List<IntVar>> uniques0 = new HashSet<List<IntVar>>();
		for (IntVar var : rvs) {
			uniques0.add(new ArrayList<>(
					append(
							getConflations(var),
							s(var),
							HashSet<IntVar>::new)));
		}
		List<List<IntVar>> uniques = new ArrayList<>(uniques0);

		// Each row returned here is posted as its own constraint below.
		IntVar[][] constraintSets = combinatorics(uniques, IntVar.class);

		for (int i = 0; i < constraintSets.length; i++) {
			IntVar[] iv = constraintSets[i];
			// The condition applies the all-different rule only to variables whose current domain
			// no longer contains -1, so absent roles may share -1.
			model.allDifferentUnderCondition(
					iv,
					new Condition() {
						@Override
						public boolean holdOnVar(IntVar x) {
							// A variable that can still be -1 is not yet held to being distinct.
							return !x.contains(-1);
						}

						@Override
						public String toString() {
							return "_except_-1";
						}
					},
					false)
				.post();

			if (Log.isDebugEnabled()) {
				Log.debug("all-different-except-(-1) {}", Arrays.toString(Arrays.stream(iv).map(v -> v.getName()).toArray()));
			}
		}
	}

	/**
	 * With order ignored, each conflation group's representative role gets either -1 or its own
	 * fixed index, so the layout never depends on word order. Example: three groups are held to
	 * {-1, 0}, {-1, 1} and {-1, 2} in the iteration order of the set.
	 */
	protected void postIgnoreRoleOrderingRoles(Model model) {
		Collection<IntVar> rvs =
				roleVars.values()
					.stream()
					.filter(v -> !v.getName().endsWith("_exp_end")
								&& !v.getName().endsWith("_exp_start")
								&& !v.getName().contains("NAMESPACE"))
					.collect(Collectors.toList());

		// getAConflation maps every member of a group to the same variable, so each group gets a
		// single index.
		Set<IntVar> uniques = new HashSet<IntVar>();
		for (IntVar var : rvs) {
			uniques.add(getAConflation(var));
		}

		if (uniques.isEmpty()) {
			return;
		}

		// The index follows HashSet iteration order, not the order of the roles in the grammar.
		int i = 0;
		for (IntVar rv : uniques) {
			model.or(
					model.arithm(rv, "=", -1),
					model.arithm(rv, "=", i))
				.post();

			Log.debug("{} = [{},{}]", rv.getName(), -1, i);

			i++;
		}
	}

	/**
	 * Forces placed roles to take consecutive positions starting at 0. Example: four roles with
	 * two absent give a -1 count of 2 and ubVar 2, so placed roles lie in {0, 1}; sorted, the
	 * values read [-1, -1, 0, 1].
	 */
	protected void postRoleVarsMonotonicallyIncreasing(Model model) {
		Collection<IntVar> rvs =
				roleVars.values()
					.stream()
					.filter(v -> !v.getName().endsWith("_exp_end")
								&& !v.getName().endsWith("_exp_start")
								&& !v.getName().contains("NAMESPACE"))
					.collect(Collectors.toList());

		if (rvs.isEmpty()) {
			return;
		}

		// Counts the roles left at -1.
		IntVar countNegOneVar = model.intVar("count-neg-one-vars", 0, rvs.size());
		model.count(-1, rvs.toArray(new IntVar[rvs.size()]), countNegOneVar)
			.post();

		Log.debug("{} = count of -1 vars", countNegOneVar);

		// ubVar is the number of placed roles, so "var < ubVar" keeps every placed role below that
		// count.
		IntVar ubVar = model.intVar("ub-var", 0, rvs.size());
		Constraint cub = model.arithm(ubVar, "+", countNegOneVar, "=", rvs.size());
		cub.post();

		Log.debug("{} + {} = {} : {}", ubVar.getName(), countNegOneVar.getName(), rvs.size(), cub);

		// A role at -1 also satisfies var < ubVar, so the bound limits only placed roles.
		for (IntVar var : rvs) {
			Constraint c = model.arithm(var, "<", ubVar);
			c.post();
			Log.debug("{} < {} : {}", var.getName(), ubVar, c);
		}

		// The sorted copies take their lower bounds from the originals and are bounded by ubVar
		// like them.
		IntVar[] unsorted = rvs.toArray(new IntVar[rvs.size()]);
		IntVar[] sorted = new IntVar[rvs.size()];
		for (int i = 0; i < unsorted.length; i++) {
			final String nm = "x_" + i;
			int lb = unsorted[i].getLB();

			sorted[i] = model.intVar(nm, lb, rvs.size());

			Constraint cs = model.arithm(sorted[i], "<", ubVar);
			cs.post();

			Log.debug("{} < {} : {}", sorted[i].getName(), ubVar, cs);
		}

		// sort makes sorted a non-decreasing permutation of the role values, so the
		// consecutive-run rules below can be stated on neighbours.
		model.sort(unsorted, sorted).post();
		Log.debug("sorted {} into {}", unsorted, sorted);

		// the sorted assigned values must be consecutive
		for (int i = 1; i < sorted.length; i++) {
			IntVar prev = sorted[i - 1];
			IntVar curr = sorted[i];

			// A -1 can only follow a -1, so all absent roles come first in the sorted array.
			model.or(model.arithm(curr, "!=", -1),
					model.arithm(prev, "=", -1))
				.post();
			Log.debug("{} = -1 => {} = -1", curr.getName(), prev.getName());

			// Each placed value equals its predecessor or is one more; equal neighbours are needed
			// for conflated roles, which share a position.
			model.or(
					model.arithm(curr, "=", -1),
					model.or(
							model.arithm(prev, "=", curr, "-", 1),
							model.arithm(prev, "=", curr)))
				.post();
			Log.debug("{} != -1 => {} = {} OR {} = {} - 1",
					curr.getName(),
					prev.getName(), curr.getName(),
					prev.getName(), curr.getName());
		}

		// amongCount counts -1 entries and among counts 0 entries; unless every role is -1, at
		// least one role must sit at 0.
		IntVar count = model.intVar("amongCount", 0, sorted.length);
		model.count(-1, sorted, count)
			.post();

		IntVar among = model.intVar("among", 0, sorted.length);
		model.among(among, sorted, new int[] { 0 })
			.post();

		// With the consecutive-run rule, having a 0 pins the run to start at 0.
		model.or(model.arithm(count, "=", sorted.length),
				model.arithm(among, ">", 0))
			.post();

		Log.debug("not all roleVar = -1 => there exists at least one roleVar = 0");
	}

	/**
	 * Parses with default settings and no known features to include or exclude.
	 */
	List<Solution> parseSolutions(List<Token> tokens) {
		return parseSolutions(
				new ParseInternals(),
				tokens,
				s(),
				s());
	}

	/**
	 * Solves the parse and maps every solution to its token list, keyed by the int[][] arrays that
	 * SFGSolution.getTokens returns.
	 */
	public Map<int[][], List<Token>> parse(
			ParseInternals config,
			List<Token> tokens,
			Set<String> knownFeaturesToInclude,
			Set<String> knownFeaturesToExclude) {
		List<Solution> solutions =	parseSolutions(
										config,
										tokens,
										knownFeaturesToInclude,
										knownFeaturesToExclude);

		if (LogFoundCount.isDebugEnabled()) {
			LogFoundCount.debug("Found {} solutions for network {}::{}", solutions.size(), getNamespace(), getName());
		}

		if (LogSolution.isDebugEnabled()) {
			SFGGenerator.logSelectedFromSolutions(
					solutions,
					this,
					false,
					s -> LogSolution.debug(s));
		}

		Log.debug("SFGSolution computed");

		// The tokens and solutions are passed to SFGSolution.getTokens together with this stratum,
		// which reads role values through it.
		return SFGSolution.getTokens(this, tokens, solutions);
	}

	/**
	 * Builds a parse model whose role variables hold token indices and returns the solutions,
	 * Pareto-filtered unless every optimisation is disabled for this namespace.
	 */
	public List<Solution> parseSolutions(
			ParseInternals config,
			List<Token> tokens,
			Set<String> knownFeaturesToInclude,
			Set<String> knownFeaturesToExclude) {
		if (LogTokens.isDebugEnabled()) {
			LogTokens.debug("Stratum-{}.parse()", name);
			LogTokens.debug("parsing tokens:");
			for (Token token : tokens) {
				LogTokens.debug("\t{}", token.getToken());
			}
		}

		List<Solution> results = new LinkedList<Solution>();
		// The per-model maps are replaced for the same reason as in generateSolutions.
		roleVars = new LinkedHashMap<String, IntVar>();
		featureRoles = new LinkedHashMap<>();
		roleToFeatures = new LinkedHashMap<>();
		insertionRolesToFeatures = new LinkedHashMap<IntVar, Set<BoolVar>>();
		unificationRolesToFeatures = new LinkedHashMap<IntVar, Set<BoolVar>>();
		expansionInfo = new LinkedHashMap<>();
		conflations = new HashSet<Set<IntVar>>();
		conflationToFeatures = new HashMap<>();

		Model model = new Model(name);
		mostRecentModel = model;

		postCommonConstraints(model);

		// Word positions are token indices: role variables range over -1..size-1 in the rule and
		// lexification steps.
		List<String> words = tokens.stream().map(t -> t.getToken()).collect(Collectors.toList());

		// Adjacency and partition rules always apply when parsing, since role ordering is never
		// ignored here.
		postRuleConstraints(model, words.size() - 1, false);
		Map<IntVar, Set<Integer>> m = new HashMap<>();
		postLexificationConstraints(model, words, m, words.size() - 1, false);
		postParsePreConstraints(model, words, m, words.size() - 1, false);
		lexAndPreRules2(model, m);
		postIncludedFeatures(model, knownFeaturesToInclude);
		postExcludedFeatures(model, knownFeaturesToExclude);
		// A null frame-slot set makes postUnificationConstraints skip its frame branch;
		// unification and insertion roles use size, one more than the bound above.
		postUnificationConstraints(model, null, words.size(), false);
		postIfFeaturesFalseAllRolesFalse(model);
		postInsertionConstraints(model, words.size());
		postAllDiffConstraint(model);
		// Runs last, after every lexified role variable exists, so it can force unmatched
		// NAMESPACE'd roles to -1.
		postUnmatchedWords(model, words);

		if (Log.isTraceEnabled()) {
			model.getSolver().showDecisions();
			model.getSolver().showContradiction();
			model.getSolver().plugMonitor(
					(IMonitorContradiction) cex -> model.getSolver().getOut()
							.println(String.format("\t/!\\ %s", cex.c.getClass().getSimpleName() + " : " + cex.toString())));
			model.getSolver().showStatistics();
		}

		// With optimisation the Pareto monitor keeps the best front; otherwise every solution is
		// recorded.
		boolean doOptimize = !config.allOptimizationsDisabled(getNamespace());
		if (doOptimize) {
			ParetoOptimizerMod po = postParseOptimization(model, config);
			final Solver solver = model.getSolver();
			solver.plugMonitor(po);
			while (model.getSolver().solve()) {
				;
			}
			results.addAll(po.getParetoFront());
		} else {
			Log.debug("Optimizations turned off");
			// A new Solution is made after each record so earlier results are not overwritten.
			Solution solution = new Solution(model);
			while (model.getSolver().solve()) {
				solution.record();
				// Inserting at index 0 leaves the newest solution first.
				results.add(0, solution);
				solution = new Solution(model);
			}
		}

		return results;
	}

	/**
	 * Returns role to word for the given feature in one solution: lexified roles placed at 0 or
	 * beyond, then each preselected role's word with that role's prerejections folded in as "!"
	 * sub-features, then a word for each remaining prerejected role. A later step overwrites an
	 * earlier entry for the same role.
	 */
	public Map<String, String> getLexification(Solution soln, String feature) {
		List<List<String>> lexifications = getLexificationsFor(feature);
		Map<String, String> m = new HashMap<>();

		for (List<String> lex : lexifications) {
			// roleVars must be from the model that produced soln, or the variable lookup does not
			// match.
			if (soln.getIntVal(roleVars.get(lex.get(0))) >= 0) {
				m.put(lex.get(0), lex.get(1));
			}
		}

		// The prerejection map is copied so consumed roles can be removed without changing the
		// cached map.
		List<Map<String, String>> preselections
			= getPreselectionsFor(feature);
		Map<String, String> prerejections =
				new HashMap<>(getPrerejectionsFor(feature));
		for (Map<String, String> preselection : preselections) {
			String role = preselection.get("role");
			String f = preselection.get("feature");
			String sf = preselection.get("sub-feature");

			String prerejs = null == prerejections.get(role) ?
					null:
					Arrays.stream(prerejections.get(role).split(","))
					.map(pr -> "!" + pr)
					.collect(joining(","));

			m.put(role, SFGGrammar.featureToWord(f, prerejs, new String[]{sf}));

			// Removing the role keeps the loop below from writing a second word for it.
			prerejections.remove(role);
		}

		// These roles are prerejected without a preselection; the word is built from the feature
		// itself with an empty sub-feature array.
		for (Map.Entry<String, String> entry : prerejections.entrySet()) {
			String role = entry.getKey();
			String prerejs = Arrays.stream(entry.getValue().split(","))
					.map(pr -> "!" + pr)
					.collect(joining(","));

			m.put(role, SFGGrammar.featureToWord(feature, prerejs, new String[0]));
		}

		return m;
	}

	/**
	 * Names every feature, gate and root whose semselection carries the annotation for the given
	 * frame role; a null role matches semselections without a "frame" key, since
	 * Objects.equals(null, null) is true.
	 */
	public Set<String> getFeaturesThatHaveSemselection(String annotation, String role) {
		Predicate withAnnotationEquals = new Predicate() {
			@Override
			public boolean apply(PredicateContext ctx) {
				Map<?, ?> m = ctx.item(Map.class);
				if (m.containsKey("rules")) {
					Map<?,?> r = (Map<?, ?>)m.get("rules");
					if (r.containsKey("semselection")) {
						@SuppressWarnings("unchecked")
						List<Map<String, String>> ss = (List<Map<String, String>>)r.get("semselection");
						for (Map<String, String> s : ss) {
							// One matching semselection is enough to accept the whole map.
							if (annotation.equals(s.get("annotation")) && Objects.equals(role, s.get("frame"))) {
								return true;
							}
						}
					}
				}

				return false;
			}};

			List<String> semselections =
					JsonPath.read(
							stratum,
							"$..features[?].name",
							withAnnotationEquals);
			semselections.addAll(
					JsonPath.read(
							stratum,
							"$..gates[?].name",
							withAnnotationEquals));

			// The root is read with exceptions suppressed and list output, so a root without
			// semselections gives an empty list instead of an error.
			List<Map<String, String>> nss =
					JsonPath
						.using(Configuration.defaultConfiguration()
								.addOptions(
										SUPPRESS_EXCEPTIONS,
										ALWAYS_RETURN_LIST))
						.parse(stratum)
						.read("$.network_root.rules.semselection[*]");
			if (!nss.isEmpty()) {
				for (Map<String, String> ann : nss) {
					if (annotation.equals(ann.get("annotation")) && Objects.equals(role, ann.get("frame"))) {
						semselections.add(JsonPath.read(stratum, "$.network_root.name"));
						break;
					}
				}
			}

			return new HashSet<>(semselections);
	}

	/**
	 * Scans every unification pair in the network and returns the roles that unify the given slot.
	 */
	public Set<String> getRolesThatHaveUnification(String slot) {
		@SuppressWarnings("unchecked")
		List<List<String>> unifications =
				(List<List<String>>)JsonPath.read(
						stratum,
						"$..rules.unification[*]");

		Set<String> roles = new HashSet<String>();
		for (List<String> uni : unifications) {
			if (Objects.equals(slot, uni.get(1))) {
				roles.add(uni.get(0));
			}
		}

		return roles;
	}

	/**
	 * Scans every unification pair and returns the slots the given role unifies.
	 */
	public Set<String> getSlotsThatAreUnifiedBy(String role) {
		@SuppressWarnings("unchecked")
		List<List<String>> unifications =
				(List<List<String>>)JsonPath.read(
						stratum,
						"$..rules.unification[*]");

		Set<String> roles = new HashSet<String>();
		for (List<String> uni : unifications) {
			if (Objects.equals(role, uni.get(0))) {
				roles.add(uni.get(1));
			}
		}

		return roles;
	}

	/**
	 * Names every feature, gate and root that unifies the given slot in any of its pairs.
	 */
	public Set<String> getFeaturesThatHaveUnification(String slot) {
		Predicate withSlotEquals = new Predicate() {
			@SuppressWarnings("unchecked")
			@Override
			public boolean apply(PredicateContext ctx) {
				Map<?, ?> m = ctx.item(Map.class);
				if (m.containsKey("rules")) {
					Map<?,?> r = (Map<?, ?>)m.get("rules");
					if (r.containsKey("unification")) {
						List<List<String>> uni =
								(List<List<String>>)r.get("unification");
						for (List<String> u : uni) {
							if (slot.equals(u.get(1))) {
								return true;
							}
						}
					}
				}

				return false;
			}};

			List<String> unis =
					JsonPath.read(
							stratum,
							"$..features[?].name",
							withSlotEquals);
			unis.addAll(
					JsonPath.read(
							stratum,
							"$..gates[?].name",
							withSlotEquals));

			// "[*][*]" flattens the root's [role, slot] pairs into one list, so roles sit at even
			// and slots at odd indices. Example: [[R1, s1], [R2, s2]] becomes [R1, s1, R2, s2],
			// and indices 1 and 3 are checked.
			List<String> nus =
					JsonPath
						.using(Configuration.defaultConfiguration()
								.addOptions(
										SUPPRESS_EXCEPTIONS,
										ALWAYS_RETURN_LIST))
						.parse(stratum)
						.read("$.network_root.rules.unification[*][*]");
			if (!nus.isEmpty()) {
				// A root that unifies the slot in several pairs adds its name once per pair; the
				// HashSet below removes the repeats.
				for (int i = 1; i < nus.size(); i += 2) {
					if (slot.equals(nus.get(i))) {
						unis.add(JsonPath.read(stratum, "$.network_root.name"));
					}
				}
			}

			return new HashSet<>(unis);
	}

	/**
	 * Union of the per-slot results.
	 */
	public Set<String> getFeaturesThatHaveUnification(Set<String> slots) {
		Set<String> results = new HashSet<>();

		for (String slot : slots) {
			results.addAll(getFeaturesThatHaveUnification(slot));
		}

		return results;
	}

	/**
	 * Names every feature, gate and root with an adjacency pair joining the two roles in either
	 * order; results are cached per ordered pair, so (A, B) and (B, A) are separate entries with
	 * the same value.
	 */
	Set<String> getFeaturesThatHaveAdjacency(final String role1, final String role2) {
		Function<Pair<String, String>, Set<String>> f = new Function<Pair<String, String>, Set<String>>() {
			@SuppressWarnings("unchecked")
			@Override
			public Set<String> apply(Pair<String, String> pair) {
				Predicate withSlotEquals = new Predicate() {
					@Override
					public boolean apply(PredicateContext ctx) {
						Map<?, ?> m = ctx.item(Map.class);
						if (m.containsKey("rules")) {
							Map<?,?> r = (Map<?, ?>)m.get("rules");
							if (r.containsKey("adjacency")) {
								List<List<String>> adj =
										(List<List<String>>)r.get("adjacency");
								for (List<String> rolePair : adj) {
									if (rolePair.isEmpty()) {
										continue;
									}

									// The match ignores order, so [A, B] and [B, A] both count.
									if ((rolePair.get(0).equals(pair.left) && rolePair.get(1).equals(pair.right)) ||
											(rolePair.get(0).equals(pair.right) && rolePair.get(1).equals(pair.left))) {
										return true;
									}
								}
							}
						}

						return false;
					}
				};

				List<String> adjs =
						JsonPath.read(
								stratum,
								"$..features[?].name",
								withSlotEquals);
				adjs.addAll(
						JsonPath.read(
								stratum,
								"$..gates[?].name",
								withSlotEquals));

				List<String> nadj =
						JsonPath
							.using(Configuration.defaultConfiguration()
									.addOptions(
											SUPPRESS_EXCEPTIONS,
											ALWAYS_RETURN_LIST))
							.parse(stratum)
							.read("$.network_root.rules.adjacency[*][*]");
				// As with unifications above, [*][*] flattens the pairs: roles sit in twos.
				for (int i = 1; i < nadj.size(); i += 2) {
					if ((nadj.get(i - 1).equals(pair.left) && nadj.get(i).equals(pair.right)) ||
							(nadj.get(i - 1).equals(pair.right) && nadj.get(i).equals(pair.left))) {
						adjs.add(JsonPath.read(stratum, "$.network_root.name"));
					}
				}

				return new HashSet<>(adjs);
			}
		};

		// computeIfAbsent runs the loader once per ordered pair for the lifetime of this instance;
		// copy() does not carry this cache over.
		return adjacencyRoleCache
				.computeIfAbsent(
						new Pair<String,String>(role1, role2),
						f);
	}

	/**
	 * Names of features, gates and systems valued 1, in getFeatureVars order.
	 */
	public Set<String> listSelectedFeatures(Solution solution) {
		Set<String> ftrs = new LinkedHashSet<String>();
		for (BoolVar f : getFeatureVars()) {
			if (1 == solution.getIntVal(f)) {
				ftrs.add(f.getName());
			}
		}

		return ftrs;
	}

	/**
	 * Splits the selected names into features, gates and systems; gate names are also in
	 * featureVars, so a selected gate appears in both the first and second sets.
	 */
	@SuppressWarnings("unchecked")
	Set<String>[] listSelectedFeaturesSep(Solution solution) {
		Set<String>[] featuresSep = new Set[3];
		Set<BoolVar>[] vars = getFeatureVarsSep();

		for (int i = 0; i < 3; i++) {
			Set<String> ftrs = new HashSet<String>();
			for (BoolVar f : vars[i]) {
				if (1 == solution.getIntVal(f)) {
					ftrs.add(f.getName());
				}
			}

			featuresSep[i] = ftrs;
		}

		return featuresSep;
	}

	/**
	 * True when any feature, the root or any gate has a preselection entry.
	 */
	public boolean hasPreselections() {
		List<Map<String, Object>> preselections = JsonPath.read(stratum, "$..features[?(@.rules.preselection[*])]");
		preselections.addAll(JsonPath.read(stratum, "$.network_root[?(@.rules.preselection[*])]"));
		preselections.addAll(JsonPath.read(stratum, "$..gates[?(@.rules.preselection[*])]"));

		return !preselections.isEmpty();
	}

	/**
	 * Collects every preselection map in the network; the deep "$..features..rules" path also
	 * reaches features nested under systems.
	 */
	public List<Map<String, Object>> getPreselections() {
		Configuration conf =
				Configuration.builder()
					.options(ALWAYS_RETURN_LIST, SUPPRESS_EXCEPTIONS)
					.build();
		DocumentContext ctx =
				JsonPath
					.using(conf)
					.parse(stratum);

		@SuppressWarnings("unchecked")
		List<Map<String, Object>> preselections =
				(List<Map<String, Object>>)ctx.read("$..features..rules.preselection[*]");
		preselections.addAll(ctx.read("$.network_root.rules.preselection[*]"));
		preselections.addAll(ctx.read("$..gates[*].rules.preselection[*]"));

		return preselections;
	}

	/**
	 * Collects every prerejection map in the network the same way.
	 */
	public List<Map<String, Object>> getPrerejections() {
		Configuration conf =
				Configuration.builder()
					.options(ALWAYS_RETURN_LIST, SUPPRESS_EXCEPTIONS)
					.build();
		DocumentContext ctx =
				JsonPath
					.using(conf)
					.parse(stratum);

		@SuppressWarnings("unchecked")
		List<Map<String, Object>> prerejections =
				(List<Map<String, Object>>)ctx.read("$..features..rules.prerejection[*]");
		prerejections.addAll(ctx.read("$.network_root.rules.prerejection[*]"));
		prerejections.addAll(ctx.read("$..gates[*].rules.prerejection[*]"));

		return prerejections;
	}

	/**
	 * Returns the names in role's conflation group that take the same value as role in s, which
	 * includes role itself; an unconflated role gives an empty set.
	 */
	public Set<String> getConflationsWithRole(Solution s, String role) {
		IntVar v = roleVars.get(role);
		Set<IntVar> confls = getConflations(v);

		int val = s.getIntVal(v);

		// Members of one group may differ when a conflation's features are not selected, so only
		// equal values count.
		return confls.stream()
				.filter(cv -> s.getIntVal(cv) == val)
				.map(cv -> cv.getName())
				.collect(toSet());
	}

	/**
	 * The HashMap copy constructor copies only the outer map; inner maps and lists are shared.
	 */
	public Map<String, Map<String, List<String>>> getExpansionsKeyedByFeature() {
		return new HashMap<>(expansionsMap);
	}

	public Set<String> getExpansionRoles() {
		return new HashSet<>(expansionRoles);
	}

	/**
	 * Names the roles contained in the given expansion role for every feature of it selected in s;
	 * a role with no ExpansionInfo gives an empty set.
	 */
	public Set<String> getExpansionRoles(Solution s, String role) {
		Set<String> result = new HashSet<>();
		if (expansionInfo.containsKey(role)) {
			ExpansionInfo ei = expansionInfo.get(role);
			BoolVar[] features = ei.getFeatureVars();
			for (BoolVar feature : features) {
				if (0 < s.getIntVal(feature)) {
					IntVar[] ivs = ei.getContainedRoles(feature);
					for (IntVar iv : ivs) {
						result.add(iv.getName());
					}
				}
			}
		}

		return result;
	}

	/**
	 * Reads every conflation pair in the network on each call and follows chains from the role;
	 * the role itself is not in the result.
	 */
	public Set<String> getConflationsWithRole(String role) {
		Configuration conf =
				Configuration.builder()
					.options(ALWAYS_RETURN_LIST, SUPPRESS_EXCEPTIONS)
					.build();
		DocumentContext ctx =
				JsonPath
					.using(conf)
					.parse(stratum);

		List<List<String>> confls =
				(List<List<String>>)ctx.read("$..features..rules.conflation[*]");
		confls.addAll(ctx.read("$.network_root.rules.conflation[*]"));
		confls.addAll(ctx.read("$..gates[*].rules.conflation[*]"));

		// A fresh set is passed because getTransientConflations adds to it while recursing.
		return getTransientConflations(confls, role, new HashSet<String>());
	}

	/**
	 * return the list of potential paths that were conflated to the given role
	 */
	public Set<List<Set<IntVar>>> getConflationsWithRolePaths(Solution s, String role) {
		// Searches all edge paths from role to every conflation partner sharing its value in s,
		// then drops path edges that contain a variable with a different value, and drops paths
		// left empty.
		Set<List<Set<IntVar>>> paths = new HashSet<List<Set<IntVar>>>();

		Set<Set<IntVar>> conflationKeySet = conflationToFeatures.keySet();
		Set<String> conflations = getConflationsWithRole(role);
		IntVar rvar = getRoleVar(role);
		int rval = s.getIntVal(rvar);
		// Only partners placed where the role is can be reached through selected conflations.
		for (String cf : conflations) {
			IntVar cfv = getRoleVar(cf);
			if (s.getIntVal(cfv) == rval) {
				getPathFromV12V2(rvar, cfv, conflationKeySet, new LinkedList<>(), paths);
			}
		}

		// Removal uses the iterators so paths and path elements can be dropped while scanning.
		Iterator<List<Set<IntVar>>> itr = paths.iterator();
		while (itr.hasNext()) {
			List<Set<IntVar>> path = itr.next();
			Iterator<Set<IntVar>> it = path.iterator();
			while (it.hasNext()) {
				Set<IntVar> pe = it.next();
				for (IntVar iv : pe) {
					if (s.getIntVal(iv) != rval) {
						it.remove();
						break;
					}
				}
			}

			if (path.isEmpty()) {
				itr.remove();
			}
		}

		return paths;
	}

	/**
	 * Names of the selected features that declare the given conflation pair; a pair not in the map
	 * gives an empty set.
	 */
	Set<String> getSelectedFeatures(Solution s, Set<IntVar> conflation) {
		Set<BoolVar> features = conflationToFeatures.get(conflation);
		Set<String> selectedFeatures = new HashSet<String>();

		if (null != features) {
			for (BoolVar bv : features) {
				if (1 == s.getIntVal(bv)) {
					selectedFeatures.add(bv.getName());
				}
			}
		}

		return selectedFeatures;
	}

	/**
	 * Follows conflation chains: takes every pair touching the role or an already-visited role,
	 * removes the role and the visited ones, and recurses on each new role. Example: pairs [A, B]
	 * and [B, C] from A give {B}, whose recursion adds {C}, so the result is {B, C}. previous is
	 * shared across the recursion, so visited roles are never revisited.
	 */
	Set<String> getTransientConflations(
			List<List<String>> conflations,
			String role,
			Set<String> previous) {
		Set<String> conflationSet =
				conflations.stream()
					.filter(l -> {
						if (l.contains(role)) {
							return true;
						}

						for (String pr : previous) {
							if (l.contains(pr)) {
								return true;
							}
						}

						return false;
					})
					.flatMap(l -> l.stream())
					.collect(toSet());

		// Without these removals the recursion would keep finding the roles it started from.
		conflationSet.remove(role);
		conflationSet.removeAll(previous);

		// Iterates a copy because results of the recursion are added to conflationSet.
		for (String conflationRole : new HashSet<>(conflationSet)) {
			previous.add(role);
			Set<String> crs =
					getTransientConflations(
							conflations,
							conflationRole,
							previous);

			conflationSet.addAll(crs);
		}

		return conflationSet;
	}

	/**
	 * A new empty list is returned for features without lexifications.
	 */
	List<List<String>> getLexificationsFor(String feature) {
		return lexificationsFor.getOrDefault(feature, new ArrayList<>(0));
	}

	/**
	 * Cached per feature name; gathers the feature's unification pairs from matching features,
	 * root and gates.
	 */
	@SuppressWarnings("unchecked")
	List<List<String>> getUnificationFor(String feature) {
		return unificationCache.computeIfAbsent(
				feature,
				f -> {
					List<List<String>> unis =
							(List<List<String>>)JsonPath.read(
									stratum,
									"$..features[?(@.name == \"" + feature + "\")].rules.unification[*]");
					unis.addAll((List<List<String>>)JsonPath.read(
							stratum,
							"$.network_root[?(@.name == \"" + feature + "\")].rules.unification[*]"));
					unis.addAll((List<List<String>>)JsonPath.read(
							stratum,
							"$..gates[?(@.name == \"" + feature + "\")].rules.unification[*]"));

					return unis;
				});
	}

	/**
	 * A new empty list is returned for features without preselections.
	 */
	List<Map<String, String>> getPreselectionsFor(String feature) {
		return preselectionsFor.getOrDefault(feature, new ArrayList<>(0));
	}

	/**
	 * Cached per feature name; raw prerejection maps of matching features, root and gates.
	 */
	@SuppressWarnings("unchecked")
	List<Map<String, String>> getPrerejectionsListFor(String feature) {
		return prerejectionListCache.computeIfAbsent(
				feature,
				f -> {
					List<Map<String, String>> prerejections =
							JsonPath.read(
									stratum,
									"$..features[?(@.name == \"" + f + "\")].rules.prerejection[*]");
					prerejections.addAll(JsonPath.read(
							stratum,
							"$.network_root[?(@.name == \"" + f + "\")].rules.prerejection[*]"));
					prerejections.addAll(JsonPath.read(
							stratum,
							"$..gates[?(@.name == \"" + f + "\")].rules.prerejection[*]"));

					return prerejections;
				});
	}

	/**
	 * Counts calls so that cache statistics are logged on every 100th call while cache debugging
	 * is on.
	 */
	private int PrerejectionCacheCounter = 0;

	/**
	 * Reads the shared prerejection cache; the counter belongs to this instance while the cache
	 * statistics cover all instances.
	 */
	Map<String, String> getPrerejectionsFor(final String feature) {
		if (LogCache.isDebugEnabled()) {
			if (99 == PrerejectionCacheCounter++ % 100) {
				CacheStats cs = prerejectionCache.stats();

				LogCache.debug("PreRCache hit count                            = {}", cs.hitCount());
				LogCache.debug("PreRCache miss count                           = {}", cs.missCount());
				LogCache.debug("PreRCache hit rate (hitCount / requestCount)   = {}", cs.hitRate());
				LogCache.debug("PreRCache miss rate (missCount / requestCount) = {}", cs.missRate());
				LogCache.debug("PreRCache avg load penalty (ms)                = {}", cs.averageLoadPenalty());

				PrerejectionCacheCounter = 0;
			}
		}

		// The network map is part of the key, so equal feature names in different networks get
		// separate entries.
		return prerejectionCache.get(l(stratum, feature));
	}

	/**
	 * Cached per feature name; semselection maps of matching features, root and gates.
	 */
	@SuppressWarnings("unchecked")
	List<Map<String, String>> getSemselectionFor(String feature) {
		return semselectionCache.computeIfAbsent(
				feature,
				f -> {
					List<Map<String, String>> semselection =
							JsonPath.read(
									stratum,
									"$..features[?(@.name == \"" + feature + "\")].rules.semselection[*]");
					semselection.addAll(JsonPath.read(
							stratum,
							"$.network_root[?(@.name == \"" + feature + "\")].rules.semselection[*]"));
					semselection.addAll(JsonPath.read(
							stratum,
							"$..gates[?(@.name == \"" + feature + "\")].rules.semselection[*]"));

					return semselection;
				});
	}

	/**
	 * Cached per feature name; adjacency pairs of matching features, root and gates.
	 */
	@SuppressWarnings("unchecked")
	List<List<String>> getAdjacencyFor(String feature) {
		return adjacencyCache.computeIfAbsent(
				feature,
				f -> {
					List<List<String>> adjs =
							(List<List<String>>)JsonPath.read(
									stratum,
									"$..features[?(@.name == \"" + feature + "\")].rules.adjacency[*]");
					adjs.addAll((List<List<String>>)JsonPath.read(
							stratum,
							"$.network_root[?(@.name == \"" + feature + "\")].rules.adjacency[*]"));
					adjs.addAll((List<List<String>>)JsonPath.read(
							stratum,
							"$..gates[?(@.name == \"" + feature + "\")].rules.adjacency[*]"));

					return adjs;
				});
	}

	/**
	 * Annotations of every semselection without a "frame" key; generateSolutions turns each into a
	 * "SEM-annotation" variable.
	 */
	Set<String> getEmptySemselections() {
		@SuppressWarnings("unchecked")
		List<Map<String, String>> semselection =
				(List<Map<String, String>>)JsonPath.read(
						stratum,
						"$..features[*].rules.semselection[*]");
		semselection.addAll(JsonPath.read(
				stratum,
				"$.network_root.rules[?(@.semselection)].semselection[*]"));
		semselection.addAll((List<Map<String, String>>)JsonPath.read(
				stratum,
				"$..gates[*].rules.semselection[*]"));

		// A repeated annotation yields one entry, so one variable is shared by all semselections
		// that name it.
		return semselection
				.stream()
				.filter(m -> !m.containsKey("frame"))
				.map(m -> m.get("annotation"))
				.collect(toSet());
	}

	/**
	 * Returns, for the given feature names, five maps in this order: lexifications, unifications,
	 * preselections, prerejections and semselections, each from feature to role records; every
	 * position is -1 because no solution is involved.
	 */
	@SuppressWarnings("rawtypes")
	public Map<String, List>[] getSemantics(Set<String> features) {
		Map<String, List<List<String>>> lexifications =
				new HashMap<String, List<List<String>>>();
		Map<String, List<List<String>>> unis =
				new HashMap<String, List<List<String>>>();
		Map<String, List<Map<String, String>>> preselections =
				new HashMap<String, List<Map<String,String>>>();
		Map<String, List<Map<String, String>>> prerejections =
				new HashMap<String, List<Map<String,String>>>();
		Map<String, List<Map<String, String>>> semselections =
				new HashMap<String, List<Map<String,String>>>();

		for (String feature : features) {
			lexifications.put(
					feature,
					getLexificationsFor(feature));
			unis.put(
					feature,
					getUnificationFor(feature));
			preselections.put(
					feature,
					getPreselectionsFor(feature));
			prerejections.put(
					feature,
					getPrerejectionsListFor(feature));
			semselections.put(
					feature,
					getSemselectionFor(feature));
		}

		Map<String, List<LexRole>> semlex = new HashMap<String, List<LexRole>>();
		for (Entry<String, List<List<String>>> entry : lexifications.entrySet()) {
			String feature = entry.getKey();
			List<LexRole> list = new ArrayList<LexRole>();
			for (List<String> lex : entry.getValue()) {
				String role = lex.get(0);
				list.add(new LexRole(
						feature,
						role,
						lex.get(1),
						-1));
			}
			semlex.put(feature, list);
		}

		Map<String, List<UniRole>> semuni = new HashMap<String, List<UniRole>>();
		for (Entry<String, List<List<String>>> entry : unis.entrySet()) {
			String feature = entry.getKey();
			List<UniRole> list = new ArrayList<UniRole>();
			for (List<String> uni : entry.getValue()) {
				String role = uni.get(0);
				list.add(new UniRole(
						feature,
						role,
						uni.get(1),
						-1));
			}
			semuni.put(feature, list);
		}

		Map<String, List<PreRole>> sempre = new HashMap<String, List<PreRole>>();
		for (Entry<String, List<Map<String, String>>> entry : preselections.entrySet()) {
			String feature = entry.getKey();
			List<PreRole> list = new ArrayList<PreRole>();
			for (Map<String, String> ps : entry.getValue()) {
				String role = ps.get("role");
				String f = ps.get("feature");
				String sf = ps.get("sub-feature");

				list.add(new PreRole(
						feature,
						role,
						f,
						sf,
						-1));
			}
			sempre.put(feature, list);
		}

		Map<String, List<PreRole>> semprer = new HashMap<String, List<PreRole>>();
		for (Entry<String, List<Map<String, String>>> entry : prerejections.entrySet()) {
			String feature = entry.getKey();
			List<PreRole> list = new ArrayList<PreRole>();
			for (Map<String, String> ps : entry.getValue()) {
				String role = ps.get("role");
				String f = ps.get("feature");
				String sf = ps.get("sub-feature");

				// Here the prerejected sub-feature is stored with a "!" prefix, while the Solution
				// overload below stores it unprefixed.
				list.add(new PreRole(
						feature,
						role,
						f,
						"!"+sf,
						-1));
			}
			semprer.put(feature, list);
		}

		Map<String, List<SemRole>> semsem = new HashMap<String, List<SemRole>>();
		for (Entry<String, List<Map<String, String>>> entry : semselections.entrySet()) {
			String feature = entry.getKey();
			List<SemRole> list = new ArrayList<SemRole>();
			for (Map<String, String> ss : entry.getValue()) {
				String annotation = ss.get("annotation");
				if (ss.containsKey("frame")) {
					String role = ss.get("frame");
					list.add(new SemRoleFrame(
							feature,
							role,
							annotation,
							-1));
				} else {
					list.add(new SemRoleNoFrame(
							feature,
							annotation));
				}
			}
			semsem.put(feature, list);
		}

		// The array order fixes the indices generate reads: 0 lexifications, 1 unifications, 2
		// preselections, 3 prerejections, 4 semselections.
		return new Map[] {
				semlex,
				semuni,
				sempre,
				semprer,
				semsem
		};
	}
	/**
	 * Same five maps as the set overload, but for the features valued 1 in the solution and with
	 * each role's position taken from it; roles in invalidRoles are left out since they have no
	 * variable.
	 */
	@SuppressWarnings("rawtypes")
	public Map<String, List>[] getSemantics(Solution solution) {
		// Only features, gates and systems with value exactly 1 are included.
		Set<BoolVar> vars =
				getFeatureVars().stream()
					.filter(v -> 1 == solution.getIntVal(v))
					.collect(toSet());
		Map<String, List<List<String>>> lexifications =
				new HashMap<String, List<List<String>>>();
		Map<String, List<List<String>>> unis =
				new HashMap<String, List<List<String>>>();
		Map<String, List<Map<String, String>>> preselections =
				new HashMap<String, List<Map<String,String>>>();
		Map<String, List<Map<String, String>>> prerejections =
				new HashMap<String, List<Map<String,String>>>();
		Map<String, List<Map<String, String>>> semselections =
				new HashMap<String, List<Map<String,String>>>();

		for (BoolVar var : vars) {
			String feature = var.getName();
			lexifications.put(
					feature,
					getLexificationsFor(feature));
			unis.put(
					feature,
					getUnificationFor(feature));
			preselections.put(
					feature,
					getPreselectionsFor(feature));
			prerejections.put(
					feature,
					getPrerejectionsListFor(feature));
			semselections.put(
					feature,
					getSemselectionFor(feature));
		}

		Map<String, List<LexRole>> semlex = new HashMap<String, List<LexRole>>();
		for (Entry<String, List<List<String>>> entry : lexifications.entrySet()) {
			String feature = entry.getKey();
			List<LexRole> list = new ArrayList<LexRole>();
			for (List<String> lex : entry.getValue()) {
				String role = lex.get(0);
				// The position read needs roleVars from the model that produced the solution.
				if (!invalidRoles.contains(role)) {
					list.add(new LexRole(
							feature,
							role,
							lex.get(1),
							solution.getIntVal(roleVars.get(role))));
				}
			}
			semlex.put(feature, list);
		}

		Map<String, List<UniRole>> semuni = new HashMap<String, List<UniRole>>();
		for (Entry<String, List<List<String>>> entry : unis.entrySet()) {
			String feature = entry.getKey();
			List<UniRole> list = new ArrayList<UniRole>();
			for (List<String> uni : entry.getValue()) {
				String role = uni.get(0);
				if (invalidRoles.contains(role)) {
					continue;
				} else {
					// A role unified twice by one feature is only logged, and both records are
					// kept.
					for (UniRole ui : list) {
						if (Objects.equals(role, ui.role)) {
							Log.debug("duplicate unification role {}", role);
						}
					}
				}
				list.add(new UniRole(
						feature,
						role,
						uni.get(1),
						solution.getIntVal(roleVars.get(role))));
			}
			semuni.put(feature, list);
		}

		Map<String, List<PreRole>> sempre = new HashMap<String, List<PreRole>>();
		for (Entry<String, List<Map<String, String>>> entry : preselections.entrySet()) {
			String feature = entry.getKey();
			List<PreRole> list = new ArrayList<PreRole>();
			for (Map<String, String> ps : entry.getValue()) {
				String role = ps.get("role");
				String f = ps.get("feature");
				String sf = ps.get("sub-feature");

				if (!invalidRoles.contains(role)) {
					list.add(new PreRole(
							feature,
							role,
							f,
							sf,
							solution.getIntVal(roleVars.get(role))));
				}
			}
			sempre.put(feature, list);
		}

		Map<String, List<PreRole>> semprj = new HashMap<String, List<PreRole>>();
		for (Entry<String, List<Map<String, String>>> entry : prerejections.entrySet()) {
			String feature = entry.getKey();
			List<PreRole> list = new ArrayList<PreRole>();
			for (Map<String, String> ps : entry.getValue()) {
				String role = ps.get("role");
				String f = ps.get("feature");
				// Prerejected sub-features keep their raw text here.
				String sf = ps.get("sub-feature");

				if (!invalidRoles.contains(role)) {
					list.add(new PreRole(
							feature,
							role,
							f,
							sf,
							solution.getIntVal(roleVars.get(role))));
				}
			}
			semprj.put(feature, list);
		}

		Map<String, List<SemRole>> semsem = new HashMap<String, List<SemRole>>();
		for (Entry<String, List<Map<String, String>>> entry : semselections.entrySet()) {
			String feature = entry.getKey();
			List<SemRole> list = new ArrayList<SemRole>();
			for (Map<String, String> ss : entry.getValue()) {
				String annotation = ss.get("annotation");
				if (ss.containsKey("frame")) {
					String role = ss.get("frame");
					if (!invalidRoles.contains(role)) {
						list.add(new SemRoleFrame(
								feature,
								role,
								annotation,
								solution.getIntVal(roleVars.get(role))));
					}
				} else {
					list.add(new SemRoleNoFrame(
							feature,
							annotation));
				}
			}
			semsem.put(feature, list);
		}

		return new Map[] {
				semlex,
				semuni,
				sempre,
				semprj,
				semsem
		};
	}

	/**
	 * Matches one bracketed key of a JsonPath path, such as "['systems']", with an optional "[n]"
	 * index, so "['systems'][0]" is one segment.
	 */
	static final Pattern singleQuotes = Pattern.compile("(\\['\\w+'\\](?:\\[\\d+\\])?)");
	/**
	 * Cached per feature; returns the feature followed by its ancestor features up to the root.
	 * The root, and names not found under any "features" list, map to themselves alone; a name
	 * found at more than one path throws IllegalStateException. Example: path segments
	 * ['network_root'], ['systems'][0], ['features'][1], ['systems'][2], ['features'][0] give the
	 * feature, then the feature at the first three segments, then the root at the first one.
	 */
	@SuppressWarnings("unchecked")
	protected String[] parentFeatures(String f) {
		return parentFeaturesCache.computeIfAbsent(
				f,
				feature -> {
					// The root has no "features" entry, so it is answered before the path search.
					if (Objects.equals(feature, networkRoot)) {
						return new String[] { feature };
					}

					Configuration conf =
							Configuration
								.builder()
								.options(
										AS_PATH_LIST,
										DEFAULT_PATH_LEAF_TO_NULL,
										SUPPRESS_EXCEPTIONS)
								.build();

					List<String> featurePath =
							JsonPath
								.using(conf)
								.parse(stratum)
								.read("$..features[?(@.name == \"" + feature + "\")]");

					// Gates and names missing from every features list have no path.
					if (featurePath.isEmpty()) {
						return new String[] { feature };
					} else if (1 < featurePath.size()) {
						throw new IllegalStateException("Invalid paths to feature " + feature + ", " + featurePath);
					}

					// AS_PATH_LIST makes the read return bracket paths, which the pattern splits
					// into segments.
					final String fp = featurePath.get(0);
					Matcher m = singleQuotes.matcher(fp);
					List<String> path = new ArrayList<String>(5);

					while (m.find()) {
						path.add(m.group());
					}

					List<String> results = new ArrayList<String>();
					results.add(feature);

					// Each step of 2 removes one systems segment and one features segment,
					// climbing one feature level; the root segment is the last parent read.
					for (int j = 2; j < path.size(); j += 2) {
						String newPath = "$";
						for (int i = 0; i < path.size() - j; i++) {
							newPath += path.get(i);
						}

						String parent = JsonPath.read(stratum, newPath + "['name']");
						results.add(parent);
					}

					return results.toArray(new String[results.size()]);
				});
	}

	/**
	 * Roles listed under "$.roles", not the role variables of a model.
	 */
	public Set<String> getRoles() {
		return new HashSet<String>(JsonPath.read(stratum, "$.roles[*]"));
	}

	/**
	 * NAMESPACE'd role names contain "/NAMESPACE"; lexAndPreRules1 takes the part before the first
	 * '/' as the base role.
	 */
	public Set<String> getNamespacedRoles() {
		return roleVars.keySet()
				.stream()
				.filter(r -> r.contains("/NAMESPACE"))
				.collect(Collectors.toSet());
	}

	/**
	 * BoolVars are IntVars in Choco, so features, gates, systems, semantic and role variables all
	 * fit one set; gates are already in featureVars, so adding gateVars adds no new members.
	 */
	public Set<IntVar> getVariables() {
		Set<IntVar> vars = new HashSet<IntVar>();
		vars.addAll(featureVars.values());
		vars.addAll(gateVars.values());
		vars.addAll(systemVars.values());
		if (null != semVars) {
			vars.addAll(semVars.values());
		}
		vars.addAll(roleVars.values());

		return vars;
	}

	Set<BoolVar> cachedFeatureVars = new LinkedHashSet<>();
	/**
	 * Feature, gate and system variables, in that order. The set is filled only when empty, and
	 * callers receive the cached instance itself. postCommonConstraints empties it with each new
	 * model.
	 */
	Set<BoolVar> getFeatureVars() {
		if (cachedFeatureVars.isEmpty()) {
			cachedFeatureVars.addAll(featureVars.values());
			cachedFeatureVars.addAll(gateVars.values());
			cachedFeatureVars.addAll(systemVars.values());
		}

		return cachedFeatureVars;
	}

	/**
	 * Built once and reset to null by postCommonConstraints for each new model.
	 */
	@SuppressWarnings("unchecked")
	Set<BoolVar>[] cachedFeatureVarsSep = null;
	@SuppressWarnings("unchecked")
	Set<BoolVar>[] getFeatureVarsSep() {
		if (null == cachedFeatureVarsSep) {
			cachedFeatureVarsSep = new Set[3];
			cachedFeatureVarsSep[0] = new LinkedHashSet<>(featureVars.values());
			cachedFeatureVarsSep[1] = new LinkedHashSet<>(gateVars.values());
			cachedFeatureVarsSep[2] = new LinkedHashSet<>(systemVars.values());
		}

		return cachedFeatureVarsSep;
	}

	/**
	 * A copy, so callers cannot change roleVars through it.
	 */
	public Set<IntVar> getRoleVars() {
		Set<IntVar> variables = new HashSet<IntVar>();
		variables.addAll(roleVars.values());

		return variables;
	}

	public IntVar getRoleVar(String role) {
		return roleVars.get(role);
	}

	public Set<IntVar> getFeatureRoleVars(BoolVar featureVar) {
		return featureRoles.getOrDefault(featureVar, emptySet());
	}

	/**
	 * Merges the three role-to-feature maps on each call.
	 */
	public Set<BoolVar> getRoleFeatureVars(IntVar roleVar) {
		return getRoles2Features().getOrDefault(roleVar, emptySet());
	}

	/**
	 * Builds a new merged map each time, so insertion and unification links are seen together with
	 * plain role links.
	 */
	private Map<IntVar, Set<BoolVar>> getRoles2Features() {
		return
				Util.append(
					unificationRolesToFeatures,
					Util.append(
							roleToFeatures,
							insertionRolesToFeatures,
							HashMap::new,
							HashSet::new),
					HashMap::new,
					HashSet::new);
	}

	/**
	 * Looks in featureVars and then gateVars; systems are not searched.
	 */
	public BoolVar getFeatureVar(String name) {
		BoolVar bv = featureVars.get(name);
		if (null == bv) {
			bv = gateVars.get(name);
		}
		return bv;
	}

	/**
	 * Also searches systems, so any selectable name resolves.
	 */
	public BoolVar getBoolVar(String name) {
		BoolVar bv = featureVars.get(name);
		if (null == bv) {
			bv = gateVars.get(name);
		}
		if (null == bv) {
			bv = systemVars.get(name);
		}

		return bv;
	}

	/**
	 * The check only ensures a model has been built; the variables returned are those of the most
	 * recent model.
	 */
	public Set<IntVar> getParseVariables() {
		if (null == mostRecentModel) {
			throw new IllegalStateException("parse() or generate() must be called before calling this method");
		}

		return getVariables();
	}

	public Set<IntVar> getGenerateVariables() {
		/*
		 * the 'among' and 'amongCount' helper variables of the most recent model are
		 * included when that model has them
		 */
		Set<IntVar> variables = getVariables();
		IntVar av = getVariable(mostRecentModel, "among");
		if (null != av) {
			variables.add(av);
		}
		IntVar avc = getVariable(mostRecentModel, "amongCount");
		if (null != avc) {
			variables.add(avc);
		}

		return variables;
	}

	/**
	 * Looks a variable up by name in the given model; returns null when none has that name.
	 */
	private IntVar getVariable(Model model, String id) {
		return variableCache_get(asList(model, id));
	}

	/**
	 * Reuses a BoolVar already in the model with the same name, otherwise creates one; a system
	 * named like a feature therefore shares that feature's variable.
	 */
	private static BoolVar getBoolVar(Model m, String var) {
		for (Variable v : m.getVars()) {
			if (v instanceof BoolVar && Objects.equals(var, v.getName())) {
				return (BoolVar)v;
			}
		}

		return m.boolVar(var);
	}

	/**
	 * Creates the selection variables for this model and posts the network's structural rules: the
	 * root is forced true, then the system tree and the gates are constrained.
	 */
	@SuppressWarnings("unchecked")
	protected void postCommonConstraints(Model model) {
		featureVars = features.stream()
				.collect(
						toMap(Function.identity(),
								s -> getBoolVar(model, s),
								(u, v) -> {
									throw new IllegalStateException(String.format("Duplicate key %s", u));
								},
								LinkedHashMap::new));
		systemVars = systems.stream()
				.collect(
						toMap(Function.identity(),
								s -> getBoolVar(model, s),
								(u, v) -> {
									throw new IllegalStateException(String.format("Duplicate key %s", u));
								},
								LinkedHashMap::new));
		// Gate variables are the feature variables of the same name, so the two maps agree on
		// gates.
		gateVars = gates.stream()
				.collect(
						toMap(Function.identity(),
								s -> featureVars.get(s),
								(u, v) -> {
									throw new IllegalStateException(String.format("Duplicate key %s", u));
								},
								LinkedHashMap::new));
		// the cached variable sets hold the previous model's variables
		cachedFeatureVars = new LinkedHashSet<>();
		cachedFeatureVarsSep = null;
		String networkName = JsonPath.read(stratum, "$.network_root.name");
		BoolVar v = featureVars.get(networkName);

		// Forcing the root true makes every solution select it, which the string helpers rely on
		// for a non-empty selection.
		model.arithm(v, "=", 1).post();
		Log.debug("{}", v.getName());

		// The network tree is posted before the gates because gate rules read the entry-condition
		// variables created above, not the tree.
		postNetworkConstraints(model, (Map<String, Object>)stratum.get("network_root"));
		postGateConstraints(model, (List<Map<String, Object>>)JsonPath.read(stratum, "$.gates"));
	}

	/**
	 * Walks the system tree from a feature: every system under a selected feature is active, and
	 * none is active under an unselected one.
	 */
	@SuppressWarnings("unchecked")
	protected void postNetworkConstraints(Model model, Map<String, Object> network) {
		String featureName = (String)network.get("name");

		BoolVar parentFeature = featureVars.get(featureName);

		Set<BoolVar> svs = new HashSet<BoolVar>();
		if (network.containsKey("systems")) {
			List<Map<String, Object>> systems = (List<Map<String, Object>>)network.get("systems");
			for (Map<String, Object> system : systems) {
				BoolVar systemVar = systemVars.get(system.get("name"));
				svs.add(systemVar);
				postSystemConstraints(model, system, systemVar);
			}
		}

		// A feature without systems gets no constraint here.
		if (!svs.isEmpty()) {
			Constraint c = model.or(
					model.arithm(parentFeature, "=", 1),
					model.sum(svs.toArray(new BoolVar[svs.size()]), "=", 0));
			c.post();
			Log.debug("not {} => all not {}", parentFeature.getName(), svs);

			// Ties the feature to the and of all its systems: the feature holds exactly when every
			// one of them holds. Example: feature F with systems S1, S2 selects both when F is
			// true and neither when F is false.
			c = model.and(
					model.or(
							model.arithm(parentFeature, "=", 0),
							model.and(svs.toArray(new BoolVar[svs.size()]))),
					model.or(
							model.not(model.and(svs.toArray(new BoolVar[svs.size()]))),
							model.arithm(parentFeature, "=", 1)));
			c.post();
			Log.debug("{} <=> {}", parentFeature.getName(), svs);
		}
	}

	/**
	 * Posts a system's choice: when inactive, none of its features is selected; when active,
	 * exactly one is. Then recurses into each feature's own systems. Example: an active system
	 * over A, B, C selects exactly one of the three.
	 */
	@SuppressWarnings("unchecked")
	private void postSystemConstraints(
			Model model,
			Map<String, Object> system,
			BoolVar parentFeature) {
		List<Map<String, Object>> ftrs = (List<Map<String, Object>>)system.get("features");

		Set<Variable> fvs = new LinkedHashSet<Variable>();
		for (Map<String, Object> feature : ftrs) {
			String fname = (String)feature.get("name");
			fvs.add(featureVars.get(fname));

			postNetworkConstraints(model, feature);
		}

		// Inactive system implies a feature sum of 0.
		Constraint c =	model.or(
						model.arithm(parentFeature, "=", 1),
						model.sum(
							fvs.toArray(new BoolVar[fvs.size()]),
							"=",
							0));
		c.post();
		Log.debug("not {} => all not {} : {}", parentFeature.getName(), fvs, c);

		// Either the system is inactive and the sum is not 1, or the sum is 1 and the system is
		// active; with the clause above, an active system selects exactly one feature.
		c =	model.or(
				model.and(
					model.arithm(parentFeature, "!=", 1),
					model.sum(
							fvs.toArray(new BoolVar[fvs.size()]),
							"!=",
							1)),
				model.and(
					model.sum(
							fvs.toArray(new BoolVar[fvs.size()]),
							"=",
							1),
					model.arithm(parentFeature, "=", 1)));
		c.post();
		Log.debug("{} <=> xor {} : {}", parentFeature.getName(), fvs, c);
	}

	/**
	 * Posts each gate's rule; gate entries must name known features.
	 */
	protected void postGateConstraints(
			Model model,
			List<Map<String, Object>> gates) {
		for (Map<String, Object> gate : gates) {
			postGateConstraints(model, gate);
		}
	}

	/**
	 * An AND gate holds exactly when all its entry conditions hold, an OR gate exactly when any
	 * does; any other type is only logged, leaving the gate variable unconstrained.
	 */
	private void postGateConstraints(
			Model model,
			Map<String, Object> gate) {
		String gateName = (String)gate.get("name");
		BoolVar v = gateVars.get(gateName);

		@SuppressWarnings("unchecked")
		List<String> ecs = (List<String>)gate.get("entry_conditions");
		List<BoolVar> ecsVars = ecs.stream().map(s -> featureVars.get(s)).collect(Collectors.toList());
		String type = (String)gate.get("gate_type");

		// The type is matched case-sensitively in the listed spellings.
		switch (type) {
		case "AND":
		case "and":
		case "&":
			model.and(
					model.or(
						model.not(
								model.and(ecsVars.toArray(new BoolVar[ecsVars.size()]))),
						model.arithm(v, "=", 1)),
					model.or(
						model.not(model.arithm(v, "=", 1)),
						model.and(ecsVars.toArray(new BoolVar[ecsVars.size()]))))
				.post();
			Log.debug("{} <=> {}", ecsVars, v.getName());

			model.or(
					model.and(ecsVars.toArray(new BoolVar[ecsVars.size()])),
					model.arithm(v, "=", 0))
				.post();
			Log.debug("not {} => not {}", ecsVars, v.getName());
			break;
		// Either every entry condition is false, or the gate holds; and a holding gate needs at
		// least one true condition.
		case "OR":
		case "or":
		case "|":
			model.and(
					model.or(model.sum(
							ecsVars.toArray(new BoolVar[ecsVars.size()]),
							"=",
							0),
						model.arithm(v, "=", 1)),
					model.or(
						model.arithm(v, "=", 0),
						model.or(
							ecsVars.toArray(new BoolVar[ecsVars.size()]))))
				.post();
			Log.debug("or {} <=> {}", ecsVars, v.getName());

			model.or(
					model.or(
							ecsVars.toArray(new BoolVar[ecsVars.size()])),
					model.arithm(v, "=", 0))
				.post();
			Log.debug("not any {} => not {}", ecsVars, v.getName());
			break;
		// The gate stays free, so solutions may select it or not.
		default:
			Log.warn("Invalid gate_type '{}'", type);
			break;
		}
	}

	/**
	 * Ties one role to one feature for lexification and pre-rules: a selected feature needs the
	 * role placed. When words are given, a selected feature also needs the role at one of the
	 * positions whose word matches, and those positions are recorded in m for lexAndPreRules2.
	 * NAMESPACE'd roles are never matched against words and are -1 when their feature is
	 * unselected.
	 */
	void lexAndPreRules0(
			Model model,
			String role,
			BoolVar featureVar,
			List<String> words,
			int ub,
			Map<IntVar, Set<Integer>> m,
			Function<String, Boolean> matcher,
			boolean generate) {
		// The role variable is shared by every feature that names the role; only the first call
		// creates it.
		final IntVar rv = roleVars.computeIfAbsent(
					role,
					key -> model.intVar(key, -1, ub));
		addFeatureRole(rv, featureVar);
		addRoleToFeature(rv, featureVar);

		// Selected feature implies the role is placed.
		Constraint c = model.or(
				model.arithm(rv, "!=", -1),
				model.arithm(featureVar, "=", 0));
		c.post();
		Log.debug("{} is -1 => not {} : {}", rv.getName(), featureVar.getName(), c);

		c = model.or(
				model.arithm(featureVar, "=", 0),
				model.arithm(rv, "!=", -1));
		c.post();
		Log.debug("{} => {} is not -1 : {}", featureVar.getName(), rv.getName(), c);

		// A NAMESPACE'd role only follows its base role through lexAndPreRules1, so it is pinned
		// to -1 when the feature is off.
		if (rv.getName().contains("NAMESPACE")) {
			model.or(
					model.arithm(featureVar, "=", 1),
					model.arithm(rv, "=", -1))
				.post();
			Log.debug("not {} => {} is -1", featureVar.getName(), rv.getName());
		}

		if (generate) {
			if (rv.getName().contains("NAMESPACE")) {
				c = model.or(
						model.arithm(featureVar, "=", 1),
						model.arithm(rv, "=", -1));
				c.post();
				Log.debug("not {} => {} is -1 : {}", featureVar.getName(), rv.getName(), c);
			}
		}

		/*
		 * iterates through the word positions and tests if the word matches;
		 * namespace'd roles will not be matched
		 */
		if (!rv.getName().contains("NAMESPACE")) {
			// Positions of matching words, in order; with an empty word list, as in generation,
			// none are found.
			List<Integer> positions = new ArrayList<Integer>(3);
			for (int i = 0; i < words.size(); i++) {
				final String wrd = words.get(i);

				if (matcher.apply(wrd)) {
					positions.add(i);
				}
			}

			// With no matching word nothing is posted here, and the role gets no entry in m.
			if (1 <= positions.size()) {
				int pos[] = new int[positions.size()];
				Arrays.setAll(pos, i -> positions.get(i));

				// A single position is posted as equality, several as membership.
				c = 1 == pos.length ?
						model.arithm(rv, "=", pos[0]) :
						model.member(rv, pos);
				c = model.or(c, model.arithm(featureVar, "=", 0));
				c.post();
				Log.debug("{} not member {} => not {} : {}", rv.getName(), positions, featureVar.getName(), c);

				// The positions gathered by all features for this role are merged in m.
				for (Integer pi : positions) {
					Util.putIntoCollection(m, rv, pi, HashSet::new);
				}
			}
		}
	}

	/**
	 * Links each NAMESPACE'd role to its base role, the name before the first '/': it is either
	 * absent or at the base role's position. Example: "Subject/NAMESPACE" is -1 or equal to
	 * "Subject". The base role must already have a variable.
	 */
	void lexAndPreRules1(Model model, Set<String> roleSet) {
		// if namespaced, then either the NS'd role must be
		// -1 or the NS'd role must equal the non NS'd role
		for (String role : roleSet) {
			// Base roles are skipped; only NAMESPACE'd names get this link.
			if (role.contains("NAMESPACE")) {
				IntVar nsrv = roleVars.get(role);
				// indexOf('/') finds the first slash, so the base name is everything before it.
				IntVar rv = roleVars.get(role.substring(0, role.indexOf('/')));

				Constraint c = model.or(
						model.arithm(nsrv, "=", -1),
						model.arithm(nsrv, "=", rv));
				c.post();
				Log.debug("{} != -1 => {} = {} : {}", nsrv.getName(), nsrv.getName(), rv.getName(), c);
			}
		}
	}

	/*
	 * each matched role is either at one of its matched positions or -1
	 */
	void lexAndPreRules2(Model model, Map<IntVar, Set<Integer>> m) {
		for (Entry<IntVar, Set<Integer>> cs : m.entrySet()) {
			// One more slot than the positions holds -1. Example: m mapping R to {2, 5} posts R in
			// [2, 5, -1], in HashSet order.
			int[] pos = new int[cs.getValue().size() + 1];

			int i = 0;
			for (Integer j : cs.getValue()) {
				pos[i++] = j;
			}

			// Including -1 lets the role stay absent when no feature needing it is selected.
			pos[i] = -1;

			Constraint c = model.member(cs.getKey(), pos);
			c.post();

			Log.debug("{} is member of {} : {}", cs.getKey().getName(), Arrays.toString(pos), c);
		}
	}

	/**
	 * For each feature with lexifications, groups words by role and ties each role to the feature
	 * through lexAndPreRules0, matching a token either exactly or, for "<...>" tag words, through
	 * lexTagMatcher.
	 */
	@SuppressWarnings("unchecked")
	protected void postLexificationConstraints(
			Model model,
			List<String> words,
			Map<IntVar, Set<Integer>> m,
			int ub,
			boolean generate) {
		for (Map<String, Object> ruleSet : rules) {
			String feature = (String)ruleSet.get("name");
			BoolVar featureVar = featureVars.get(feature);
			Map<String, Object> rset = (Map<String, Object>)ruleSet.get("rules");

			if (rset.containsKey(LEXIFICATION)) {
				List<List<String>> lexification = (List<List<String>>)rset.get(LEXIFICATION);

				// Words per role, and the subset that are tag words wrapped in angle brackets.
				Map<String, Set<String>> lexes = new HashMap<String, Set<String>>();
				Map<String, Set<String>> tags = new HashMap<String, Set<String>>();

				for (List<String> list : lexification) {
					String role = list.get(0);
					String word = list.get(1);
					Util.putIntoCollection(lexes, role, word, HashSet::new);

					// Only words both starting with "<" and ending with ">" count as tags.
					if (word.startsWith("<") && word.endsWith(">")) {
						Util.putIntoCollection(tags, role, word, HashSet::new);
					}
				}

				/*
				 * iterates through the words assigned to each role
				 */
				for (Entry<String, Set<String>> entry : lexes.entrySet()) {
					final String role = entry.getKey();
					final Set<String> wordSet = entry.getValue();

					// A token matches when it equals one of the role's words or satisfies one of
					// its tags.
					lexAndPreRules0(
							model,
							role,
							featureVar,
							words,
							ub,
							m,
							word -> wordSet.contains(word) || lexTagMatcher(word, tags.get(role)),
							generate);
				}

				// The NAMESPACE links are posted per feature for the roles it lexifies.
				Set<String> roleSet = lexes.keySet();
				lexAndPreRules1(model, roleSet);
			}
		}
	}

	/**
	 * Forces each named feature, taken without its namespace, to the given value; names with no
	 * variable are only logged.
	 */
	protected void postAdditionalProvidedFeatures(
			Model model,
			Set<String> features,
			int value) {
		for (String feature : features) {
			// splitFeature(...)[1] drops any "ns::" prefix before lookup.
			if (null == getFeatureVar(splitFeature(feature)[1])) {
				Log.warn("feature {} cannot be found in the network", splitFeature(feature)[1]);
			} else {
				BoolVar featureVar = getFeatureVar(splitFeature(feature)[1]);

				model.arithm(featureVar, "=", value).post();
				Log.debug("{} = {}", featureVar.getName(), value);
			}
		}
	}

	/**
	 * Bare names of the given features together with all their ancestors, via parentFeatures.
	 */
	Set<String> getAllInvolvedFeatures(Set<String> features) {
		Set<String> involved =
				features
					.stream()
					.map(s -> splitFeature(s)[1])
					.flatMap(s -> Arrays.stream(parentFeatures(s)))
					.collect(toSet());

		return involved;
	}

	/**
	 * Pairs the name and "systems" list of each feature map that passes the predicate.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	List<Pair<String, List<Map<String, Object>>>> filterSystems(
			List<Map<String, Object>> data,
			java.util.function.Predicate<Map<String, Object>> p) {
		List<Pair<String, List<Map<String, Object>>>> filtered =
				data.stream()
					.filter(p)
					.map(f -> new Pair<>(
							(String)f.get("name"),
							(List<Map<String, Object>>)f.get("systems")))
					.collect(toList());

		return filtered;
	}

	/**
	 * Walks the system tree from the root. Where a system contains a feature named in, or an
	 * ancestor of, the selected set, only those features are followed and nothing is forced.
	 * Otherwise the highest-probability non-rejected features are followed and every lower one is
	 * forced false. Example: A 0.6, B 0.3, C 0.6 follow A and C and force B to 0. Rejected
	 * features are neither followed nor forced.
	 */
	@SuppressWarnings("unchecked")
	protected void postOnlyTraverseMostProbable(
			Model model,
			Set<String> selected,
			Set<String> rejected) {
		// Ancestors are included so systems above a selected feature also lead toward it.
		Set<String> included = getAllInvolvedFeatures(selected);
		Set<String> excluded = getAllInvolvedFeatures(rejected);

		LinkedList<Map<String, Object>> stack = new LinkedList<>();
		Map<String, Object> sn = (Map<String, Object>)stratum.get("network_root");
		// The root's systems seed the stack.
		stack.addAll((List<Map<String, Object>>)sn.get("systems"));

		while (!stack.isEmpty()) {
			Map<String, Object> system = stack.pop();
			List<Map<String, Object>> features =
					(List<Map<String, Object>>)system.get("features");
			// check if any feature is included in the supplied list
			List<Pair<String, List<Map<String, Object>>>> foundIncluded =
					filterSystems(
							features,
							f -> included.contains(f.get("name")));

			// A system on the path to a selected feature is never pruned.
			if (!foundIncluded.isEmpty()) {
				for (Pair<String, List<Map<String, Object>>> pair : foundIncluded) {
					stack.addAll(pair.right);
				}

				continue;
			}

			// Rejected features take no part in choosing the maximum.
			List<Map<String, Object>> notExcluded =
					features.stream()
						.filter(f -> !excluded.contains(f.get("name")))
						.collect(toList());

			Set<Map<String, Object>> maxProbFeatures =
					new HashSet<Map<String, Object>>();
			Set<Map<String, Object>> lowerProbFeatures =
					new HashSet<Map<String, Object>>();
			// Starting from 0.0, a feature with probability 0 still enters the maximum set when
			// every candidate is 0.
			double maxProb = 0.0d;
			for (Map<String, Object> feature : notExcluded) {
				// Here each feature map must have a "probability" number, unlike
				// initializeProbabilities, which defaults to 0.5.
				double prob = ((Number)feature.get("probability")).doubleValue();
				if (prob > maxProb) {
					maxProb = prob;
					lowerProbFeatures.addAll(maxProbFeatures);
					maxProbFeatures.clear();
					maxProbFeatures.add(feature);
				} else if (prob == maxProb) {
					maxProbFeatures.add(feature);
				} else {
					lowerProbFeatures.add(feature);
				}
			}

			// All features tied at the maximum are followed.
			for (Map<String, Object> maxf : maxProbFeatures) {
				stack.addAll(
						(List<Map<String, Object>>)maxf.get("systems"));
			}

			// Lower-probability features are forced false; a name with no variable throws
			// IllegalStateException.
			for (Map<String, Object> map : lowerProbFeatures) {
				String fname = (String)map.get("name");
				BoolVar var = getFeatureVar(fname);
				if (null == var) {
					throw new IllegalStateException("Expected variable in stratum " + this.getName() + " for " + fname);
				}
				model.arithm(var, "=", 0).post();
				Log.debug("{} = 0 (postOnlyTraverseMostProbable)", var.getName());
			}
		}
	}

	/**
	 * Each inner set becomes an OR of its features from this namespace, and the ORs are ANDed.
	 * Example: {{ns::A, ns::B}, {ns::C}} posts (A or B) and C. Other namespaces are skipped, and
	 * an unknown local name throws RuntimeException.
	 */
	protected void postProvidedFeatures(
			Model model,
			Set<Set<String>> providedFeatures) {
		List<Constraint> fv2and =
				new ArrayList<Constraint>(providedFeatures.size());
		for (Set<String> featureSet : providedFeatures) {
			List<BoolVar> fvs = new ArrayList<BoolVar>();
			for (String feature : featureSet) {
				// Names without "::" are treated as this namespace.
				String[] sf = splitFeature(feature);
				String featureNs = sf[0];

				if (ns.equals(featureNs)) {
					// The full name is tried first, then the part after "::".
					BoolVar bv = getFeatureVar(feature);
					if (null == bv) {
						String f = feature.substring(
								feature.indexOf("::") + 2,
								feature.length());
						bv = getFeatureVar(f);
					}
					if (null == bv) {
						// A local feature that resolves to no variable aborts the post.
						throw new RuntimeException("Invalid feature selection '" + feature + "'");
					}
					fvs.add(bv);
				}
			}

			if (!fvs.isEmpty()) {
				Constraint c = model.or(fvs.toArray(new BoolVar[fvs.size()]));
				fv2and.add(c);

				if (Log.isDebugEnabled()) {
					Log.debug("	or {}", fvs);
				}
			}
		}

		// Sets whose features are all from other namespaces add nothing.
		if (!fv2and.isEmpty()) {
			model.and(toArray(fv2and, Constraint.class)).post();
			Log.debug("and'd above 'ands'");
		}
	}

	/**
	 * Posts role placement for prerejections and preselections. A prerejection word carries only
	 * "!"-prefixed sub-features; a preselection word carries the required sub-feature. Tokens are
	 * matched through preSelectionMatcher in both cases.
	 */
	@SuppressWarnings("unchecked")
	protected void postParsePreConstraints(
			Model model,
			List<String> words,
			Map<IntVar, Set<Integer>>m,
			int ub,
			boolean generate) {
		for (Map<String, Object> ruleSet : rules) {
			String feature = (String)ruleSet.get("name");
			BoolVar featureVar = featureVars.get(feature);

			Map<String, Object> rset =
					(Map<String, Object>)ruleSet.get("rules");
			if (rset.containsKey(PREREJECTION)) {
				List<Map<String, String>> prerejections =
						(List<Map<String, String>>)rset.get(PREREJECTION);

				for (Map<String, String> prerejection : prerejections) {
					String role = prerejection.get("role");
					String f = prerejection.get("feature");
					String sf = prerejection.get("sub-feature");

					// Sub-features of one rule are comma-separated; none gives an empty rejection
					// string.
					List<String> prlist = new ArrayList<String>();
					if (null != sf) {
						prlist.addAll(Arrays.asList(sf.split(",")));
					}
					String rejections = prlist.stream()
							.map(s -> "!" + s)
							.collect(joining(","));
					// The word is final so the matcher lambda can capture it.
					final String word = SFGGrammar.featureToWord(f, rejections, null);

					lexAndPreRules0(
							model,
							role,
							featureVar,
							words,
							ub,
							m,
							wrd -> preSelectionMatcher(word, wrd),
							generate);
				}

				Set<String> roleSet = prerejections.stream()
						.map(pres -> pres.get("role"))
						.collect(toSet());
				lexAndPreRules1(model, roleSet);
			}

			if (rset.containsKey(PRESELECTION)) {
				List<Map<String, String>> preselections =
						(List<Map<String, String>>)rset.get(PRESELECTION);

				for (Map<String, String> preselection : preselections) {
					String role = preselection.get("role");
					String f = preselection.get("feature");
					String sf = preselection.get("sub-feature");
					// Preselection words have no rejections; prerejections of the same role appear
					// as separate words.
					final String word = SFGGrammar.featureToWord(f, null, new String[]{sf});

					lexAndPreRules0(
							model,
							role,
							featureVar, words,
							ub,
							m,
							wrd -> preSelectionMatcher(word, wrd),
							generate);
				}

				Set<String> roleSet = preselections.stream()
						.map(pres -> pres.get("role"))
						.collect(toSet());
				lexAndPreRules1(model, roleSet);
			}
		}
	}

	/**
	 * Every non-NAMESPACE'd role is -1 unless some feature tied to it is selected; NAMESPACE'd
	 * roles are pinned in lexAndPreRules0.
	 */
	private void postIfFeaturesFalseAllRolesFalse(Model model) {
		Collection<IntVar> rvs = roleVars.values();
		Set<IntVar> nonNamespaced = new HashSet<>();
		for (IntVar var : rvs) {
			if (!var.getName().contains("NAMESPACE")) {
				nonNamespaced.add(var);
			}
		}

		for (IntVar roleVar : nonNamespaced) {
			// The merged map is rebuilt for every role.
			Map<IntVar, Set<BoolVar>> r2fs = getRoles2Features();
			Set<BoolVar> rfVars = r2fs.get(roleVar);
			BoolVar[] fVars = toArray(rfVars, BoolVar.class);

			// Either at least one feature of the role holds or the role is absent.
			Constraint c =	model.or(
					model.or(fVars),
					model.arithm(roleVar, "=", -1));
			c.post();
			Log.debug("all false {} => {} is -1 : {}", fVars, roleVar.getName(), c);
		}
	}

	/**
	 * A semantic variable is false unless some feature that sets it is selected.
	 */
	private void postIfFeaturesFalseAllSemsFalse(Model model) {
		for (BoolVar semVar : semVarToFeatures.keySet()) {
			Set<BoolVar> rfVars = semVarToFeatures.get(semVar);
			BoolVar[] fVars = toArray(rfVars, BoolVar.class);

			Constraint c =	model.or(
					model.or(fVars),
					model.arithm(semVar, "=", 0));
			c.post();
			Log.debug("all false {} => not {} : {}", fVars, semVar.getName(), c);
		}
	}

	/**
	 * Returns the role's variables, creating them in -1..ub if needed: [start, end] for expansion
	 * roles, otherwise the single role variable. Each is linked to the feature in both directions.
	 */
	protected List<IntVar> addRoleVars(
			Model model,
			List<Constraint> accumulatedConstraints,
			String role,
			BoolVar featureVar,
			int ub) {

		List<IntVar> l = new ArrayList<IntVar>();

		// Expansion roles get a start and end pair instead of one variable.
		if (expansionRoles.contains(role)) {
			String s = role + "_exp_start";
			String e = role + "_exp_end";

			// The start <= end rule is added only when the pair is first created, so it joins only
			// that feature's constraint list and holds only when that feature is selected.
			boolean constraintExists = false;
			if (roleVars.containsKey(s)) {
				constraintExists = true;
			}

			IntVar lhs = roleVars.computeIfAbsent(s, key -> model.intVar(key, -1, ub));
			IntVar rhs = roleVars.computeIfAbsent(e, key -> model.intVar(key, -1, ub));
			l.add(lhs);
			l.add(rhs);

			addFeatureRole(lhs, featureVar);
			addFeatureRole(rhs, featureVar);

			addRoleToFeature(lhs, featureVar);
			addRoleToFeature(rhs, featureVar);

			// Added to the caller's list, not posted, so it becomes part of that feature's
			// implication.
			if (!constraintExists) {
				accumulatedConstraints.add(model.arithm(lhs, "<=", rhs));
				Log.debug("	{} <= {}", lhs.getName(), rhs.getName());
			}
		} else {
			// Any later feature naming the role gets the same variable.
			IntVar roleVar = roleVars.computeIfAbsent(role, key -> model.intVar(key, -1, ub));
			l.add(roleVar);

			addFeatureRole(roleVar, featureVar);

			addRoleToFeature(roleVar, featureVar);
		}

		return l;
	}

	/**
	 * Feature to role link, read by getFeatureRoleVars.
	 */
	void addFeatureRole(IntVar role, BoolVar feature) {
		Util.putIntoCollection(featureRoles, feature, role, HashSet::new);
	}

	/**
	 * Role to feature link, merged in getRoles2Features.
	 */
	void addRoleToFeature(IntVar role, BoolVar feature) {
		Util.putIntoCollection(roleToFeatures, role, feature, HashSet::new);
	}

	/**
	 * Used to move an insertion role's link into insertionRolesToFeatures.
	 */
	void removeRoleToFeature(IntVar role, BoolVar feature) {
		Util.removeFromCollection(roleToFeatures, role, feature);
	}

	/**
	 * Collects each feature's rule constraints, merges the conflation pairs into groups, posts
	 * each "feature selected implies all its constraints" rule, then posts the expansion bounds.
	 */
	protected void postRuleConstraints(Model model, int upperBound, boolean ignoreRoleConstraints) {
		/*
		 * the constraints of each feature are collected first and then posted as
		 * "feature => and(constraints)"
		 */

		Map<String, List<Constraint>> ruleConstraints =
				collectRuleConstraints(model, rules, upperBound, ignoreRoleConstraints);

		// conflation constraints are updated
		updateConflationConstraints();

		// Features with no rule constraints post nothing.
		for (Entry<String, List<Constraint>> entry : ruleConstraints.entrySet()) {
			BoolVar featureVar = featureVars.get(entry.getKey());
			int constraintCount = entry.getValue().size();
			if (0 < constraintCount) {
				Constraint c = model.or(
						model.arithm(featureVar, "=", 0),
						model.and(entry.getValue().toArray(new Constraint[constraintCount])));
				c.post();
				Log.debug("{} => {} : {}", featureVar.getName(), entry.getValue(), c);
			}
		}

		// Needs expansionInfo complete, so it runs after every feature's rules are collected.
		postExpansionConstraints(model);
	}

	/**
	 * collects the non-expansion role vars contained (through expansions) in the
	 * given role var
	 *
	 * @param ivar
	 * @param contained
	 */
	private void collectNonExpandedIntVars(IntVar ivar, Set<IntVar> contained) {
		// Bound variables are reduced to their expansion role name before the lookup.
		String ivarName = ivar.getName();
		if (ivarName.endsWith("_exp_start")) {
			ivarName = ivarName.substring(0, ivarName.length() - "_exp_start".length());
		} else if (ivarName.endsWith("_exp_end")) {
			ivarName = ivarName.substring(0, ivarName.length() - "_exp_end".length());
		}

		// An expansion role is resolved to its contained roles, recursively, so nested expansions
		// resolve to plain roles; the roles of its conflation partners are added without further
		// expansion.
		if (expansionRoles.contains(ivarName)) {
			Set<IntVar> crs = new HashSet<IntVar>();
			crs.addAll(expansionInfo.get(ivarName).containedRoles);
			// expansionInfo must hold an entry for every conflation partner of the expansion role.
			for (String name : getConflationsWithRole(ivarName)) {
				contained.addAll(expansionInfo.get(name).containedRoles);
			}

			for (IntVar intVar : crs) {
				collectNonExpandedIntVars(intVar, contained);
			}
		} else {
			contained.add(ivar);
		}
	}

	/**
	 * For each insertion role, a selected inserting feature needs the role realised: directly,
	 * through a feature of a NAMESPACE'd role containing its name or of its unifications, or
	 * through a selected conflation path to a partner realised that way.
	 */
	protected void postInsertionConstraints(Model model, int upperBound) {
		for (Entry<IntVar, Set<BoolVar>> entry : insertionRolesToFeatures.entrySet()) {
			IntVar ivar = entry.getKey();
			String ivarName = ivar.getName();
			Set<BoolVar> insertionFeatures = entry.getValue();
			Set<Constraint> orPossibleAssignments = new HashSet<>();

			// Constraint for direct assignment
			BoolVar[] toOrAssignment = getForceAssignmentOrVars(ivar, model);

			// Add all BoolVars to be OR'd except for when the Boolvar array is empty
			// since an empty array evaluates to false!
			if (0 < toOrAssignment.length) {
				// At least one of the direct realising features must hold.
				Constraint c = model.or(toOrAssignment);
				Log.debug("OR'ing insertion assignment {}", Arrays.toString(toOrAssignment));
				orPossibleAssignments.add(c);
			}

			if (Log.isWarnEnabled()) {
				if (0 == toOrAssignment.length) {
					Log.warn("Direct assignment for insertion of role {} at {} does not exist", ivarName, insertionFeatures);
				}
			}

			// Constraint for via conflation
			// Check if insertion role is conflated with any role
			Set<Set<IntVar>> conflationKeySet = conflationToFeatures.keySet();
			// Each conflation partner that can itself be realised adds "path exists and partner
			// realised" as one more option.
			Set<String> conflations = getConflationsWithRole(ivarName);
			for (String cf : conflations) {
				IntVar cfv = getRoleVar(cf);
				// Check if there is a path from insertion role to assigned role
				Constraint isConflated = getIsConflatedConstraint(ivar, cfv, conflationKeySet, model);
				// Check that conflated role has an assignment constraint;
				// Get boolvars necessary for a role an assignment constraint
				// Should only be used for checking BoolVars for conflated roles!
				BoolVar[] toOrConflatedAssignment = getForceAssignmentOrVars(cfv, model);
				// A partner with no realising feature adds no option.
				if (0 < toOrConflatedAssignment.length) {
					Constraint assignment = model.or(toOrConflatedAssignment);
					Log.debug("OR'ing conflation assignments {}", Arrays.toString(toOrConflatedAssignment));

					// Merge conflation constraints together and add to set of possible constraints
					Constraint bothNeeded = model.and(isConflated, assignment);
					Log.debug("\tAND'ing conflation path exists with conflation assignment:  {} & {}", isConflated, assignment);
					orPossibleAssignments.add(bothNeeded);
				}
			}

			// OR all possible assignments via direct assignment and via conflation
			if (!orPossibleAssignments.isEmpty()) {
				// Either no inserting feature is selected or one of the options holds.
				model.or(
						model.sum(
								toArray(insertionFeatures, BoolVar.class),
								"=", 0),
						model.or(
								toArray(orPossibleAssignments, Constraint.class)))
					.post();
				Log.debug("	if a feature for insertion {} is selected, then OR {}", ivarName, orPossibleAssignments);
			} else {
				// With no option the role is forced -1 when any inserting feature holds; together
				// with the insertion's own "!= -1" rule this leaves every inserting feature
				// unselectable.
				Log.warn("Bad Grammar {}.{}:  insertion {} cannot be properly realized", getName(), getNetworkRoot(),
						ivar.getName());
				model.or(
						model.sum(
								toArray(insertionFeatures, BoolVar.class),
								"=", 0),
						model.arithm(ivar, "=", -1))
					.post();
				Log.debug("	with no assignments, if a feature with insertion {} is selected, then {} = -1", ivarName, ivarName);
			}
		}
	}

	/**
	 * Collects the features that can realise a role: for each plain role it resolves to, features
	 * of NAMESPACE'd roles whose names contain it, plus features that unify it.
	 */
	private BoolVar[] getForceAssignmentOrVars(IntVar ivar, Model model) {
		Set<IntVar> referencedVars = new HashSet<IntVar>();
		collectNonExpandedIntVars(ivar, referencedVars);
		// Expansion roles have been resolved to their contained plain roles by this point.
		Set<String> insertionNames =
				referencedVars.stream()
					.map(v -> v.getName())
					.collect(toSet());

		// contains is a substring test, so a NAMESPACE'd role whose name includes this name as any
		// part counts.
		Set<BoolVar> atLeastOne = new HashSet<>();
		for (String name : insertionNames) {
			// featureVars attached to the NAMESPACE'd roles whose names contain the role name
			Set<BoolVar> vars = getRoleVars().stream()
					.filter(v -> v.getName().contains(name))
					.filter(v -> v.getName().contains("NAMESPACE"))
					.flatMap(v -> getRoles2Features().get(v).stream())
					.collect(toSet());
			atLeastOne.addAll(vars);

			// featureVars attached to the unifications of the role
			atLeastOne.addAll(unificationRolesToFeatures.getOrDefault(getRoleVar(name), Collections.<BoolVar>emptySet()));
		}

		// An empty array means the role has no direct realisation.
		return toArray(atLeastOne, BoolVar.class);
	}

	/**
	 * Turns every edge path from ivar to cfv into a constraint: an edge holds when any of its
	 * declaring features is selected, a path when all its edges hold, and the result is the OR
	 * over paths. Example: A–B declared by F1 and B–C by F2 or F3 give the path [{A, B}, {B, C}],
	 * so F1 and (F2 or F3).
	 */
	private Constraint getIsConflatedConstraint(IntVar ivar, IntVar cfv, Set<Set<IntVar>> keySet, Model model) {
		Set<List<Set<IntVar>>> paths = new HashSet<List<Set<IntVar>>>();
		getPathFromV12V2(ivar, cfv, keySet, new LinkedList<>(), paths);

		// One list of feature sets per path, in path order.
		List<List<Set<BoolVar>>> pathsToOr = new ArrayList<>();
		for (List<Set<IntVar>> lst : paths) {
			List<Set<BoolVar>> inner = new ArrayList<>(lst.size());
			pathsToOr.add(inner);
			for (Set<IntVar> set : lst) {
				Set<BoolVar> vars = conflationToFeatures.get(set);
				inner.add(vars);
			}
		}

		// Each path becomes an AND of per-edge ORs.
		Constraint[] toOr = new Constraint[pathsToOr.size()];
		for (int k = 0; k < toOr.length; k++) {
			List<Set<BoolVar>> andedOrs = pathsToOr.get(k);
			Constraint[] toAnd = new Constraint[andedOrs.size()];
			for (int i = 0; i < toAnd.length; i++) {
				Set<BoolVar> toOrInner = andedOrs.get(i);
				toAnd[i] = model.or(toArray(toOrInner, BoolVar.class));
				Log.debug("\tOR'ing {}", toOrInner);
			}

			Log.debug("\tAND'ing {}", Arrays.toString(toAnd));

			toOr[k] = model.and(toAnd);
		}

		// This is the conflation path
		Constraint bvc = model.or(toOr);
		Log.debug("\tOR'ing {}", Arrays.toString(toOr));
		return bvc;
	}

	/**
	 * Edges of the conflation graph that touch the given variable.
	 */
	private Set<Set<IntVar>> getAdjacent(Set<Set<IntVar>> keySet, IntVar var) {
		Set<Set<IntVar>> adjacent = new HashSet<>();
		for (Set<IntVar> key : keySet) {
			if (key.contains(var)) {
				adjacent.add(key);
			}
		}

		return adjacent;
	}

	/**
	 * Depth-first search over conflation edges: visited is the current edge stack, so no edge
	 * repeats within a path. At each step the first unused edge reaching v2 ends one recorded
	 * path, and every unused edge not reaching v2 is followed, continuing from the variable
	 * Util.getOther returns for it.
	 */
	private void getPathFromV12V2(IntVar v1, IntVar v2, Set<Set<IntVar>> keySet, List<Set<IntVar>> visited, Set<List<Set<IntVar>>> paths) {
		// Get the other connecting node to the conflated path
		Set<Set<IntVar>> adjacent = getAdjacent(keySet, v1);
		// Record a path at the first unvisited edge that reaches the destination
		for (Set<IntVar> key : adjacent) {
			// Only one ending edge is recorded per step; break stops after the first.
			if (!visited.contains(key) && key.contains(v2)) {
				visited.add(key);
				paths.add(new LinkedList<>(visited));
				visited.remove(visited.size() - 1);
				break;
			}
		}

		// Keep searching
		for (Set<IntVar> key : adjacent) {
			// Edges reaching v2 are not followed further, since the path would already end there.
			if (!visited.contains(key) && !key.contains(v2)) {
				visited.add(key);
				IntVar newV1 = Util.getOther(v1, key);
				getPathFromV12V2(newV1, v2, keySet, visited, paths);
				visited.remove(visited.size() - 1);
			}
		}
	}

	/**
	 * Builds one constraint list per feature from its insertion, adjacency, partition, conflation
	 * and expansion rules, creating role variables as needed. Adjacency and partition are skipped
	 * when role constraints are ignored.
	 */
	protected Map<String, List<Constraint>> collectRuleConstraints(
			Model model,
			Set<Map<String, Object>> rules,
			int ub,
			boolean ignoreRoleConstraints) {
		Map<String, List<Constraint>> intConstraints =
				new LinkedHashMap<String, List<Constraint>>();

		for (Map<String, Object> ruleSet : rules) {
			String feature = (String)ruleSet.get("name");
			BoolVar featureVar = featureVars.get(feature);

			List<Constraint> accumulatedConstraints =
					new ArrayList<Constraint>();
			@SuppressWarnings("unchecked")
			Map<String, Object> rset = (Map<String, Object>)ruleSet.get("rules");

			// Inserted roles must be placed whenever the feature is selected.
			if (rset.containsKey(INSERTION)) {
				List<String> insertions = (List<String>)rset.get(INSERTION);

				// An expansion role contributes both its start and end variables here.
				IntVar[] vars =
						insertions.stream()
							.flatMap(s -> addRoleVars(model, accumulatedConstraints, s, featureVar, ub).stream())
							.toArray(i -> new IntVar[i]);

				insertConstraints(accumulatedConstraints, model, vars);
				for (IntVar intVar : vars) {
					Util.putIntoCollection(insertionRolesToFeatures, intVar, featureVar, HashSet::new);
				}

				// Inserted roles move from roleToFeatures to insertionRolesToFeatures, so
				// postInsertionConstraints handles them and getRoles2Features still sees the link.
				for (String insertRole : insertions) {
					if (expansionRoles.contains(insertRole)) {
						IntVar start = getRoleVar(insertRole + "_exp_start");
						IntVar end = getRoleVar(insertRole + "_exp_end");

						removeRoleToFeature(start, featureVar);
						removeRoleToFeature(end, featureVar);

						Util.putIntoCollection(insertionRolesToFeatures, start, featureVar, HashSet::new);
						Util.putIntoCollection(insertionRolesToFeatures, end, featureVar, HashSet::new);

					} else {
						IntVar v = getRoleVar(insertRole);
						removeRoleToFeature(v, featureVar);

						Util.putIntoCollection(insertionRolesToFeatures, v, featureVar, HashSet::new);
					}
				}
			}

			// Adjacency and partition fix relative positions, so they are dropped when ordering is
			// ignored.
			if (!ignoreRoleConstraints) {
				if (rset.containsKey(ADJACENCY)) {
					@SuppressWarnings("unchecked")
					List<List<String>> adjacency = (List<List<String>>)rset.get(ADJACENCY);

					// Each pair [left, right] becomes a two-element array of variable lists, one
					// or two variables per side depending on expansion.
					adjacencyConstraints(
							accumulatedConstraints,
							model,
							featureVar,
							adjacency.stream()
								.map(l -> new List[] {
										addRoleVars(model, accumulatedConstraints, l.get(0), featureVar, ub),
										addRoleVars(model, accumulatedConstraints, l.get(1), featureVar, ub)})
								.toArray(i -> new List[i][2]));
				}

				if (rset.containsKey(PARTITION)) {
					@SuppressWarnings("unchecked")
					List<List<String>> partition = (List<List<String>>)rset.get(PARTITION);

					// Same shape as adjacency, with a strict-order rule instead of "next to".
					partitionConstraints(
							accumulatedConstraints,
							model,
							featureVar,
							partition.stream()
								.map(l -> new List[] {
										addRoleVars(model, accumulatedConstraints, l.get(0), featureVar, ub),
										addRoleVars(model, accumulatedConstraints, l.get(1), featureVar, ub)})
								.toArray(i -> new List[i][2]));
				}
			}

			// Conflation pairs are recorded for later grouping as well as constrained.
			if (rset.containsKey(CONFLATION)) {
				@SuppressWarnings("unchecked")
				List<List<String>> conflation = (List<List<String>>)rset.get(CONFLATION);

				conflationConstraints(
						accumulatedConstraints,
						model,
						featureVar,
						conflation.stream()
								.map(l -> new List[] {
										addRoleVars(model, accumulatedConstraints, l.get(0), featureVar, ub),
										addRoleVars(model, accumulatedConstraints, l.get(1), featureVar, ub)})
							.toArray(i -> new List[i][2]));
			}

			// Each expansion role's start and end are its first two variables, and the expanded-to
			// roles are flattened the same way.
			if (rset.containsKey(EXPANSION)) {
				@SuppressWarnings("unchecked")
				Map<String, List<String>> expansion = (Map<String, List<String>>)rset.get(EXPANSION);

				for (Map.Entry<String, List<String>> exp : expansion.entrySet()) {
					// An expansion key is always in expansionRoles, so two variables come back.
					List<IntVar> expansionVars = addRoleVars(model, accumulatedConstraints, exp.getKey(), featureVar, ub);
					IntVar min = expansionVars.get(0);
					IntVar max = expansionVars.get(1);

					IntVar[] vars =
							exp.getValue()
								.stream()
								.flatMap(s -> addRoleVars(model, accumulatedConstraints, s, featureVar, ub).stream())
								.toArray(i -> new IntVar[i]);

					// Recorded before the constraints so postExpansionConstraints can read it.
					updateExpansionInfo(exp.getKey(), min, max, featureVar, vars);

					expansionConstraints(
							accumulatedConstraints,
							model,
							min,
							max,
							featureVar,
							vars);
				}
			}

			// Every feature with rules gets an entry, possibly an empty list.
			intConstraints.put(feature, accumulatedConstraints);
		}

		return intConstraints;
	}

	/**
	 * Adds "placed" (!= -1) for each variable to the feature's list.
	 */
	protected void insertConstraints(
			List<Constraint> accumulatedConstraints,
			Model model,
			IntVar[] vars) {
		for (IntVar v : vars) {
			Constraint c = model.arithm(v, "!=", -1);
			accumulatedConstraints.add(c);

			Log.debug("	{} != -1 : {}", v.getName(), c);
		}
	}

	/**
	 * Both roles must be placed and the right role must start one position after the left role
	 * ends, using the end variable for an expanded left role. Example: left ending at 3 puts right
	 * at 4.
	 */
	protected void adjacencyConstraints(
			List<Constraint> accumulatedConstraints,
			Model model,
			BoolVar featureVar,
			List<IntVar>[][] vars) {
		for (List<IntVar>[] v : vars) {
			List<IntVar> leftVars = v[0];
			List<IntVar> rightVars = v[1];
			insertConstraints(
					accumulatedConstraints,
					model,
					leftVars.toArray(new IntVar[leftVars.size()]));
			insertConstraints(
					accumulatedConstraints,
					model,
					rightVars.toArray(new IntVar[rightVars.size()]));

			// Two variables mean an expansion: [start, end], so the end is index 1.
			if (2 == leftVars.size()) {
				Constraint c = model.arithm(rightVars.get(0), "-", leftVars.get(1), "=", 1);
				accumulatedConstraints.add(c);

				Log.debug("	{} - {} = 1 : {}", rightVars.get(0).getName(), leftVars.get(1), c);
			} else {
				Constraint c = model.arithm(rightVars.get(0), "-", leftVars.get(0), "=", 1);
				accumulatedConstraints.add(c);

				Log.debug("	{} - {} = 1 : {}", rightVars.get(0).getName(), leftVars.get(0), c);
			}
		}
	}

	/**
	 * Both roles placed and the left role ends strictly before the right role starts, with any gap
	 * allowed. Example: left at 3 allows right at 4 or later.
	 */
	protected void partitionConstraints(
			List<Constraint> accumulatedConstraints,
			Model model,
			BoolVar featureVar,
			List<IntVar>[][] vars) {
		for (List<IntVar>[] v : vars) {
			List<IntVar> leftVars = v[0];
			List<IntVar> rightVars = v[1];
			insertConstraints(
					accumulatedConstraints,
					model,
					leftVars.toArray(new IntVar[leftVars.size()]));
			insertConstraints(
					accumulatedConstraints,
					model,
					rightVars.toArray(new IntVar[rightVars.size()]));

			// As with adjacency, an expanded left role uses its end variable.
			if (2 == leftVars.size()) {
				Constraint c = model.arithm(leftVars.get(1), "<", rightVars.get(0));
				accumulatedConstraints.add(c);

				Log.debug("	{} < {} : {}", leftVars.get(1).getName(), rightVars.get(0).getName(), c);
			} else {
				Constraint c = model.arithm(leftVars.get(0), "<", rightVars.get(0));
				accumulatedConstraints.add(c);

				Log.debug("	{} < {} : {}", leftVars.get(0).getName(), rightVars.get(0).getName(), c);
			}
		}
	}

	/**
	 * Conflated roles take the same position; for two expansions start matches start and end
	 * matches end. A pair of one expansion and one plain role throws IllegalArgumentException.
	 */
	protected void conflationConstraints(
			List<Constraint> accumulatedConstraints,
			Model model,
			BoolVar featureVar,
			List<IntVar>[][] vars) {
		for (List<IntVar>[] v : vars) {
			List<IntVar> leftVars = v[0];
			List<IntVar> rightVars = v[1];
			// Sizes differ exactly when one side has [start, end] and the other a single variable.
			if (leftVars.size() != rightVars.size()) {
				throw new IllegalArgumentException("Conflation cannot take place between an expansion and non-expansion role");
			}

			updateConflations(featureVar, leftVars.get(0), rightVars.get(0));

			Constraint c = model.arithm(leftVars.get(0), "=", rightVars.get(0));
			accumulatedConstraints.add(c);
			Log.debug("	{} == {} : {}", leftVars.get(0).getName(), rightVars.get(0).getName(), c);

			// The end pair is recorded as its own conflation edge too.
			if (2 == leftVars.size()) {
				updateConflations(featureVar, leftVars.get(1), rightVars.get(1));

				c = model.arithm(leftVars.get(1), "=", rightVars.get(1));
				accumulatedConstraints.add(c);
				Log.debug("	{} == {} : {}", leftVars.get(1).getName(), rightVars.get(1).getName(), c);
			}
		}
	}

	/**
	 * For each expansion, while any of its features is selected, start and end are -1 exactly when
	 * every contained role is -1. Unconditionally, start equals some contained role and end equals
	 * some contained role.
	 */
	protected void postExpansionConstraints(Model model) {
		for (ExpansionInfo info : expansionInfo.values()) {
			IntVar min = info.min;
			IntVar max = info.max;
			BoolVar[] featureVars = info.getFeatureVars();
			IntVar[] vars = info.getContainedRoles();
			List<Constraint> toAnd = new ArrayList<>();
			List<Constraint> toOrMin = new ArrayList<>();
			List<Constraint> toOrMax = new ArrayList<>();
			// Three lists: all contained roles absent, start equal to one of them, end equal to
			// one of them.
			for (IntVar v : vars) {
				toAnd.add(model.arithm(v, "=", -1));
				toOrMin.add(model.arithm(v, "=", min));
				toOrMax.add(model.arithm(v, "=", max));
			}

			// c is "every contained role is -1"; c1 and c2 say the bounds are both absent or both
			// placed.
			Constraint c =	model.and(
							toAnd.toArray(new Constraint[toAnd.size()]));

			Constraint c1 = model.and(
							model.arithm(min, "=", -1),
							model.arithm(max, "=", -1));
			Constraint c2 = model.and(
							model.arithm(min, "!=", -1),
							model.arithm(max, "!=", -1));

			// only applies when any of the expansion's features is selected
			Constraint ccs =	model.or(
							model.not(model.or(featureVars)),
							model.and(
									model.or(
										model.not(c),
										c1
									),
									model.or(
										c,
										c2
									)
								)
							);
			ccs.post();

			Log.debug("any {} true => AND of below:", Arrays.stream(featureVars).map(v0 -> v0.getName()).collect(Collectors.toList()));
			Log.debug("	all {} = -1 => (and {} = -1, {} = -1)", vars, min.getName(), max.getName());
			Log.debug("	any {} != -1 => (and {} != -1, {} != -1) : {}", vars, min.getName(), max.getName(), ccs);

			// With the in-range rule from expansionConstraints, this makes start the smallest and
			// end the largest contained position. Example: contained roles at 2, 3, 5 give start 2
			// and end 5.
			c =	model.and(
					model.or(
						toOrMin.toArray(new Constraint[toOrMin.size()])),
					model.or(
						toOrMax.toArray(new Constraint[toOrMax.size()])));
			c.post();

			Log.debug("(and (anyof {} = {}), (anyof {} = {})) : {}", vars, min.getName(), vars, max.getName(), c);
		}
	}

	/**
	 * Adds to the feature's list that the bounds and every contained role are placed and that each
	 * contained role lies within [start, end].
	 */
	protected void expansionConstraints(
			List<Constraint> accumulatedConstraints,
			Model model,
			IntVar min,
			IntVar max,
			BoolVar featureVar,
			IntVar[] vars) {

		// The bounds are appended to the contained roles so all get the "placed" rule.
		insertConstraints(
				accumulatedConstraints,
				model,
				append(vars, new IntVar[] { min, max }));

		// The range rule is per contained role.
		for (IntVar v : vars) {
			final Constraint vc =
					model.and(
						model.arithm(v, ">=", min),
						model.arithm(v, "<=", max));
			accumulatedConstraints.add(vc);

			Log.debug("	(and {} >= {}, {} <= {})", v.getName(), min.getName(), v.getName(), max.getName());
		}
	}

	/**
	 * Ties each unification role to its feature: a selected feature needs the role placed. In
	 * frame generation, a unification to a slot the frame lacks is satisfied through a conflation
	 * partner that unifies a frame slot, or else the feature is forced false.
	 */
	@SuppressWarnings("unchecked")
	protected void postUnificationConstraints(
			Model model,
			Set<String> frameSlots,
			int ub,
			boolean featuresOnly) {
		for (Map<String, Object> ruleSet : rules) {
			String feature = (String)ruleSet.get("name");
			BoolVar featureVar = featureVars.get(feature);
			Map<String, Object> rset = (Map<String, Object>)ruleSet.get("rules");

			if (rset.containsKey(UNIFICATION)) {
				List<List<String>> unis = (List<List<String>>)rset.get(UNIFICATION);
				for (List<String> uni : unis) {
					String role = uni.get(0);
					String unif = uni.get(1);
					// A throwaway list receives any start <= end rule addRoleVars creates here.
					final IntVar var = addRoleVars(model, new ArrayList<Constraint>(), role, featureVar, ub).get(0);
					Util.putIntoCollection(unificationRolesToFeatures, var, featureVar, HashSet::new);

					/*
					 * if the unification is not present in the set, then find
					 * the conflation'd roles and check their unifications
					 */
					if (null != frameSlots && !frameSlots.contains(unif) && !featuresOnly) {
						// Partners are searched for any slot that the frame does provide.
						Set<String> conflations = getConflationsWithRole(role);
						Set<String> conflated = new HashSet<>();
						for (String confl : conflations) {
							Set<String> slots = getSlotsThatAreUnifiedBy(confl);
							if (containsAny(frameSlots, slots)) {
								conflated.add(confl);
							}
						}

						// With such partners the feature needs one of the conflation paths to them
						// to hold.
						if (!conflated.isEmpty()) {
							Set<Set<IntVar>> conflVars =
									conflated.stream()
										.map(s -> s(
												getRoleVar(s),
												getRoleVar(role)))
										.collect(toSet());

							Set<Constraint> isConflated =
									new HashSet<Constraint>();
							for (Set<IntVar> conflVar : conflVars) {
								Iterator<IntVar> it = conflVar.iterator();
								IntVar v1 = it.next();
								IntVar v2 = it.next();
								final Constraint c = getIsConflatedConstraint(v1, v2, conflationToFeatures.keySet(), model);
								isConflated.add(c);
							}
							// Either some path holds or the feature is false.
							model.or(
									model.or(
											isConflated.toArray(
													new Constraint[isConflated
															.size()])),
									model.arithm(featureVar, "=", 0))
								.post();
							Log.debug("{} all false => {} is false", isConflated, featureVar.getName());

							// break ends this feature's unification loop, so its later pairs get
							// no "!= -1" rule.
							break;
						}

						// No partner helps, so the feature cannot be used with this frame.
						model.arithm(featureVar, "=", 0).post();
						Log.debug("{} is false", featureVar.getName());

						break;
					}

					// Selected feature implies the unified role is placed.
					final Constraint c = model.or(
							model.arithm(featureVar, "=", 0),
							model.arithm(var, "!=", -1));
					c.post();
					Log.debug("{} => {} != -1 : {}", featureVar.getName(), var.getName(), c);
				}
			}
		}
	}

	/**
	 * Caps how many preselected or prerejected roles may be used: each role gets one BoolVar, true
	 * when any of its features is selected and, for a conflated role, also when some conflation
	 * path to a partner holds. At most count of these may be true.
	 */
	@SuppressWarnings("unchecked")
	protected void postLimitPreselections(Model model, int count) {
		Set<String> roleKeys = new HashSet<String>(selectionRoleToFeatures.keySet());
		Set<BoolVar> constraints = new HashSet<BoolVar>();

		// get each feature, or conflation group of features
		for (Entry<String, Set<String>> entry : selectionRoleToFeatures.entrySet()) {
			String role = entry.getKey();
			if (roleKeys.contains(role)) {
				if (!role.contains("NAMESPACE")) {
					Set<BoolVar> ftrs = entry.getValue().stream()
							.map(f -> getFeatureVar(f))
							.collect(toSet());
					Set<String> confls = getConflationsWithRole(role);
					confls.remove(role);

					Set<String> processedConflations = new HashSet<String>();
					// Reified so it can be counted and combined.
					BoolVar selectedFtr = model.or(ftrs.toArray(new BoolVar[ftrs.size()]))
							.reify();

					// An unconflated role counts on its features alone.
					if (confls.isEmpty()) {
						constraints.add(selectedFtr);
						Log.debug("	Add limit cnt entry {}", ftrs);
						continue;
					}

					Set<BoolVar> toOr = new HashSet<BoolVar>();

					// One conflation-path option per partner.
					for (String conflationRole : confls) {
						if (!processedConflations.contains(conflationRole)) {
							IntVar rv = getRoleVar(role);
							IntVar iv = getRoleVar(conflationRole);
							final Constraint c = getIsConflatedConstraint(rv, iv, conflationToFeatures.keySet(), model);
							toOr.add(c.reify());
						}
					}

					processedConflations.add(role);
					BoolVar selection = null;
					// Without partner options the entry is just the feature selection.
					if (toOr.isEmpty()) {
						selection = selectedFtr;
					} else {
						selection = model.and(
								selectedFtr,
								model.or(toOr.toArray(new BoolVar[toOr.size()]))
									.reify()).reify();
					}

					Log.debug("	Add limit cnt entry {} and/or conflations {} for {}", ftrs, confls, role);
					constraints.add(selection);
				}
			}
		}

		// Nothing is posted when no role has selection rules.
		if (0 < constraints.size()) {
			IntVar cnt = model.intVar("preselection-limit", 0, count);
			model.arithm(cnt, "<=", count).post();
			Log.debug("{} <= {}", cnt.getName(), count);

			// count(1, ...) counts the entries that are true.
			model.count(
					1,
					constraints.toArray(new BoolVar[constraints.size()]),
					cnt)
				.post();
			Log.debug("{} = count of true {}", cnt, constraints);
		}
	}

	/**
	 * For each semselection, ties a semantic variable to its feature. For frame roles in frame
	 * generation, the role must unify a slot whose frame value has the annotation, and the feature
	 * needs one of the features declaring such a unification. Afterwards every semantic variable
	 * needs one of its features, and frameless annotations that are not available are forced
	 * false.
	 */
	@SuppressWarnings("unchecked")
	protected void postSemificationConstraints(
			Model model,
			Set<String> availableSemselections,
			Set<String> emptySemselections,
			Frame frame,
			boolean featuresOnly) {
		for (Map<String, Object> ruleSet : rules) {
			String feature = (String)ruleSet.get("name");
			BoolVar featureVar = featureVars.get(feature);
			Map<String, Object> rset = (Map<String, Object>)ruleSet.get("rules");

			if (rset.containsKey(SEMSELECTION)) {
				List<Map<String, String>> semselections =
						(List<Map<String, String>>)rset.get(SEMSELECTION);

				Set<String> possibleUnis = new HashSet<String>();

				// possibleUnis collects across all of this feature's semselections, so later
				// entries see matches found by earlier ones.
				for (Map<String, String> ss : semselections) {
					if (ss.containsKey("frame")) {
						String role = ss.get("frame");

						// A frame role with no variable is recorded in invalidRoles and skipped,
						// so solution readers never look it up.
						if (!roleVars.containsKey(role)) {
							Log.error(role + "$" + ss.get("annotation") + " defined, but the role " + role + " isn't defined anywhere");
							invalidRoles.add(role);
							continue;
						}

						// Named "SEM-role-annotation"; several features may share it.
						String semification =
								"SEM-" + role + "-" + ss.get("annotation");
						BoolVar semVar = semVars.computeIfAbsent(
								semification,
								key -> model.boolVar(key));
						Util.putIntoCollection(semVarToFeatures, semVar, featureVar, HashSet::new);

						// Both clauses are "feature selected implies semantic variable true"; the
						// reverse comes from the loop after this one.
						Constraint c = model.and(
								model.or(
									model.arithm(featureVar, "=", 0),
									model.arithm(semVar, "=", 1)),
								model.or(
									model.arithm(semVar, "=", 1),
									model.arithm(featureVar, "=", 0)));
						c.post();
						Log.debug("(and ({} => {}) (not {} => not {}) : {}", featureVar.getName(), semVar.getName(), semVar.getName(), featureVar.getName(), c);

						// A slot counts when the frame has a nested Frame value there that carries
						// the annotation as a feature.
						if (unifications.containsKey(role)) {
							for (String slot : unifications.get(role)) {
								if (frame.hasSlotValue(slot) && frame.getSlotValue(slot) instanceof Frame) {
									Frame slotEntry = (Frame)frame.getSlotValue(slot);

									if (slotEntry.hasFeature(ss.get("annotation"))) {
										possibleUnis.add(role + "@" + slot);
									}
								}
							}
						}

						// In frame mode with no suitable slot, both the semantic variable and the
						// feature are forced false.
						if (possibleUnis.isEmpty() && !featuresOnly) {
							Log.debug("no slots unified in {} to semselected role {} containing semselected annotation {}", getName(), role, ss.get("annotation"));
							// make sure the feature is false and so is the
							// semselected annotation
							model.arithm(semVar, "=", 0).post();
							Log.debug("not {}", semVar.getName());
							model.arithm(featureVar, "=", 0).post();
							Log.debug("not {}", featureVar.getName());
						}
					} else {
						// semselection without a frame role
						String semification = "SEM-" + ss.get("annotation");
						// The variable exists because generateSolutions created one per frameless
						// annotation.
						BoolVar semVar = semVars.get(semification);
						Util.putIntoCollection(semVarToFeatures, semVar, featureVar, HashSet::new);

						Constraint c = model.and(
								model.or(
									model.arithm(featureVar, "=", 0),
									model.arithm(semVar, "=", 1)),
								model.or(
									model.arithm(semVar, "=", 1),
									model.arithm(featureVar, "=", 0)));
						c.post();
						Log.debug("(and ({} => {}) (not {} => not {}) : {}", featureVar.getName(), semVar.getName(), semVar.getName(), featureVar.getName(), c);
					}
				}

				// The feature needs one of the features that declare a suitable "role@slot"
				// unification.
				if (!featuresOnly) {
					Set<String> allFeatures = new HashSet<String>();
					for (String unis : possibleUnis) {
						Set<String> rs2f = unificationToFeatures.get(unis);
						allFeatures.addAll(rs2f);
					}

					if (!allFeatures.isEmpty()) {
						BoolVar[] fVars = allFeatures.stream()
								.map(s -> featureVars.get(s))
							.toArray(i -> new BoolVar[i]);
						model.or(
								model.or(fVars),
								model.arithm(featureVar, "=", 0))
							.post();
						Log.debug("all false {} => not {}", fVars, featureVar.getName());
					}
				}
			}
		}

		// A true semantic variable needs at least one of its features.
		for (Map.Entry<BoolVar, Set<BoolVar>> entry : semVarToFeatures.entrySet()) {
			BoolVar semVar = entry.getKey();
			BoolVar[] fVars = entry.getValue().toArray(new BoolVar[entry.getValue().size()]);
			model.or(
					model.arithm(semVar, "=", 0),
					model.or(fVars))
				.post();
			Log.debug("{} => (or {})", semVar.getName(), entry.getValue().stream().map(v -> v.getName()).collect(toSet()));
		}

		// Frameless annotations not offered by the request are forced false in frame mode.
		Set<String> unavailableSemselections =
				emptySemselections.stream()
					.filter(s -> !availableSemselections.contains(s))
					.collect(toSet());
		if (!featuresOnly) {
			for (String ss : unavailableSemselections) {
				BoolVar semVar = semVars.get("SEM-" + ss);

				model.arithm(semVar, "=", 0).post();
				Log.debug("not {}", semVar.getName());
			}
		}
	}

	/**
	 * Matches a word shaped "<tags>text</tags>" against one tag: the comma-separated names between
	 * the first brackets become the alternation "<a>|<b>", which must match the whole tag.
	 * Example: "<noun>dog</noun>" matches tag "<noun>". Returns false when no tags are given.
	 */
	static boolean lexTagMatcher(String word, Set<String> tags) {
		if (null == tags || tags.isEmpty()) {
			return false;
		}

		for (String tag : tags) {
			// The closing tag must repeat the opening contents, enforced by the back-reference.
			Pattern p = Pattern.compile("<(.*?)>.*?</\\1>");
			Matcher m = p.matcher(word);
			StringBuilder builder = new StringBuilder();
			if (m.find()) {
				// Angle brackets are stripped from the captured names before splitting on commas.
				String[] a =
						m.group(1).replaceAll("<|>",
								"").split(",");
				for (String tg : a) {
					builder.append("<" + tg + ">|");
				}
				builder.deleteCharAt(builder.length() - 1);
				// Tag names go straight into a regular expression, so each becomes one literal
				// alternative.
				Pattern p2 = Pattern.compile(builder.toString());
				Matcher m2 = p2.matcher(tag);

				if (m2.matches()) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Word shapes: "<F>subs</F>" with sub-features, and "<F/>" without.
	 */
	static Pattern matchWithSubfeatures = Pattern.compile("<(.*?)>(.*?)</\\1>");
	static Pattern matchWithoutSubfeatures = Pattern.compile("<(.*?)/>");

	/**
	 * Shared by all instances and bounded to 1000 entries; decides whether word satisfies the
	 * pre-rule word psWord, checking the cases below in order.
	 */
	static LoadingCache<List<String>, Boolean> preSelectionMatcherCache =
			Caffeine.newBuilder()
				.maximumSize(1000)
				.recordStats()
				.build(key -> {
					final String psWord = key.get(0);
					final String word = key.get(1);

					Matcher m1 = matchWithSubfeatures.matcher(psWord);
					Matcher m2 = matchWithSubfeatures.matcher(word);
					Matcher m3 = matchWithoutSubfeatures.matcher(psWord);
					Matcher m4 = matchWithoutSubfeatures.matcher(word);
					boolean m1found = m1.find();
					boolean m2found = m2.find();
					boolean m3found = m3.find();
					boolean m4found = m4.find();

					// compare features in feature-structure set
					if (m1found && m2found) {
						// Same feature with sub-features on both sides: each positive sub-feature
						// of psWord must be in word and no "!" one may be. Example:
						// "<N>sg,!def</N>" matches "<N>sg,indef</N>" but not "<N>sg,def</N>".
						if (m1.group(1).equals(m2.group(1))) {
							// every selected sub-feature of m1 must be in m2 and no rejected ('!') one may be
							String[] f1s = m1.group(2).split(",");
							Set<String> f2s = new HashSet<String>(Arrays.asList(m2.group(2).split(",")));
							for (String f1 : f1s) {
								if (f1.startsWith("!")) {
									if (f2s.contains(f1.substring(1))) {
										return false;
									}
								} else if (!f2s.contains(f1)) {
									return false;
								}
							}

							return true;
						}
					} else if (m2found && m3found) {
						// A bare "<F/>" psWord accepts word "<F>...</F>" of the same feature,
						// whatever its sub-features.
						if (m3.group(1).equals(m2.group(1))) {
							return true;
						}
					} else if (m3found && m4found) {
						// Two bare words match when the feature names are equal.
						if (m3.group(1).equals(m4.group(1))) {
							return true;
						}
					} else if (m1found && m4found) {
						// A word without sub-features satisfies psWord only when psWord has
						// nothing but rejections. Example: "<N>!def</N>" matches "<N/>", while
						// "<N>sg</N>" does not.
						if (m1.group(1).equals(m4.group(1))) {
							// a word without sub-features matches only if every sub-feature of psWord is a rejection
							String[] f1s = m1.group(2).split(",");
							for (String f1 : f1s) {
								if (!f1.startsWith("!")) {
									return false;
								}
							}

							return true;
						}
					}

					// Different feature names, or shapes not listed above, never match.
					return false;
				});

	/**
	 * Cached on the ordered pair, so swapping the arguments is a separate entry.
	 */
	static boolean preSelectionMatcher(String psWord, String word) {
		// 'psWord' can contain prerejections (sub-features prefixed with '!')
		return preSelectionMatcherCache.get(Arrays.asList(psWord, word));
	}

	/**
	 * Encodes the product of the selected non-gate probabilities as a float-like pair: each
	 * probability's exponent and top 15 mantissa bits become variables, with an unselected feature
	 * set to exponent 0 and mantissa 1.0. Example: 0.75f has unbiased exponent -1 and mantissa
	 * 0x6000 (1.5), since 0.75 = 1.5 × 2^-1. The running mantissa product and the exponent sum go
	 * to ProbabilityOptimizer.
	 */
	protected ProbabilityOptimizer postProbabilityOptimization(
			Model model,
			int topN) {
		Map<String, BoolVar> vars = new HashMap<String, BoolVar>(featureVars);
		for (String key : gateVars.keySet()) {
			vars.remove(key);
		}

		List<IntVar> evs = new ArrayList<IntVar>();
		IntVar mmCurrent = null;
		// A fixed divisor of 0x4000, which is 1.0 in this mantissa format.
		final IntVar divisor = model.intVar("divisor", 0x4000);
		// 1.0f sets only the implicit bit, so mone below equals 0x4000.
		final int one = Float.floatToIntBits(1.0f);

		// mantissa of '1.0f', shifted right by 9 like the other mantissas
		final int mone = (one & 0x007fffff | 0x00800000) >> 9;

		// Iteration follows HashMap order over the copy without gates.
		for (Entry<String, BoolVar> entry : vars.entrySet()) {
			String name = entry.getKey();
			BoolVar var = entry.getValue();
			Double d = probabilities.get(name);

			// The exponent is the 8 bits above the 23-bit mantissa.
			int bits = Float.floatToIntBits(d.floatValue());
			int e = (bits >> 23) & 0xFF;
			// Normal numbers get the implicit leading bit; subnormals, with exponent bits 0, are
			// shifted left once instead.
			int m = e == 0 ?
					(bits & 0x007fffff) << 1 :
					(bits & 0x007fffff | 0x00800000);

			m = m >> 9;
			e -= 127;

			// The exponent keeps its unbiased value, so 1.0 gives 0 and 0.5 gives -1.
			IntVar eVar = model.intVar("e_" + name, -128, 127);
			IntVar mVar = model.intVar("m_" + name, 0, 0x7FFF);

			// An unselected feature is neutral: exponent 0 and mantissa 1.0.
			model.or(
					model.arithm(var, "=", 1),
					model.arithm(eVar, "=", 0))
				.post();
			Log.debug("{} false => {} = 0", var.getName(), eVar.getName());

			model.or(
					model.arithm(var, "=", 1),
					model.arithm(mVar, "=", mone))
				.post();
			Log.debug("{} false => {} = " + mone, var.getName(), mVar.getName());

			model.or(
					model.arithm(var, "=", 0),
					model.arithm(eVar, "=", e))
				.post();
			Log.debug("{} true => {} = {}", var.getName(), eVar.getName(), e);

			model.or(
					model.arithm(var, "=", 0),
					model.arithm(mVar, "=", m))
				.post();
			Log.debug("{} true => {} = {}", var.getName(), mVar.getName(), m);

			evs.add(eVar);

			// The first mantissa starts the chain; each later one multiplies into it.
			if (null == mmCurrent) {
				mmCurrent = mVar;
			} else {
				// The running mantissa product keeps the mantissas' format, 0x4000 being 1.0, so
				// each step divides by 0x4000. A quotient of 2.0 (0x8000) or more is halved, and
				// the carry joins the exponent sum. Example: 0x6000 * 0x6000 / 0x4000 = 0x9000
				// (1.5 * 1.5 = 2.25) is kept as 0x4800 (1.125) with exponent + 1. The
				// intermediate bound holds the largest product, 0x7FFF * 0x7FFF, about 1.07e9.
				IntVar newMMCurrent = model.intVar(0, 0x7FFF);
				IntVar intermediate = model.intVar(0, Integer.MAX_VALUE - 1);
				model.times(mmCurrent, mVar, intermediate).post();
				Log.debug("intermediate-var = {} * {}", mmCurrent.getName(), mVar.getName());
				IntVar quotient = model.intVar(0, 0xFFFF);
				model.div(intermediate, divisor, quotient).post();
				BoolVar carry = model.arithm(quotient, ">=", 0x8000).reify();
				evs.add(carry);
				model.div(quotient, model.intOffsetView(carry, 1), newMMCurrent).post();
				Log.debug("{} = intermediate-var / {}, halved at 0x8000", newMMCurrent, divisor.getName());

				mmCurrent = newMMCurrent;
			}
		}

		// eSum adds the unbiased exponents of all non-gate features and the carries of the
		// mantissa product. The chain order of mmCurrent follows HashMap iteration over vars.
		IntVar eSum = model.intVar("eSum", -32768, 32766);

		// The sum includes each carry BoolVar, so every halving of the mantissa raises the total
		// exponent by one.
		model.sum(evs.toArray(new IntVar[evs.size()]), "=", eSum).post();
		Log.debug("{} = sum({})", eSum.getName(), evs.toString());

		// mmCurrent stays null when there are no non-gate features.
		return new ProbabilityOptimizer(eSum, mmCurrent, topN);
	}

	/**
	 * Sets up three counters for frame generation: role groups tied to frame slots with no
	 * selected feature, the same for leaf slots, and unselected features tied to available
	 * semselections. They are passed in this order, with the minimise direction, to an ordered
	 * Pareto optimizer together with the role-value set.
	 */
	protected ParetoOptimizerMod postGenerateOptimization(
			Model model,
			Set<String> frameSlots,
			Set<String> leafSlots,
			Set<String> availableSemselections) {
		Set<Set<BoolVar>> toMaxRoleFrames = new HashSet<Set<BoolVar>>();
		Set<Set<BoolVar>> toMaxRoleLexes = new HashSet<Set<BoolVar>>();

		// Each role unifying a frame slot, and each of its conflation partners, contributes its
		// feature set as one group.
		for (String slot : frameSlots) {
			Set<String> roles = getRolesThatHaveUnification(slot);

			for (String role : roles) {
				IntVar rv = getRoleVar(role);
				toMaxRoleFrames.add(getRoleFeatureVars(rv));

				for (IntVar conflation : getConflations(rv)) {
					toMaxRoleFrames.add(getRoleFeatureVars(conflation));
				}
			}
		}

		for (String slot : leafSlots) {
			Set<String> roles = getRolesThatHaveUnification(slot);

			for (String role : roles) {
				IntVar rv = getRoleVar(role);
				toMaxRoleLexes.add(getRoleFeatureVars(rv));

				for (IntVar conflation : getConflations(rv)) {
					toMaxRoleLexes.add(getRoleFeatureVars(conflation));
				}
			}
		}

		// Distinct features that set any semantic variable bound the sem counter.
		int countSemfeatures = (int)semVarToFeatures.values()
				.stream()
				.flatMap(s -> s.stream())
				.distinct()
				.count();

		// An empty group set still gives a domain of 0..1; the counter is then pinned to 0 below.
		final IntVar optimizedFrameRoles =
				model.intVar(
						"uni-frame-optimizer",
						0,
						toMaxRoleFrames.isEmpty() ?
								1 :
								toMaxRoleFrames.size());
		final IntVar optimizedLexRoles =
				model.intVar(
						"uni-lex-optimizer",
						0,
						toMaxRoleLexes.isEmpty() ?
								1 :
								toMaxRoleLexes.size());
		final IntVar optimizedSemSels =
				model.intVar(
						"sem-optimizer",
						0,
						countSemfeatures);
		// Stored in roleVars so getVariables and the solution readers include them.
		roleVars.put("uni-frame-optimizer", optimizedFrameRoles);
		roleVars.put("uni-lex-optimizer", optimizedLexRoles);
		roleVars.put("sem-optimizer", optimizedSemSels);

		BoolVar[] fr = new BoolVar[toMaxRoleFrames.size()];

		int i = 0;
		// A single-feature group uses that feature directly; larger groups get a BoolVar equal to
		// the OR of their features.
		for (Set<BoolVar> set : toMaxRoleFrames) {
			if (1 == set.size()) {
				fr[i] = set.iterator().next();
			} else {
				BoolVar b = model.boolVar("uni-frame-optimizer-" + i);
				roleVars.put("uni-frame-optimizer-" + i, b);
				final Constraint c = model.or(set.toArray(new BoolVar[set.size()]));
				model.and(
						model.or(
								model.not(c),
								model.arithm(b, "=", 1)),
						model.or(
								model.arithm(b, "=", 0),
								c))
					.post();
				Log.debug("(or {}) <=> uni-frame-optimizer-{}", set, i);
				fr[i] = b;
			}

			i++;
		}

		BoolVar[] lr = new BoolVar[toMaxRoleLexes.size()];

		i = 0;
		for (Set<BoolVar> set : toMaxRoleLexes) {
			if (1 == set.size()) {
				lr[i] = set.iterator().next();
			} else {
				BoolVar b = model.boolVar("uni-lex-optimizer-" + i);
				roleVars.put("uni-lex-optimizer-" + i, b);
				final Constraint c = model.or(set.toArray(new BoolVar[set.size()]));
				model.and(
						model.or(
								model.not(c),
								model.arithm(b, "=", 1)),
						model.or(
								model.arithm(b, "=", 0),
								c))
					.post();
				Log.debug("(or {}) <=> uni-lex-optimizer-{}", set, i);
				lr[i] = b;
			}

			i++;
		}

		// count(0, ...) counts groups with no selected feature; with no groups the counter is 0.
		if (0 == fr.length) {
			model.arithm(optimizedFrameRoles, "=", 0).post();
			Log.debug("{} = {}", optimizedFrameRoles, 0);
		} else {
			model.count(0,
					fr,
					optimizedFrameRoles)
				.post();
			Log.debug("{} = count of false {}", optimizedFrameRoles, fr);
		}

		if (0 == lr.length) {
			model.arithm(optimizedLexRoles, "=", 0).post();
			Log.debug("{} = {}", optimizedLexRoles, 0);
		} else {
			model.count(0,
					lr,
					optimizedLexRoles)
				.post();
			Log.debug("{} = count of false {}", optimizedLexRoles, lr);
		}

		if (availableSemselections.isEmpty()) {
			model.arithm(optimizedSemSels, "=", 0).post();
			Log.debug("{} = {}", optimizedSemSels, 0);
		} else {
			// substring(4) strips the "SEM-" prefix to compare with the available annotation
			// names.
			BoolVar[] fs =
					semVarToFeatures.entrySet()
						.stream()
						.filter(e -> availableSemselections.contains(e.getKey().getName().substring(4)))
						.map(e -> e.getValue())
						.flatMap(s -> s.stream())
						.distinct()
						.toArray(len -> new BoolVar[len]);
			if (0 < fs.length) {
				model
					.count(
							0,
							fs,
							optimizedSemSels)
					.post();
				Log.debug("{} = count of false {}", optimizedSemSels, fs);
			} else {
				model.arithm(optimizedSemSels, "=", 0).post();
				Log.debug("{} = {}", optimizedSemSels, 0);
			}
		}

		// The order of the three counters is passed as given to ParetoOptimizerMod.Ordered.
		ParetoOptimizerMod.Ordered po =
			new ParetoOptimizerMod.Ordered(
					Model.MINIMIZE,
					new IntVar[] {
							optimizedFrameRoles,
							optimizedLexRoles,
							optimizedSemSels},
					generateOptimizerLexSet(model, false));

		Log.debug("uni-frame-optimizer: {}", optimizedFrameRoles);
		Log.debug("uni-lex-optimizer: {}", optimizedLexRoles);
		Log.debug("sem-optimizer: {}", optimizedSemSels);

		return po;
	}

	/**
	 * Posts a set variable equal to the union of the values of the chosen role variables:
	 * NAMESPACE'd ones when lexOnly, otherwise the rest. Its envelope is -1..998, so role values
	 * must stay below 999.
	 */
	private SetVar generateOptimizerLexSet(Model model, boolean lexOnly) {
		// possible role values: -1 .. 998
		final int[] max = new int[1000];
		// Fills the envelope with -1, 0, ..., 998.
		for (int i = -1; i < max.length - 1; i++) {
			max[i + 1] = i;
		}

		// The filter selects either the NAMESPACE'd roles or the rest.
		Map<String, IntVar> filteredRoleVars = roleVars.entrySet()
				.stream()
				.filter(e -> lexOnly ?
						 e.getKey().contains("NAMESPACE") :
						!e.getKey().contains("NAMESPACE"))
				.collect(toMap(
						e -> e.getKey(),
						e -> e.getValue()));

		SetVar optimizerLexSet =
				model.setVar(
						"ParseOptimizerLexSet",
						new int[0],
						max);

		// union requires the set to hold exactly the values taken by the role variables.
		model.union(
				toArray(filteredRoleVars.values(), IntVar.class),
				optimizerLexSet)
			.post();

		Log.debug("All NAMESPACE'd Role values in SetVar {}", optimizerLexSet.getName());

		return optimizerLexSet;
	}

	/**
	 * Builds the parse optimizer from the namespace's settings: optionally the number of distinct
	 * NAMESPACE'd role values, and optionally a count of unselected features (to favour fewer) or
	 * of selected features (to favour more), all maximised together with the NAMESPACE'd
	 * role-value set.
	 */
	@SuppressWarnings("unchecked")
	protected ParetoOptimizerMod postParseOptimization(
			Model model,
			ParseInternals config) {
		if (config.allOptimizationsDisabled(getNamespace())) {
			throw new IllegalStateException("Stratum#postParseOptimization() should never be called if all optimizations are disabled");
		}

		Set<BoolVar> lexifiedVars = new HashSet<>();
		for (Map<String, Object> ruleSet : rules) {
			String feature = (String)ruleSet.get("name");
			BoolVar featureVar = featureVars.get(feature);
			Map<String, Object> rset = (Map<String, Object>)ruleSet.get("rules");

			if (rset.containsKey(LEXIFICATION) ||
					rset.containsKey(PRESELECTION) ||
					rset.containsKey(PREREJECTION)) {
				lexifiedVars.add(featureVar);
			}
		}

		// Only NAMESPACE'd roles are counted here.
		Map<String, IntVar> filteredRoleVars = roleVars.entrySet()
				.stream()
				.filter(e -> e.getKey().contains("NAMESPACE"))
				.collect(toMap(
						e -> e.getKey(),
						e -> e.getValue()));

		// Settings are read per namespace and cast to Integer.
		int optimizedRoleCount =
				(Integer) config.getConfig(
						getNamespace(),
						NetworkConfig.OPTIMIZE_ROLE_COUNT);
		IntVar optimizedVar = null;
		// nValues counts distinct values, so two NAMESPACE'd roles at the same position count
		// once.
		if (ParseInternals.OPTIMIZE_ROLE_COUNT_ON == optimizedRoleCount) {
			int roleVarCount = filteredRoleVars.size();
			optimizedVar = model.intVar(ParseOptimizerLexes, 0, roleVarCount);
			if (filteredRoleVars.isEmpty()) {
				Log.debug("No roles defined for network {}::{}", getNamespace(), getName());
			} else {
				// number of distinct values among the NAMESPACE'd role vars
				model.nValues(
						toArray(filteredRoleVars.values(), IntVar.class),
						optimizedVar)
					.post();
				Log.debug(
						"{} is count of distinct values in {}",
						optimizedVar,
						model.getDomainUnion(toArray(filteredRoleVars.values(), IntVar.class)));
			}
		}

		ParetoOptimizerMod po = null;
		int optimizedFeatureCount =
				(Integer) config.getConfig(
						getNamespace(),
						NetworkConfig.OPTIMIZE_FEATURE_COUNT);
		SetVar optimizedRoles =
				generateOptimizerLexSet(model, true);
		// With the feature count off, only the role count is passed.
		if (ParseInternals.OPTIMIZE_FEATURE_COUNT_OFF == optimizedFeatureCount) {
			po = new ParetoOptimizerMod.Ordered(
					MAXIMIZE,
					new IntVar[] { optimizedVar },
					optimizedRoles);
		} else {
			int featureVarCount = featureVars.size();
			IntVar optimizedFeatureVars = model.intVar(ParseOptimizerFeatures, 0, featureVarCount);
			// count(0, ...) counts unselected features, so maximising it prefers parses that
			// select fewer features.
			if (ParseInternals.OPTIMIZE_FEATURE_COUNT_MIN == optimizedFeatureCount) {
				model.count(
						0,
						toArray(featureVars.values(), BoolVar.class),
						optimizedFeatureVars)
					.post();

				Log.debug("parse-optimizer-features: {}", optimizedFeatureVars);

				if (null == optimizedVar) {
					po = new ParetoOptimizerMod.Ordered(
							MAXIMIZE,
							new IntVar[] { optimizedFeatureVars },
							optimizedRoles);
				} else {
					po = new ParetoOptimizerMod.Ordered(
							MAXIMIZE,
							new IntVar[] { optimizedVar, optimizedFeatureVars },
							optimizedRoles);
				}
			} else {
				// count(1, ...) counts selected features, so maximising it prefers parses that
				// select more.
				model.count(
						1,
						toArray(featureVars.values(), BoolVar.class),
						optimizedFeatureVars)
					.post();

				Log.debug("parse-optimizer-features: {}", optimizedFeatureVars);

				if (null == optimizedVar) {
					po = new ParetoOptimizerMod.Ordered(
							MAXIMIZE,
							new IntVar[] { optimizedFeatureVars },
							optimizedRoles);
				} else {
					po = new ParetoOptimizerMod.Ordered(
							MAXIMIZE,
							new IntVar[] { optimizedVar, optimizedFeatureVars },
							optimizedRoles);
				}
			}
		}

		Log.debug("parse-optimizer-lexes: {}", optimizedVar);
		return po;
	}

	/**
	 * NAMESPACE'd roles of triples whose word matches no token are forced to -1 and their features
	 * to false.
	 */
	protected void postUnmatchedWords(Model model, List<String> words) {
		Set<RoleFeatureLexTriple> matched = new HashSet<RoleFeatureLexTriple>();
		Set<RoleFeatureLexTriple> unmatched = new HashSet<RoleFeatureLexTriple>(roleFeatureLexTriples);
		/*
		 * split the role/feature/lex triples into those that match any of the words and those that don't;
		 * NAMESPACE'd roles of unmatched triples are set to -1 and their features to false
		 */
		for (String word : words) {
			// Each triple is tested against each token and removed from unmatched on its first
			// match, so later tokens test fewer triples.
			Iterator<RoleFeatureLexTriple> it = unmatched.iterator();
			while (it.hasNext()) {
				RoleFeatureLexTriple triple = it.next();
				// A token matches by equality, through preSelectionMatcher, or, for "<...>" words,
				// through lexTagMatcher with that word as the only tag.
				if (word.equals(triple.lex) ||
						preSelectionMatcher(triple.lex, word) ||
						(triple.lex.startsWith("<") && triple.lex.endsWith(">") && lexTagMatcher(word, s(triple.lex)))) {
					matched.add(triple);
					it.remove();
				}
			}
		}

		Set<IntVar> unmatchedConflations = new HashSet<IntVar>();
		Set<IntVar> matchedConflations = new HashSet<IntVar>();
		for (RoleFeatureLexTriple triple : unmatched) {
			if (!triple.role.contains("NAMESPACE")) {
				IntVar var = roleVars.get(triple.role);
				Set<IntVar> confls = getConflations(var);
				for (IntVar cf : confls) {
					unmatchedConflations.add(cf);
				}
			}
		}
		for (RoleFeatureLexTriple triple : matched) {
			if (!triple.role.contains("NAMESPACE")) {
				IntVar var = roleVars.get(triple.role);
				Set<IntVar> confls = getConflations(var);
				for (IntVar cf : confls) {
					matchedConflations.add(cf);
				}
			}
		}

		// Only NAMESPACE'd triples are forced; plain roles are left to the position constraints.
		for (RoleFeatureLexTriple triple : unmatched) {
			if (triple.role.contains("NAMESPACE")) {
				IntVar v = roleVars.get(triple.role);
				final Constraint c =
				model.arithm(v, "=", -1);
				c.post();
				Log.debug("{} is -1 : {}", v.getName(), c);
				BoolVar bv = featureVars.get(triple.feature);
				final Constraint bc = model.arithm(bv, "=", 0);
				bc.post();
				Log.debug("{} false : {}", bv.getName(), bc);
			}
		}
	}

	/**
	 * if 'var' is conflated, the first roleVar of the conflated collection is
	 * returned; otherwise, var is returned
	 */
	IntVar getAConflation(IntVar var) {
		// The first element of a HashSet is arbitrary but stays the same while the set is
		// unchanged, so every member maps to one representative.
		for (Set<IntVar> conflation : conflations) {
			if (conflation.contains(var)) {
				return conflation.iterator().next();
			}
		}

		return var;
	}

	/**
	 * Creates or extends the ExpansionInfo of an expansion role: the first call fixes its start
	 * and end, and each feature's contained roles are appended. Roles conflated with the expansion
	 * role are pointed at the same object.
	 */
	void updateExpansionInfo(String var, IntVar min, IntVar max, BoolVar feature, IntVar[] containedRoles) {
		ExpansionInfo ei = expansionInfo.computeIfAbsent(
				var,
				v -> new ExpansionInfo(v, min, max));

		// A feature naming the same expansion twice gets both role lists appended.
		ei.featureVars.merge(
				feature,
				Arrays.asList(containedRoles),
				(x, y) -> append(x, y, ArrayList<IntVar>::new));
		ei.containedRoles.addAll(Arrays.asList(containedRoles));

		// Sharing one object makes conflated expansion roles report the same contained roles.
		if (expansionConflations.containsKey(var)) {
			Set<String> roles = expansionConflations.get(var);
			for (String role : roles) {
				expansionInfo.put(role, ei);
			}
		}
	}

	/**
	 * return the collection of IntVar collection that contains 'r' or an
	 * empty set if 'r' doesn't belong to a collection
	 */
	Set<IntVar> getConflations(IntVar r) {
		// Groups are disjoint after merging, so the first match is the only one.
		for (Set<IntVar> conflation : conflations) {
			if (conflation.contains(r)) {
				return conflation;
			}
		}

		// The shared empty set is immutable, so callers must not add to it.
		return emptySet();
	}

	/**
	 * merges overlapping conflation collections of IntVar's into the conflations
	 */
	void updateConflationConstraints() {
		// Starts from copies of every declared conflation pair, so merging does not change the
		// keys of conflationToFeatures.
		List<Set<IntVar>> confl =
				new ArrayList<>(
					conflationToFeatures.keySet()
						.stream()
						.map(s -> new HashSet<>(s))
						.collect(toSet()));

		// len shrinks as merged groups are removed.
		int len = confl.size();
		for (int i = 0; i < len; i++) {
			Set<IntVar> a = confl.get(i);
			for (int j = 0; j < len; j++) {
				if (i == j) {
					continue;
				}

				Set<IntVar> b = confl.get(j);

				// Overlapping groups are merged into a, and b is removed. Example: {A, B}, {B, C}
				// and {D, E} end as {A, B, C} and {D, E}.
				if (!intersection(a, b).isEmpty()) {
					a.addAll(b);
					confl.remove(j);
					j--;
					len--;
					// j is stepped back to revisit the shifted slot; a removal before i also
					// shifts i back by one.
					if (i > j) {
						i--;
					}
				}
			}
		}

		// Added to the set reset for this model.
		conflations.addAll(confl);
	}

	/**
	 * The pair is stored as an unordered set, so (r1, r2) and (r2, r1) share one key and its
	 * features.
	 */
	void updateConflations(BoolVar featureVar, IntVar r1, IntVar r2) {
		Util.putIntoCollection(conflationToFeatures, s(r1, r2), featureVar, HashSet::new);
	}

	/**
	 * Always false for this class.
	 */
	public boolean isReserved() {
		return false;
	}
	@Override
	public String toString() {
		// Printed as "namespace::name".
		return ns +"::"+ name;
	}

	/**
	 * Copies the JSON-derived indexes into a new instance; the network map and the
	 * required-feature sets are shared, not copied, and nested collections are shared by the
	 * shallow copies. Per-model state is not copied, so the copy must generate or parse before its
	 * solutions can be read.
	 */
	public Stratum copy() {
		Stratum strat = new Stratum();

		// The same map object, so equals and hashCode of the copy match the original.
		strat.stratum = stratum;
		strat.isRecursive = isRecursive;
		strat.isChildRecursive = isChildRecursive;
		strat.name = name;
		strat.ns = ns;
		strat.requiredFeatures = requiredFeatures;
		strat.requiredNotFeatures = requiredNotFeatures;
		strat.networkRoot = networkRoot;
		// Top-level collections are new, so adding to them does not change the original.
		strat.expansionRoles = new LinkedHashSet<>(expansionRoles);
		strat.expansionConflations = new HashMap<>(expansionConflations);
		strat.expansionsMap = new HashMap<String, Map<String,List<String>>>(expansionsMap);
		strat.lexificationRoles = new LinkedHashMap<String, Set<String>>(lexificationRoles);
		strat.roleFeatureLexTriples = new HashSet<RoleFeatureLexTriple>(roleFeatureLexTriples);
		strat.selectionRoleToFeatures = new LinkedHashMap<String, Set<String>>(selectionRoleToFeatures);
		strat.unifications = new LinkedHashMap<String, Set<String>>(unifications);
		strat.unificationToFeatures = new LinkedHashMap<String, Set<String>>(unificationToFeatures);
		strat.probabilities = new HashMap<String, Double>(probabilities);
		strat.invalidRoles = new HashSet<String>(invalidRoles);
		strat.rules = new LinkedHashSet<Map<String, Object>>(rules);
		strat.features = new LinkedHashSet<String>(features);
		strat.systems = new LinkedHashSet<String>(systems);
		strat.gates = new LinkedHashSet<String>(gates);
		strat.lexificationsFor = new HashMap<String, List<List<String>>>(lexificationsFor);
		strat.preselectionsFor = new HashMap<String, List<Map<String, String>>>(preselectionsFor);
		strat.requiredFeatures.addAll(requiredFeatures);
		strat.requiredNotFeatures.addAll(requiredNotFeatures);
		// These four caches are carried over; the adjacency caches start empty and fill again on
		// use.
		strat.prerejectionListCache.putAll(prerejectionListCache);
		strat.semselectionCache.putAll(semselectionCache);
		strat.unificationCache.putAll(unificationCache);
		strat.parentFeaturesCache.putAll(parentFeaturesCache);

		return strat;
	}

	/**
	 * Equality uses namespace, name, root and the network map; hashCode below uses the same four
	 * fields.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Stratum) {
			Stratum s = (Stratum)obj;
			return	Objects.equals(ns, s.ns) &&
					Objects.equals(name, s.name) &&
					Objects.equals(networkRoot, s.networkRoot) &&
					Objects.equals(stratum, s.stratum);
		} else {
			return false;
		}
	}

	/**
	 * Matches equals, so equal strata share a hash code.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(
				ns,
				name,
				networkRoot,
				stratum);
	}
}
