/*
 * Holds one grammar as a parsed JSON tree and answers queries over its strata, such as features,
 * gates, systems, roots, namespaces, preselections and lexifications, mostly through jsonpath
 * reads. The static block makes Jackson the process-wide jsonpath provider before any of these
 * reads run. Static helpers work on Stratum objects instead. They link strata into a graph through
 * their preselections and prerejections, then mark which strata are recursive. They also tag input
 * tokens from reserved strata, turn roles into terminal strings and test whether two roles are
 * adjacent in a solver solution. An instance is built from the grammar object, and setCFGOptions
 * must run before the cfg field is usable.
 */
package com.jalbenix.sfgtoolkit;

import com.jalbenix.sfgtoolkit.dynamicparser.Grammar;
import com.jalbenix.sfgtoolkit.lex.Lexicon;
import com.jalbenix.sfgtoolkit.lex.Lexification;
import com.jalbenix.sfgtoolkit.struct.RoleFeatureLexTriple;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.spi.json.JacksonJsonProvider;
import com.jayway.jsonpath.spi.json.JsonProvider;
import com.jayway.jsonpath.spi.mapper.JacksonMappingProvider;
import com.jayway.jsonpath.spi.mapper.MappingProvider;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.chocosolver.solver.Solution;

/**
 * <p> Holds a single grammar and wraps the {@code jsonpath} queries over it.</p>
 */
public class SFGGrammar {

    /**
     * Keys into the system_networks map, and also the suffix used by the *StratumFullName getters.
     */
    public static final String CTX_STRATUM = "contextual_stratum";
    public static final String GRM_STRATUM = "grammatical_stratum";
    /**
     * JSON keys read from stratum and preselection maps; NS and NAME together give the "ns::name"
     * form built in getFeatures and getSystems.
     */
    static final String NS = "namespace";
    static final String NAME = "name";
    static final String EXP_START = "_exp_start";
    static final String EXP_END = "_exp_end";
    static final String SYSTEMS = "systems";
    static final String FEATURE = "feature";
    static final String FEATURES = "features";
    static final String ROLE = "role";
    static final String RULES = "rules";

    /**
     * Only the gate_type strings "AND", "and" and "&" give AND; any other string is treated as OR
     * in getGatesAndEntrypoints.
     */
    enum GateType {
        AND,
        OR;
    }

    static {
        // Sets global jsonpath defaults with no options, so every JsonPath.read without its own
        // Configuration throws when a definite path is missing instead of returning null.
        Configuration.setDefaults(new Configuration.Defaults() {

            private final JsonProvider jsonProvider = new JacksonJsonProvider();
            private final MappingProvider mappingProvider = new JacksonMappingProvider();

            @Override
            public JsonProvider jsonProvider() {
                return jsonProvider;
            }

            @Override
            public MappingProvider mappingProvider() {
                return mappingProvider;
            }

            @Override
            public Set<Option> options() {
                return EnumSet.noneOf(Option.class);
            }
        });
    }

    /**
     * Matches a tagged terminal of the form {@code <front>body<end>}.
     */
    static Pattern taggedTerminal = Pattern.compile("<(.*)?>(.*)?<(.*)?>");

    /**
     * Returns true as soon as any adjacency pair listed for a selected feature or gate has its
     * first role among role1's conflations and expansions and its second among role2's; the pairs
     * are directional, so swapping role1 and role2 can change the result.
     */
    static boolean adjacent(String role1, String role2, Solution soln, Stratum stratum) {
        // Only the first two sets of the returned array are used, and they are unioned below.
        Set<String>[] fgs = stratum.listSelectedFeaturesSep(soln);
        Set<String> expansions = stratum.getExpansionRoles();
        // Reverse index from each expanded role to the expansion roles that produced it in this
        // solution, so a role also matches through the expansions it belongs to.
        Map<String, Set<String>> role2Expansion = new HashMap<>();
        for (String expansion : expansions) {
            Set<String> expanded = stratum.getExpansionRoles(soln, expansion);
            for (String exp : expanded) {
                // map the expanded role to the roles it was expanded from
                role2Expansion.merge(exp, Util.s(expansion), (x, y) -> Util.append(x, y, HashSet::new));
            }
        }
        // Example: role1 "A" conflated with "B", where B was expanded from "E", gives role1s {A,
        // B, E}.
        Set<String> role1s = findAllConflationsAndExpansions(stratum, soln, role2Expansion, role1);
        Set<String> role2s = findAllConflationsAndExpansions(stratum, soln, role2Expansion, role2);

        Set<String> featuresAndGates = new HashSet<>();
        featuresAndGates.addAll(fgs[0]);
        featuresAndGates.addAll(fgs[1]);

        for (String fs : featuresAndGates) {
            List<List<String>> adjs = stratum.getAdjacencyFor(fs);
            for (List<String> adj : adjs) {
                if (role1s.contains(adj.get(0)) && role2s.contains(adj.get(1)))
                    return true;
            }
        }
        return false;
    }

    /**
     * Walks the worklist from role and its conflations, adding for each popped role the expansions
     * it came from; role itself is always in the result, even with no conflations or expansions.
     */
    static Set<String> findAllConflationsAndExpansions(Stratum stratum, Solution soln, Map<String, Set<String>> expansions, String role) {
        Set<String> result = new HashSet<>();

        LinkedList<String> worklist = new LinkedList<>(stratum.getConflationsWithRole(soln, role));

        worklist.add(role);

        while (!worklist.isEmpty()) {
            String conflation = worklist.pop();
            if (expansions.containsKey(conflation)) {
                Set<String> ers = expansions.get(conflation);
                worklist.addAll(ers);
            }
            result.add(conflation);
        }
        return result;
    }

    /**
     * Maps every stratum, including those without preselections (which get an empty set), to the
     * "namespace::root" names of the strata its preselected features point into. Collectors.toMap
     * throws if two strata share a namespace.
     */
    static Map<Stratum, Set<String>> buildStrataPreselections(List<Stratum> strata) {
        Map<Stratum, Set<String>> sp = new HashMap<>();
        // build a namespace -> stratum map
        Map<String, Stratum> nss = strata.stream().collect(Collectors.toMap(s -> s.getNamespace(), s -> s));
        // map each stratum to the network roots of the strata its preselections point into
        for (Stratum stratum : strata) {
            sp.put(stratum, new HashSet<>());
            if (stratum.hasPreselections()) {
                List<Map<String, Object>> preselections = stratum.getPreselections();
                if (!preselections.isEmpty()) {
                    for (Map<String, Object> ps : preselections) {
                        String feature = (String) ps.get(FEATURE);
                        Stratum toStratum = null;
                        // A "ns::feature" preselection targets the stratum with that namespace; an
                        // unqualified one targets the stratum itself.
                        if (feature.contains("::")) {
                            String ns = feature.substring(0, feature.indexOf("::"));
                            toStratum = nss.get(ns);
                        } else {
                            toStratum = stratum;
                        }
                        String nr = toStratum.getNetworkRoot();
                        // Strips any namespace already on the root before re-prefixing. Example:
                        // namespace "gram" and root "gram::clause" give "clause", then
                        // "gram::clause", not "gram::gram::clause".
                        if (nr.contains("::")) {
                            nr = nr.substring(nr.indexOf("::") + 2, nr.length());
                        }
                        String name = toStratum.getNamespace() + "::" + nr;
                        Util.putIntoCollection(sp, stratum, name, HashSet::new);
                    }
                }
            }
        }
        return sp;
    }

    /**
     * Recursively links the node's stratum to every stratum named by its preselections and
     * prerejections, with each edge labelled by the selection's role. Recursion stops at a node
     * that is already upstream or already an out-neighbour, so each cycle is followed once.
     */
    static void buildStratumNetwork(GraphNode<NodeExpansion> node,
                                    GraphNode<NodeExpansion> previous,
                                    Map<String, GraphNode<NodeExpansion>> cache,
                                    List<Stratum> strata) {
        List<Map<String, Object>> preselections = node.getData().getStratum().getPreselections();
        List<Map<String, Object>> prerejections = node.getData().getStratum().getPrerejections();
        // Preselections come first, then prerejections; both kinds create the same edges.
        List<Map<String, Object>> selections = Util.append(preselections, prerejections, ArrayList::new);
        if (!selections.isEmpty()) {
            for (Map<String, Object> ps : selections) {
                String feature = (String) ps.get(FEATURE);
                String role = (String) ps.get(ROLE);

                String ns = null;
                if (feature.contains("::")) { // reference to another stratum
                    ns = feature.substring(0, feature.indexOf("::"));
                    // The cache holds one node per namespace, so every reference to the same
                    // foreign stratum shares a node.
                    GraphNode<NodeExpansion> next = cache.computeIfAbsent(ns, key -> new GraphNode<>(new NodeExpansion(getStratum(key, strata))));

                    // Both checks are taken before addOut, because after addOut next would always
                    // look already traversed.
                    boolean isRecursive = node.getIn().contains(next);

                    boolean traversed = node.getOut().contains(next);
                    node.addOut(role, next);

                    // The in-edge on next is recorded from previous, the caller's node, and only
                    // when there is one.
                    if (null != previous)
                        next.addIn(role, previous);

                    if (!isRecursive && !traversed)
                        buildStratumNetwork(next, node, cache, strata);
                } else { // reference to the same stratum
                    // A same-stratum reference gets a fresh node sharing this node's data, linked
                    // both ways; it is not cached and not recursed into.
                    GraphNode<NodeExpansion> next = new GraphNode<>(node.getData());
                    node.addOut(role, next);
                    node.addIn(role, next);
                    next.addOut(role, node);
                    next.addIn(role, node);
                }
            }
        }
    }

    /**
     * Starts from the contextual stratum when it has preselections, otherwise from the grammatical
     * stratum. The root is seeded into the cache so references back to its namespace reuse it.
     */
    static GraphNode<NodeExpansion> buildStratumNetwork(Stratum contextualStratum, Stratum grammaticalStratum, List<Stratum> strata) {
        GraphNode<NodeExpansion> root = null;
        if (contextualStratum.hasPreselections()) {
            root = new GraphNode<>(new NodeExpansion(contextualStratum));
        } else {
            root = new GraphNode<>(new NodeExpansion(grammaticalStratum));
        }

        Map<String, GraphNode<NodeExpansion>> cache = new HashMap<>();
        cache.put(root.getData().getStratum().getNamespace(), root);

        buildStratumNetwork(root, null, cache, strata);

        return root;

    }

    /**
     * Joins the lexes of all given roles into one terminal. Tagged terminals "<f>body</f>" merge
     * into one tag with comma-separated bodies, using the last front and end tags seen. A
     * self-closing "<x/>" is kept only when it is the sole string. A plain string replaces the
     * result, and mixing plain and tagged strings throws.
     */
    static String convertNamespacedRoleToTerminal(HashSet<String> roles, Stratum strat) throws MalformedRewriteRuleException {
        Map<String, Set<String>> role2Lexes = new HashMap<>();
        for (RoleFeatureLexTriple triple : strat.roleFeatureLexTriples) {
            Util.putIntoCollection(role2Lexes, triple.role, triple.lex, HashSet::new);
        }

        Set<String> strings = new HashSet<>();
        for (String str : roles) {
            strings.addAll(role2Lexes.get(str));
        }

        String ret = "";
        String front = "";
        String end = "";
        // strings is a HashSet, so the body order, and which plain string survives when there are
        // several, follows iteration order.
        for (String str : strings) {
            Matcher m = taggedTerminal.matcher(str);
            if (m.find()) {
                // tagged terminals cannot follow a plain terminal
                if (ret.length() != 0 && front.length() == 0) throw new MalformedRewriteRuleException();
                front = "<" + m.group(1) + ">";
                ret += m.group(2) + ",";
                end = "<" + m.group(3) + ">";
            } else if (str.matches("<(.*)?/>")) {
                if (strings.size() > 1) continue;
                else {
                    if (ret.length() != 0 && front.length() == 0) throw new MalformedRewriteRuleException();
                    ret = str;
                }
            } else {
                if (front.length() != 0) throw new MalformedRewriteRuleException();
                ret = str;
            }
        }
        // Example: "<np>the</np>" and "<np>dog</np>" give front "<np>", ret "the,dog," and end
        // "</np>", so the trailing comma is cut and the result is "<np>the,dog</np>".
        if (front.length() > 1) {
            ret = ret.substring(0, ret.length() - 1);
            return front + ret + end;

        } else return ret;
    }

    /**
     * The self-closing form "<feature/>", used when a feature has no subfeatures.
     */
    public static String featureToWord(String feature) {
        return "<" + feature + "/>";
    }

    /**
     * Uses open and close tags only when subfeatures has something other than a single null, or
     * excludeFeatures is non-empty; otherwise it falls back to "<feature/>". Example: "f", null,
     * {"a","b"} gives "<f>a,b</f>"; with excludeFeatures "x" it gives "<f>a,b,x</f>".
     */
    public static String featureToWord(String feature, String excludeFeatures, String[] subfeatures) {
        if (((null != subfeatures) && (0 != subfeatures.length) && ((1 != subfeatures.length) || (null != subfeatures[0])))
                || ((null != excludeFeatures) && (!"".equals(excludeFeatures)))) {

            StringBuilder sb = new StringBuilder("<").append(feature).append(">");

            if (null != subfeatures) {
                for (int i = 0; i < subfeatures.length; i++) {
                    if (null != subfeatures[i]) {
                        sb.append(subfeatures[i]);
                        if (i < (subfeatures.length - 1))
                            sb.append(",");
                    }
                }
            }
            if (null != excludeFeatures) {
                // A comma before the excluded features is added only when the first subfeature is
                // non-null and not blank, so they are not prefixed by a stray comma.
                if ((null != subfeatures) && (0 != subfeatures.length) && (null != subfeatures[0]) && (!"".equals(subfeatures[0].trim())))
                    sb.append(",");
                sb.append(excludeFeatures);
            }
            sb.append("</").append(feature).append(">");
            return sb.toString();
        } else {
            return featureToWord(feature);
        }
    }

    /**
     * Example: an entry {"feature":"s","sub-feature":"a,,b"} with stratumName "s" contributes
     * {"a","b"}, because empty parts are dropped. Entries for other features are ignored.
     */
    static Set<String> filter(String stratumName, List<Map<String, String>> possibles) {
        return possibles.stream()
                // Filter all of these elements to only include the one for the stratum/(or network).
                .filter(
                        m
                                -> (stratumName.equals(m.get(FEATURE)))).flatMap(
                // All of these will include the set of features selected to go into the stratum (or denoted as part of the stratum)
                m
                        -> Arrays.stream(m.get("sub-feature").split(",")))
                // Filter out all of the parts where the feature that is split off by the comma is actually the empty string.
                .filter(
                        s
                                -> (!s.isEmpty())).collect(
                // Make these features a set of selected features.
                Collectors.toSet()
        );
    }

    /**
     * For each selected feature that has the given feature among its parents, adds that feature's
     * whole parent set; the selected features themselves are not added.
     */
    static Set<String> getSelectedChildren(Stratum stratum, String feature, Set<String> selectedFeatures) {
        Set<String> selectedChildren = new HashSet<>();
        for (String sf : selectedFeatures) {
            Set<String> pfs = Util.s(stratum.parentFeatures(sf));
            if (pfs.contains(feature)) {
                selectedChildren.addAll(pfs);
            }
        }
        return selectedChildren;
    }

    /**
     * A cache that holds the name -> (and/or, entry_points) mappings for a particular stratum.
     */
    static final ConcurrentHashMap<Stratum, Map<String, Util.Pair<GateType, List<String>>>> gateCache = new ConcurrentHashMap<>();
    /**
     * Retrieves the gate and entry point information of a stratum.
     *
     * @param s A stratum to search over and cache. A particular stratum can only be added to this cache once.
     * @return A mapping of each gate identifier to the "pairs" of the GateType and the entrypoints for this stratum.
     */
    protected static synchronized Map<String, Util.Pair<GateType, List<String>>> getGatesAndEntrypoints(Stratum s) {
        // synchronized together with computeIfAbsent means each stratum key is parsed once. Later
        // calls return the cached map, so changes to the stratum's JSON after the first call are
        // not seen.
        return gateCache.computeIfAbsent(
                s,
                (stratum) -> {
                    // SUPPRESS_EXCEPTIONS makes missing paths yield null or empty results here
                    // instead of throwing, unlike the global defaults.
                    Configuration conf = Configuration.builder().options(Option.SUPPRESS_EXCEPTIONS).build();
                    // Mappings from gate names to pair in (*which_gate*, *list_of_entry_points*)
                    Map<String, Util.Pair<GateType, List<String>>> eps = new HashMap<>();
                    // The document context
                    DocumentContext dc = JsonPath.using(conf).parse(stratum.stratum);
                    // List of maps from the document
                    List<Map<String, Object>> gatesMaps
                            = dc.read("$..gates[*]['name', 'gate_type', 'entry_conditions']");

                    for (Map<String, Object> map : gatesMaps) {
                        String name = (String) map.get("name");
                        List<String> entryPoints = (List<String>) map.get("entry_conditions");
                        String gateType = (String) map.get("gate_type");
                        GateType type = null;
                        switch (gateType) {
                            case "AND":
                            case "and":
                            case "&":
                                type = GateType.AND;
                                break;
                            default:
                                type = GateType.OR;
                                break;
                        }
                        // A gate without entry_conditions gets an empty list, so callers can
                        // iterate without a null check; a later gate with the same name replaces
                        // an earlier one.
                        eps.put(name, new Util.Pair<>(type, (null == entryPoints) ? Util.l(new String[0]) : entryPoints));
                    }
                    return eps;
                }
        );
    }

    static Set<String> getAssociatedGateFeatures(Stratum stratum, String feature, Set<String> selectedFeatures) {
        Set<String> associated = new HashSet<>();
        for (String sf : selectedFeatures) {
            //sf : feature, pfs : a list of logical gates that feature belongs to.
            Set<String> pfs = Util.s(stratum.parentFeatures(sf));
            if (pfs.contains(feature)) {
                associated.addAll(pfs);
            }
        }
        return associated;
    }

    /**
     * Linear search returning the first stratum with that namespace, or null when none matches.
     */
    static Stratum getStratum(String ns, List<Stratum> strata) {
        for (Stratum stratum : strata) {
            if (Objects.equals(ns, stratum.getNamespace())) {
                return stratum;
            }
        }
        return null;
    }

    /**
     * Two passes over the node and everything downstream. The first marks each stratum that has a
     * path back to itself as recursive. The second marks a stratum as childRecursive when a direct
     * out-neighbour is recursive. The second pass needs the first to be complete, so the two loops
     * cannot be merged.
     */
    static void initializeIsRecursive(GraphNode<NodeExpansion> node) {
        Set<GraphNode<NodeExpansion>> nodes = node.getDownstreamNodes();
        nodes.add(node);

        for (GraphNode<NodeExpansion> gn : nodes) {
            if (gn.containsPathTo(gn)) gn.getData().getStratum().isRecursive = true;
        }
        for (GraphNode<NodeExpansion> gn : nodes) {
            for (GraphNode<NodeExpansion> child : gn.out) {
                if (child.getData().getStratum().isRecursive)
                    gn.getData().getStratum().isChildRecursive = true;
            }
        }
    }

    /**
     * Tags each input token with the part-of-speech tokens found in the reserved strata.
     *
     * @param input - the tokens of the user input sentence
     * @return for each input position, the tagged tokens followed by a copy of the original token
     */
    public static List<Token>[] tagPOS(List<Token> input, List<Stratum> strata) {
        // One list per input position, in input order, each ending with the copy of the original
        // token.
        List<Token>[] in = new LinkedList[input.size()];
        int k = 0;
        for (Token t : input) {
            Token newT = t.copy();
            LinkedList<Token> repl = new LinkedList<>();
            for (Stratum strat : strata) {
                if (strat instanceof ReservedStratum) {
                    List<Lexification> lexes = Lexicon.getLexificationsForLex(strat.getName(), t.token);
                    for (Lexification lex : lexes) {
                        // Each feature is stored paired with its network name, so the network name
                        // also ends up among the subfeatures below.
                        for (String f : lex.features) newT.addFeatures(new String[]{f, lex.network});
                        // Qualifies the root with the stratum's namespace unless it already has
                        // one.
                        String networkRoot = (strat.getNetworkRoot().contains("::")) ? strat.getNetworkRoot() : strat.ns + "::" + strat.getNetworkRoot();

                        // Example: lex features {"noun"} from network "pos", with root "pos" in
                        // namespace "lex", give "<lex::pos>noun,pos</lex::pos>", since subfeatures
                        // are flattened, deduplicated and sorted.
                        String[] subfeatures = newT.getFeatures().stream().flatMap(Arrays::stream).distinct().sorted().toArray(String[]::new);
                        String newTokenStr = featureToWord(networkRoot,
                                null,
                                subfeatures
                        );
                        Token newToken = new Token(newTokenStr, t.idx, t.getDocument(), true);
                        // Resets the copy's features after each lexification, so each later tag
                        // reflects only its own lexification's features.
                        newT.features = new LinkedList<>();
                        repl.add(newToken);
                    }
                }
            }
            repl.add(newT);
            in[k] = repl;
            k += 1;
        }
        return in;
    }

    /**
     * Stratum name to stratum JSON, taken from system_networks; it includes the contextual and
     * grammatical keys.
     */
    Map<String, Map<String, Object>> strata;
    Object grammar;
    String id;
    String name;
    Grammar.CFGOptions options;
    Grammar cfg;

    /**
     * The three reads use the global defaults, so a grammar lacking grammar_id, grammar_name or
     * system_networks throws here.
     */
    public SFGGrammar(Object grammar) {
        this.grammar = grammar;
        this.id = JsonPath.read(grammar, "$.grammar_id");
        this.name = JsonPath.read(grammar, "$.grammar_name");
        this.strata = JsonPath.read(grammar, "$.system_networks");
    }

    /**
     * Options are verified before any field is set, so an illegal set leaves the previous options
     * and cfg in place. IOExceptions from reading the CFG are rethrown unchecked.
     */
    protected void setCFGOptions(Grammar.CFGOptions options, SFGParser sfgParser) throws Grammar.IllegalGrammarOptionsException {
        // first verify that the options are legitimate
        options.verify();

        this.options = options;
        this.cfg = new Grammar(options.getUseTree(), options.getUseFiltering());
        if (options.getUseSubstitutions()) {
            try (Reader sub = options.getCFG();
                 Reader keys = options.getSubKeys()) {
                cfg.constructGrammar(sub, keys, options.getStartNetwork(), sfgParser.strata);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } else {
            // The local Reader named cfg shadows the field, which is why the field is reached
            // through this.cfg.
            try (Reader cfg = options.getCFG()) {
                this.cfg.constructGrammar(cfg, options.getStartNetwork(), sfgParser.strata);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public Grammar.CFGOptions getOptions() {
        return options;
    }

    public Set<String> getAllTerminalFeatures() {
        // Every preselection feature anywhere in the grammar, across all strata, with duplicates
        // collapsed.
        return new HashSet<String>(JsonPath.read(grammar, "$..preselection[*].feature"));
    }

    public Set<String> getContextualFeatures() {
        return getFeatures(getContextualStratum());
    }

    public Set<String> getContextualGates() {
        return getGates(getContextualStratum());
    }

    /**
     * Get the contextual stratum in this object
     *
     * @return returns a JSON object of the strata
     */
    public Map<String, Object> getContextualStratum() {
        return strata.get(CTX_STRATUM);
    }

    public String getContextualStratumFullName() {
        Map<String, Object> cs = getContextualStratum();
        // Example: namespace "ctx" gives "ctx::contextual_stratum".
        return new StringBuilder().append(cs.get(NS)).append("::").append(CTX_STRATUM).toString();
    }

    /**
     * return the namespace of the current contextual stratum
     */
    public String getContextualStratumNamespace() {
        Map<String, Object> cs = getContextualStratum();
        return (String) cs.get(NS);
    }

    public String getContextualStratumRoot() {
        Map<String, Object> cs = getContextualStratum();
        // Requires network_root to be a map holding a name; the name is returned unqualified.
        return (String) ((Map<String, Object>) cs.get("network_root")).get(NAME);
    }

    public Set<String> getContextualSystems() {
        return getSystems(getContextualStratum());
    }

    /**
     * Names come back qualified as "ns::name" when the feature has a namespace. The network root
     * name and all gate entry conditions are added, so the set covers everything a gate or
     * selection may refer to.
     */
    Set<String> getFeatures(Object obj) {
        List<Map<String, Object>> featuresSet = JsonPath.read(obj, "$..features[*]");

        Set<String> featureSet = featuresSet.stream()
                .map(m -> (null == m.get(NS)) ? (String) m.get(NAME) : m.get(NS) + "::" + m.get(NAME))
                .collect(Collectors.toSet());
        featureSet.add(JsonPath.read(obj, "$.network_root.name"));
        featureSet.addAll(JsonPath.read(obj, "$..gates[*].entry_conditions[*]"));

        return featureSet;
    }

    /**
     * Gate names at any depth, with duplicates collapsed.
     */
    Set<String> getGates(Object obj) {
        List<String> gatesList = JsonPath.read(obj, "$..gates[*].name");
        return new HashSet<>(gatesList);
    }

    public Set<String> getGrammaticalFeatures() {
        return getFeatures(getGrammaticalStratum());
    }

    public Set<String> getGrammaticalGates() {
        return getGates(getGrammaticalStratum());
    }

    public Map<String, Object> getGrammaticalStratum() {
        return strata.get(GRM_STRATUM);
    }

    public String getGrammaticalStratumFullName() {
        Map<String, Object> cs = getGrammaticalStratum();
        return new StringBuilder().append(cs.get(NS)).append("::").append(GRM_STRATUM).toString();
    }

    /**
     * return the namespace of the current grammatical stratum
     */
    public String getGrammaticalStratumNamespace() {
        Map<String, Object> cs = getGrammaticalStratum();
        return (String) cs.get(NS);
    }

    public String getGrammaticalStratumRoot() {
        Map<String, Object> cs = getGrammaticalStratum();
        return (String) ((Map<String, Object>) cs.get("network_root")).get(NAME);
    }

    public Set<String> getGrammaticalSystems() {
        return getSystems(getGrammaticalStratum());
    }

    public String getId() {
        return id;
    }

    /**
     * Keeps only prerejections with a "sub-feature" key, which are the entries filter can split.
     */
    public List<Map<String, String>> getInvasivePrerejections() {
        List<Map<String, String>> prerejections = JsonPath.read(grammar, "$..prerejection[*]");
        return prerejections.stream().filter(
                m -> m.containsKey("sub-feature")
        ).collect(Collectors.toList());
    }

    public List<Map<String, String>> getInvasivePreselections() {
        List<Map<String, String>> preselections = JsonPath.read(grammar, "$..preselection[*]");
        return preselections.stream().filter(
                m -> m.containsKey("sub-feature")
        ).collect(Collectors.toList());
    }

    /**
     * Each lexification is a list of entries, and index 1 of each entry is collected. The union
     * over all strata is returned in no set order.
     */
    public String[] getLexifications() {
        Set<String> lexes = new HashSet<>();
        for (Map<String, Object> stratum : strata.values()) {
            List<List<List<String>>> lexifications = JsonPath.read(stratum, "$..lexification");
            for (List<List<String>> lexlist : lexifications) {
                for (List<String> lex : lexlist) {
                    lexes.add(lex.get(1));
                }
            }
        }
        return lexes.toArray(new String[lexes.size()]);
    }

    public String getName() {
        return name;
    }

    public Map<String, Map<String, Object>> getOtherStrata() {
        // Works on a copy so removing the two main strata leaves the strata field intact.
        Map<String, Map<String, Object>> others = new HashMap<>(strata);
        others.remove(GRM_STRATUM);
        others.remove(CTX_STRATUM);
        return others;
    }

    public Set<String> getOtherStrataNames() {
        return new HashSet<>(getOtherStrata().keySet());
    }

    public Set<String> getStratumFeatures(String name) {
        // Returns null for an unknown stratum name, so callers can tell it apart from a stratum
        // with no features.
        if (!strata.containsKey(name)) {
            return null;
        }
        return getFeatures(strata.get(name));
    }

    public Set<String> getStratumGates(String name) {
        if (!strata.containsKey(name)) {
            return null;
        }
        return getGates(strata.get(name));
    }

    /**
     * Returns null for an unknown stratum name rather than throwing.
     */
    public String getStratumNS(String name) {
        Map<String, Object> obj = strata.get(name);
        if (null == obj)
            return null;
        return (String) obj.get(NS);
    }

    public String getStratumRoot(String name) {
        Map<String, Object> obj = strata.get(name);
        if (null == obj)
            return null;
        return (String) ((Map<String, Object>) obj.get("network_root")).get(NAME);
    }

    public Set<String> getStratumSystems(String name) {
        if (!strata.containsKey(name)) {
            return null;
        }
        return getSystems(strata.get(name));
    }

    /**
     * Uses the same "ns::name" rule as getFeatures but adds no root or gate entries.
     */
    Set<String> getSystems(Object obj) {
        List<Map<String, Object>> systemsSet = JsonPath.read(obj, "$..systems[*]");

        return systemsSet.stream()
                .map(m -> (null == m.get(NS)) ? (String) m.get(NAME) : m.get(NS) + "::" + m.get(NAME))
                .collect(Collectors.toSet());
    }
}
