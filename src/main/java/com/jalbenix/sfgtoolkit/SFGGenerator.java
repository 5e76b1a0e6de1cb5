/*
 * Generates text from a semantic Frame or from a set of grammar features by solving the constraint
 * networks of several strata and walking the graph that links them. The constructor builds the
 * strata: an optional contextual one, the grammatical one, and any others. It then wires their
 * preselection links and marks recursive nodes. On the frame path, generate0 first solves the
 * contextual stratum when it is the root, and turns each of its solutions into feature sets for
 * the grammatical stratum. On the feature path, generateResults starts generateFromFeatures at the
 * root with per-node traversal counts that are raised and lowered around each nested call. The two
 * extract methods turn one Solution into GeneratedFrames. They fill a list indexed by role
 * variable with lexified strings, unified strings and recursively generated child frames, then
 * expand its alternatives by cartesian product.
 */
package com.jalbenix.sfgtoolkit;

import com.jalbenix.sfgtoolkit.SFGGrammar.GateType;
import com.jalbenix.sfgtoolkit.struct.GenerateParameters;
import com.jalbenix.sfgtoolkit.struct.GeneratedFrame;
import com.jalbenix.sfgtoolkit.struct.GeneratedItem;
import com.jalbenix.sfgtoolkit.struct.GeneratedResult;
import com.jalbenix.sfgtoolkit.struct.LexRole;
import com.jalbenix.sfgtoolkit.struct.PreRole;
import com.jalbenix.sfgtoolkit.struct.SemRole;
import com.jalbenix.sfgtoolkit.struct.SemRoleFrame;
import com.jalbenix.sfgtoolkit.struct.SemRoleNoFrame;
import com.jalbenix.sfgtoolkit.struct.UniRole;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.chocosolver.solver.Solution;
import org.chocosolver.solver.variables.BoolVar;
import org.chocosolver.solver.variables.IntVar;
import org.paukov.combinatorics3.Generator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generators produce max_solutions or generate all solutions for
 * each (semantic) frame given.
 */
public class SFGGenerator {
	private static final Logger Log = LoggerFactory.getLogger(SFGGenerator.class);
	private static final Logger LogFoundCount = LoggerFactory.getLogger("com.jalbenix.sfgtoolkit.solution.foundCount."+SFGGenerator.class.getSimpleName());
	private static final Logger LogSolution = LoggerFactory.getLogger("com.jalbenix.sfgtoolkit.solution."+SFGGenerator.class.getSimpleName());
	
	/**
	 * Set only by the package-level two-argument constructor, after the main constructor has
	 * finished.
	 */
	boolean allowPartialMatches = false;
	/**
	 * Filled by the constructor in this order: contextual stratum (when the grammar has one),
	 * grammatical stratum, then the remaining strata in the iteration order of the grammar's map.
	 */
	private List<Stratum> strata = new LinkedList<>();
	/**
	 * Fully qualified root of the grammatical network, always in the form namespace::root.
	 */
	String gsNSName;
	String csNSName;
	/**
	 * Null when the grammar defines no contextual stratum; it is passed with gs to every
	 * buildStratumNetwork call.
	 */
	Stratum cs;
	Stratum gs;
	/**
	 * Maps each stratum to the preselection link strings that buildStrataPreselections computes
	 * over all strata.
	 */
	Map<Stratum, Set<String>> links;
	SFGGrammar gm;
	/**
	 * Bounded Caffeine cache holding at most 500000 token entries.
	 */
	Cache<Token, Token> tokenCache = Caffeine.newBuilder()
			.maximumSize(500000L)
			.build();
	
	
	public SFGGenerator() {}
	
	/**
	 * Builds every stratum before linking, because buildStrataPreselections and
	 * buildStratumNetwork both need the complete strata list.
	 */
	public SFGGenerator(SFGGrammar gm) {
		this.gm = gm;
		// invasive preselection
        List<Map<String, String>> invasivePreselections = gm.getInvasivePreselections();
        List<Map<String, String>> invasivePrerejections = gm.getInvasivePrerejections();

        
		// contextual
		if (null != gm.getContextualStratum()) {
			cs = new Stratum("contextual_stratum", gm.getContextualStratum());
			this.getStrata().add(cs);
			String cr = cs.getNetworkRoot();
			// A root that already carries a namespace is kept as is; otherwise it is prefixed, so
			// root "clause" in namespace "gram" becomes "gram::clause".
			if (cr.contains("::")) {
				csNSName = cr;// network root, complete feature
			} else {
				csNSName = cs.getNamespace()+"::"+cr;// network root, complete feature
	        }	
		}
        // grammatical
		String stratumName = gm.getGrammaticalStratum().get("namespace") + "::grammatical_stratum";
		// The grammatical stratum only receives the invasive preselections and prerejections whose
		// key matches "namespace::grammatical_stratum".
		gs = new Stratum("grammatical_stratum", gm.getGrammaticalStratum(),SFGGrammar.filter(stratumName, invasivePreselections),SFGGrammar.filter(stratumName, invasivePrerejections));
		String nr = gs.getNetworkRoot();
		if (nr.contains("::")) {
			gsNSName = nr;// network root, complete feature
		} else {
			gsNSName = gs.getNamespace()+"::"+nr;// network root, complete feature
        }	
		this.getStrata().add(gs);
		
        // others
        Map<String, Map<String, Object>> others = gm.getOtherStrata();
        for (Entry<String, Map<String, Object>> stratum : others.entrySet()) {
        	// The filter key for other strata is built the same way, from the stratum's namespace
        	// and its map key.
        	String sname = stratum.getValue().get("namespace")+"::"+stratum.getKey();
    		// Stratum names listed in ReservedStratum.Reserved get the ReservedStratum type; every
    		// other name gets a plain Stratum.
    		if (ReservedStratum.Reserved.contains(stratum.getKey())){
    			this.getStrata().add(new ReservedStratum(stratum.getKey(), stratum.getValue(),SFGGrammar.filter(sname, invasivePreselections),SFGGrammar.filter(sname, invasivePrerejections)));
    		}else {
    			this.getStrata().add(new Stratum(stratum.getKey(), stratum.getValue(),SFGGrammar.filter(sname, invasivePreselections),SFGGrammar.filter(sname, invasivePrerejections)));
            }
		}
        
        // linking
        this.links = SFGGrammar.buildStrataPreselections(this.getStrata());
        // network
        GraphNode<NodeExpansion> node = SFGGrammar.buildStratumNetwork(cs, gs, this.getStrata());
        SFGGrammar.initializeIsRecursive(node);

	}

	SFGGenerator(SFGGrammar gm, boolean allowPartialMatches) {
		// Delegates all strata construction to the main constructor, then records the
		// partial-match flag.
		this(gm);
		this.allowPartialMatches = allowPartialMatches;
	}
	
	
    /**
     * Collects the features named by preselection or prerejection entries, so contextual solutions
     * can drive the grammatical stratum. includeFeature false keeps only the subfeatures, which is
     * how prerejections are read.
     */
    Set<String> extractFeaturesFromPreRoles(Map<String, List<PreRole>> data, boolean includeFeature){
    	List<PreRole> list = data.values().stream().flatMap(l -> l.stream()).collect(Collectors.toList());
    	Set<String> features = new HashSet<>();
    	for (PreRole pr : list) {
    		// handle preselection, rejection
    		if (includeFeature)
    			features.add(pr.feature);
    		// handle subfeatures
    		if (null != pr.subFeature) {
    			// The namespace is taken from the main feature, so a feature with subfeatures must
    			// contain "::"; otherwise substring receives -1 and throws.
    			String ns = pr.feature.substring(0, pr.feature.indexOf("::"));
    			String[] sfs = pr.subFeature.split(",");
    			for (String sf: sfs) {
                    // Unqualified subfeatures inherit the main feature's namespace. For feature
                    // "gram::clause" with subFeature "finite,ext::x", this adds "gram::finite" and
                    // "ext::x".
                    if (!sf.contains("::"))
                        sf = ns+"::"+sf;
                	features.add(sf);
    			}
    		}
    	}
    	return features;
    }
    
    
	/**
	 * Maps each role named by a frame-type semselection to its annotations, then copies that set
	 * to every role conflated with it in the solution.
	 */
	Map<String, Set<String>> collectSemanticRole2Annotation(Map<String, List<SemRole>> semselections, Stratum stratum, Solution solution) {
		// Several semselections naming the same role are merged by adding all their annotations
		// into one set.
		Map<String, Set<String>> semRoleToAnnotation0 = semselections.values().stream()
    			.flatMap(l -> l.stream())
    			.filter(s -> s instanceof SemRoleFrame)
    			.map(s -> (SemRoleFrame)s)
    			.collect(Collectors.toMap(s -> s.getFrame(), s -> new HashSet<>(Arrays.asList(s.getAnnotation())), (s, t) -> {s.addAll(t); return s;})); 
        // Iterates over the unmodified original while writing into a copy, so conflated roles
        // added here are not themselves expanded again.
        Map<String, Set<String>> semRoleToAnnotation = new HashMap<>(semRoleToAnnotation0);
        for (Entry<String, Set<String>> entry : semRoleToAnnotation0.entrySet()) {
        	String role = entry.getKey();
        	Set<String> values = entry.getValue();
        	Set<String> conflations = stratum.getConflationsWithRole(solution, role);
    		for (String cf : conflations ) {
    			// A conflated role that already has a different annotation set is overwritten; the
    			// last role iterated wins and only a warning is logged.
    			if (semRoleToAnnotation.containsKey(cf) && !Objects.equals(semRoleToAnnotation.get(cf), values))
    	    		Log.warn("Replacing semantic annotation for role {}; from {} to {}", cf, semRoleToAnnotation.get(cf), values);
        		semRoleToAnnotation.put(cf, values);
    		}
        }
		return semRoleToAnnotation;
	}


	/**
	 * Compares the number of distinct pre-role positions against the frame's slots. When the
	 * pre-roles need more slots than the frame has, it delegates to
	 * findAndAddMissingSemificationFrames, which may add synthetic slots to the frame and
	 * unifications to uniRoles.
	 */
	boolean checkAndHandleIfMorePreselectionsThanFrameSlots(Map<String, List<PreRole>> preselections, Map<String, List<PreRole>> prerejections,
			Map<String, PreRole> roleToPreselection, Map<String, PreRole> roleToPrerejection, 
			Set<Util.Pair<String, UniRole>> added, Set<String> frameSlots, List<UniRole> uniRoles, 
			Frame frame, Stratum stratum, Solution solution) {

		List<PreRole> selections = Util.append(preselections.values(), prerejections.values(), ArrayList::new).stream().flatMap(l -> l.stream()).collect(Collectors.toList());
		// Counts distinct role variables, not entries, so a preselection and a prerejection at the
		// same position count once.
		long preCount = selections.stream().map(pr -> pr.roleVar).distinct().count();

		//  this must be done, because any given role var can have multiple semantic slots unified; 
		//  if the number of slots is more than the frame provides, we need to add slots
		Map<String, Set<String>> uniSemMap = uniRoles.stream().collect(Collectors.toMap(u -> u.semSlot, u -> Util.s(u.role), (s, v) -> Util.appendInto(s,v)));

		// Pre-roles whose role name contains "NAMESPACE" are left out of the per-slot adjustment,
		// although preCount above includes them.
		List<PreRole> sels = selections.stream().filter(ur -> !ur.role.contains("NAMESPACE")).collect(Collectors.toList());
		for (Entry<String, Set<String>> entry : uniSemMap.entrySet()) {
			// Only slots the frame actually has can absorb several positions; unified slots
			// missing from the frame are not adjusted.
			if (frameSlots.contains(entry.getKey())) {
				Set<Integer> urVars = new HashSet<>();
				Set<String> roles = entry.getValue();
				for (PreRole preRole: sels) {
					if (roles.contains(preRole.role)) {
						urVars.add(preRole.roleVar);
					}
				}
				// preCount counts role variables, so pre roles at one position count once: if
				// slot AGENT is unified with roles Subject and Actor and both have pre roles at
				// different positions, urCount is 2 and preCount drops by 1.
				int urCount = urVars.size();
				if (urCount > 1)
					preCount -= urCount-1;
			}
		}

		// each semantic slot unified with syntactic constituent roles
		// either each slot unified once with a role
		// or each slot unified multiple times with multiple different roles
		// check if there are more unifications than semantic slots
		if (preCount > frameSlots.size()){
			return findAndAddMissingSemificationFrames(uniRoles, frame, stratum, solution, added, preselections, prerejections, roleToPreselection, roleToPrerejection);
		}

		// Returns true without changing anything when the frame has enough slots.
		return true;
	}


	/**
	 * Writes every lexified string into result at its role variable, tagging it with the semantic
	 * slots of unifications whose role is the lexified role or one conflated with it.
	 */
	void handleLexification(Map<String, List<LexRole>> lexifications, Set<String> selectedFeatures, Map<String, List<UniRole>> unifications, Stratum stratum, Solution solution, ArrayList<Object> result) {
		// Roles containing "NAMESPACE" are skipped, so only constituent roles produce lexical
		// items.
		List<LexRole> lexRoles = lexifications.values().stream().flatMap(l -> l.stream()).filter(lr -> !lr.role.contains("NAMESPACE")).collect(Collectors.toList());
		// The features searched for unifications are the lexification's own feature, its parent
		// features, and its children that were selected in this solution.
		Map<LexRole, Set<String>> lexRolesToSelectedFeatures = 
				lexRoles.stream().collect(Collectors.toMap(l -> l, 
								l -> Util.append(
										Util.append(
												Util.s(stratum.parentFeatures(l.feature)), 
					   							   		SFGGrammar.getSelectedChildren(stratum, l.feature, selectedFeatures),
								    HashSet::new), l.feature)
        								 ));
		
		for (LexRole lex : lexRoles) {
	    	Set<String> allRoles = stratum.getConflationsWithRole(solution, lex.role);
	    	allRoles.add(lex.role);
	    	Set<String> semSlots = new HashSet<>();
		    for (String feature : lexRolesToSelectedFeatures.get(lex)) {
		    	// unifications is keyed by feature, so every feature in the set above must be a
		    	// key of that map for get to return a list.
		    	semSlots.addAll(unifications.get(feature).stream()
		    			.filter(ur -> allRoles.contains(ur.role))
		    			.map(ur -> ur.semSlot).collect(Collectors.toSet())
		    			);
		    }
			if (Log.isDebugEnabled())
				Log.debug("Inserting into {} at {} lexification {}", System.identityHashCode(result), lex.roleVar, lex);
			Util.set(result, lex.roleVar, new GeneratedItem<String>(stratum.getNamespace(), 
				 	   			   semSlots, lex.lexification, lex.roleVar));
		}
	}


	/**
	 * Removes later unifications whose role, semantic slot and role variable all equal an earlier
	 * one, keeping the first. For example, [(Subject, AGENT, 1), (Subject, AGENT, 1), (Object,
	 * GOAL, 2)] loses its second entry.
	 */
	void removeDuplicateUnifications(List<UniRole> uniRoles) {
		List<Object[]> prevUniRole = new ArrayList<>();
		Iterator<UniRole> it = uniRoles.iterator();
		while (it.hasNext()) {
			UniRole ui = it.next();
			// The first element only seeds the list of seen triples, since there is nothing to
			// compare it with.
			if (prevUniRole.isEmpty()) {
				prevUniRole.add(new Object[] { ui.role, ui.semSlot, ui.roleVar});
				continue;
			}
			for (Object[] pur : prevUniRole ) {
				if (Arrays.equals(new Object[] {ui.role, ui.semSlot, ui.roleVar}, pur)) {
					// Removing through the iterator is what allows the list to shrink while it is
					// being walked.
					it.remove();
					break;
				} 
			}
			prevUniRole.add(new Object[] { ui.role, ui.semSlot, ui.roleVar});
		}
	}
	

	/**
	 * Checks each unification against the frame and the semselection annotations. It only logs
	 * mismatches and always returns true, so callers never stop here.
	 */
	boolean checkUnificationsAgainstSemselections(List<UniRole> uniRoles, Map<String, Set<String>> semRoleToAnnotation, Frame frame, Stratum stratum) {
		for (UniRole u : uniRoles) {
			if (null == frame.getSlotValue(u.semSlot)) {
				// check if there are other unifications with matching roleVars
				List<UniRole> usubs = new ArrayList<>(uniRoles);
				usubs.remove(u);
				boolean foundUnifiedSlot = false;
				for (UniRole usub : usubs) {
					// A missing slot is accepted silently when another unification at the same
					// position reaches a slot that exists.
					if (usub.roleVar == u.roleVar && null != frame.getSlotValue(usub.semSlot)) {
						foundUnifiedSlot = true;
						break;
					}
				}
				if (!foundUnifiedSlot)
					Log.warn("Found unification {} for network {}, but frame doesn't contain slot", u, stratum.getNamespace());
				continue;
			}
			if (null == semRoleToAnnotation.get(u.role)) {
				continue;
			}
			// A String slot value is a lexical filler, not a sub-frame, so there are no features
			// to compare.
			if (frame.getSlotValue(u.semSlot) instanceof String) {
				Log.warn("Frame traversal doesn't match network traversal; unified with a String, not a frame \n\tunification           :  {}", frame.getSlotValue(u.semSlot));
				continue;
			}
			Frame f = (Frame) frame.getSlotValue(u.semSlot);
			// The sub-frame must carry every annotation the traversal selected for this role;
			// otherwise a warning is logged and processing continues.
			if (!f.features.containsAll(semRoleToAnnotation.get(u.role))){
				Log.warn("Frame traversal doesn't match network traversal; skipping preselection.  semselections in the network traversal not in frame \n\tnetwork                 :  {}\n\tsemslot                 :  {}\n\ttraversal semselections :  {}\n\tframe semselections     :  {}", stratum.getName(), u.semSlot, semRoleToAnnotation.get(u.role), ((Frame) frame.getSlotValue(u.semSlot)).features );
			}
		}
		return true;
	}


	/**
	 * Used when a unification's own slot is missing from the frame. Returns the first non-null
	 * slot value reached through a unification of any role conflated with uni.role, or null when
	 * there is none.
	 */
	Object checkForConflatedUnification(UniRole uni, List<UniRole> uniRolesCopy, Frame frame, Stratum stratum, Solution solution) {
		Object obj = null;
		// check if this role is unified with something else
		Set<String> conflations = stratum.getConflationsWithRole(solution, uni.role);
		for (String c : conflations) {
			for (UniRole ur : uniRolesCopy) {
				if (Objects.equals(c, ur.role)) {
					obj = frame.getSlotValue(ur.semSlot);
					if (null != obj)
						return obj;
				}
			}
		}
		return obj;
	}

	/**
	 * Unions the child networks reachable through uni.role and through every role conflated with
	 * it; a role with no outgoing edges contributes nothing.
	 */
	Set<GraphNode<NodeExpansion>> getOutgoingNetworks(UniRole uni, GraphNode<NodeExpansion> node, Stratum stratum, Solution solution) {
		Set<GraphNode<NodeExpansion>> out = new HashSet<>();
		// get networks of all conflations
		Set<String> conflations = stratum.getConflationsWithRole(solution, uni.role);
		conflations.add(uni.role);
		for (String conflationRole : conflations) {
			Set<GraphNode<NodeExpansion>> s = node.getOut(conflationRole);
			if (null != s)
				out.addAll(s);
		}
		return out;
	}

	
	/**
	 * Adds the pre-role's feature to fs (only when selected is true) and its subfeatures, then
	 * returns the pre-role's namespace. Returns null and leaves fs unchanged when the role has no
	 * pre-role.
	 */
	String collectFeatureTo(boolean selected, Set<String> fs, String role, Map<String, PreRole> roleToSelection, Stratum stratum) {
		String ns = null;
		PreRole preRole = roleToSelection.get(role);
		if (null != preRole) {
			if (selected)
				fs.add(preRole.feature);
			// get namespace;
			ns = getNSFromPreRole(preRole, stratum);
			// get subfeatures
			collectFromSubfeature(preRole, fs, ns);
		}
		return ns;
	}

	/**
	 * Builds a fresh set from the role's pre-role, qualifying bare subfeatures with ns; the result
	 * is empty when the role has no pre-role.
	 */
	Set<String> getFeatureTo(boolean select, String ns, UniRole uni, Map<String, PreRole> roleToSelection) {
		PreRole preRole = roleToSelection.get(uni.role);
		Set<String> fs = new HashSet<>();
		if (null != preRole) {
			if (select)
				fs.add(preRole.feature);
			collectFromSubfeature(preRole, fs, ns);
		}
		return fs;
	}

	/**
	 * Splits the comma-separated subfeature list and prefixes each entry without "::" with ns.
	 */
	void collectFromSubfeature(PreRole preRole, Set<String> fs, String ns) {
		if (null != preRole.subFeature) {
			String[] sfs = preRole.subFeature.split(",");
			for (String sf: sfs) {
                if (!sf.contains("::"))
                    sf = ns+"::"+sf;
            	fs.add(sf);				
			}
		}
	}

	/**
	 * For each unification, either writes a String slot value into result as a lexical item, or
	 * prepares a deferred child generation for a sub-frame slot. The returned flag is false, with
	 * an empty list, as soon as one unification has no slot value, no matching pre-role, or no
	 * child network in the pre-role's namespace.
	 */
	Util.Pair<Boolean, List<ToGenerate0>> buildNetworks2Generate(List<UniRole> uniRoles, GraphNode<NodeExpansion> node, 
			Map<String, PreRole> roleToPreselection, Map<String, PreRole> roleToPrerejection, Map<String, Set<String>> semRoleToAnnotation,
			Set<Util.Pair<String, UniRole>> added, int topNProbable, Frame frame, Stratum stratum, Solution solution, ArrayList<Object> result) {
		List<ToGenerate0> networks2Generate = new ArrayList<>();
		// The loop runs over a copy because uniRoles may lose entries further down when synthetic
		// slots are consumed.
		List<UniRole> uniRolesCopy = new ArrayList<>(uniRoles);
		for (UniRole uni : uniRolesCopy) {
			// uni.role is just the unified role from the semslot
			// need to analyze all other role also unified via conflation links
			Object obj = frame.getSlotValue(uni.semSlot);
			if (null == obj) {
				obj = checkForConflatedUnification(uni, uniRolesCopy, frame, stratum, solution);
			}
			if (null == obj) {
				Log.warn("Mismatched frame and unification for stratum {};  ignoring unification\nunification : {}@{}\nframe       : {}", stratum, uni.role, uni.semSlot, frame.getSlots());
				return new Util.Pair<>(false, Collections.emptyList());
			}
			// if unification is over a string, fill the selection in
			if (obj instanceof String) {
				Set<String> semSlots = Util.s(uni.semSlot);
				if (Log.isDebugEnabled())
					Log.debug("Inserting into {} at {} unified lexification {}", System.identityHashCode(result), uni.roleVar, obj);
				Util.set(result, uni.roleVar, new GeneratedItem<String>(stratum.getNamespace(), 
														 semSlots,
														 (String)obj,uni.roleVar));
				continue;
			} 
			// check if either preselection or prerejection matches uni.role
			boolean hasPreRole = hasApplicablePreRole(uni.role, uni.roleVar, roleToPreselection, roleToPrerejection);
			// either preselection or prerejection should match uni.role
			if (!hasPreRole){
				if (Log.isWarnEnabled())
					Log.warn("Unification matched, but no corresponding preselection matched; unification vs preselection role:\n"
							+ "\tat "+stratum.toString()+"\n"
							+ "\tunification   :"+uni+"\n"
							+ "\tpreselections :"+Util.append(roleToPreselection, roleToPrerejection, HashMap::new)+""
							);
				return new Util.Pair<>(false, Collections.emptyList());
			}
			// find the children networks of uni.role
			// networks from any child role that we conflate with are valid candidates too
			Set<GraphNode<NodeExpansion>> out = getOutgoingNetworks(uni, node, stratum, solution);
			Set<String> namespaces = out.stream().map(n -> n.getData().getStratum().getNamespace()).collect(Collectors.toSet());
			
			// get the appropriate namespace  (and potentially additional features)
			String ns = getApplicablePreRoleNS(uni.role, stratum, roleToPreselection, roleToPrerejection);
			// When no outgoing network has that namespace, the unification cannot be followed and
			// the whole build fails.
			if (!namespaces.contains(ns)) {
				if (Log.isWarnEnabled()) {
					result.clear();
					Log.warn("Frame traversal doesn't match network traversal; unmatched unification vs preselection feature \n\tunification namespaces   :  {}\n\tpreselection namespace :  {}", namespaces, ns);
				}
				return new Util.Pair<>(false, Collections.emptyList());
			}	
			// preselection feature and subfeatures are used in traversal to new networks
			Set<String> afs = getFeatureTo(true, ns, uni, roleToPreselection);
			// prerejection feature and subfeatures are used in traversal to new networks
			Set<String> rj  = getFeatureTo(false, ns, uni, roleToPrerejection);

			// hack to handle dangling, source-less selections in semification
			// if added is not empty, we have to handle it
			if (!added.isEmpty()){
				for (Util.Pair<String, UniRole> p : added) {
					if (Objects.equals(p.right, uni)){
						frame.removeSlot(p.left);
						uniRoles.remove(p.right);
					}
				}
			}
			
			for (GraphNode<NodeExpansion> gn : out) {
				// Only child networks in the selected namespace get a ToGenerate0, so one
				// unification can yield several if several such networks exist.
				if (Objects.equals(ns, gn.getData().getStratum().getNamespace())) {
					ToGenerate0 tg0 = new ToGenerate0(uni.role, (Frame)obj, gn, 
															afs, 
															rj, 
															semRoleToAnnotation.getOrDefault(uni.role, Collections.emptySet()),
															uni.roleVar, topNProbable, result);
					networks2Generate.add(tg0);
				}
			}
		}
		return new Util.Pair<>(true, networks2Generate);
	}
	
	/**
	 * A null entry marks a role position that nothing filled. When the gen-ignore-assignment-error
	 * system property is "true", each such position gets a '__MISSING_ASSIGNMENT__' placeholder so
	 * the cartesian expansion still works.
	 */
	boolean checkResults(ArrayList<Object> result, Stratum stratum, Solution solution) {
		if (result.stream().anyMatch(r -> null == r)) {
			Log.error("At {}", stratum.getName());
			logSelectedFromSolutions(Util.l(solution), stratum, true, s -> Log.error(s));
			IntStream.Builder builder = IntStream.builder();
			for (int i = 0 ; i < result.size(); i++) {
				if (null == result.get(i))
					builder.add(i);
			}
			int[] ia = builder.build().toArray();
			Log.error("Role value(s) at "+Arrays.toString(ia)+" neither lexified, preselected, or unified");
			if (Boolean.valueOf(System.getProperty("gen-ignore-assignment-error", "false"))){
				// insert bogus item so multipleResults works
				for (int i : ia) {
					// Removing and re-adding at the same index replaces the null without shifting
					// the positions after it.
					result.remove(i);
					result.add(i, new GeneratedItem(stratum.getNamespace(), Util.s(), "'__MISSING_ASSIGNMENT__'", i));
				}
				return true;
			}
			return false;
		}
		return true;
	}




	/**
	 * Extracts the generated frames from a solution, traversing into child networks
	 *  through the slots of the supplied Frame.
	 *  
	 * @param solution
	 * @param node
	 * @param stratum
	 * @param frame
	 * @param frameSlots
	 * @param leafSlots
	 * @param semselsFromNetwork
	 * @param topNProbable
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	List<GeneratedFrame> extractGeneratedFromSolutionWithFrame(Solution solution, GraphNode<NodeExpansion> node, Stratum stratum, 
			Frame frame, Set<String> frameSlots, Set<String> leafSlots, Set<String> semselsFromNetwork, int topNProbable) {
		// getSemantics returns five maps in a fixed order: lexifications, unifications,
		// preselections, prerejections and semselections, each keyed by feature.
		Map[] prod = stratum.getSemantics(solution);
		Map<String, List<LexRole>> lexifications = prod[0];
		Map<String, List<UniRole>> unifications  = prod[1];
		Map<String, List<PreRole>> preselections = prod[2];
		Map<String, List<PreRole>> prerejections = prod[3]; 
		Map<String, List<SemRole>> semselections = prod[4];
		// Features that carry a lexification in this solution are taken as its selected features.
		Set<String> selectedFeatures = new HashSet<>(lexifications.keySet());
		// Annotations of semselections that name no frame become the generated frame's own
		// semantic features.
		Set<String> selectedSems = semselections.values().stream().flatMap(s -> s.stream()).filter(sr -> sr instanceof SemRoleNoFrame).map(sr -> sr.annotation).collect(Collectors.toSet());
		
    	Map<String, Set<String>> semRoleToAnnotation = collectSemanticRole2Annotation(semselections, stratum, solution);
    	// ------------
		List<UniRole> uniRoles = unifications.values().stream()
				.flatMap(l -> l.stream())
				.sorted((u0, u1) -> Integer.compare(u0.roleVar, u1.roleVar))
	        	.collect(Collectors.toList());
		Map<String, PreRole> roleToPreselection = null;
		Map<String, PreRole> roleToPrerejection = null;
		try {
			// retrieveRoleToPreRole rethrows grammar merge conflicts; those end generation for
			// this solution with an empty list.
			roleToPreselection = retrieveRoleToPreRole(stratum, solution, preselections.values());
			roleToPrerejection = retrieveRoleToPreRole(stratum, solution, prerejections.values());
		} catch (BadGrammarException e) {
			return new ArrayList<>();
		}

		// this variable is needed to handle dangling, source-less selections in semification
		Set<Util.Pair<String, UniRole>> added = new HashSet<>();// slot name, unification
	
		// May add synthetic NO_SEM slots and matching unifications; these are recorded in added so
		// buildNetworks2Generate can remove them again.
		boolean resultOfCheck =  checkAndHandleIfMorePreselectionsThanFrameSlots(preselections, prerejections,
				roleToPreselection, roleToPrerejection, added, frameSlots, uniRoles, frame, stratum, solution);
		// must check again, because the frame may have changed
		frameSlots = frame.getSlots();

		if (!resultOfCheck) {
			Log.info("problem auto-adding missing frame slots: {}, {}", frame.getSlots(), stratum);
			return Collections.emptyList();
		}

		// if more semantic slots are unified than the frame and leaf slots provide,
		// the network traversal cannot be fulfilled
		// each semantic slot unified with syntactic constituent roles
		// either each slot unified once with a role
		// or each slot unified multiple times with multiple different roles
		long unificationCount = unifications.values().stream().flatMap(l -> l.stream()).map(ur -> ur.semSlot).distinct().count();
		// Example: four distinct unified slots against two frame slots and one leaf slot gives 4 >
		// 3, so no result is produced.
		if (unificationCount > frameSlots.size()+leafSlots.size()) {
			Set<String> unis = unifications.values().stream()
							.filter(l -> !l.isEmpty())
							.flatMap(l -> l.stream())
							.map(ur -> ur.role+"@"+ur.semSlot)
							.collect(Collectors.toSet());
			Log.info("Unification ({}) cannot fulfill complete network ({}) traversal:  unifications include {}", frame.getSlots(), stratum, unis);
			return Collections.emptyList();
		}

		//---------------
		ArrayList<Object> result = new ArrayList<>();
		handleLexification(lexifications, selectedFeatures, unifications, stratum, solution, result);
		removeDuplicateUnifications(uniRoles);//hack to remove unifications with the conflation; both unifications show up
		resultOfCheck = checkUnificationsAgainstSemselections(uniRoles, semRoleToAnnotation, frame, stratum);
		// check that unifications match the semselections
		if (!resultOfCheck)
			return Collections.emptyList();

		// Lexical items must already be in result, because buildNetworks2Generate writes unified
		// strings into the same list.
		Util.Pair<Boolean, List<ToGenerate0>> buildResult 
									= buildNetworks2Generate(uniRoles, node, roleToPreselection, roleToPrerejection, 
											semRoleToAnnotation, added, topNProbable, frame, stratum, solution, result);
		if (!buildResult.left) {
			Log.warn("problem building result...");
			return Collections.emptyList();
		}
		List<ToGenerate0> networks2Generate = buildResult.right;
		
		// ------------
		for (ToGenerate0 toGenerate0: networks2Generate) {
			@SuppressWarnings("unchecked")
			List<GeneratedFrame> children = toGenerate0.generate();
			// recover true features matched by preselections; better than unified features; goes through selection chains
			Set<String> trueFeaturesForPres = trueFeaturesForPres(node.getData().getStratum(), toGenerate0.role, selectedFeatures, roleToPreselection, roleToPrerejection);
			// conflate
			Set<String> allRoles = new HashSet<>();
			allRoles.add(toGenerate0.role);
			// for each conflate path
			Set<List<Set<IntVar>>> paths = stratum.getConflationsWithRolePaths(solution, toGenerate0.role);
			for (List<Set<IntVar>> path : paths) {
				for (Set<IntVar> vars : path) {
					// get selected features 
					Set<String> sfs = stratum.getSelectedFeatures(solution, vars);
					// Adds each path's selected features, with their parents, selected children
					// and any gate they open, so the semantic slots below are found through these
					// chains too.
					trueFeaturesForPres.addAll(sfs);
					// get parent features/feature chain, selected children
					for (String sf : sfs) {
						trueFeaturesForPres.addAll(Arrays.asList(stratum.parentFeatures(sf)));
						trueFeaturesForPres.addAll(SFGGrammar.getSelectedChildren(stratum, sf, selectedFeatures));
						trueFeaturesForPres.addAll(iterateOverGates(stratum, sf, selectedFeatures));
						trueFeaturesForPres.addAll(lookForGates(stratum, trueFeaturesForPres, selectedFeatures));
					}
					// get all role names in the chain
					for (IntVar var : vars) {
						allRoles.add(var.getName());
					}
				}
			}
	    	Set<String> semSlots = new HashSet<>();
		    for (String s : trueFeaturesForPres) {
		    	semSlots.addAll( unifications.get(s).stream()
		    			.filter(ur -> allRoles.contains(ur.role))
		    			.map(ur -> ur.semSlot).collect(Collectors.toSet())
		    		);
		    }
			// Every child frame becomes a separate alternative at the same position, each tagged
			// with the same semantic slots.
			List<GeneratedItem> childItems = children.stream()
					.map(gi -> new GeneratedItem(stratum.getNamespace(), semSlots, gi, toGenerate0.idx))
					.collect(Collectors.toList());
			if (Log.isDebugEnabled())
				Log.debug("Inserting into {} at {} generated children, count {}", System.identityHashCode(toGenerate0.result), toGenerate0.idx, childItems.size());
			// The child items are written into the result held by the ToGenerate0, which is the
			// same list created above.
			Util.set(toGenerate0.result, toGenerate0.idx, childItems);
		}
		//---------------

		if (result.isEmpty()) {
			return Util.l(new GeneratedFrame(stratum.getNamespace(), selectedFeatures, Util.append(selectedSems, semselsFromNetwork, HashSet::new), result));				
		} else {
			boolean checkResults = checkResults(result, stratum, solution);
			if (!checkResults) {
				Log.warn("Results invalid?");
				return new ArrayList<>();
			}
			else {
				// Expands positions that hold lists into one frame per combination; for example
				// two child alternatives at one position give two frames.
				List<List<Object>> list = multipleResults(result);
				return list.stream()
					.map(l -> new GeneratedFrame(stratum.getNamespace(), selectedFeatures, Util.append(selectedSems, semselsFromNetwork, HashSet::new), l))
					.collect(Collectors.toList());
			}
		}
		
	}


	/**
	 * Indexes pre-roles by their own role name, merging entries that share a role. Returns false,
	 * after logging, when the merge throws IllegalStateException.
	 */
	boolean populateRole2Selection(Map<String, PreRole> role2selection, Map<String, List<PreRole>> selections, Stratum stratum) {
		
		for (List<PreRole> l: selections.values()) {
			for (PreRole pr : l) {
				if (role2selection.containsKey(pr.role)) {
					PreRole rolePreRole = role2selection.get(pr.role);
					try {
						PreRole[] preRoles = mergePreRoles(stratum, rolePreRole, pr);
						// Keeps only the first element of the merged pair; both elements carry the
						// same combined subfeatures.
						role2selection.put(pr.role, preRoles[0]);
					} catch (IllegalStateException e) {
						Log.error("Invalid grammar {}. {}\n exiting....", stratum, e.getMessage());
						return false;
					}
				} else {
					role2selection.put(pr.role, pr);
				}
			}
		}

		return true;
	}

	/**
	 * Fills every unified role's position with a "<...>" placeholder string built from the
	 * unification, tagged with the semantic slots reached through that role and its conflations.
	 */
	void populateUnificationSlots(Map<String, List<UniRole>> unifications, Set<String> selectedFeatures, Stratum stratum, Solution solution, ArrayList<Object> result) {	
		// where we create the string that represents the unification 
		// populate from preselected selectedFeatures
		List<UniRole> uniRoles = unifications.values().stream().flatMap(s -> s.stream()).collect(Collectors.toList());
		Map<UniRole, Set<String>> uniRolesToSelectedFeatures = 
				uniRoles.stream().collect(Collectors.toMap(l -> l, 
								l -> Util.append(
										Util.append(
												Util.s(stratum.parentFeatures(l.feature)), 
					   							   		SFGGrammar.getSelectedChildren(stratum, l.feature, selectedFeatures),
								    HashSet::new), l.feature)
        								 ));

		for (UniRole uniRole : uniRoles) {
	    	Set<String> allRoles = stratum.getConflationsWithRole(solution, uniRole.role);
	    	allRoles.add(uniRole.role);
	    	Set<String> semSlots = new HashSet<>();
		    for (String feature : uniRolesToSelectedFeatures.get(uniRole)) {
		    	semSlots.addAll(unifications.get(feature).stream()
		    			.filter(ur -> allRoles.contains(ur.role))
		    			.map(ur -> ur.semSlot).collect(Collectors.toSet())
		    			);
		    }
			if (Log.isDebugEnabled())
				Log.debug("Inserting into {} at {} unification {}", System.identityHashCode(result), uniRole.roleVar, uniRole);
			Util.set(result, uniRole.roleVar, new GeneratedItem<String>(stratum.getNamespace(), 
					semSlots,
					"<"+uniRole.toString()+">",
					uniRole.roleVar));
		}
	}
	
	
	/**
	 * Writes each lexified string at its role variable, using the feature sets prepared by the
	 * caller to collect the semantic slots.
	 */
	void populateLexificationSlots(List<LexRole> lexRoles, Map<String, List<UniRole>> unifications, 
			Map<LexRole, Set<String>> lexRolesToSelectedFeatures, Stratum stratum, Solution solution, ArrayList<Object> result) {	
		for (LexRole lex : lexRoles) {
	    	Set<String> allRoles = stratum.getConflationsWithRole(solution, lex.role);
	    	allRoles.add(lex.role);
	    	Set<String> semSlots = new HashSet<>();
		    for (String feature : lexRolesToSelectedFeatures.get(lex)) {
		    	semSlots.addAll(unifications.get(feature).stream()
		    			.filter(ur -> allRoles.contains(ur.role))
		    			.map(ur -> ur.semSlot).collect(Collectors.toSet())
		    			);
		    }
			Util.set(result, lex.roleVar, new GeneratedItem<String>(stratum.getNamespace(), 
					semSlots,
					lex.lexification, lex.roleVar));
		}
	}

	


	/**
	 * Extracts the generated frames from a solution, traversing into child networks
	 *  through the preselected and prerejected features instead of a Frame.
	 *  
	 * @param solution
	 * @param stratum
	 * @param node
	 * @param additionalFeatures
	 * @param rejectedFeatures
	 * @param semselsFromNetwork
	 * @param topNProbable
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	List<GeneratedFrame> extractGeneratedFromSolutionWithFeatures(Solution solution, Stratum stratum, GraphNode<NodeExpansion> node, 
			Set<String> additionalFeatures, Set<String> rejectedFeatures, Set<String> semselsFromNetwork, Set<String> ignoreRoleOrdering,
			boolean ignoreNonTextFeatures, Map<GraphNode<NodeExpansion>, Integer> traversalCount,
			int traversalDepth, boolean noDanglingSelectionsDuringTraversal, int topNProbable, boolean onlyTraverseMostProbable, boolean isValidating) {
		Map[] prod = stratum.getSemantics(solution);
		Map<String, List<LexRole>> lexifications = prod[0];
		Map<String, List<UniRole>> unifications  = prod[1];
		Map<String, List<PreRole>> preselections = prod[2];
		Map<String, List<PreRole>> prerejections = prod[3]; 
		Map<String, List<SemRole>> semselections = prod[4];
		Set<String> selectedFeatures = new HashSet<>(lexifications.keySet());
		Set<String> selectedSems = semselections.values().stream().flatMap(s -> s.stream()).filter(sr -> sr instanceof SemRoleNoFrame).map(sr -> sr.annotation).collect(Collectors.toSet());
		// ---------------
		ArrayList<Object> result = new ArrayList<>();
		// ---------------

		Map<String, PreRole> roleToPreselection = new HashMap<>();
		boolean populateResult = populateRole2Selection(roleToPreselection, preselections, stratum);
		if (!populateResult) {
			return new ArrayList<>();
		}
		Map<String, PreRole> roleToPrerejection = new HashMap<>();
		populateResult = populateRole2Selection(roleToPrerejection, prerejections, stratum);
		if (!populateResult) {
			return new ArrayList<>();
		}
	
		// ----------------------------------

		boolean traverse = true;
		// A node whose count already exceeds the depth limit either yields nothing, when dangling
		// selections are disallowed, or is still returned, but without filling any positions.
		if (traversalCount.get(node) > traversalDepth) {
			if (noDanglingSelectionsDuringTraversal) {
				return new ArrayList<>();
			} else {
				traverse = false;
			}
		}
		
		// ----------------------------------
		if (traverse) {
			List<LexRole> lexRoles = lexifications.values().stream().flatMap(l -> l.stream()).filter(lr -> !lr.role.contains("NAMESPACE")).collect(Collectors.toList());
			Map<LexRole, Set<String>> lexRolesToSelectedFeatures = 
					lexRoles.stream().collect(Collectors.toMap(l -> l, 
									l -> Util.append(
											Util.append(
													Util.s(stratum.parentFeatures(l.feature)), 
					   							   		SFGGrammar.getSelectedChildren(stratum, l.feature, selectedFeatures),
								    HashSet::new), l.feature)
	        								 ));
			
			// Placeholder strings for unified roles are written only when non-text solutions are
			// not ignored.
			if (!ignoreNonTextFeatures)
				populateUnificationSlots(unifications, selectedFeatures, stratum, solution, result);
			
			populateLexificationSlots(lexRoles, unifications, lexRolesToSelectedFeatures, stratum, solution, result);
			
			// --------------- 
			Set<String> preRoles = Util.append(roleToPreselection.keySet(), roleToPrerejection.keySet(), HashSet::new)
										.stream().filter(r -> !r.contains("NAMESPACE")).collect(Collectors.toSet());
			for (String role : preRoles) {
				// Each role starts from copies of the inherited feature sets, so features added
				// for one role do not leak into the next.
				Set<String> afs = new HashSet<>(additionalFeatures);
				Set<String> rj = new HashSet<>(rejectedFeatures);
				String ns = collectFeatureTo(true, afs, role, roleToPreselection, stratum);
				String newNs = collectFeatureTo(false, rj, role, roleToPrerejection, stratum);
				// A role whose preselection and prerejection point to different namespaces cannot
				// choose a child network, so the whole solution is dropped.
				if (null != ns && null != newNs && !Objects.equals(ns, newNs)){
					// grammar is invalid
					Log.warn("Invalid grammar:  the role "+role+"\n\tselects a preselection with namespace "+ns
							+"\tselects a prerejection with namespace "+newNs);
					return new ArrayList<>();
				}
				// Falls back to the prerejection's namespace when only a prerejection exists; both
				// being null leaves ns null.
				ns = (null == ns)?newNs:ns;

				Set<GraphNode<NodeExpansion>> out = node.getOut(role);
	
				// instead of Frame slot names, we have the corresponding semselections
	    		// same semselections, but as a set of strings 
	    		Set<String> semifications = semselections.values().stream()
	        			.flatMap(l -> l.stream())
	        			.filter(s -> s instanceof SemRoleFrame)
	        			.map(s -> (SemRoleFrame)s)
	        			.filter(s -> Objects.equals(s.frame, role))
	        			.map(s -> s.annotation)
	        			.collect(Collectors.toSet()); 

	
				for (GraphNode<NodeExpansion> gn : out) {
					Log.debug("depth = {}; max-depth-allowed = {}", traversalCount.get(gn), traversalDepth);
					// A child is entered only while its own count is within the depth limit and
					// its namespace matches the pre-role's namespace. For example, with depth 1, a
					// child already entered once on the current path is not entered again.
					if (traversalCount.get(gn) <= traversalDepth && Objects.equals(ns, gn.getData().getStratum().getNamespace())) {
						@SuppressWarnings("unchecked")
						List<GeneratedFrame> children = generateFromFeatures(gn.getData().getStratum().copy(), 
										gn, 
										afs, 
										rj, 
										semifications, 
										traversalCount,
										topNProbable,
										traversalDepth,
										noDanglingSelectionsDuringTraversal,
										ignoreNonTextFeatures, 
										ignoreRoleOrdering,
										onlyTraverseMostProbable);
						
						// recover true features matched by preselections; better than unified features; goes through selection chains
						Set<String> featuresMatched = trueFeaturesForPres(stratum, role, selectedFeatures, roleToPreselection, roleToPrerejection);
						
						Set<String> allRoles = stratum.getConflationsWithRole(solution, role);
						allRoles.add(role);
				    	Set<String> semSlots = new HashSet<>();
					    for (String s : featuresMatched) {
					    	semSlots.addAll(unifications.get(s).stream()
					    			.filter(ur -> allRoles.contains(ur.role))
					    			.map(ur -> ur.semSlot).collect(Collectors.toSet())
					    			);
					    }
					    
						// The position comes from the solved value of the role's variable in this
						// solution, not from a pre-role entry.
						int idx = solution.getIntVal(stratum.getRoleVar(role));
						List<GeneratedItem<?>> newGIs = new ArrayList<>(children.size());
						for (GeneratedFrame gf: children) {
							newGIs.add( new GeneratedItem(stratum.getNamespace(), semSlots, gf, idx) );
						}
						Util.set(result, idx, newGIs);
					}
				}
			}
		}
		
		// ---------------
		
		if (result.isEmpty()) {
			return Util.l(new GeneratedFrame(stratum.getNamespace(), selectedFeatures, Util.append(selectedSems, semselsFromNetwork, HashSet::new), result));				
		} else {

			// Strata listed in ignoreRoleOrdering accept unfilled positions by padding them with
			// empty strings; all other strata go through checkResults.
			boolean iro = ignoreRoleOrdering.contains(stratum.getName());
			if (iro) {	
				//  must manually insert empty results into result so multipleResults will work correctly
				for (int i = 0; i < result.size(); i++) {
					Object obj = result.get(i);
					if (null == obj) {
						result.remove(i);
						result.add(i, new GeneratedItem(stratum.getNamespace(), Util.s(), "", i));
					}
				}
			} else {
				boolean checkResults = checkResults(result, stratum, solution);
				if (!checkResults)
					return new ArrayList<>();
			}

			List<List<Object>> list = multipleResults(result);
			return list.stream()
				.map(l -> new GeneratedFrame(stratum.getNamespace(), selectedFeatures, Util.append(semselsFromNetwork, selectedSems, HashSet::new), l))
				.collect(Collectors.toList());
		}
	}

	// -------------------------------
	
	/**
	 * Checks whether the role has a preselection (or, failing that, a prerejection) 
	 * at the same role variable.  If neither roleToPreselection nor roleToPrerejection 
	 * contains the role, the role is not matched.
	 * 
	 * @param role
	 * @param roleVar
	 * @param roleToPreselection
	 * @param roleToPrerejection
	 * @return
	 */
	boolean hasApplicablePreRole(String role, int roleVar, Map<String, PreRole> roleToPreselection, Map<String, PreRole> roleToPrerejection) {
		// A preselection takes precedence. If the role has a preselection at another position,
		// this returns false even when a prerejection at the same position exists.
		if (roleToPreselection.containsKey(role)) {
			return roleVar == roleToPreselection.get(role).roleVar;
		} 
		else if (roleToPrerejection.containsKey(role)) {
			return roleVar == roleToPrerejection.get(role).roleVar;
		}
		return false;
	}
	

	/**
	 * The semantic unification role variables should match the preselection and prerejection
	 * role variables.  If there are more preselections than unifications,
	 * then try to replace any extra preselections with matching NO_SEM slots.
	 * 
	 * @param uniRoles
	 * @param frame
	 * @param stratum
	 * @param solution
	 * @param added
	 * @param preselections
	 * @param prerejections
	 * @param roleToPreselection
	 * @param roleToPrerejection
	 * @return
	 */
	boolean findAndAddMissingSemificationFrames(Collection<UniRole> uniRoles, Frame frame, Stratum stratum, Solution solution,
			Set<Util.Pair<String, UniRole>> added, 
			Map<String, List<PreRole>> preselections, Map<String, List<PreRole>> prerejections, 
			Map<String, PreRole> roleToPreselection, Map<String, PreRole> roleToPrerejection) {
		// Roles already covered by a unification, directly or through conflation, need no new
		// slot.
		Set<String> rolesFromUnifications = new HashSet<>();
		for (UniRole uniRole: uniRoles) {
			rolesFromUnifications.add(uniRole.role);
			rolesFromUnifications.addAll(stratum.getConflationsWithRole(solution, uniRole.role));
		}
		
        // map role var to role string
        Map<Integer, String> mappedRolesFromSelection = new HashMap<>();
        // Keyed by role variable, so a prerejection at the same position as a preselection
        // overwrites its role name.
        for (List<PreRole> prlist : preselections.values()) {
        	for (PreRole pr: prlist) {
        		if (!pr.role.contains("NAMESPACE"))
        			mappedRolesFromSelection.put(pr.roleVar, pr.role);
        	}
        }
        for (List<PreRole> prlist : prerejections.values()) {
        	for (PreRole pr: prlist) {
        		if (!pr.role.contains("NAMESPACE"))
        			mappedRolesFromSelection.put(pr.roleVar, pr.role);
        	}
        }
		Set<String> rolesFromSelections = new HashSet<>(mappedRolesFromSelection.values());
		
		// What remains are the pre-role roles that no unification reaches; each gets a synthetic
		// slot below.
		rolesFromSelections.removeAll(rolesFromUnifications);
		if (rolesFromSelections.isEmpty()) {
			// haven't found it yet; give up
			Log.warn("Expecting more selections than unifications, but not finding any");
			return false;
		}
		
		// add a NO_SEM into uniRoles
		for (String roleFromSelection : rolesFromSelections) {
			PreRole pr = null;
			if (roleToPreselection.containsKey(roleFromSelection)) {
				pr = roleToPreselection.get(roleFromSelection);
			} else if (roleToPrerejection.containsKey(roleFromSelection)) {
				pr = roleToPrerejection.get(roleFromSelection);
			} else {
				Log.warn("Cannot add NO_SEM unification for role {}", roleFromSelection);
				continue;
			}

			// Slot names are the upper-cased role plus an identity hash; for role "Object" this
			// gives "OBJECT_" followed by a number.
			String frameSlot = pr.role.toUpperCase();
			frameSlot = frameSlot+ "_"+System.identityHashCode(frameSlot);
			// The new unification reuses the pre-role's containing feature and position, so
			// hasApplicablePreRole later matches it.
			UniRole newUniRole = new UniRole(pr.containingFeature, pr.role, frameSlot, pr.roleVar);
			Frame newFrame = new Frame();		
			newFrame.addFeatures("NO_SEM");
			
			uniRoles.add(newUniRole);
			// The synthetic slot holds an empty frame marked only with the NO_SEM feature.
			frame.addSlotValue(frameSlot, newFrame);
			added.add(new Util.Pair<>(frameSlot, newUniRole));
		}

		return true;
	}
	
	
	// -------------------------------
	
	
	/**
	 * public API call: Generates max possible solutions
	 * @param frame
	 * @return
	 */
	public List<String> generate(Frame frame, Set<String> contextualFeatures) {
		// A topNProbable of 0 keeps all contextual solutions instead of limiting them.
		return generate(frame, contextualFeatures, 0);
	}
	
	/**
	 * public API call: Generates top n most probable solutions
	 * @param frame
	 * @param topNProbable
	 * @return
	 */
	public List<String> generate(Frame frame, Set<String> contextualFeatures, int topNProbable) {
		List<GeneratedResult> generated = generateResult(frame, contextualFeatures, topNProbable);
		// Keeps the first occurrence of each text in the sorted order of the results, dropping
		// later duplicates.
		return generated.stream().map(gr -> gr.getText()).distinct().collect(Collectors.toList());
	}

	public List<String> generate(Frame frame, Set<String> contextualFeatures, int topNProbable, boolean onlyTraverseMostProbable) {
		List<GeneratedResult> generated = generateResult(frame, contextualFeatures, topNProbable, onlyTraverseMostProbable);
		return generated.stream().map(gr -> gr.getText()).distinct().collect(Collectors.toList());
	}
	
	/**
	 * public API call: Generates max possible solutions
	 * @param features
	 * @param traversalDepth
	 * @return
	 */
	public List<String> generate(Set<String> features, Set<String> rejectedFeatures, int traversalDepth) {
		// Delegates with ignoreNonTextSolutions false, so unified-role placeholders appear in the
		// text.
		return generate(features, rejectedFeatures, traversalDepth, false);
	}

	
	/**
	 * public API call: Generates max possible solutions
	 * @param features
	 * @param traversalDepth
	 * @param ignoreNonTextSolutions
	 * @return
	 */
	public List<String> generate(Set<String> features, Set<String> rejectedFeatures, int traversalDepth, boolean ignoreNonTextSolutions) {
		return generate(features, rejectedFeatures, traversalDepth, 0, ignoreNonTextSolutions);
	}


	/**
	 * public API call: Generates top n most probable solutions
	 * @param features
	 * @param traversalDepth
	 * @param topNProbable
	 * @param ignoreNonTextSolutions
	 * @return
	 */
	public List<String> generate(Set<String> features, Set<String> rejectedFeatures, int traversalDepth, int topNProbable, boolean ignoreNonTextSolutions) {
		return generate(features, rejectedFeatures, traversalDepth, topNProbable, ignoreNonTextSolutions, new HashSet<>());
	}
	

	public List<String> generate(Set<String> features, Set<String> rejectedFeatures, int traversalDepth, int topNProbable, boolean ignoreNonTextSolutions, Set<String> ignoreRoleOrdering) {
		// Dangling selections are allowed during traversal, and traversal is not limited to the
		// most probable solutions.
		return generate(features, rejectedFeatures, traversalDepth, false, topNProbable, ignoreNonTextSolutions, ignoreRoleOrdering, false);		
	}

	public List<String> generate(Set<String> features, Set<String> rejectedFeatures, int traversalDepth, 
			boolean noDanglingSelectionsDuringTraversal,
			int topNProbable, boolean ignoreNonTextSolutions, Set<String> ignoreRoleOrdering, boolean onlyTraverseMostProbable) {
		List<GeneratedResult> generated = generateResults(features, rejectedFeatures, traversalDepth, 
				noDanglingSelectionsDuringTraversal, topNProbable, ignoreNonTextSolutions, ignoreRoleOrdering, onlyTraverseMostProbable);
		return generated.stream().map(gr -> gr.getText()).distinct().collect(Collectors.toList());		
	}

	

	// -------------------------------

	/**
	 * Generates a list of results
	 * @param frame
	 * @return
	 */
	@SuppressWarnings("unchecked")
	List<GeneratedFrame> generate0(Frame frame, Set<String> contextualFeatures, int topNProbable) {
		// Delegates with onlyTraverseMostProbable set to false.
		return generate0(frame, contextualFeatures, topNProbable, false);
	}
	
	/**
	 * Generates a list of results
	 * @param frame
	 * @return
	 */
	@SuppressWarnings("unchecked")
	List<GeneratedFrame> generate0(Frame frame, Set<String> contextualFeatures, int topNProbable, boolean onlyTraverseMostProbable) {
		List<GeneratedFrame> results = new ArrayList<>();

		// The network is rebuilt on each call from the current strata list.
		GraphNode<NodeExpansion> node = SFGGrammar.buildStratumNetwork(cs, gs, this.getStrata());
		
		List<Set<String>> contextualOptions = new ArrayList<>();
		List<Set<String>> rejectedContextualOptions = new ArrayList<>();

		// When the root is the contextual stratum, each of its solutions becomes one pair of
		// feature sets for the next stratum. Each given contextual feature is wrapped as its own
		// singleton set.
		if ("contextual_stratum".equals(node.getData().getStratum().getName())) {
			Stratum css = node.getData().getStratum().copy();
			GenerateParameters gparams = new GenerateParameters(this, 
										frame, 
										css, 
										node, 
										contextualFeatures.stream().map(f -> Util.s(f)).collect(Collectors.toSet()),
					                    Collections.emptySet(),
					                    Collections.emptySet(), 
					                    Collections.emptySet(),
					                    topNProbable,
					                    true);
			gparams.setOnlyTraverseMostProbable(onlyTraverseMostProbable);

			
        	List<Solution> generated = css.generateSolutions(gparams);
        	if (LogFoundCount.isDebugEnabled())
        		LogFoundCount.debug("Found {} solutions for the contextual stratum", generated.size());

			Util.Pair<List<Util.Pair<BigDecimal, Solution>>, Map<Solution, BigDecimal>> solutionProbabilities = css.getSolutionProbabilities(generated);
	        // Keeps at most the topNProbable solutions from the probability-ordered list; with 2
	        // requested and 5 found, only the first 2 are kept.
	        if (0 != topNProbable) {
	        	int len = solutionProbabilities.left.size();
	        	generated = solutionProbabilities.left.stream().limit(Math.min(len, topNProbable)).map(p -> p.right).collect(Collectors.toList());
	        	if (LogFoundCount.isDebugEnabled())
	        		LogFoundCount.debug("taking {} most probable solutions; ignoring the rest", topNProbable);
	        }		
	        
	        // ----
	        if (LogSolution.isDebugEnabled())
	        	logSelectedFromSolutions(generated, css, true, s -> LogSolution.debug(s));

	        for (Solution sol : generated) {
	        	Map[] prod = css.getSemantics(sol);
	    		Map<String, List<PreRole> > preselections = prod[2];
	    		Map<String, List<PreRole> > prerejections = prod[3]; 
	    		// Preselections contribute both features and subfeatures, while prerejections
	    		// contribute subfeatures only.
	    		contextualOptions.add(extractFeaturesFromPreRoles(preselections, true));
	    		rejectedContextualOptions.add(extractFeaturesFromPreRoles(prerejections, false));
			}

			// Generation continues from the first successor of the contextual root.
			node = node.getOut().iterator().next();
		} else {
			// The root is the grammatical stratum, generated once with no contextual features.
			contextualOptions.add(Collections.emptySet());
			rejectedContextualOptions.add(Collections.emptySet());
		}

		
		// The next stratum is generated once per contextual option, with the selected and rejected
		// sets at the same index, and all results are concatenated.
		for (int i = 0; i < contextualOptions.size(); i++) {
			Set<String> co = contextualOptions.get(i);
			Set<String> rj = rejectedContextualOptions.get(i);
			//----
			List<GeneratedFrame> gend = generate0(frame, node.getData().getStratum().copy(), node, co , rj, Collections.emptySet(), topNProbable);
			results.addAll(gend);
		}
		return results;
	}
		
	
	/**
	 * 
	 * @param frame
	 * @param stratum
	 * @param node
	 * @param additionalFeatures
	 * @param rejectedFeatures 
	 * @param semfeaturesFromPreselection 
	 * @param topNProbable
	 * @return
	 */
	List<GeneratedFrame> generate0(Frame frame, Stratum stratum, GraphNode<NodeExpansion> node, 
										Set<String> additionalFeatures, Set<String> rejectedFeatures, 
										Set<String> semfeaturesFromPreselection, int topNProbable) {

		// A sub-frame must carry every semantic feature the parent's preselection required;
		// otherwise no output is generated for this branch.
		Set<String> semFeatures = frame.getFeatures();
		if (!semFeatures.containsAll(semfeaturesFromPreselection)) {
			Log.warn("The frame for network {} must contain the features specified in previous preselection:\n"
					+ "\tframe features      : {}\n"
					+ "\tpreselected features: {}\n"
					+ "returning an empty list", stratum, semFeatures, semfeaturesFromPreselection);
			return Collections.emptyList();
		}
		
		GenerateParameters gparams = 
				new GenerateParameters(this, frame, stratum, node, Collections.emptySet(),
		                    additionalFeatures, rejectedFeatures,
		                    semFeatures, topNProbable, false);
		gparams.setSemFeaturesFromPreselection(semfeaturesFromPreselection);

		Set<GeneratedFrame> generated = stratum.generate(gparams);

		return new ArrayList<>(generated);
	}


	/**
	 * 
	 * @param stratum
	 * @param node
	 * @param additionalFeatures
	 * @param rejectedFeatures
	 * @param semifications
	 * @return
	 */
	List<GeneratedFrame> generateFromFeatures(Stratum stratum, GraphNode<NodeExpansion> node, Set<String> additionalFeatures, 
			Set<String> rejectedFeatures, Set<String> semifications, Map<GraphNode<NodeExpansion>, Integer> traversalCount, int topNProbable,
			int traversalDepth, boolean noDanglingSelectionsDuringTraversal, 
			boolean ignoreNonTextFeatures, Set<String> ignoreRoleOrdering,
			boolean onlyTraverseMostProbable) {
		
		// The count marks how often this node is already on the current recursion path. It is
		// raised before generating and lowered afterwards, so sibling branches see the value from
		// before the call.
		traversalCount.put(node, traversalCount.get(node)+1);// increase the count
		GenerateParameters gparams = new GenerateParameters(this, stratum, node, additionalFeatures, 
									rejectedFeatures, traversalCount, topNProbable, traversalDepth, ignoreNonTextFeatures, ignoreRoleOrdering);
		gparams.setNoDanglingSelectionsDuringTraversal(noDanglingSelectionsDuringTraversal);
		gparams.setOnlyTraverseMostProbable(onlyTraverseMostProbable);
		gparams.setAvailableSemselections(new HashSet<>(semifications));
		gparams.setSemFeaturesFromPreselection(new HashSet<>(semifications));
		
		List<GeneratedFrame> results = new ArrayList<>(128);
		results.addAll(stratum.generate(gparams));
		
		traversalCount.put(node, traversalCount.get(node)-1);// decrease the count
		return results;
	}
	
	
	/**								
	 * Generate the entire distinct set of results.
	 * 
	 * @return
	 */
	public List<GeneratedResult> generateResult(Frame frame, Set<String> contextualFeatures) {
		return generateResult(frame, contextualFeatures, 0);
	}

	/**
	 * 
	 * @param frame
	 * @param topNProbable
	 * @return
	 */
	public List<GeneratedResult> generateResult(Frame frame, Set<String> contextualFeatures, int topNProbable) {
		// Results are sorted according to GeneratedResult's natural ordering before being
		// returned.
		List<GeneratedFrame> generated = generate0(frame, contextualFeatures, topNProbable);
		List<GeneratedResult> results = new ArrayList<>();
		for (GeneratedFrame solution : generated) {
			results.add(new GeneratedResult(solution));
		}
		Collections.sort(results);
		return results;
	}

	public List<GeneratedResult> generateResult(Frame frame, Set<String> contextualFeatures, int topNProbable, boolean onlyTraverseMostProbable) {
		List<GeneratedFrame> generated = generate0(frame, contextualFeatures, topNProbable, onlyTraverseMostProbable);
		List<GeneratedResult> results = new ArrayList<>();
		for (GeneratedFrame solution : generated) {
			results.add(new GeneratedResult(solution));
		}
		Collections.sort(results);
		return results;
	}
	
	/**
	 * 
	 * @param features
	 * @param rejectedFeatures
	 * @param traversalDepth
	 * @param onlyTraverseMostProbable
	 * @return
	 */
	public List<GeneratedResult> generateResults(Set<String> features, Set<String> rejectedFeatures, int traversalDepth, boolean onlyTraverseMostProbable) {
		// Uses no top-N limit, allows dangling selections, includes non-text solutions, and passes
		// an empty ignore-role-ordering set.
		return generateResults(features, rejectedFeatures, traversalDepth, false, 0, false, Util.s(), onlyTraverseMostProbable);
	}
	
	/**
	 * Generate the entire distinct set of results
	 * 
	 * @param features
	 * @param traversalDepth
	 * @return
	 */
	public List<GeneratedResult> generateResults(Set<String> features, Set<String> rejectedFeatures, int traversalDepth) {
		// Marking every stratum name as ignoring role ordering means unfilled positions are padded
		// with empty strings instead of rejecting the solution.
		Set<String> toIgnore = getStrata().stream().map(s -> s.getName()).collect(Collectors.toSet());
		return generateResults(features, rejectedFeatures, traversalDepth, 0, false, toIgnore);
	}

	
	/**
	 * 
	 * @param features
	 * @param rejectedFeatures
	 * @param traversalDepth
	 * @param topNProbable
	 * @return
	 */
	public List<GeneratedResult> generateResults(Set<String> features, Set<String> rejectedFeatures, 
			int traversalDepth, int topNProbable) {
		Set<String> toIgnore = getStrata().stream().map(s -> s.getName()).collect(Collectors.toSet());
		return generateResults(features, rejectedFeatures, traversalDepth, topNProbable, false, toIgnore);
	}

	/**
	 * 
	 * @param features
	 * @param rejectedFeatures
	 * @param traversalDepth
	 * @param topNProbable
	 * @param ignoreRoleOrdering
	 * @return
	 */
	public List<GeneratedResult> generateResults(Set<String> features, Set<String> rejectedFeatures,
			int traversalDepth, int topNProbable, Set<String> ignoreRoleOrdering) {
		return generateResults(features, rejectedFeatures, traversalDepth, topNProbable, false, ignoreRoleOrdering);
	}

	
	/**
	 * 
	 * @param features
	 * @param rejectedFeatures
	 * @param traversalDepth
	 * @param topNProbable
	 * @param ignoreNonTextSolutions
	 * @param ignoreRoleOrdering
	 * @return
	 */
	public List<GeneratedResult> generateResults(Set<String> features, Set<String> rejectedFeatures,
			int traversalDepth, int topNProbable, 
			boolean ignoreNonTextSolutions, Set<String> ignoreRoleOrdering) {
		return generateResults(features, rejectedFeatures, traversalDepth, false, topNProbable, ignoreNonTextSolutions, ignoreRoleOrdering, false);
	}

	/**
	 * Generate the entire distinct set of results
	 * 
	 * @param features
	 * @param traversalDepth
	 * @return
	 */
	public List<GeneratedResult> generateResults(Set<String> features, Set<String> rejectedFeatures,
			int traversalDepth,
			boolean noDanglingSelectionsDuringTraversal, 
			int topNProbable,
			boolean ignoreNonTextSolutions,
			Set<String> ignoreRoleOrdering, boolean onlyTraverseMostProbable) {
		
		@SuppressWarnings("unchecked")
		GraphNode<NodeExpansion> node = SFGGrammar.buildStratumNetwork(cs, gs, this.getStrata());
		
		//pre-compute traversal count for each node
		Set<GraphNode<NodeExpansion>> downstreamNodes = node.getDownstreamNodes();
		// Every node downstream of the root starts at zero; the recursion later unboxes these
		// counts directly.
		Map<GraphNode<NodeExpansion>, Integer> traversalCount = downstreamNodes.stream().collect(Collectors.toMap(s -> s, s -> 0));
		
		// The root gets no semantic requirements, since there is no parent preselection above it.
		List<GeneratedFrame> generated = generateFromFeatures(node.getData().getStratum().copy(), node, features, rejectedFeatures, Util.s(), 
				traversalCount, topNProbable, traversalDepth, noDanglingSelectionsDuringTraversal, ignoreNonTextSolutions, ignoreRoleOrdering,
                onlyTraverseMostProbable);
		List<GeneratedResult> results = new ArrayList<>();
		for (GeneratedFrame solution : generated) {
			results.add(new GeneratedResult( solution));
		}
		Collections.sort(results);
		// Example: topNProbable 3 with 10 results returns the first 3; topNProbable 0, or one not
		// below the size, returns all of them.
		return 0 < topNProbable && topNProbable < results.size()?new ArrayList<>(results.subList(0, topNProbable)):results;
    }

	// ----------

	String getApplicablePreRoleNS(String role, Stratum stratum, Map<String, PreRole> roleToPreselection, Map<String, PreRole> roleToPrerejection) {
		if (roleToPreselection.containsKey(role)) {
			// The namespace is the first part of the pre-role feature as split by the stratum.
			return stratum.splitFeature( roleToPreselection.get(role).feature)[0];
		} else if (roleToPrerejection.containsKey(role)) {
			return stratum.splitFeature( roleToPrerejection.get(role).feature)[0];
		} else {
			return stratum.getNamespace();
		}
	}

	String getNSFromPreRole(PreRole preRole, Stratum stratum) {
    	// get namespace;
		String ns = null;
		// "ns::feature" yields "ns"; a bare feature falls back to the stratum's namespace.
		if (-1 == preRole.feature.indexOf("::")) {
			ns = stratum.getNamespace();
		} else {
			ns = preRole.feature.substring(0, preRole.feature.indexOf("::"));
		}
		return ns;
	}

		
	/**
	 * Unequal pre-roles merge only when their roles share a conflation, sit at the same role
	 * variable and name the same feature. Otherwise a BadGrammarException is thrown.
	 */
	PreRole[] mergePreRoles(Stratum stratum, PreRole pr1, PreRole pr2) throws IllegalStateException {
		if (!Objects.equals(pr1, pr2)) {
			Set<String> cf1 = stratum.getConflationsWithRole(pr1.role);
			cf1.add(pr1.role);
			Set<String> cf2 = stratum.getConflationsWithRole(pr2.role);
			cf2.add(pr2.role);
			if (Util.intersection(cf1, cf2).isEmpty() 
					|| !Objects.equals(pr1.roleVar, pr2.roleVar)
					|| !Objects.equals(pr1.feature, pr2.feature)
				)
				throw new BadGrammarException("\tMerge conflict between \n\t"+pr1+" and \n\t"+pr2+"");
			// merge
			PreRole newPr1 = new PreRole(pr1.containingFeature, pr1.role, pr1.feature, "", pr1.roleVar);
			PreRole newPr2 = new PreRole(pr2.containingFeature, pr2.role, pr2.feature, "", pr2.roleVar);
			// should only be unique features
			newPr1.subFeature = (Util.isEmpty(pr1.subFeature))?pr2.subFeature:(pr1.subFeature+( (Util.isEmpty(pr2.subFeature) || Objects.equals(pr1.subFeature, pr2.subFeature))?"":","+pr2.subFeature ));
			newPr2.subFeature = newPr1.subFeature;
			return new PreRole[] {newPr1, newPr2};
		}
		return new PreRole[] {pr1, pr2};
	}


    List<List<Object>> multipleResults(List<Object> input) {
    	// Each position becomes a list of alternatives, with single values wrapped. For example,
    	// [A, [B1, B2], C] yields [A, B1, C] and [A, B2, C].
    	List<Object>[] array = new List[input.size()];
    	for (int i= 0 ; i < input.size(); i++) {
    		Object obj = input.get(i);
    		array[i] = (obj instanceof List)?(List)obj:Util.l(obj);
    	}
		return Generator.cartesianProduct(array).stream().collect(Collectors.toList());
    }
    
    void multipleResults(List<Object> input, List<List<Object>> output, int[] indices, int idx) {
    	List<Object> in = input.stream().map(o-> o instanceof List?o:Util.l(o)).collect(Collectors.toList());
    	List<Object> result = new ArrayList<>(in.size());
	    	if (-1 != idx && idx < in.size()) {
	    		Object obj = in.get(idx);
	    		int index = indices[idx];
	    		List<Object> last = (List<Object>)obj;
	    		if (index >= last.size()) {
	    			indices[idx] = 0;
	    			if (-1 == --idx)
	    				return;
	    			indices[idx]++;
	    			multipleResults(in, output, indices, idx);
	    		}
	    		else {
		    		for (int i = 0; i < in.size(); i++) {
		    			Object o = in.get(i);
		    			index = indices[i];
		    			List<Object> l = (List<Object>)o;
		    			if (l.isEmpty())
		    				result.add(Collections.emptyList());
		    			else
		    				result.add(l.get(index));
		    		}
		    		output.add(result);
		    		indices[idx] ++;
		    		multipleResults(in, output, indices, idx);
	    		}
	    	} 
    	}
    
    
    /**
     * Indexes each pre-role under its own role and under every role conflated with it in the
     * solution, merging pre-roles that meet at the same role.
     */
    Map<String, PreRole> retrieveRoleToPreRole(Stratum stratum, Solution solution, Collection<List<PreRole>> pres) {
		Map<String, PreRole> roleToPreRole = new HashMap<>();
		for (List<PreRole> l: pres) {
			for (PreRole preRole : l) {
				Set<String> conflations = stratum.getConflationsWithRole(solution, preRole.role);
				conflations.add(preRole.role);
				for (String role : conflations) {
					if (roleToPreRole.containsKey(role)) {
						// combine
						PreRole rolePreRole = roleToPreRole.get(role);
						try {
							PreRole[] preRoles = mergePreRoles(stratum, rolePreRole, preRole);
							roleToPreRole.put(role, preRoles[0]);
						} catch (BadGrammarException e) {
							Log.error("Invalid grammar {}. {}\n exiting....", stratum, e.getMessage());
							// Rethrown after logging, so the caller can drop this solution.
							throw e;
						}
					} else {
						roleToPreRole.put(role, preRole);
					}
				}
			}
		}
		return roleToPreRole;
	}
	

    /**
     * Recover the true features apparently matched for preselections; better than unified features.
     * This method traverses selection chains.
     * 
     * @param stratum
     * @param role
     * @param selectedFeatures
     * @param roleToPreselection
     * @param roleToPrerejection
     * @return
     */
	Set<String> trueFeaturesForPres(Stratum stratum, String role, Set<String> selectedFeatures, Map<String, PreRole> roleToPreselection, Map<String, PreRole> roleToPrerejection) {
		// Collects the preselection's containing feature with its parents, its selected children
		// and the gates they open; the same is then done for the prerejection, and the union is
		// returned.
		Set<String> featuresMatched = new HashSet<>();
		PreRole pr = roleToPreselection.get(role);
		if (null != pr) {
			featuresMatched.add(pr.containingFeature);
			featuresMatched.addAll(Arrays.asList(stratum.parentFeatures(pr.containingFeature)));
			featuresMatched.addAll(SFGGrammar.getSelectedChildren(stratum, pr.containingFeature, selectedFeatures));
			featuresMatched.addAll(iterateOverGates(stratum, pr.containingFeature, selectedFeatures));
			featuresMatched.addAll(lookForGates(stratum, featuresMatched, selectedFeatures));
			// NOTE: if there are selection chains for the selectedFeatures, 
			// then there could be more to add if the above select features are the start of selection chains
		}
		pr = roleToPrerejection.get(role);
		if (null != pr) {
			featuresMatched.add(pr.containingFeature);
			featuresMatched.addAll(Arrays.asList(stratum.parentFeatures(pr.containingFeature)));
			featuresMatched.addAll(SFGGrammar.getSelectedChildren(stratum, pr.containingFeature, selectedFeatures));
			featuresMatched.addAll(iterateOverGates(stratum, pr.containingFeature, selectedFeatures));
			featuresMatched.addAll(lookForGates(stratum, featuresMatched, selectedFeatures));
		}
		return featuresMatched;
	}
	

	/**
	 * Returns every selected gate whose entry points are satisfied by matched. AND gates need all
	 * their entry points; other gates need at least one. It repeats on the enlarged set until no
	 * new gate appears, so a gate opened by another gate is also found.
	 */
	Set<String> lookForGates(Stratum stratum, Set<String> matched, Set<String> selectedFeatures) {
        Set<String> newMatched = new HashSet<>();
        Map<String, Util.Pair<GateType, List<String>>> map = SFGGrammar.getGatesAndEntrypoints(stratum);
        for (Entry<String, Util.Pair<GateType, List<String>>> pair: map.entrySet()){
            String gate = pair.getKey();
            Util.Pair<GateType, List<String>> p = pair.getValue();
            if (selectedFeatures.contains(gate)) {
                if (GateType.AND.equals(p.left)) {
                    if (matched.containsAll(p.right))
                        newMatched.add(gate);
                } else {
                    // if any in our matched is in 
                    	// select only 1
                    	// some propositional or predicate
                	for (String m : p.right) {
                        if (matched.contains(m)) {
                            newMatched.add(gate);
                            break;
                        }
                    }
                }
            }
		}
		// Each repeat adds at least one new gate to the matched set, so the recursion ends within
		// the number of gates.
		if (!matched.containsAll(newMatched)) {
			// run another iteration over everything, because we matched some new gates
			Set<String> bothMatched = Util.append(matched, newMatched, HashSet::new);
			newMatched.addAll(lookForGates(stratum, bothMatched, selectedFeatures)) ;
		}
		return newMatched;
	}

	
	Set<String> iterateOverGates(Stratum stratum, String gate, Set<String> selected) {
		Set<String> featuresMatched = new HashSet<>();
		Map<String, Util.Pair<GateType, List<String>>> map = SFGGrammar.getGatesAndEntrypoints(stratum);
		// Non-gate features produce an empty set.
		if (stratum.getGates().contains(gate)) {
			// if the gate is a gate, iterate over it's entrypoints
			// NOTE:  we done always assume that we are matching OR gates where we take the MAX probable solution
			// if we match all AND gates, we keep them; if we've only matched one of multiple OR's we ignore them
			if (null == map.get(gate)) {
				// A name listed as a gate but missing from the gate map makes the stratum
				// unusable, so generation stops with a RuntimeException.
				Log.error("Incorrect storage or parsing of stratum {}::{} for gates!", stratum.getNamespace(), stratum.getName());
				throw new RuntimeException("Incorrect storage or parsing of stratum for gates!");
			}
			List<String> entryPoints = map.get(gate).right;
			for (String ep : entryPoints) {
				// Only entry points selected in this solution are followed; for a plain feature,
				// its parents and selected children are added too.
				if (selected.contains(ep)) {
					featuresMatched.add(ep);
					// using the recursion here is too naive
					// will mess up "OR" gates
					if (stratum.getGates().contains(ep)) {
						featuresMatched.addAll(iterateOverGates(stratum, ep, featuresMatched));
					} else {
						featuresMatched.addAll(Arrays.asList(stratum.parentFeatures(ep)));
						featuresMatched.addAll(SFGGrammar.getSelectedChildren(stratum, ep, selected));
					}
				}
			}				
		}
		return featuresMatched;
	}

	// ---------------

	public List<Stratum> getStrata() {
		return strata;
	}

	public void setStrata(List<Stratum> strata) {
		this.strata = strata;
	}

	// -------------------------------
	
	static void logSelectedFromSolutions(List<Solution> solutions, Stratum stratum, boolean generated, Consumer<String> f) {
		if (solutions.isEmpty()) {
			f.accept("No solutions");
		}
		else {
			for (int j = 0; j < solutions.size(); j++) {
		 		Solution s = solutions.get(j);
		 		f.accept("Solution #"+j);
				// The flag chooses between the stratum's generation variables and its parse
				// variables; the variables are printed in name order.
				Set<IntVar> varSet = generated?stratum.getVariables():stratum.getParseVariables();
				List<IntVar> vars = new ArrayList<>(varSet); 
				Collections.sort(vars, (x,y)->x.getName().compareTo(y.getName()));
				for (IntVar v : vars) {
					if (v.getName().contains("NAMESPACE"))
						continue;
					// Boolean variables print only when true, and integer variables only when
					// their value is not negative.
					if (v instanceof BoolVar) {
						if ((1 == s.getIntVal(v)))
                            f.accept("\t"+v.getName()+" is "+s.getIntVal(v));
					} else {
						if (-1 < s.getIntVal(v)) {
                            f.accept("\t"+v.getName()+" is "+s.getIntVal(v));
                        }
					}				
				}
				f.accept("End Solution #"+j);
			}
		}
	}
	
	// -------------------------------	

	class ToGenerate0 {
		String role;
		Set<String> additionalFeatures;
		Set<String> rejectedFeatures;
		Set<String> semfeaturesFromPreselection;
		int idx;
		int topNProbable;
		ArrayList<Object> result;

		Supplier<List<GeneratedFrame>> supplier;
		
		ToGenerate0(String role,
				Frame frame, GraphNode<NodeExpansion> node, 
				Set<String> additionalFeatures, 
				Set<String> rejectedFeatures, 
				Set<String> semfeaturesFromPreselection,
				int idx,
				int topNProbable,
				ArrayList<Object> result) {
			this.role = role;
			this.idx = idx;
			this.topNProbable = topNProbable;
			this.result = result;
			this.additionalFeatures = new HashSet<>(additionalFeatures);
			this.rejectedFeatures = new HashSet<>(rejectedFeatures);
			this.semfeaturesFromPreselection = new HashSet<>(semfeaturesFromPreselection);
			// Each call copies the child node's stratum before generating.
			supplier = () -> SFGGenerator.this.generate0(frame, node.getData().getStratum().copy(), node, this.additionalFeatures , this.rejectedFeatures, this.semfeaturesFromPreselection, this.topNProbable);
		}
			
		List<GeneratedFrame> generate() {
			return supplier.get();
		}
	}
}
