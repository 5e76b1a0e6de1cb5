package com.jalbenix.sfgtoolkit;

import com.jalbenix.sfgtoolkit.lex.LexPart;
import com.jalbenix.sfgtoolkit.lex.Lexicon;
import com.jalbenix.sfgtoolkit.lex.Lexification;
import com.jalbenix.sfgtoolkit.struct.GenerateParameters;
import com.jalbenix.sfgtoolkit.struct.GeneratedFrame;
import com.jalbenix.sfgtoolkit.struct.GeneratedItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.chocosolver.solver.Solution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stratum whose items come straight from Lexicon lookups rather than a solver search. parse()
 * merges matched tokens, and parseSolutions() yields nothing.
 */
public class ReservedStratum extends Stratum {
    private static final Logger Log = LoggerFactory.getLogger(ReservedStratum.class);
    
    public static final Set<String> Reserved = Util.s("determiner","lexicon");
    
    ReservedStratum() {
    }

    public ReservedStratum(String name, Map<String, Object> stratum, Set<String> requiredFeatures, Set<String> requiredNotFeatures) {
        super(name, stratum, requiredFeatures, requiredNotFeatures);
    }
    
    Set<GeneratedFrame> generateX(Set<Set<String>> features, Set<String> additionalFeatures, Set<String> rejectedFeatures, 
            Set<String> availableSemselections, Set<String> semselsFromNetwork, Set<String> frameSlots, Set<String> leafSlots, 
            Set<String> allSlots, boolean featuresOnly, Frame frame) {
        
        // One lookup per semselection and feature set pair. Every feature set is joined with the
        // additional features; with no feature sets, the additional features are used alone. All
        // lookups are collected into one set.
        Set<Lexification> lexes = new HashSet<>();
        if (availableSemselections.isEmpty()) {
            if (features.isEmpty()) {
                lexes.addAll(Lexicon.getLexificationsForNetworkFeaturesOnly(name, Util.toArray(additionalFeatures, String.class)));
            } else {
                for (Set<String> featureSet : features) {
                    Set<String> fs = Util.append(featureSet, additionalFeatures, HashSet::new);
                    lexes.addAll(Lexicon.getLexificationsForNetworkFeaturesOnly(name, Util.toArray(fs, String.class)));
                }
            }
        } else {
            for (String semsel : availableSemselections) {
                if (features.isEmpty()) {
                    lexes.addAll(Lexicon.getLexificationsForNetwork(name, semsel, Util.toArray(additionalFeatures, String.class)));
                } else {
                    for (Set<String> featureSet : features) {
                        Set<String> fs = Util.append(featureSet, additionalFeatures, HashSet::new);
                        lexes.addAll(Lexicon.getLexificationsForNetwork(name, semsel, Util.toArray(fs, String.class)));
                    }
                }
            }
        }
        
        if (Log.isDebugEnabled()) {
            Log.debug("Generating items for lexes {}", lexes.stream().sorted().collect(Collectors.toList()));
        }
        Map<Util.Pair<String, Set<String>>, List<Object>> map = new HashMap<>();
        for (Lexification lex : lexes) {
            // A lex carrying any rejected feature yields no item.
            if (!Util.containsAny(lex.features, rejectedFeatures)) {
                GeneratedItem<String> gi = new GeneratedItem<>(ns, Util.s(), lex.lex, 0);
                // Copying the features into a HashSet gives the key's feature part content-based
                // equality.
                Util.Pair<String,Set<String>> p = new Util.Pair(lex.semification, new HashSet(lex.features));
                List<Object> value = map.computeIfAbsent(p, k -> new ArrayList<>(lexes.size()));
                value.add(gi);
            }
        }
        
        Set<GeneratedFrame> results = new HashSet<>();
        for (Map.Entry<Util.Pair<String,Set<String>>, List<Object>> entry : map.entrySet()) {
            Util.Pair<String,Set<String>> key = entry.getKey();
            List<Object> value = entry.getValue();
            
            for (Object val : value) {
                // One frame per item. Its features are the key's set, and its semselections are
                // the network ones plus the key's semification.
                results.add(new GeneratedFrame(getNamespace(), key.right, Util.append(semselsFromNetwork,key.left), Util.l(val)));
            }
        }
        
        return results;
    }

    @Override
    public Set<GeneratedFrame> generate(GenerateParameters gp) {
        Set<String> adtlFeats = new HashSet<>(gp.getAdditionalFeatures());
        // The network root's own feature is dropped. Then only features prefixed with this
        // namespace and "::" are kept, reduced to the second part of their split.
        adtlFeats.remove(getNamespace()+"::"+getNetworkRoot());
        adtlFeats = adtlFeats.stream().filter(f -> f.startsWith(getNamespace()+"::"))
                .map(f ->splitFeature(f)[1]).collect(Collectors.toSet());
        // The parameters object is updated in place, so the caller sees the filtered sets
        // afterwards.
        gp.setAdditionalFeatures(adtlFeats);
        Set<String> rejFeats = new HashSet<>(gp.getRejectedFeatures());
        rejFeats =rejFeats.stream().filter(f -> f.startsWith(getNamespace()+"::"))
                .map(f ->splitFeature(f)[1]).collect(Collectors.toSet());
        gp.setRejectedFeatures(rejFeats);
        return generateX(gp.getFeatures(), gp.getAdditionalFeatures(), gp.getRejectedFeatures(), gp.getAvailableSemselections(), 
                gp.getSemFeaturesFromPreselection(), gp.getFrameSlots(), gp.getLeafSlots(), gp.getAllSlots(), gp.isFeaturesOnly(), 
                gp.getFrame());
    }
    
    /**
     * <p>
     * Search the string of tokens for a match and when there is a match 
     * see what other matches exist for that string when it is longer (i.e. is
     * there a multi-token path that should also be followed).
     * </p><p>
     * For any match, what we're doing here is searching the string of tokens
     * for any match and then combining the tokens into a single new token 
     * with all the ancestral features stored.  These new tokens are then 
     * simply returned and handled as parse results.  This way we're not 
     * dealing with merges downstream.  
     * </p>
     * 
     * @param config parser internals
     * @param tokens token list to parse
     * @param knownFeaturesToInclude set of known features needs to expand 
     * for in the parse results
     * @param knownFeaturesToExclude set of known features that may invalidate
     * a parse within this stratum.
     * @return the index ranges of the merged tokens mapped to the resulting
     * token list, one entry per parse branch.
     */
    @Override
    public Map<int[][], List<Token>> parse(SFGParser.ParseInternals config, List<Token> tokens, Set<String> knownFeaturesToInclude, Set<String> knownFeaturesToExclude) {
        // Matching and merging act on a new list of copied tokens.
        List<Token> toks = tokens.stream().map(t -> t.copy()).collect(Collectors.toList());
        
        Set<String> additionalFeatures = knownFeaturesToInclude.stream().filter(f -> f.startsWith(getNamespace()+"::"))
                .map(f ->splitFeature(f)[1]).collect(Collectors.toSet());
        Set<String> rejectedFeatures = knownFeaturesToExclude.stream().filter(f -> f.startsWith(getNamespace()+"::"))
                .map(f ->splitFeature(f)[1]).collect(Collectors.toSet());
        
        // bs and combinedResults are parallel: entry k holds the matched positions and the token
        // list of branch k. Both start with one branch, and the recursion adds and removes entries
        // in both together.
        TreeSet<Integer> b = new TreeSet<>();
        List<TreeSet<Integer>> bs = Util.l(b);
        List<Token> combined = new ArrayList<>();
        List<List<Token>> combinedResults = Util.l(combined);
        loopOverTokens(0, toks, additionalFeatures, rejectedFeatures, knownFeaturesToInclude,
                knownFeaturesToExclude, b, bs, combined, combinedResults);
        if (bs.size() != combinedResults.size()) {
            throw new IllegalStateException("Buggy code:  bs.size != combinedResults.size (" + bs.size() + "," + combinedResults.size() + ")");
        }

        // Branches with no matched position (and so any empty combined result) are dropped from
        // both lists together, keeping them parallel.
        for (int k = bs.size() - 1; k >= 0; k--) {
            if (bs.get(k).isEmpty()) {
                bs.remove(k);
                combinedResults.remove(k);
            }
        }
        
        // Qualify the root with this namespace unless it already carries one.
        String networkRoot = getNetworkRoot().contains("::") ? getNetworkRoot() : ns+"::"+getNetworkRoot();
        Map<int[][], List<Token>> results = new HashMap<>();
        // Each remaining branch becomes one entry. int[][] keys compare by identity, so branches
        // with equal ranges still stay separate.
        for (int i=0; i<bs.size(); i++) {
            Integer[] range = bs.get(i).toArray(new Integer[bs.get(i).size()]);
            Log.debug("\tmerge&split {} ranges", range.length);
            if (0 == range.length) {
                return Collections.emptyMap();
            }
            List<Token> result = combinedResults.get(i);
            List<int[]> ranges = new ArrayList<>();
            // merge&split
            for (int k : range) {
                // The matched token is replaced at the same position by a token named from the
                // root and its sorted, distinct feature parts, and the original becomes its only
                // child. Positions of the other tokens do not move.
                Token t = result.remove(k);
                String[] subfeatures = t.getFeatures().stream().flatMap(Arrays::stream)
                        .distinct().sorted().toArray(String[]::new);
                String newTokenStr = SFGGrammar.featureToWord(networkRoot, null, subfeatures);
                Token newToken = new Token(newTokenStr, 
                        new int[] {t.getIdx()[0], t.getIdx()[1]}, 
                        t.getDocument(), 
                        true);
                List<Token> children = Util.l(t);
                newToken.setChildren(children);
                // Matched network info: first parts of the features, an empty set, then second
                // parts.
                newToken.setMatchedNetworkInfo(new Set[] {
                    t.features.stream().map(f -> f[0]).collect(Collectors.toSet()),
                    new HashSet<>(),
                    t.features.stream().map(f -> f[1]).collect(Collectors.toSet()),
                });
                result.add(k, newToken);
                ranges.add(newToken.getIdx());
            }
            
            // The key lists the index pair of every merged token in this branch.
            int[][] rangeKey = ranges.toArray(new int[0][]);
            results.put(rangeKey, new ArrayList<>(result));
        }
        
        if (Log.isDebugEnabled()) {
            for (Map.Entry<int[][], List<Token>> entry : results.entrySet()) {
                String key = Arrays.deepToString(entry.getKey());
                String val = entry.getValue().toString();
                Log.debug("{} -> {}", key, val);
            }
            Log.debug("");
        }
        
        return results;
    }

    /**
     * Walks the tokens recursively from i, one call per position, extending the last branch in bs
     * and combinedResults. Recursion depth grows with the token count.
     */
    void loopOverTokens(int i, List<Token> toks, Set<String> additionalFeatures, Set<String> rejectedFeatures, 
            Set<String> knownFeaturesToInclude, Set<String> knownFeaturesToExclude, TreeSet<Integer> b, List<TreeSet<Integer>> bs, 
            List<Token> combined, List<List<Token>> combinedResults) {
        if (i >= toks.size()) {
            // base case, so return;
            return;
        }
        
        Token t = toks.get(i);
        // Generated tokens are never matched; they pass through unchanged.
        if (t.isGenerated()) {
            combined.add(t);
            loopOverTokens(i+1, toks, additionalFeatures, rejectedFeatures, knownFeaturesToInclude,
                    knownFeaturesToExclude, b, bs, combined, combinedResults);
            return;
        }
        
        // Only lexes having all the additional features and none of the rejected ones are kept.
        Set<Util.Pair<Lexification, Integer>> lexes = searchForLexes(i,toks);
        // filter out the lexes according to known features.
        lexes = lexes.stream().filter(l -> l.left.features.containsAll(additionalFeatures))
                .filter(l -> !Util.containsAny(l.left.features, rejectedFeatures))
                .collect(Collectors.toSet());

        if (lexes.isEmpty()) {
            // next token
            combined.add(t);
            loopOverTokens(i+1, toks, additionalFeatures, rejectedFeatures, knownFeaturesToInclude,
                    knownFeaturesToExclude, b, bs, combined, combinedResults);
            return;
        }

        if (1 < lexes.size()) {
            if (Log.isDebugEnabled()) {
                Log.debug("Found multiple lexes in Reserved stratum {}\n"
                        + "Given the included and excluded features, respectively\n"
                        + "\t{}\n"
                        + "\t{}\n"
                        + "\t{}\n"
                        + "the following features are are matched for the lex {}\n"
                        + "\t{}\n", 
                        stratum, knownFeaturesToInclude, knownFeaturesToExclude, t.token, lexes.stream().map(l -> l.left.lex).collect(Collectors.toList()), lexes.stream().map(l -> l.left.features).collect(Collectors.toList()));
            }
        }

        // A single match extends the current branch directly.
        if (1 == lexes.size()) {
            Util.Pair<Lexification, Integer> pair = lexes.iterator().next();
        
            if (pair.right > 1) {
                handleMultiTokenLex(pair, i, t, toks, additionalFeatures, rejectedFeatures,
                        knownFeaturesToInclude, knownFeaturesToExclude, 
                        b, bs, combined, combinedResults);
            } else {
                handleLex(pair, i, t, toks, additionalFeatures, rejectedFeatures, 
                        knownFeaturesToInclude, knownFeaturesToExclude, 
                        b, bs, combined, combinedResults);
            }
        } else {
            // We have more than one lex match for this string of tokens, so
            // we branch our paths: drop the last b entry and combined result,
            // then start a new branch for every match.
            combinedResults.remove(combinedResults.size() - 1);
            // The current branch must be the last entry of both lists. It is replaced by one copy
            // per match, each starting from the same tokens and matched positions.
            bs.remove(bs.size() - 1);
            
            for (Util.Pair<Lexification, Integer> pair : lexes) {
                List<Token> newCombined = new ArrayList<>(combined);
                combinedResults.add(newCombined);
                TreeSet<Integer> newB = new TreeSet<>(b);
                bs.add(newB);

                if (pair.right > 1) {
                    handleMultiTokenLex(pair, i, t, toks, additionalFeatures, rejectedFeatures, knownFeaturesToInclude,
                            knownFeaturesToExclude, b, bs, combined, combinedResults);
                } else {
                    handleLex(pair, i, t, toks, additionalFeatures, rejectedFeatures, 
                            knownFeaturesToInclude, knownFeaturesToExclude, 
                            newB, bs, newCombined, combinedResults);
                }
            }
        }
    }
    
    /**
     * Precondition: the branch being extended is last in bs and combinedResults. It is replaced by
     * two branches: one with the span merged, and one that keeps t alone and resumes matching at i
     * + 1.
     */
    void handleMultiTokenLex(Util.Pair<Lexification, Integer> pair, int i, Token t, List<Token> toks, Set<String> additionalFeatures, Set<String> rejectedFeatures,
            Set<String> knownFeaturesToInclude, Set<String> knownFeaturesToExclude, TreeSet<Integer> b, List<TreeSet<Integer>> bs,
            List<Token> combined, List<List<Token>> combinedResults) {

        // Because we've discovered that this pair is a multi-token lex,
        // we now fork.  We shouldn't merge the next lex into this lex, just
        // add the lex as its parts.  Because this could be part of a lex that
        // spans multiple lex items.
        
        // So:  
        //  1.  Drop the last combinedResults and b entry.
        combinedResults.remove(combinedResults.size() - 1);
        bs.remove(bs.size() - 1);
        
        //  2.  Add this lex as a merge=>split
        List<Token> newCombined = new ArrayList<>(combined);
        combinedResults.add(newCombined);
        TreeSet<Integer> newB = new TreeSet<>(b);
        bs.add(newB);
        handleLex(pair, i, t, toks, additionalFeatures, rejectedFeatures, 
                knownFeaturesToInclude, knownFeaturesToExclude, 
                newB, bs, newCombined, combinedResults);
        
        //  3.  Add the token on its own and continue with the next one.
        newCombined = new ArrayList<>(combined);
        combinedResults.add(newCombined);
        newB = new TreeSet<>(b);
        bs.add(newB);
        newCombined.add(t);
        loopOverTokens(i+1, toks, additionalFeatures, rejectedFeatures, 
                knownFeaturesToInclude, knownFeaturesToExclude, newB, bs, 
                newCombined, combinedResults);
    }
    
    /**
     * Mutates and returns newT: adds this stratum's name as a role, and every lex feature with its
     * semification and network.
     */
    Token newMatchToken(Token newT, Util.Pair<Lexification, Integer> pair) {
        newT.addRole(name);
        for (String f : pair.left.features) {
            newT.addFeatures(new String[]{f, pair.left.semification, pair.left.network});
        }
        return newT;
    }
    
    /**
     * <p>Handles matches of a particular length.  It's here so we don't
     * have to have the same block twice in the parent match'n'fork code.
     * </p>
     * 
     * @param pair lexification + lex match length.
     * @param i index where all this started
     * @param t original token provided where all this started
     * @param toks token list to parse
     * @param b      indices of the merged tokens in the current branch
     * @param bs     merged token indices of every branch
     * @param combined tokens of the current branch
     * @param combinedResults tokens of every branch
     */
    void handleLex(Util.Pair<Lexification, Integer> pair, int i, Token t, List<Token> toks, Set<String> additionalFeatures, 
            Set<String> rejectedFeatures, Set<String> knownFeaturesToInclude, 
            Set<String> knownFeaturesToExclude, TreeSet<Integer> b, List<TreeSet<Integer>> bs, 
            List<Token> combined, List<List<Token>> combinedResults) {

        // Position the match token takes in combined, recorded before adding it.
        int idx = combined.size();
        b.add(idx);

        if (1 == pair.right) {
            Token newT = newMatchToken(t.copy(), pair);
            combined.add(newT);
        } else {
            List<Token> newTokens = new ArrayList<>();
            for (int j = i; j < i + pair.right; j++) {
                Token newT = newMatchToken(toks.get(j).copy(), pair);
                newTokens.add(newT);
            }
            // Multi-token match: a parent token over tagged copies of each spanned token, its text
            // being those tokens joined by spaces.
            Token newT = newMatchToken(new Token("", t.getIdx(), t.getDocument(), t.isGenerated()), pair);
            newT.token = newTokens.stream().map(nt -> nt.getToken()).collect(Collectors.joining(" "));
            // Inclusive token positions. Example: a 3-token lex at i = 2 spans {2, 4}, and
            // matching resumes at 5.
            newT.idx = new int[] {i, i + pair.right - 1};
            newT.children.addAll(newTokens);
            combined.add(newT);
        }

        // Continue after the combined tokens (which may just be the one token we started this call with).
        loopOverTokens(i + pair.right, toks, additionalFeatures, rejectedFeatures, knownFeaturesToInclude,
                knownFeaturesToExclude, b, bs, combined, combinedResults);
    }
    
    /**
     * Search forward through the token array to identify every 
     * lexification match.
     * 
     * @param i index where the search should start.
     * @param toks the tokens being searched.
     * @return every lexification that is available from this token, and the
     * length of the token string that was matched.
     */
    Set<Util.Pair<Lexification,Integer>> searchForLexes(int i, List<Token> toks) {
        // A single-token match has length 1; a multi-token match carries the lex length.
        Set<Util.Pair<Lexification,Integer>> lexes = new HashSet<>();

        Token tok = toks.get(i);
        List<Lexification> lfl = Lexicon.getLexificationsForLex(getName(), tok.token);
        for (Lexification lexification : lfl) {
            lexes.add(new Util.Pair<>(lexification, 1));
        }

        List<LexPart> parts = Lexicon.getFirstLexPart(tok.token);
        if (!parts.isEmpty()) {
            Set<Util.Pair<String, Integer>> lexifications = new HashSet<>();
            for (LexPart part : parts) {
                // Checking resumes at the token after this part's own position.
                searchForLexes(i, toks, part, part.index + 1, lexifications);
            }

            for (Util.Pair<String, Integer> pair : lexifications) {
                List<Lexification> s = Lexicon.getLexificationsForLex(getName(), pair.left);
                for (Lexification lexification : s) {
                    lexes.add(new Util.Pair<>(lexification, pair.right));
                }
            }
        }
        return lexes;
    }
    
    void searchForLexes(int i, List<Token> toks, LexPart part, int nextIdx, Set<Util.Pair<String,Integer>> lexifications) {
        // All parts up to lexLen matched.
        if (nextIdx == part.lexLen) {
            lexifications.add(new Util.Pair<>(part.lex, part.lexLen));
            return;
        }

        // The tokens ran out before the lex was complete, so there is no match.
        if (i + nextIdx >= toks.size()) {
            return;
        }

        Token tok = toks.get(i+nextIdx);

        // Only a non-empty answer lets the match go on to the next part.
        List<String> lexes = Lexicon.getNextLexPart(tok.token, nextIdx, part.lex, part.lexLen);
        if (!lexes.isEmpty()) {
            searchForLexes(i, toks, part, nextIdx + 1, lexifications);
        }
    }
    



    /**
     * This always returns an empty list.  Use {@link #parse(SFGParser.ParseInternals, List, Set, Set)}
     * instead.
     * 
     * @param config parser internals
     * @param tokens token list to parse
     * @param knownFeaturesToInclude set of known features needs to expand 
     * for in the parse results
     * @param knownFeaturesToExclude set of known features that may invalidate
     * a parse within this stratum.
     * @return empty list, please use parse().
     */
    @Override
    public List<Solution> parseSolutions(SFGParser.ParseInternals config, List<Token> tokens, Set<String> knownFeaturesToInclude, Set<String> knownFeaturesToExclude) {
        return Collections.emptyList();
    }

    @Override
    public boolean isReserved() {
        return true;
    }
    
    @Override
    public ReservedStratum copy() {
        // Mutable sets and maps are copied. stratum, the required feature sets and the network
        // root are shared with this instance.
        ReservedStratum stratum = new ReservedStratum();
        stratum.stratum = this.stratum;
        stratum.isRecursive = isRecursive;
        stratum.isChildRecursive = isChildRecursive;
        stratum.name = name;
        stratum.ns = ns;
        stratum.requiredFeatures = requiredFeatures;
        stratum.requiredNotFeatures = requiredNotFeatures;
        stratum.networkRoot = networkRoot;
        stratum.expansionRoles = new LinkedHashSet<>(expansionRoles);
        stratum.lexificationRoles = new LinkedHashMap<>(lexificationRoles);
        stratum.roleFeatureLexTriples = new HashSet<>(roleFeatureLexTriples);
        stratum.selectionRoleToFeatures = new LinkedHashMap<>(selectionRoleToFeatures);
        stratum.unifications = new LinkedHashMap<>(unifications);
        stratum.unificationToFeatures = new LinkedHashMap<>(unificationToFeatures);
        stratum.rules = new LinkedHashSet<>(rules);
        stratum.features = new LinkedHashSet<>(features);
        stratum.systems = new LinkedHashSet<>(systems);
        stratum.gates = new LinkedHashSet<>(gates);
        stratum.prerejectionListCache.putAll(prerejectionListCache);
        stratum.semselectionCache.putAll(semselectionCache);
        stratum.unificationCache.putAll(unificationCache);
        stratum.parentFeaturesCache.putAll(parentFeaturesCache);
        return stratum;
    }
    
}
