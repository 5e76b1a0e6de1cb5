package com.jalbenix.sfgtoolkit;

import static com.jalbenix.sfgtoolkit.Util.append;
import static com.jalbenix.sfgtoolkit.Util.appendInto;
import static com.jalbenix.sfgtoolkit.Util.intersection;
import static com.jalbenix.sfgtoolkit.Util.l;
import static com.jalbenix.sfgtoolkit.Util.m;
import static com.jalbenix.sfgtoolkit.Util.remove;
import static com.jalbenix.sfgtoolkit.Util.removeAll;
import static com.jalbenix.sfgtoolkit.Util.s;
import static com.jalbenix.sfgtoolkit.Util.union;
import static java.util.Collections.emptySet;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;
import static java.util.stream.Collectors.toSet;

import com.bazaarvoice.jolt.JsonUtils;
import com.jalbenix.sfgtoolkit.Util.Pair;
import com.jalbenix.sfgtoolkit.struct.GenerateParameters;
import com.jalbenix.sfgtoolkit.struct.GeneratedFrame;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.CacheLoader;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.jayway.jsonpath.JsonPath;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.chocosolver.solver.Solution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SFGValidator 
{
	private static final Logger Log = LoggerFactory.getLogger(SFGValidator.class);

	/**
	 * Builds the generator and the grammar from one SFG JSON string. With strip set, rules and
	 * roles are emptied first.
	 */
	private static class RulesLoader implements CacheLoader<String, Pair<SFGGenerator, SFGGrammar>>
	{
		boolean stripRules = false;
		
		RulesLoader(boolean strip)
		{
			stripRules = strip;
		}
		
		@Override public Pair<SFGGenerator, SFGGrammar> load(String json) throws Exception {
			Map<String, Object> map = JsonUtils.jsonToMap(SFGEngine.getConvertedJSONString(json));
			if (stripRules) stripRules(map);
			SFGGrammar engine = new SFGGrammar(map);
			return new Pair<>(new SFGGenerator(engine), engine);
		}
	}

	/**
	 * Grammars with rules and roles stripped, keyed by the whole SFG JSON string. Only the
	 * generator and the strata layout are needed from them. At most 100 distinct SFG strings are
	 * kept.
	 */
	LoadingCache<String, Pair<SFGGenerator, SFGGrammar>> emptyRulesCache = 
			Caffeine.newBuilder().maximumSize(100).build(new RulesLoader(true));
	/**
	 * Unstripped maps of the same JSON, which keep the feature rules. This class only reads them.
	 */
	LoadingCache<String, Map<String, Object>> json2MapCache = 
			Caffeine.newBuilder().maximumSize(100).build(x -> JsonUtils.jsonToMap(SFGEngine.getConvertedJSONString(x)));
	/**
	 * Keyed by [networkName, sfgJson, toInclude, toExclude]; see possibleActivationsFor.
	 */
	Cache<List<Object>, List<FeatureActivations>> featureActivationCache = 
			Caffeine.newBuilder().maximumSize(100).build();

	/**
	 * Get a list of the SFG strata names
	 * @param sfgJson the SFG as a JSON string
	 * @return a list of the SFG strata names
	 */
	public TreeSet<String> getStrataNames(String sfgJson)
	{
		String converted = SFGEngine.getConvertedJSONString(sfgJson);
		Map<String, Object> map = JsonUtils.jsonToMap(converted);
		// Rules and roles are not needed to list the strata.
		stripRules(map);
		SFGGrammar engine = new SFGGrammar(map);

		TreeSet<String> sfgstrata = new TreeSet<>(engine.getOtherStrataNames());
		sfgstrata.add("contextual_stratum");
		sfgstrata.add("grammatical_stratum");
		
		return sfgstrata;
	}
	
	/**
	 * Get a map of the SFG namespaces to strata name
	 * @param sfgJson the SFG as a JSON string
	 * @return a map of the SFG namespaces to strata name
	 */
	public Map<String, String> getNS2Network(String sfgJson)
	{
		// Namespaces survive stripping, because only the rules and roles entries are emptied.
		SFGGrammar engine = emptyRulesCache.get(sfgJson).right;
		Map<String, String> ns2network = new HashMap<>();

		ns2network.put((String) engine.getContextualStratum().get("namespace"), "contextual_stratum");
		ns2network.put((String) engine.getGrammaticalStratum().get("namespace"), "grammatical_stratum");
		for (Map.Entry<String, Map<String, Object>> stratum : engine.getOtherStrata().entrySet()) {
			ns2network.put((String) stratum.getValue().get("namespace"), stratum.getKey());
		}

		return ns2network;
	}
	
	/**
	 * Perform all the validations available
	 * @param networkName the network in the SFG that will be used to generate the clauses
	 * @param sfgJson the SFG as a JSON string
	 * @return all the validation messages for the SFG
	 * @see #validate(String, String, BitSet)
	 */
	public List<ValidationMessage> validate(String networkName, String sfgJson)
	{
		// Bits 0 to 6, one for each VALIDATE_* constant.
		BitSet set = new BitSet(7);
		set.set(VALIDATE_INSERTIONS);
		set.set(VALIDATE_REFERENCES);
		set.set(VALIDATE_CONFLICTING_SELECTIONS);
		set.set(VALIDATE_CONFLICTING_LEXIFICATIONS);
		set.set(VALIDATE_CONFLICTING_SELECTION_AND_LEXIFICATION);
		set.set(VALIDATE_ORDERING);
		set.set(VALIDATE_EXPANSIONS);
		
		return validate(networkName, sfgJson, set);
	}
	
	/**
	 * Perform all the validations available on a large network.  This may take a long time.
	 * @param networkName the network in the SFG that will be used to generate the clauses
	 * @param sfgJson the SFG as a JSON string
	 * @return all the validation messages for the SFG
	 * @see #validate(String, String, BitSet)
	 */
	public List<ValidationMessage> validateBigNetwork(String networkName, String sfgJson)
	{
		BitSet set = new BitSet(7);
		set.set(VALIDATE_INSERTIONS);
		set.set(VALIDATE_REFERENCES);
		set.set(VALIDATE_CONFLICTING_SELECTIONS);
		set.set(VALIDATE_CONFLICTING_LEXIFICATIONS);
		set.set(VALIDATE_CONFLICTING_SELECTION_AND_LEXIFICATION);
		set.set(VALIDATE_ORDERING);
		set.set(VALIDATE_EXPANSIONS);
		
		return validateBigNetwork(networkName, sfgJson, set);
	}

	/**
	 * A potentially memory-efficient version of the validate() method for large networks
	 * @param networkName the network in the SFG that will be used to generate the clauses
	 * @param sfgJson the SFG as a JSON string
	 * @param validations the validations to perform on the SFG
	 * @return the validation messages for the SFG
	 */
	public List<ValidationMessage> validateBigNetwork(String networkName, String sfgJson, BitSet validations)
	{
		// With no validations requested, generation is skipped entirely.
		if (validations.isEmpty()) return new ArrayList<>();
		Map<VInfo, List<TreeSet<String>>> working = new HashMap<>();

		Pair<Stratum, GenerateParameters> p = lookupStratum(networkName, sfgJson, s(), s());
		Stratum s = p.left;
		GenerateParameters gp = p.right;

		Map<String, Object> map = json2MapCache.get(sfgJson);
		List<Map<String, Object>> featureRuleList = JsonPath.read(map, "$..[?(@.rules)]");

		// Each solution is validated as it arrives, so the full activation list is never built and
		// nothing is cached per network. Only the merged messages accumulate.
		Consumer<Solution> consumer = solution -> {
			Set<GeneratedFrame> generatedFrames =  new HashSet<>(
					gp.getGenerator().extractGeneratedFromSolutionWithFeatures(
							solution, gp.getWorkingStratum(), gp.getNode(), s(), s(), 
							gp.getSemFeaturesFromPreselection(), gp.getIgnoreRoleOrdering(), gp.isIgnoreNonTextFeatures(), 
							gp.getTraversalCount(), gp.getTraversalDepth(), gp.getNoDanglingSelectionsDuringTraversal(), 
							gp.getTopNProbable(), false, true));
			for (GeneratedFrame gf : generatedFrames) {
				BigDecimal probability = gf.probability;
				Set<String> features = new ObjectOpenHashSet<>(gf.getSelectedFeatures());
				FeatureActivations fa = new FeatureActivations(probability, features);
	
				validateIntoWorking(fa, sfgJson, featureRuleList, validations, working);
			}
		};
		
		s.generateSolutions(gp, consumer);
		return collectValidations(working);
	}
	
	/**
	 * Bit indexes into the validations BitSet.
	 */
	public static final int VALIDATE_INSERTIONS = 0;
	public static final int VALIDATE_REFERENCES = 1;
	public static final int VALIDATE_CONFLICTING_SELECTIONS = 2;
	public static final int VALIDATE_CONFLICTING_LEXIFICATIONS = 3;
	public static final int VALIDATE_CONFLICTING_SELECTION_AND_LEXIFICATION = 4;
	public static final int VALIDATE_ORDERING = 5;
	public static final int VALIDATE_EXPANSIONS = 6;

	/**
	 * Perform the validations indicated in the bitset, ala {@link SFGValidator#VALIDATE_INSERTIONS}
	 * .*  .Validate That All Insertions Will Be Fixed
     * .Validate References
     * .Validate Selections
     * .Validate Lexification and Unification
     * .Validate Lexification and Selection
     * .Validate Ordering
     * .Validate Expansion and Semantic Conflation
	 * @param networkName the network in the SFG that will be used to generate the clauses
	 * @param sfgJson the SFG as a JSON string
	 * @param validations the validations to perform on the SFG
	 * @return the validation messages for the SFG
	 */
	public List<ValidationMessage> validate(String networkName, String sfgJson, BitSet validations)
	{
		Log.trace("validate(\"{}\", \"{}\", {})", networkName, sfgJson, validations);
		List<ValidationMessage> messages = new ArrayList<>();
		
		if (validations.isEmpty()) return messages;
		Map<VInfo, List<TreeSet<String>>> working = new HashMap<>();
		
		List<FeatureActivations> featureActivations = possibleActivationsFor(networkName, sfgJson);
		Map<String, Object> map = json2MapCache.get(sfgJson);
		List<Map<String, Object>> featureRuleList = JsonPath.read(map, "$..[?(@.rules)]");
		
		for (FeatureActivations fa : featureActivations) {
			validateIntoWorking(fa, sfgJson, featureRuleList, validations, working);
		}
		
		return collectValidations(working);
	}
	
	/**
	 * Turns each VInfo and its activation lists into one ValidationMessage.
	 */
	private List<ValidationMessage> collectValidations(Map<VInfo, List<TreeSet<String>>> working)
	{
		List<ValidationMessage> messages = new ArrayList<>();
		for (Entry<VInfo, List<TreeSet<String>>> entry : working.entrySet()) {
			VInfo vi = entry.getKey();
			List<TreeSet<String>> data = entry.getValue();
			// Equal activation sets from different traversals collapse here, so getTraversalCount
			// counts distinct sets.
			Set<Set<String>> activations = new HashSet<>();
			for (TreeSet<String> acts : data) {
				activations.add(acts);
			}
			messages.add(new ValidationMessage(vi.level, vi.roles, vi.features, vi.message, activations));
		}
		
		return messages;
	}
	
	/**
	 * Runs the enabled checks for one traversal and merges the findings into working. Expansion
	 * and insertion results are always computed, because later checks depend on them; the bitset
	 * only decides whether they are merged.
	 */
	private void validateIntoWorking(FeatureActivations fa, String sfgJson, List<Map<String, Object>> featureRuleList, BitSet validations, 
			Map<VInfo, List<TreeSet<String>>> working)
	{
		Map<String, Object> rules = getRulesFor(fa.activatedFeatures, featureRuleList);
		RolesFrom roleSets = getRolesFrom(rules);
		// Nested expansions are resolved first, because both the expansion messages and the
		// ordering check work on fully resolved endpoints.
		Map<String, Pair<Set<String>, Set<String>>> expansionEndpoints = expansionEndpoints(roleSets.expansions2Features);

		// expansion messages are needed for both expansions that minimally include roles that can be assigned
		//  and for getting to the recursive end points of the expansions
		Map<VInfo, List<TreeSet<String>>> expansionMessages = 
				getExpansionMessages(rules, expansionEndpoints, roleSets.assignments2Features.keySet(), fa.activatedFeatures);
		// keep only the expansions that are correct
		Set<String> expansionsInError = 
				expansionMessages.keySet().stream().map(vi -> vi.roles).reduce(new HashSet<>(), (a,b) -> appendInto(a,b));
		// Only expansions with no expansion message are kept. Their base roles then count as
		// assignable for the insertion and reference checks below.
		Map<String, Set<String>> expansionsCorrect = 
				expansionEndpoints.entrySet().stream().collect(toMap(e -> e.getKey(), e -> e.getValue().right));
		for (String eie : expansionsInError) {
			expansionsCorrect.remove(eie);
		}

		Map<VInfo, List<TreeSet<String>>> insertionMessages = 
				getInsertionMessages(rules, roleSets.assignments2Features.keySet(), expansionsCorrect.keySet(), fa.activatedFeatures);

		if (validations.get(VALIDATE_INSERTIONS)) 
			mergeIntoWorking(working, insertionMessages);

		// if there are any critical insertion errors (ie., an insertion cannot be assigned by anything in the path) 
		//  then this is bad and can not be reconciled, so skip the rest of validations
		Map<Set<String>, Set<String>> insertionMappings = getInsertionMappings(insertionMessages);
		Set<Set<String>> invalidatedPaths = insertionMappings.keySet();
		// Every insertion message carries this traversal's activation set, so any insertion
		// warning here ends validation of this traversal. TreeSet and ObjectOpenHashSet compare
		// equal by content. This happens even when VALIDATE_INSERTIONS is off, because insertion
		// messages are computed whatever the bitset holds.
		if (invalidatedPaths.contains(fa.activatedFeatures)) return;

		if (validations.get(VALIDATE_REFERENCES)) {
			Map<VInfo, List<TreeSet<String>>> irms = 
					getInvalidReferenceMessages(rules, roleSets.references2Features,
							append(roleSets.assignments2Features, expansionsCorrect, HashMap::new, HashSet::new), 
							fa.activatedFeatures);
			mergeIntoWorking(working, irms);
		}			

		if (validations.get(VALIDATE_CONFLICTING_SELECTIONS)) {
			Map<VInfo, List<TreeSet<String>>> cs = getConflictingSelectionMessages(rules, fa.activatedFeatures, sfgJson);
			mergeIntoWorking(working, cs);
		}

		if (validations.get(VALIDATE_CONFLICTING_LEXIFICATIONS)) {
			Map<VInfo, List<TreeSet<String>>> cl = getConflictingLexificationMessages(rules, fa.activatedFeatures);
			mergeIntoWorking(working, cl);
		}

		if (validations.get(VALIDATE_CONFLICTING_SELECTION_AND_LEXIFICATION)) {
			Map<VInfo, List<TreeSet<String>>> csl = getConflictingSelectionAndLexification(rules, fa.activatedFeatures);
			mergeIntoWorking(working, csl);
		}

		if (validations.get(VALIDATE_ORDERING)) {
			Map<VInfo, List<TreeSet<String>>> o1 = getConflictingOrdering(rules, expansionEndpoints, fa.activatedFeatures);
			mergeIntoWorking(working, o1);
		}

		if (validations.get(VALIDATE_EXPANSIONS)) {
			mergeIntoWorking(working, expansionMessages);
		}
	}
	
	private static void mergeIntoWorking(Map<VInfo, List<TreeSet<String>>> working, Map<VInfo, List<TreeSet<String>>> toMerge)
	{
		for (Entry<VInfo, List<TreeSet<String>>> e : toMerge.entrySet()) {
			// Entries with equal VInfo from different traversals gather their activation lists
			// under one key.
			working.merge(e.getKey(), new ArrayList<>(e.getValue()), (x, y) -> appendInto(x, y));
		}
	}
	
	/**
	 * <p>Generate the stratum and parameters for a given network in an SFG</p>
	 * @param networkName the network in the SFG
	 * @param sfgJson the SFG as a JSON string
	 * @param toInclude features that must be included
	 * @param toExclude features that must be excluded
	 * @return the network and generation parameters
	 * @throws IllegalArgumentException if the network is not in the SFG
	 */
	Pair<Stratum, GenerateParameters> lookupStratum(String networkName, String sfgJson, Set<String> toInclude, Set<String> toExclude)
	{
		// A fresh stripped grammar is parsed only to check the network name and read the stratum
		// map. The generator comes from emptyRulesCache.
		Map<String, Object> map = JsonUtils.jsonToMap(SFGEngine.getConvertedJSONString(sfgJson));
		stripRules(map);
		SFGGrammar engine = new SFGGrammar(map);
		checkNetworkParameter(engine, networkName);
			
		Map<String, Object> stratum = null;
		if ("contextual_stratum".equals(networkName)) {
			stratum = engine.getContextualStratum();
		} else if ("grammatical_stratum".equals(networkName)) {
			stratum = engine.getGrammaticalStratum();
		} else {
			stratum = engine.getOtherStrata().get(networkName);
		}
	
		SFGGenerator generator = emptyRulesCache.get(sfgJson).left;
		Stratum s = new Stratum(networkName, stratum, s(), s());
		GraphNode<NodeExpansion> node = new GraphNode<>(new NodeExpansion(s));
		GenerateParameters gp = new GenerateParameters(generator, s, node, 
				toInclude, toExclude, m(node, 0), 0, 0, false, new HashSet<>());

		return new Pair<>(s, gp);
	}

	/**
	 * <p>Generate all the possible feature activations for a given network in an SFG</p>
	 * @param networkName the network in the SFG
	 * @param sfgJson the SFG as a JSON string
	 * @return the list of possible activations
	 * @throws IllegalArgumentException if the network is not in the SFG
	 */
	public List<FeatureActivations> possibleActivationsFor(String networkName, String sfgJson)
	{
		return possibleActivationsFor(networkName, sfgJson, s(), s());
	}

	/**
	 * <p>Generate all the possible feature activations for a given network in an SFG</p>
	 * @param networkName the network in the SFG
	 * @param sfgJson the SFG as a JSON string
	 * @param toInclude features that must be included
	 * @param toExclude features that must be excluded
	 * @return the list of possible activations
	 * @throws IllegalArgumentException if the network is not in the SFG
	 */
	List<FeatureActivations> possibleActivationsFor(String networkName, String sfgJson, 
			Set<String> toInclude, Set<String> toExclude)
	{
		// Set arguments compare by content, so equal include and exclude sets hit the same cache
		// entry.
		List<Object> key = Util.l(networkName, sfgJson, toInclude, toExclude);
		List<FeatureActivations> fas = featureActivationCache.getIfPresent(key);
		if (null != fas) return fas;
		fas = new ArrayList<>();

		Pair<Stratum, GenerateParameters> p = lookupStratum(networkName, sfgJson, toInclude, toExclude);
		Stratum s = p.left;
		GenerateParameters gp = p.right;

		List<GeneratedFrame> frames = new ArrayList<>(s.generate(gp));
		for (GeneratedFrame gf : frames) {
			BigDecimal probability = gf.probability;
			TreeSet<String> features = new TreeSet<>(gf.getSelectedFeatures());
			fas.add(new FeatureActivations(probability, features));
		}
		
		// Most probable activations come first.
		Collections.sort(fas, (x, y) -> y.probability.compareTo(x.probability));

		// The same cached list is returned to every later caller with this key.
		featureActivationCache.put(key, fas);
		return fas;
	}

	/**
	 * The two reserved stratum names are always accepted, in addition to the SFG's other strata.
	 */
	private static void checkNetworkParameter(SFGGrammar engine, String networkName) throws IllegalArgumentException
	{
		Set<String> sfgstrata = engine.getOtherStrataNames();
		sfgstrata.add("contextual_stratum");
		sfgstrata.add("grammatical_stratum");
		if (!sfgstrata.contains(networkName)) throw new IllegalArgumentException("Network '" + networkName + "' is not in the current SFG");
	}
	
	/**
	 * Gathers the rules of the activated features into one map keyed by rule type. Each rule is
	 * paired with the name of the feature that holds it, so messages can name controlling
	 * features.
	 */
	private Map<String, Object> getRulesFor(Set<String> features, List<Map<String, Object>> featureRuleList)
	{
		Map<String, Object> allRules = new Object2ObjectOpenHashMap<>();
		for (Map<String, Object> hasRules : featureRuleList) {
			String name = (String) hasRules.get("name");
			// featureRuleList holds every element with a rules key, at any depth. Only activated
			// features contribute.
			if (!features.contains(name)) continue;

			Map<String, Object> rules = (Map<String, Object>) hasRules.get("rules");
			if (rules.containsKey(SFGValidator.INSERTION)) {
				List<String> insertions = (List) rules.get(SFGValidator.INSERTION);
				List<Pair<String, String>> pairs = insertions.stream().map(s -> new Pair<>(s, name)).collect(toList());
				allRules.merge(SFGValidator.INSERTION, pairs, 
						(x, y) -> appendInto((List<Pair<String, String>>) x, (List<Pair<String, String>>) y));
			}
			if (rules.containsKey(SFGValidator.ADJACENCY)) {
				List<List<String>> adjacenies = (List) rules.get(SFGValidator.ADJACENCY);
				List<Pair<List<String>, String>> pairs = adjacenies.stream().map(l -> new Pair<>(l, name)).collect(toList());
				allRules.merge(SFGValidator.ADJACENCY, pairs, 
						(x, y) -> appendInto((List<Pair<List<String>, String>>) x, (List<Pair<List<String>, String>>) y));
			}
			if (rules.containsKey(SFGValidator.PARTITION)) {
				List<List<String>> partitions = (List) rules.get(SFGValidator.PARTITION);
				List<Pair<List<String>, String>> pairs = partitions.stream().map(l -> new Pair<>(l, name)).collect(toList());
				allRules.merge(SFGValidator.PARTITION, pairs, 
						(x, y) -> appendInto((List<Pair<List<String>, String>>) x, (List<Pair<List<String>, String>>) y));
			}
			if (rules.containsKey(SFGValidator.EXPANSION)) {
				Map<String, List<String>> expansions = (Map<String, List<String>>) rules.get(SFGValidator.EXPANSION);
				// Expansions are stored as a Pair, not a list. Left maps each base role to its
				// endpoints, concatenated across features. Right collects the features that
				// declared any expansion.
				Pair<Map<String, List<String>>, Set<String>> all = (Pair) allRules.
						computeIfAbsent(SFGValidator.EXPANSION, k -> new Pair<>(new HashMap<>(), new HashSet<>()));
				for (Map.Entry<String,List<String>> entry : expansions.entrySet()) {
					all.left.merge(entry.getKey(), new ArrayList<>(entry.getValue()), (x, y) -> appendInto(x, y));
					all.right.add(name);
				}
			}
			if (rules.containsKey(SFGValidator.CONFLATION)) {
				List<List<String>> conflations = (List) rules.get(SFGValidator.CONFLATION);
				List<Pair<List<String>, String>> pairs = conflations.stream().map(l -> new Pair<>(l, name)).collect(toList());
				allRules.merge(SFGValidator.CONFLATION, pairs, 
						(x, y) -> appendInto((List<Pair<List<String>, String>>) x, (List<Pair<List<String>, String>>) y));
			}
			if (rules.containsKey(SFGValidator.LEXIFICATION)) {
				List<List<String>> lexifications = (List) rules.get(SFGValidator.LEXIFICATION);
				List<Pair<List<String>, String>> pairs = lexifications.stream().map(l -> new Pair<>(l, name)).collect(toList());
				allRules.merge(SFGValidator.LEXIFICATION, pairs, 
						(x, y) -> appendInto((List<Pair<List<String>, String>>) x, (List<Pair<List<String>, String>>) y));
			}
			if (rules.containsKey(SFGValidator.PRESELECTION)) {
				List<Map<String, String>> preselections = (List) rules.get(SFGValidator.PRESELECTION);
				List<Pair<Map<String, String>, String>> pairs = preselections.stream().map(m -> new Pair<>(m, name)).collect(toList());
				allRules.merge(SFGValidator.PRESELECTION, pairs, 
						(x, y) -> appendInto((List<Pair<Map<String, String>, String>>) x, (List<Pair<Map<String, String>, String>>) y));
			}
			if (rules.containsKey(SFGValidator.PREREJECTION)) {
				List<Map<String, String>> prerejections = (List) rules.get(SFGValidator.PREREJECTION);
				List<Pair<Map<String, String>, String>> pairs = prerejections.stream().map(m -> new Pair<>(m, name)).collect(toList());
				allRules.merge(SFGValidator.PREREJECTION, pairs, 
						(x, y) -> appendInto((List<Pair<Map<String, String>, String>>) x, (List<Pair<Map<String, String>, String>>) y));
			}
			if (rules.containsKey(SFGValidator.SEMSELECTION)) {
				List<Map<String, String>> semselections = (List) rules.get(SFGValidator.SEMSELECTION);
				List<Pair<Map<String, String>, String>> pairs = semselections.stream().map(m -> new Pair<>(m, name)).collect(toList());
				allRules.merge(SFGValidator.SEMSELECTION, pairs, 
						(x, y) -> appendInto((List<Pair<Map<String, String>, String>>) x, (List<Pair<Map<String, String>, String>>) y));
			}
			if (rules.containsKey(SFGValidator.UNIFICATION)) {
				List<List<String>> unifications = (List) rules.get(SFGValidator.UNIFICATION);
				List<Pair<List<String>, String>> pairs = unifications.stream().map(l -> new Pair<>(l, name)).collect(toList());
				allRules.merge(SFGValidator.UNIFICATION, pairs, 
						(x, y) -> appendInto((List<Pair<List<String>, String>>) x, (List<Pair<List<String>, String>>) y));
			}
		}

		return allRules;
	}
	private static class RolesFrom
	{
		public Map<String, Set<String>> assignments2Features;
		public Map<String, Set<String>> references2Features;
		public Map<String, Pair<Set<String>, Set<String>>> expansions2Features;
		
		public RolesFrom(Map<String, Set<String>> all, Map<String, Set<String>> assignments, 
				Map<String, Set<String>> references, Map<String, Pair<Set<String>, Set<String>>> expansions)
		{
			this.assignments2Features = assignments;
			this.references2Features = references;
			this.expansions2Features = expansions;
		}
	};

	/**
	 * <p>Collect the roles used by the rules, mapped to the features that hold those rules</p>
	 * @param rules the merged rules of the activated features
	 * @return RolesFrom{assignments2Features, references2Features, expansions2Features}
	 */
	private static RolesFrom getRolesFrom(Map<String, Object> rules)
	{
		Map<String, Set<String>> allRoles = new HashMap<>();
		Map<String, Set<String>> assignments = new HashMap<>();
		Map<String, Set<String>> references = new HashMap<>();
		Map<String, Pair<Set<String>, Set<String>>> expansions = new HashMap<>();
		
		for (Entry<String, Object> entry : rules.entrySet()) {
			switch (entry.getKey()) {
			case INSERTION: {
				List<Pair<String, String>> iv = (List<Pair<String, String>>) entry.getValue();
				for (Pair<String, String> v : iv) {
					allRoles.merge(v.left, s(v.right), (x, y) -> appendInto(x, y));
				}
				break;
			}
			case ADJACENCY:
			case PARTITION: {
				List<Pair<List<String>, String>> ap = (List<Pair<List<String>, String>>) entry.getValue();
				for (Pair<List<String>, String> val : ap) {
					for (String v : val.left) {
						references.merge(v, s(val.right), (x, y) -> appendInto(x, y));
					}
				}
				// no break
			}
			// Adjacency and partition fall through to here, so their roles are also added to
			// allRoles. The cast still holds because all three rule types share the
			// List<Pair<List<String>, String>> shape.
			case CONFLATION: {
				List<Pair<List<String>, String>> apc = (List<Pair<List<String>, String>>) entry.getValue();
				for (Pair<List<String>, String> val : apc) {
					for (String c : val.left) {
						allRoles.merge(c, s(val.right), (x, y) -> appendInto(x, y));
					}
				}
				break;
			}
			case LEXIFICATION:
			case UNIFICATION: {
				List<Pair<List<String>, String>> lu = (List<Pair<List<String>, String>>) entry.getValue();
				for (Pair<List<String>, String> val : lu) {
					String v = val.left.get(0);
					// Lexification and unification rules are lists whose first element is the
					// role. Roles containing NAMESPACE are never counted as assignments.
					if (v.contains("NAMESPACE")) continue;
					allRoles.merge(v, s(val.right), (x, y) -> appendInto(x, y));
					assignments.merge(v, s(val.right), (x, y) -> appendInto(x, y));
				}
				break;
			}
			case PRESELECTION: 
			case PREREJECTION: {
				List<Pair<Map<String, String>, String>> pp = (List<Pair<Map<String, String>, String>>) entry.getValue();
				for (Pair<Map<String, String>, String> val : pp) {
					String role = val.left.get("role");
					if (role.contains("NAMESPACE")) continue;
					allRoles.merge(role, s(val.right), (x, y) -> appendInto(x, y));
					assignments.merge(role, s(val.right), (x, y) -> appendInto(x, y));
				}
				break;
			}
			case SEMSELECTION: {
				List<Pair<Map<String, String>, String>> ss = (List<Pair<Map<String, String>, String>>) entry.getValue();
				for (Pair<Map<String, String>, String> val : ss) {
					if (!val.left.containsKey("frame")) continue;
					allRoles.merge(val.left.get("frame"), s(val.right), (x, y) -> appendInto(x, y));
					references.merge(val.left.get("frame"), s(val.right), (x, y) -> appendInto(x, y));
				}
				break;
			}
			case EXPANSION: {
				Pair<Map<String, List<String>>, Set<String>> exp = (Pair<Map<String, List<String>>, Set<String>>) entry.getValue();
				for (Entry<String, List<String>> e : exp.left.entrySet()) {
					// exp.right holds every feature with any expansion rule, so each expansion
					// role is tied to all of them, not only to the feature that declared it.
					allRoles.merge(e.getKey(), new HashSet<>(exp.right), (x, y) -> appendInto(x, y));
					for (String v : e.getValue()) {
						allRoles.merge(v, new HashSet<>(exp.right), (x, y) -> appendInto(x, y));
					}
					// A base role declared by several features gets the union of their endpoints
					// and the union of their feature sets.
					expansions.merge(e.getKey(), new Pair<>(new HashSet<>(e.getValue()), new HashSet<>(exp.right)),
							(x, y) -> new Pair<>(
									append(x.left, y.left, HashSet::new),
									append(x.right, y.right, HashSet::new))
							);
				}
				break;
			}
			// getRulesFor only emits the keys handled above, so any other key means the map was
			// not built by it.
			default: throw new IllegalStateException("Invalid key '" + entry.getKey() + "' in rules map");
			}
		}

		return new RolesFrom(allRoles, assignments, references, expansions);
	}
	
	private static Map<String, Set<Pair<Map<String, String>, String>>> getSelectionRulesOfType(Map<String, Object> rules, String type)
	{
		Map<String, Set<Pair<Map<String, String>, String>>> rulesOfType = new HashMap<>();
		
		for (Entry<String, Object> entry : rules.entrySet()) {
			String key = entry.getKey();
			if (!type.equals(key)) continue;
			List<Pair<Map<String, String>, String>> pp = (List<Pair<Map<String, String>, String>>) entry.getValue();
			for (Pair<Map<String, String>, String> val : pp) {
				String role = val.left.get("role");
				if (role.contains("NAMESPACE")) continue;
				Util.putIntoCollection(rulesOfType, role, val, HashSet::new);
			}
		}
		
		return rulesOfType;
	}
	
	/**
	 * Lexification rules are [role, value] lists. Roles linked by conflation are grouped, and a
	 * group whose lexifications name more than one distinct value is an error. Example: a lexified
	 * to x and b lexified to y, with a conflated to b, gives one message listing both values.
	 */
	private static Map<VInfo, List<TreeSet<String>>> getConflictingLexificationMessages(Map<String, Object> rules, Set<String> activations)
	{
		Map<VInfo, List<TreeSet<String>>> messages = new HashMap<>();
		Map<String, Set<Pair<List<String>, String>>> lexifications = new HashMap<>();
		
		for (Entry<String, Object> entry : rules.entrySet()) {
			String key = entry.getKey();
			if (!LEXIFICATION.equals(key)) continue;
			List<Pair<List<String>, String>> lexes = (List<Pair<List<String>, String>>) entry.getValue();
			for (Pair<List<String>, String> lex : lexes) {
				String role = lex.left.get(0);
				if (role.contains("NAMESPACE")) continue;
				Util.putIntoCollection(lexifications, role, lex, HashSet::new);
			}
		}
		
		List<Pair<List<String>, String>> conflationList = 
				(List<Pair<List<String>, String>>) rules.getOrDefault(SFGValidator.CONFLATION, new ArrayList<>());
		Set<Set<String>> conflations = lists2Sets(conflationList.stream().map(p -> p.left).collect(toList()));

		Map<Set<String>, Set<Pair<List<String>, String>>> conflatedLexes = 
				mergeConflated(lexifications, conflations, (x, y) -> Util.appendInto(x, y));
		
		for (Entry<Set<String>, Set<Pair<List<String>, String>>> entry : conflatedLexes.entrySet()) {
			Set<String> role = entry.getKey();
			Set<Pair<List<String>, String>> lexes = entry.getValue();
			Set<String> mismatched = lexes.stream().
					map(p -> p.left.get(1)).
					collect(toSet());
			if (1 < mismatched.size()) {
				VInfo vi = new VInfo();
				vi.features.addAll(lexes.stream().map(p -> p.right).collect(toSet()));
				vi.roles.addAll(role);
				vi.message = "the role(s) lexifies to " + mismatched.size() + " values: " + mismatched.toString();
				messages.put(vi, l(new TreeSet<>(activations)));
			}
		}
		
		return messages;
	}
	
	private static Map<VInfo, List<TreeSet<String>>> getConflictingSelectionAndLexification(Map<String, Object> rules, Set<String> activations)
	{
		// collect role/feature pairs of lexifications and selections (if rejections)
		// for each lexification role/feature pair:
		//  1. check selection preselections; if role/feature pair from selection/prejection set:
		//    - if feature from selection pair not in sub-features of lex pair, fail
		//    - else fail
		//  2. check conflated preselections; if lex role/feature in conflated set of any selection role:
		//    - if feature from selection pair not in sub-features of lex pair, fail
		//    - else fail
		//
		// conflict if lexification is in conflation list with a preselection point
		Map<VInfo, List<TreeSet<String>>> messages = new HashMap<>();
		Set<Pair<String, String>> lexifications = new HashSet<>();
		
		for (Entry<String, Object> entry : rules.entrySet()) {
			String key = entry.getKey();
			if (!LEXIFICATION.equals(key)) continue;
			List<Pair<List<String>, String>> lexes = (List<Pair<List<String>, String>>) entry.getValue();
			for (Pair<List<String>, String> lex : lexes) {
				String role = lex.left.get(0);
				if (role.contains("NAMESPACE")) continue;
				lexifications.add(new Pair<>(role, lex.right));
			}
		}
		
		Map<String, Set<Pair<Map<String, String>, String>>> preselections = getSelectionRulesOfType(rules, PRESELECTION);
		Map<String, Set<Pair<Map<String, String>, String>>> prerejections = getSelectionRulesOfType(rules, PREREJECTION);

		List<Pair<List<String>, String>> conflationList = 
				(List<Pair<List<String>, String>>) rules.getOrDefault(SFGValidator.CONFLATION, new ArrayList<>());
		Set<Set<String>> conflations = lists2Sets(conflationList.stream().map(p -> p.left).collect(toList()));
		
		Set<String> selections = append(prerejections.keySet(), preselections.keySet(), HashSet::new);
		
		for (Pair<String, String> role : lexifications) {
			// no need to search through conflations if the role exists in the selections
			if (selections.contains(role.left)) {
				checkSelection(role, ":", preselections, activations, messages);
				checkSelection(role, "%", prerejections, activations, messages);
			} else {
				// check for semantically conflated selections
				for (String sel : selections) {
					// search for a conflation path between the lexified role and the selection role
					Set<List<Set<String>>> paths = new HashSet<>();
					if (isConflatedWith(role.left, sel, conflations, paths)) {
						checkSelection(new Pair<>(sel, role.right), ":", preselections, activations, messages);
						checkSelection(new Pair<>(sel, role.right), "%", prerejections, activations, messages);
					}
				}
			}
		}

		return messages;
	}
	
	private static void checkSelection(Pair<String, String> role, String type, Map<String, Set<Pair<Map<String, String>,String>>> selections, 
			Set<String> activations, Map<VInfo, List<TreeSet<String>>> messages)
	{
		if (selections.containsKey(role.left)) {
			// in theory, there should only ever be at most one selection or one rejection, 
			//  but we'll treat it like an array just in case
			Set<Pair<Map<String, String>, String>> pres = selections.get(role.left);
			// if any are found, going to be a conflict
			if (0 < pres.size()) {
				Set<String> features = new HashSet<>();
				Set<String> selectionMessages = new HashSet<>();
				for (Pair<Map<String, String>, String> sel : pres) {
					features.add(sel.right);
					selectionMessages.add(role.left + type + sel.left.get("feature") + 
							(sel.left.containsKey("sub-feature") ? "," + sel.left.get("sub-feature") : ""));
				}
				VInfo vi = new VInfo();
				vi.features.addAll(features);
				vi.features.add(role.right);
				vi.roles.add(role.left);
				vi.message = "lexification conflicts with selections:\n" + selectionMessages;
				messages.merge(vi, l(new TreeSet<>(activations)), (x, y) -> appendInto(x, y));
			} 
		}
	}
	
	/**
	 * Conflated groups are split into those with only preselections, those with only
	 * prerejections, and those with both. Groups with both have their selections checked against
	 * their rejections.
	 */
	private Map<VInfo, List<TreeSet<String>>> getConflictingSelectionMessages(Map<String, Object> rules, 
			Set<String> activations, String sfgJson)
	{
		Map<VInfo, List<TreeSet<String>>> vinfo = new HashMap<>();
		
		Map<String, Set<Pair<Map<String, String>, String>>> preselections = getSelectionRulesOfType(rules, PRESELECTION);
		Map<String, Set<Pair<Map<String, String>, String>>> prerejections = getSelectionRulesOfType(rules, PREREJECTION);

		List<Pair<List<String>, String>> conflationList = 
				(List<Pair<List<String>, String>>) rules.getOrDefault(SFGValidator.CONFLATION, new ArrayList<>());
		Set<Set<String>> conflations = lists2Sets(conflationList.stream().map(p -> p.left).collect(toList()));
		
		Map<Set<String>, Set<Pair<Map<String, String>, String>>> conflatedPresels = mergeConflated(preselections, conflations, (x, y) -> appendInto(x, y));
		Map<Set<String>, Set<Pair<Map<String, String>, String>>> conflatedPrerejs = mergeConflated(prerejections, conflations, (x, y) -> appendInto(x, y));
		
		Set<Set<String>> preSelsMinusRejs = removeAll(new HashSet<>(conflatedPresels.keySet()), conflatedPrerejs.keySet());
		Set<Set<String>> preRejsMinusSels = removeAll(new HashSet<>(conflatedPrerejs.keySet()), conflatedPresels.keySet());
		Set<Set<String>> intersection = Util.intersection(conflatedPresels.keySet(), conflatedPrerejs.keySet());
		
		for (Set<String> set : preSelsMinusRejs) {
			Set<Pair<Map<String, String>, String>> sels = conflatedPresels.get(set);
			vinfo.putAll(checkConflictingSelections(set, sels, activations, sfgJson, ":"));
		}

		for (Set<String> set : preRejsMinusSels) {
			Set<Pair<Map<String, String>, String>> sels = conflatedPrerejs.get(set);
			Map<VInfo, List<TreeSet<String>>> cs = checkConflictingSelections(set, sels, activations, sfgJson, "%");
			for (Entry<VInfo, List<TreeSet<String>>> e : cs.entrySet()) {
				vinfo.merge(e.getKey(), e.getValue(), (x, y) -> appendInto(x, y));
			}
		}
		
		// roles with both preselections and prerejections
		for (Set<String> set : intersection) {
			Set<Pair<Map<String, String>, String>> sels = conflatedPresels.get(set);
			Set<Pair<Map<String, String>, String>> rejs = conflatedPrerejs.get(set);
			
			Map<VInfo, List<TreeSet<String>>> cs = checkConflictWithPrerejection(set, sels, rejs, sfgJson, activations);
			for (Entry<VInfo, List<TreeSet<String>>> e : cs.entrySet()) {
				vinfo.merge(e.getKey(), e.getValue(), (x, y) -> appendInto(x, y));
			}
		}
		
		return vinfo;
	}
	
	/**
	 * <p>Check for any conflicting preselections/prerejections for a role or set of conflated roles: selections
	 * into different networks, or selections into the same network whose features can not be selected together
	 * in any traversal of that network.</p>
	 *
	 * @param roleSet a role or set of conflated roles
	 * @param selections preselection or prerejections that affect against the role or conflated set of roles
	 * @param activations the activations that trigger this ruleset (used for context of the validation message)
	 * @param sfgJson the SFG for this validation
     * @param separator a string separator to use between role and feature in the selection string
	 * @return any validation messages
	 */
	private Map<VInfo, List<TreeSet<String>>> checkConflictingSelections(
			Set<String> roleSet, Set<Pair<Map<String, String>, String>> selections, 
			Set<String> activations, String sfgJson, String separator)
	{
		Map<VInfo, List<TreeSet<String>>> messages = new HashMap<>();

		boolean isSelection = ":".equals(separator);
		
		Set<VInfo> vinfoMismatch = new HashSet<>();
		Map<VInfo, String> vinfoSubText = new HashMap<>();

		// handle selection conflicts!!
		if (1 < selections.size()) {
			// go through each of the role/features and check that they belong to the same network
			Map<String, Set<Pair<Map<String, String>, String>>> matchingNetworks = new HashMap<>();
			Pair[] array = selections.toArray(new Pair[selections.size()]);
			for (int i = 0; i < array.length; i++) {
				Pair<Map<String, String>, String> x = array[i];
				for (int j = i+1; j < array.length; j++) {
					Pair<Map<String, String>, String> y = array[j];
					String xfeature = x.left.get("feature");
					String yfeature = y.left.get("feature");
					String xrole = x.left.get("role");
					String yrole = y.left.get("role");
					// Pairs naming the same feature value are grouped for the traversal check
					// below. Any other pair is reported as a selection into conflicting networks.
					if (Objects.equals(xfeature, yfeature)) {
						Util.putIntoCollection(matchingNetworks, xfeature, x, HashSet::new);
						Util.putIntoCollection(matchingNetworks, xfeature, y, HashSet::new);
					} else {
						// if any don't match, then this is an error
						VInfo vi = new VInfo();
						vi.features.add(x.right);
						vi.features.add(y.right);
						vi.roles.addAll(roleSet);
						vi.roles.add(xrole);
						vi.roles.add(yrole);
						vi.message = "selection conflict:  selection into conflicting networks";
						vinfoMismatch.add(vi);
					}
				}
			}

			// now check whether or not the list of features can be selected together
			// if not selectable, then this is a conflict and needs to be reported
			for (Entry<String, Set<Pair<Map<String, String>, String>>> entry : matchingNetworks.entrySet()) {
				// Feature values are namespaced as ns::name, and the namespace is the text before
				// the first "::". A value without "::" makes substring throw.
				String selectedNamespace = entry.getKey().substring(0, entry.getKey().indexOf("::"));
				Set<Pair<Map<String, String>, String>> sels = entry.getValue();
				Set<Map<String, String>> selleft = sels.stream().map(p -> p.left).collect(toSet());
				// The separator decides whether the grouped selections are features that must be
				// present or features that must be absent.
				boolean isValid = checkSelectedNetworksFeaturesForValidity(sfgJson, selectedNamespace, 
						isSelection?selleft:emptySet(), isSelection?emptySet():selleft);
				if (!isValid) {
					StringBuilder text = new StringBuilder();
					TreeSet<String> roles = new TreeSet<>();
					Set<String> features = new HashSet<>();
					for (Pair<Map<String, String>, String> sel : sels) {
						String role = sel.left.get("role");
						String sub = sel.left.get("feature");
						roles.add(role);
						features.add(sel.right);
						text.append(role + separator + sub + 
								(sel.left.containsKey("sub-feature") ? "," + sel.left.get("sub-feature") : "") + "\n");
					}
					// The key is built with an empty message, so groups with the same level,
					// features and roles concatenate their text. The text only becomes the message
					// when the entry is copied into messages.
					VInfo vi = new VInfo(Level.ERROR, features, roles, "");
					String s = "conflicting selections:\n" + text.toString();
					vinfoSubText.merge(vi, s, (a, b) -> a+b);
				}
			}
		}
		
		for (VInfo vi : vinfoMismatch) {
			messages.merge(vi, l(new TreeSet<>(activations)), (a, b) -> appendInto(a, b));
		}
		for (Entry<VInfo, String> entry : vinfoSubText.entrySet()) {
			VInfo vi = entry.getKey();
			// message takes part in hashCode, so it is set here, after the last lookup in
			// vinfoSubText and before the VInfo enters messages.
			vi.message = entry.getValue();
			messages.put(vi, l(new TreeSet<>(activations)));
		}

		return messages;
	}
	
	/**
	 * <p>Determine if there is a conflict in a rule set that has both preselections and prerejections:
	 * selections and rejections into different networks, or selections and rejections into the same
	 * network that no traversal of that network satisfies.</p>
	 * @param role a role or set of conflated roles
	 * @param pss the preselections against the role(s)
	 * @param prj the prerejections against the role(s)
	 * @param sfgJson the SFG for this validation
	 * @param activations the activations that trigger this ruleset (used for context of the validation message)
	 * @return any validation messages
	 */
	private Map<VInfo, List<TreeSet<String>>> checkConflictWithPrerejection(Set<String> role,
			Set<Pair<Map<String, String>, String>> pss, Set<Pair<Map<String, String>, String>> prj,
			String sfgJson, Set<String> activations)
	{
		Map<VInfo, List<TreeSet<String>>> messages = new HashMap<>();

		Pair[] pssArray = pss.toArray(new Pair[pss.size()]);
		Pair[] prjArray = prj.toArray(new Pair[prj.size()]);
		
		Set<VInfo> vinfoMismatch = new HashSet<>();
		Map<VInfo, String> vinfoSubText = new HashMap<>();
		
		// go through each of the role/features and check that they belong to the same network
		Map<String, Pair<Set<Pair<Map<String, String>, String>>, Set<Pair<Map<String, String>, String>>>> matchingNetworks = 
				new HashMap<>();
		for (int i = 0; i < pssArray.length; i++) {
			Pair<Map<String, String>, String> x = pssArray[i];
			// Unlike the selection-only check, every preselection is paired with every
			// prerejection.
			for (int j = 0; j < prjArray.length; j++) {
				Pair<Map<String, String>, String> y = prjArray[j];
				String xfeature = x.left.get("feature");
				String yfeature = y.left.get("feature");
				String xrole = x.left.get("role");
				String yrole = y.left.get("role");
				if (Objects.equals(xfeature, yfeature)) {
					Pair<Set<Pair<Map<String, String>, String>>, Set<Pair<Map<String, String>, String>>> pair = 
							matchingNetworks.get(xfeature);
					if (null == pair) {
						pair = new Pair<>(new HashSet<>(), new HashSet<>());
						matchingNetworks.put(xfeature, pair);
					}
					pair.left.add(x);
					pair.right.add(y);
				} else {
					// if any don't match, then this is an error
					VInfo vi = new VInfo();
					vi.features.add(x.right);
					vi.features.add(y.right);
					vi.roles.add(xrole);
					vi.roles.add(yrole);
					vi.message = "selection conflict:  selection and rejection into conflicting networks";
					vinfoMismatch.add(vi);
				}
			}
		}

		for (Entry<String, Pair<Set<Pair<Map<String, String>, String>>, Set<Pair<Map<String, String>, String>>>> entry : matchingNetworks.entrySet()) {
			String selectedNamespace = entry.getKey().substring(0, entry.getKey().indexOf("::"));
			Pair<Set<Pair<Map<String, String>, String>>, Set<Pair<Map<String, String>, String>>> pair = entry.getValue();
			boolean isValid = checkSelectedNetworksFeaturesForValidity(sfgJson, selectedNamespace, 
					pair.left.stream().map(p -> p.left).collect(toSet()),
					pair.right.stream().map(p -> p.left).collect(toSet()));
			if (!isValid) {
				StringBuilder text = new StringBuilder();
				TreeSet<String> roles = new TreeSet<>();
				Set<String> features = new HashSet<>();
				for (Pair<Map<String, String>, String> sel : pair.left) {
					String r = sel.left.get("role");
					String feature = sel.left.get("feature");
					roles.add(r);
					features.add(sel.right);
					text.append(r + ":" + feature + 
							(sel.left.containsKey("sub-feature") ? "," + sel.left.get("sub-feature") : "") + "\n");
				}
				for (Pair<Map<String, String>, String> sel : pair.right) {
					String r = sel.left.get("role");
					String feature = sel.left.get("feature");
					roles.add(r);
					features.add(sel.right);
					text.append(r + "%" + feature + 
							(sel.left.containsKey("sub-feature") ? "," + sel.left.get("sub-feature") : "") + "\n");
				}
				VInfo vi = new VInfo(Level.ERROR, features, roles, "");
				String s = "conflicting selections:\n" + text.toString();
				vinfoSubText.merge(vi, s, (a, b) -> a+b);
			}
		}

		for (VInfo vi : vinfoMismatch) {
			messages.merge(vi, l(new TreeSet<>(activations)), (a, b) -> appendInto(a, b));
		}
		for (Entry<VInfo, String> entry : vinfoSubText.entrySet()) {
			VInfo vi = entry.getKey();
			vi.message = entry.getValue();
			messages.merge(vi, l(new TreeSet<>(activations)), (a, b) -> appendInto(a, b));
		}

		return messages;
	}
	
	
	/**
	 * <p>Check whether the selected and rejected sub-features of a network can be satisfied together by
	 * simulating the possible feature traversals of that network.  Networks of the reserved strata are
	 * always considered valid.</p>
	 * @param sfgjson the SFG for this validation
	 * @param ns the namespace of the selected network
	 * @param preselections the preselections into the network
	 * @param prerejections the prerejections into the network
	 * @return true if at least one traversal contains all selected and none of the rejected sub-features, else false
	 */
	private boolean checkSelectedNetworksFeaturesForValidity(String sfgjson, String ns, Set<Map<String, String>> preselections, Set<Map<String, String>> prerejections)
	{
		// find the network for the namespace
		Map<String, String> ns2network = getNS2Network(sfgjson);
		String network = ns2network.get(ns);
		// Networks listed in ReservedStratum.Reserved are not simulated and always pass.
		if (ReservedStratum.Reserved.contains(network)) return true;

		Set<String> toInclude = new HashSet<>();
		for (Map<String, String> pres : preselections) {
			toInclude.addAll(extractSubFeatures(pres));
		}
		Set<String> toExclude = new HashSet<>();
		for (Map<String, String> pres : prerejections) {
			toExclude.addAll(extractSubFeatures(pres));
		}

		// generate all possible combinations of features in the network
		List<FeatureActivations> fas = 
				possibleActivationsFor(network, sfgjson, 
						toInclude.stream().map(f -> ns + "::" + f).collect(toSet()), 
						toExclude.stream().map(f -> ns + "::" + f).collect(toSet()));
		return fas.parallelStream().
				map(fa -> fa.getActivatedFeatures()).
				anyMatch(set -> set.containsAll(toInclude) && intersection(set, toExclude).isEmpty());
	}
	
	/**
	 * Splits the comma-separated sub-feature value. Blank pieces are dropped and the rest are kept
	 * untrimmed. Example: "a,,b" gives {a, b}, and " c" stays " c". A missing sub-feature gives an
	 * empty set.
	 */
	private static Set<String> extractSubFeatures(Map<String, String> selection)
	{
		Set<String> subfeatures = new HashSet<>();
		String sub = selection.getOrDefault("sub-feature", "");
		String[] subs = sub.split(",");
		for (int i = 0; i < subs.length; i++) {
			// don't add blank entries
			if (null != subs[i] && !"".equals(subs[i].trim())) {
				subfeatures.add(subs[i]);
			}
		}
		return subfeatures;
	}
	
	/**
	 * A referenced role passes if it is assigned. When conflations exist, it also passes if a
	 * conflation chain links it to an assigned role. assignmentRoles includes the base roles of
	 * correct expansions.
	 */
	private static Map<VInfo, List<TreeSet<String>>> getInvalidReferenceMessages(Map<String, Object> rules, 
			Map<String, Set<String>> referenceRoles, Map<String, Set<String>> assignmentRoles,
			Set<String> activations) 
	{
		Map<VInfo, List<TreeSet<String>>> messages = new HashMap<>();
		Set<VInfo> vinfo = new HashSet<>();
		
		// if there are no conflations for a role, then it (and all other roles) has to be assigned
		List<Pair<List<String>, String>> conflations = 
				(List<Pair<List<String>, String>>) rules.getOrDefault(SFGValidator.CONFLATION, new ArrayList<>());
		if (conflations.isEmpty()) {
			for (String ref : referenceRoles.keySet()) {
				if (!assignmentRoles.containsKey(ref)) {
					VInfo vi = new VInfo();
					vi.features.addAll(referenceRoles.get(ref));
					vi.roles.add(ref);
					vi.message = "invalid reference (role(s) not assigned)";
					vinfo.add(vi);
				}
				
			}
		} else {
			// else there are conflations, so it is possible the role is assigned by a lexification, unification, or preselection
			//  somewhere along the path
			Set<Set<String>> conflationsSet = lists2Sets(conflations.stream().map(p -> p.left).collect(toList()));
			for (String ref : referenceRoles.keySet()) {
				// role is assigned;  no worries
				if (assignmentRoles.containsKey(ref)) continue;
				
				// else search for a conflated path with any role and a role that is assigned
				boolean foundPath = false;
				for (String assignment : assignmentRoles.keySet()) {
					Set<List<Set<String>>> paths = new HashSet<>();
					getPathFromX2Y(ref, assignment, conflationsSet, new LinkedList<>(), paths);
					if (0 < paths.size()) {
						foundPath = true;
						break;
					}
				}
				if (!foundPath) {
					// no paths found in conflations from the reference role to an assignment role
					VInfo vi = new VInfo();
					vi.features.addAll(referenceRoles.get(ref));
					vi.roles.add(ref);
					vi.message = "invalid reference (role(s) not assigned)";
					vinfo.add(vi);
				}
			}
		}
		
		for (VInfo vi : vinfo) {
			messages.put(vi, l(new TreeSet<>(activations)));
		}
		return messages;
	}
	
	/**
	 * Insertion findings are warnings. An inserted role passes if it is assigned or is a correct
	 * expansion key, directly or through a conflation chain. A duplicate role/feature pair is
	 * checked only once.
	 */
	private static Map<VInfo, List<TreeSet<String>>> getInsertionMessages(Map<String, Object> rules, 
			Set<String> assignmentRoles, Set<String> expansionsCorrect, Set<String> activations)
	{
		Map<VInfo, List<TreeSet<String>>> messages = new HashMap<>();
		Set<VInfo> vinfo = new HashSet<>();
		
		Set<Pair<String, String>> insertions = 
				new HashSet<>((List<Pair<String, String>>) rules.getOrDefault(SFGValidator.INSERTION, new ArrayList<>()));
		// if there are no conflations for a role, then it (and all other roles) has to be assigned
		List<Pair<List<String>, String>> conflations = 
				(List<Pair<List<String>, String>>) rules.getOrDefault(SFGValidator.CONFLATION, new ArrayList<>());
		if (conflations.isEmpty()) {
			for (Pair<String, String> insertion : insertions) {
				if (!assignmentRoles.contains(insertion.left) && !expansionsCorrect.contains(insertion.left)) {
					VInfo vi = new VInfo();
					vi.level = Level.WARNING;
					vi.features.add(insertion.right);
					vi.roles.add(insertion.left);
					vi.message = "insertion role can not be assigned by a lexification, unification, or selection";
					vinfo.add(vi);
				}
			}
		} else {
			// else there are conflations, so it is possible the role is assigned by a lexification, unification, or preselection
			//  somewhere along the path; and, the role be part of the base of an expansion that corresponds to a key in an expansion rule
			//  that is fully connected back to an assigned role or a corresponding expansion key
			Set<Set<String>> conflationsSet = lists2Sets(conflations.stream().map(p -> p.left).collect(toList()));
			for (Pair<String, String> insertion : insertions) {
				// search for a conflated path from an insertion role to any role that is assigned
				boolean foundPath = false;
				for (String assignment : assignmentRoles) {
					Set<List<Set<String>>> paths = new HashSet<>();
					getPathFromX2Y(insertion.left, assignment, conflationsSet, new LinkedList<>(), paths);
					if (0 < paths.size() || Objects.equals(insertion.left, assignment)) {
						foundPath = true;
						break;
					}
				}
				if (!foundPath) {
					// no paths found in conflations from the reference role to an assignment role
					// now we can check to see if the insertion roles can be assigned by a 
					// comprehensive expansion that itself contains conflations
					for (String expansion : expansionsCorrect) {
						// search for a conflated path from an insertion role to any correct expansion
						Set<List<Set<String>>> paths = new HashSet<>();
						getPathFromX2Y(insertion.left, expansion, conflationsSet, new LinkedList<>(), paths);
						if (0 < paths.size() || Objects.equals(insertion.left, expansion)) {
							foundPath = true;
							break;
						}
					}
					if (!foundPath) {
						// nope, still not found so now it's a warning.
						VInfo vi = new VInfo();
						vi.level = Level.WARNING;
						vi.features.add(insertion.right);
						vi.roles.add(insertion.left);
						vi.message = "insertion role can not be assigned by a lexification, unification, or selection";
						vinfo.add(vi);
					}
				}
			}
		}
		
		for (VInfo vi : vinfo) {
			messages.put(vi, l(new TreeSet<>(activations)));
		}
		return messages;
	}
	
	/**
	 * <p>Generate validation messages for expansions.  Validations can fail in 2 ways:</p>
	 * <ol>
	 *  <li>the expansion has no endpoints</li>
	 *  <li>no endpoint of the expansion is, or is conflated with, a role that can be assigned</li>
	 * </ol>
	 *  
	 * @param rules the merged rules of the activated features
	 * @param expansions the expansion roles with their endpoints and controlling features
	 * @param assignmentRoles the roles that can be assigned
	 * @param activations the activations that trigger this ruleset (used for context of the validation message)
	 * @return any validation messages
	 */
	private static Map<VInfo, List<TreeSet<String>>> getExpansionMessages(Map<String, Object> rules,
			Map<String, Pair<Set<String>, Set<String>>> expansions,
			Set<String> assignmentRoles, Set<String> activations)
	{
		List<Pair<List<String>, String>> conflations = 
				(List<Pair<List<String>, String>>) rules.getOrDefault(SFGValidator.CONFLATION, new ArrayList<>());

		Map<VInfo, List<TreeSet<String>>> messages = new HashMap<>();
		Set<VInfo> vinfos = new HashSet<>();

		if (conflations.isEmpty()) {
			for (Entry<String, Pair<Set<String>, Set<String>>> entry : expansions.entrySet()) {
				String role = entry.getKey();
				Pair<Set<String>, Set<String>> exps = entry.getValue();
				if (exps.isEmpty()) {
					VInfo vi = new VInfo(Level.ERROR, exps.right, s(role), 
							"expansion role " + role + " does not contain any existing role");
					vinfos.add(vi);
				}
	
				// Without conflations, at least one endpoint must itself be an assignable role.
				// When both checks fail they build equal VInfos, which the set keeps once.
				if (Util.intersection(assignmentRoles, exps.left).isEmpty()) {
					VInfo vi = new VInfo(Level.ERROR, exps.right, s(role), 
							"expansion role " + role + " does not contain any existing role");
					vinfos.add(vi);
				}
			}
		} else {
			Set<Set<String>> conflationsSet = lists2Sets(conflations.stream().map(p -> p.left).collect(toList()));
			for (Entry<String, Pair<Set<String>, Set<String>>> entry : expansions.entrySet()) {
				String role = entry.getKey();
				Pair<Set<String>, Set<String>> exps = entry.getValue();

				boolean foundPath = false;
				// Stops at the first assignable role that any endpoint equals or is conflated
				// with.
				outer:
					for (String assignment : assignmentRoles) {
						Set<List<Set<String>>> paths = new HashSet<>();
						for (String endpoint : exps.left) {
							getPathFromX2Y(endpoint, assignment, conflationsSet, new LinkedList<>(), paths);
							if (0 < paths.size() || Objects.equals(endpoint, assignment)) {
								foundPath = true;
								break outer;
							}
						}
					}
				
				if (!foundPath) {
					VInfo vi = new VInfo(Level.ERROR, exps.right, s(role), 
							"expansion role " + role + " does not contain any role that can be assigned");
					vinfos.add(vi);					
				}
			}
		}

		for (VInfo vi : vinfos) {
			messages.merge(vi, l(new TreeSet<>(activations)), (a, b) -> appendInto(a, b));
		}
		
		return messages;
	}
	
	/**
	 * <p>For each expansion base role, fully resolve down to all the endpoints</p>
	 * @param expansions the expansion roles with their direct endpoints and controlling features
	 * @return a map of each expansion base role and its fully expanded set of endpoints
	 */
	private static Map<String, Pair<Set<String>, Set<String>>> expansionEndpoints(Map<String, Pair<Set<String>, Set<String>>> expansions)
	{
		Map<String, Pair<Set<String>, Set<String>>> endpoints = new HashMap<>();
		for (Entry<String, Pair<Set<String>, Set<String>>> entry : expansions.entrySet()) {
			String key = entry.getKey();
			Set<String> features = new HashSet<>(entry.getValue().right);
			Set<String> eps = getEndpointsFor(key, expansions, features);
			endpoints.put(key, new Pair<>(eps, features));
		}
		
		return endpoints;
	}
	
	/**
	 * Endpoints that are themselves expansion keys are replaced by their own endpoints,
	 * recursively. features collects the controlling features met on the way. Example: a->[b, x]
	 * and b->[y] give {x, y} for a. There is no visited set, so a cycle such as a->b->a recurses
	 * until the stack overflows.
	 */
	private static Set<String> getEndpointsFor(String expansion, Map<String, Pair<Set<String>, Set<String>>> expansions, Set<String> features)
	{
		Set<String> endpoints = new HashSet<>();
		Pair<Set<String>, Set<String>> value = expansions.get(expansion);
		if (null != value) {
			for (String ep : value.left) {
				if (expansions.containsKey(ep)) {
					features.addAll(value.right);
					endpoints.addAll(getEndpointsFor(ep, expansions, features));
				} else {
					endpoints.add(ep);
				}
			}
		}
		
		return endpoints;
	}
	
	/**
	 * Each ordering rule [p, q] reads as p < q. Both sides are widened to the roles conflated with
	 * them and to the endpoints of any expansion roles among them. A rule conflicts with itself
	 * when its two sides overlap. Two rules p<q and r<t conflict when p's side meets t's side and
	 * r's side meets q's side, since some roles are then ordered both ways. Example: a < b and b <
	 * a.
	 */
	private Map<VInfo, List<TreeSet<String>>> getConflictingOrdering(Map<String, Object> rules, 
			Map<String, Pair<Set<String>, Set<String>>> expansionEndpoints, Set<String> activations) 
	{
		Map<VInfo, List<TreeSet<String>>> messages = new HashMap<>();

		// go through the ordering sets (partitions and adjacency) and build a list of all the ordering rules for the frame
		List<Pair<List<String>, String>> orderingRules = new ArrayList<>();
		for (Entry<String, Object> entry : rules.entrySet()) {
			String key = entry.getKey();
			if (!(ADJACENCY.equals(key) || PARTITION.equals(key))) continue;
			orderingRules.addAll((List<Pair<List<String>, String>>) entry.getValue());
		}
		
		// get our conflations
		List<Pair<List<String>, String>> conflationList = 
				(List<Pair<List<String>, String>>) rules.getOrDefault(SFGValidator.CONFLATION, new ArrayList<>());
		Set<Set<String>> conflations = lists2Sets(conflationList.stream().map(p -> p.left).collect(toList()));

		// cross-product and conflate to find conflicting rules
		Set<String> expansionRoles = expansionEndpoints.keySet();
		for (int i = 0; i < orderingRules.size(); i++) {
			Pair<List<String>, String> x = orderingRules.get(i);

			Set<String> xleft = getConflationsWith(x.left.get(0), conflations);
			Set<String> xright = getConflationsWith(x.left.get(1), conflations);
			// xleft and xright are widened once per rule and reused for every later rule it is
			// compared with.
			boolean selfExpanded = updateWithExpansions(xleft, xright, expansionRoles, expansionEndpoints);

			if (!Util.intersection(xleft, xright).isEmpty()) {
				if (selfExpanded) {
					VInfo vi = new VInfo(Level.ERROR, s(x.right), union(xleft, xright), 
							"ordering rule " + x.left.get(0) + " < " + x.left.get(1) + " conflicts with itself, "
									+ "possibly through the conflations and/or expansions "
									+ remove(xleft, x.left.get(0)) + " < " + remove(xright, x.left.get(1)));
					messages.merge(vi, l(new TreeSet<>(activations)), (a, b) -> appendInto(a, b));
				} else {
					VInfo vi = new VInfo(Level.ERROR, s(x.right), union(xleft, xright), 
							"ordering rule " + x.left.get(0) + " < " + x.left.get(1) + " conflicts with itself, "
									+ "possibly through the conflations "
									+ remove(xleft, x.left.get(0)) + " < " + remove(xright, x.left.get(1)));
					messages.merge(vi, l(new TreeSet<>(activations)), (a, b) -> appendInto(a, b));
				}
			}

			for (int j = i + 1; j < orderingRules.size(); j++) {
				Pair<List<String>, String> y = orderingRules.get(j);
				
				Set<String> yleft = getConflationsWith(y.left.get(0), conflations);
				Set<String> yright = getConflationsWith(y.left.get(1), conflations);
				boolean expanded = updateWithExpansions(yleft, yright, expansionRoles, expansionEndpoints);

				Set<String> lr = Util.intersection(xleft, yright);
				if (!lr.isEmpty()) {
					Set<String> rl = Util.intersection(yleft, xright);
					if (!rl.isEmpty()) {
						VInfo vi = new VInfo();
						vi.features.add(x.right);
						vi.features.add(y.right);
						vi.roles.addAll(xleft);
						vi.roles.addAll(xright);
						vi.roles.addAll(yleft);
						vi.roles.addAll(yright);
						// The wording follows only whether y was widened by an expansion.
						if (expanded) {
							vi.message = "ordering rule " + x.left.get(0) + " < " + x.left.get(1) + " "
									+ "conflicts with ordering rule " + y.left.get(0) + " < " + y.left.get(1) + ", "
									+ "possibly through the conflations and/or expansions "
									+ remove(xleft, x.left.get(0)) + " < " + remove(xright, x.left.get(1)) +
									" and " +
									remove(yleft, y.left.get(0)) + " < " + remove(yright, y.left.get(1));
						} else {
							vi.message = "ordering rule " + x.left.get(0) + " < " + x.left.get(1) + " "
									+ "conflicts with ordering rule " + y.left.get(0) + " < " + y.left.get(1) + ", "
									+ "possibly through the conflations "
									+ remove(xleft, x.left.get(0)) + " < " + remove(xright, x.left.get(1)) +
									" and " +
									remove(yleft, y.left.get(0)) + " < " + remove(yright, y.left.get(1));
						}
						messages.merge(vi, l(new TreeSet<>(activations)), (a, b) -> appendInto(a, b));
					}
				}
			}
		}
		
		return messages;
	}
	
	/**
	 * Returns every role reachable from role through chains of conflation sets, plus role itself.
	 * Example: {a,b} and {b,c} give {a,b,c} for a.
	 */
	private static Set<String> getConflationsWith(String role, Set<Set<String>> conflations) 
	{
		Set<String> result = new HashSet<>();
		for (Set<String> roles : conflations) {
			if (roles.contains(role)) {
				result.addAll(roles);
			} else {
				for (String r : roles) {
					Set<List<Set<String>>> paths = new HashSet<>();
					getPathFromX2Y(role, r, conflations, new LinkedList<>(), paths);
					for (List<Set<String>> path : paths) {
						for (Set<String> step : path) {
							result.addAll(step);
						}
					}
				}
			}
		}
		// put our role in for completeness, in case there are no conflations for it
		result.add(role);
		
		return result;
	}
	
	/**
	 * <p>Add the endpoints of any expansion roles found in the left or right side of an ordering rule.</p>
	 * @param left the roles conflated with the left side of the ordering rule
	 * @param right the roles conflated with the right side of the ordering rule
	 * @param expansionRoles the expansion roles
	 * @param expansionEndpoints the expansion roles with their endpoints
	 * @return true if either side contained an expansion role, else false
	 */
	private static boolean updateWithExpansions(Set<String> left, Set<String> right, 
			Set<String> expansionRoles, Map<String, Pair<Set<String>, Set<String>>> expansionEndpoints) 
	{
		// Mutates left and right in place. expansionRoles is the key set of expansionEndpoints, so
		// the lookups below never return null.
		Set<String> leftExp = intersection(left, expansionRoles);
		Set<String> rightExp = intersection(right, expansionRoles);
		
		// an expansion role conflates with everything underlying it and also itself, so
		//  just merge in all the endpoints for each expansion role to the alphabet of roles
		boolean updated = false;
		for (String l : leftExp) {
			left.add(l);
			left.addAll(expansionEndpoints.get(l).left);
			updated = true;
		}
		for (String r : rightExp) {
			right.add(r);
			right.addAll(expansionEndpoints.get(r).left);
			updated = true;
		}

		return updated;
	}
	
	/**
	 * Order and duplicates within a conflation are dropped, and equal conflations from different
	 * features become one set.
	 */
	private static Set<Set<String>> lists2Sets(List<List<String>> lists)
	{
		Set<Set<String>> set = new HashSet<>();
		
		for (List<String> list : lists) {
			set.add(new HashSet<>(list));
		}
		
		return set;
	}
	
	/**
	 * Maps each activation set to the roles named in the messages that carry it.
	 */
	private static Map<Set<String>, Set<String>> getInsertionMappings(Map<VInfo, List<TreeSet<String>>> messages)
	{
		Map<Set<String>, Set<String>> activations2Roles = new HashMap<>();
		
		for (Entry<VInfo, List<TreeSet<String>>> entry : messages.entrySet()) {
			VInfo vi = entry.getKey();
			List<TreeSet<String>> data = entry.getValue();
			for (TreeSet<String> activations : data) {
				Set<String> acts = activations2Roles.computeIfAbsent(activations, HashSet::new);
				acts.addAll(vi.roles);
			}
		}
		
		return activations2Roles;
	}
	
	/**
	 * Groups the keys of toMerge that are linked through chains of conflations and merges their
	 * values per group. A key with no link to another key is stored under a singleton set.
	 * Example: keys a, b, c with conflations {a,x} and {x,b} give the groups {a,x,b} and {c}.
	 */
	private static <V> Map<Set<String>, Set<V>> mergeConflated(
			Map<String, Set<V>> toMerge, Set<Set<String>> conflations,
			BiFunction<? super Set<V>, ? super Set<V>, ? extends Set<V>> mergeFunction)
	{
		// check preselections for roles that conflate with each other
		Set<Set<String>> conflatedRoles = new HashSet<>();
		String[] preselectionRoles = toMerge.keySet().toArray(new String[toMerge.size()]);
		for (int i = 0; i < preselectionRoles.length; i++) {
			String rx = preselectionRoles[i];
			for (int j = i+1; j < preselectionRoles.length; j++) {
				String ry = preselectionRoles[j];
				// search for a path between rx and ry
				Set<List<Set<String>>> paths = new HashSet<>();
				boolean isConflated = isConflatedWith(rx, ry, conflations, paths);
				if (isConflated) {
					for (List<Set<String>> list : paths) {
						// The union of all roles along one linking chain forms one group.
						conflatedRoles.add(list.stream().flatMap(s -> s.stream()).collect(toSet()));
					}
				}
			}
		}
		// sometimes conflation sets encapsulate others, which makes for duplicate work, so strip them
		Set<Set<String>> dup = new HashSet<>(conflatedRoles);
		// Drops a group that another group strictly contains, e.g. {a,b} when {a,b,c} is present,
		// so the same selections are not checked twice.
		for (Iterator<Set<String>> it = conflatedRoles.iterator(); it.hasNext();) {
			Set<String> val = it.next();			
			for (Set<String> s : dup) {
				if (s.equals(val)) continue;
				if (s.containsAll(val)) {
					it.remove();
					break;
				}
			}
		}
		Set<String> hasConflation = conflatedRoles.stream().
				flatMap(s -> s.stream()).
				collect(toSet());
		
		Map<Set<String>, Set<V>> preselWithConflations = new HashMap<>();
		for (Entry<String, Set<V>> entry : toMerge.entrySet()) {
			String role = entry.getKey();
			Set<V> selections = entry.getValue();
			if (hasConflation.contains(role)) {
				for (Set<String> crs : conflatedRoles) {
					if (!crs.contains(role)) continue;
					// A role in several remaining groups contributes its values to each of them.
					preselWithConflations.merge(crs, selections, mergeFunction);
				}
			} else {
				preselWithConflations.put(s(role), selections);
			}
		}
		
		return preselWithConflations;
	}
	
	/**
	 * paths is filled as a side effect, so callers can read the chains that link the two roles.
	 */
	private static boolean isConflatedWith(String roleX, String roleY, Set<Set<String>> conflationsSet, Set<List<Set<String>>> paths) 
	{
		boolean isConflated = false;
	
		getPathFromX2Y(roleX, roleY, conflationsSet, new LinkedList<>(), paths);
		if (0 < paths.size()) {
			isConflated = true;
		}
		
		return isConflated;
	}

	/**
	 * Empties every rules and roles entry in place, at any depth. Callers pass a freshly parsed
	 * map. Applying it to a map held by json2MapCache would erase the rules that getRulesFor
	 * reads.
	 */
	private static void stripRules(Map<String, Object> json)
	{
		// feature rules can be at any depth of the grammar since elements can be nested within other elements
		List<Map<String, Object>> featureRuleList = JsonPath.read(json, "$..[?(@.rules)]");
		// replace the rules of every element that has a /rules/ element with an empty map
		for (Map<String, Object> hasRules : featureRuleList) {
			hasRules.put("rules", new HashMap<>());
		}

		// do the same for roles
		List<Map<String, Object>> roleList = JsonPath.read(json, "$..[?(@.roles)]");
		for (Map<String, Object> hasRoles : roleList) {
			hasRoles.put("roles", new ArrayList<>(0));
		}
	}
	
	/**
	 * Depth-first search that treats conflation sets as edges between roles. visited is the chain
	 * of sets walked from x. When a set next to the current role contains y, a copy of the chain
	 * plus that set is added to paths. Only the first such set is recorded at each step, and the
	 * walk still continues through the sets that do not contain y.
	 */
	private static void getPathFromX2Y(String x, String y, Set<Set<String>> keySet, List<Set<String>> visited, Set<List<Set<String>>> paths)
	{
		Set<Set<String>> adjacent = getAdjacent(keySet, x);
		for (Set<String> key : adjacent) {
			// Sets already on the chain are skipped, so no chain holds a set twice.
			if (visited.contains(key)) continue;
			if (key.contains(y)) {
				visited.add(key);
				paths.add(new LinkedList<>(visited));
				visited.remove(visited.size()-1);
				break;
			}
		}

		// do any adjacent in keys
		for (Set<String> key : adjacent) {
			if (visited.contains(key)) continue;
			if (!key.contains(y)) {
				visited.add(key);
				String next = Util.getOther(x, key);

				getPathFromX2Y(next, y, keySet, visited, paths);
				visited.remove(visited.size()-1);
			}
		}
	}
	
	/**
	 * The conflation sets that contain role.
	 */
	private static Set<Set<String>> getAdjacent(Set<Set<String>> keySet, String role)
	{
		Set<Set<String>> adjacent = new HashSet<>(); 
		for (Set<String> key : keySet) {
			if (key.contains(role)) {
				adjacent.add(key);
			}
		}
		
		return adjacent;
	}
	
	public static class FeatureActivations
	{
		BigDecimal probability;
		Set<String> activatedFeatures;
		
		public FeatureActivations(BigDecimal prob, Set<String> features)
		{
			probability = prob;
			activatedFeatures = features;
		}
		
		public BigDecimal getProbability()
		{
			return probability;
		}

		/**
		 * Returns the stored set itself when it is a TreeSet, else a sorted copy. Changing the
		 * result may therefore change this object.
		 */
		public TreeSet<String> getActivatedFeatures()
		{
			return activatedFeatures instanceof TreeSet ? (TreeSet<String>) activatedFeatures : new TreeSet<>(activatedFeatures);
		}

		@Override
		public String toString()
		{
			DecimalFormat df = new DecimalFormat("0.00######E0");
			// Probabilities above 0.0001 (0.01%) print as plain percentages, smaller ones in
			// scientific notation. Example: 0.25 prints as 25, and 0.00002 prints as 2.00E-3.
			if (probability.doubleValue() > 0.0001) {
				df = new DecimalFormat("#0.########");
			}
			// Scales to a percentage and rounds to 8 significant digits before formatting.
			String f = df.format(probability.scaleByPowerOfTen(2).round(new MathContext(8)));
			
			StringBuilder builder = new StringBuilder();
			builder.append("with probability " + f + "% : ");
			builder.append(getActivatedFeatures().stream().collect(Collectors.joining(",")));
			
			return builder.toString();
		}
	}
	
	public static class ValidationMessage implements Comparable<ValidationMessage>
	{
		Level level;
		String message;
		TreeSet<String> roles = new TreeSet<>();
		TreeSet<String> controllingFeatures = new TreeSet<>();
		Set<TreeSet<String>> activations = new HashSet<>();
		
		ValidationMessage(Level level, Set<String> roles, Set<String> controllingFeatures, String message, Set<Set<String>> activations)
		{
			this.level = level;
			this.message = message;
			this.controllingFeatures.addAll(controllingFeatures);
			this.roles.addAll(roles);
			for (Set<String> set : activations) {
				this.activations.add(new TreeSet<>(set));
			}
		}
		
		public Level getLevel()
		{
			return level;
		}
		
		public TreeSet<String> getControllingFeatures()
		{
			return controllingFeatures;
		}
		
		public String getMessage()
		{
			return message;
		}
		
		public TreeSet<String> getRoles()
		{
			return roles;
		}
		
		/**
		 * The number of distinct activation sets that produced this message.
		 */
		public int getTraversalCount()
		{
			return activations.size();
		}
		
		public Set<TreeSet<String>> getActivatedFeatures()
		{
			return activations;
		}
		
		@Override
		public String toString()
		{
			return level.toString() + ": " + roles + "(" + activations.size() + " traversals using " + controllingFeatures + ") -- " + message;
		}

		@Override
		public int compareTo(ValidationMessage o)
		{
			// warnings sort before errors
			int v = Integer.compare(level.ordinal(), o.level.ordinal());
			if (0 != v ) return v;
			// Roles and features are compared by their bracketed toString text, i.e.
			// lexicographically as strings.
			v = roles.toString().compareTo(o.roles.toString());
			if (0 != v ) return v;
			v = controllingFeatures.toString().compareTo(o.controllingFeatures.toString());
			if (0 != v ) return v;
			return message.compareTo(o.message);
		}
	}

	/**
	 * Declaration order matters: compareTo sorts by ordinal, so WARNING sorts before ERROR.
	 */
	public enum Level { WARNING, ERROR }

	private static final String PARTITION = "partition";
	private static final String ADJACENCY = "adjacency";
	private static final String INSERTION = "insertion";
	private static final String EXPANSION = "expansion";
	private static final String CONFLATION = "conflation";
	private static final String LEXIFICATION = "lexification";
	private static final String PRESELECTION = "preselection";
	private static final String PREREJECTION = "prerejection";
	private static final String SEMSELECTION = "semselection";
	private static final String UNIFICATION = "unification";

	private static class VInfo
	{
		public Level level = Level.ERROR;
		public String message = "";
		public Set<String> features = new TreeSet<>();
		public Set<String> roles = new TreeSet<>();
		
		VInfo()
		{
		}

		VInfo(Level level, Set<String> features, Set<String> roles, String message)
		{
			this.level = level;
			this.features.addAll(features);
			this.roles.addAll(roles);
			this.message = message;
		}
		
		/**
		 * Equality covers level, features, roles and message, so the same finding reached from
		 * many traversals maps to one key.
		 */
		@Override
		public boolean equals(Object obj)
		{
			if (obj instanceof VInfo) {
				VInfo vi = (VInfo) obj;
				return Objects.equals(level, vi.level) && 
						Objects.equals(features, vi.features) &&
						Objects.equals(roles, vi.roles) &&
						Objects.equals(message, vi.message);
			} else {
				return false;
			}
		}
		
		@Override
		public int hashCode()
		{
			return Objects.hash(level, features, roles, message);
		}
	}
}
