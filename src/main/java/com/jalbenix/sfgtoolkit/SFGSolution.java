package com.jalbenix.sfgtoolkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.chocosolver.solver.Solution;
import org.chocosolver.solver.variables.BoolVar;
import org.chocosolver.solver.variables.IntVar;
import org.paukov.combinatorics3.Generator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Internal class designed to handle the creation and tokenization of solutions.  Due
 * to the internal mechanisms and data structures used when a single
 * feature grammar is solved, solutions may contain duplicate solutions,
 * ambiguous solutions, solutions that conflict with one another.
 * Instances of this class provide ways to process the raw solutions produced
 * by a solver.</p>
 *
 */
class SFGSolution {

    private final static Logger Log = LoggerFactory.getLogger(SFGSolution.class);

    /**
     * Comparator that will be used to compare internal int array indices and
     * ordering them from low to high.  There are two-dimensional arrays
     * used in this class and their outer and inner arrays will usually
     * be sorted by the least lower bound of the array.
     */
    static DisjointIntArrayComparator DIAC = new DisjointIntArrayComparator();

    /**
     * Orders int arrays by their first element only. Arrays must be non-empty, and two arrays that
     * start at the same position compare as equal.
     */
    static class DisjointIntArrayComparator implements Comparator<int[]> {

        @Override
        public int compare(int[] o1, int[] o2) {
            return Integer.compare(o1[0], o2[0]);
        }
    }

    /**
     * Turns raw solver solutions into token lists keyed by the token ranges they use. Maps keyed
     * by int[] use array identity, so two solutions covering equal positions stay separate
     * entries. Only deconflicterMap groups them by content, through Util.IntArray.
     */
    public static Map<int[][], List<Token>> getTokens(Stratum strat, List<Token> input, List<Solution> solutions) {

        Log.debug("SFGSolution computing {} solutions", solutions.size());
        Map<int[], List<Token>> individuals = new HashMap<>();
        Map<int[], Solution> sm = new HashMap<>();
        Map<Solution, List<int[]>> srm = new HashMap<>();
        Map<Util.IntArray, List<int[]>> deconflicterMap = new HashMap<>();

        for (Solution solution : solutions) {

            // Each solution annotates its own copies, so roles and features from one solution
            // never appear in another solution's tokens.
            final List<Token> toks = input.stream().
                map(t -> t.copy()).
                collect(Collectors.toList());

            int[] range = updateTokens(strat, toks, solution);

            // range holds the sorted, distinct token positions covered by
            // this solution
            if (0 < range.length) {

                // deconflict map for ranges by array
                Util.putIntoCollection(deconflicterMap, new Util.IntArray(range), range, ArrayList::new);

                individuals.put(range, toks);
                sm.put(range, solution);
                Util.putIntoCollection(srm, solution, range, ArrayList::new);
            }
        }

        // Counts the groups in which more than one solution covers exactly the same positions;
        // only those groups need deconflicting.
        final int deconflictionsNeeded = deconflicterMap.values().stream().reduce(
            0,
            (i, set) -> i + (1 < set.size() ? 1 : 0),
            (i, j) -> i + j);

        Log.debug("\t{} deconflictions needed", deconflictionsNeeded);
        if (0 < deconflictionsNeeded) {
            deconflictSolutions(individuals, deconflicterMap, strat, sm, srm);
        }
        Log.debug("\tmerge&split {} ranges", individuals.size());

        // if our solutions don't have token matches, treat it like
        // a solution of the root network with no additional features.
        // This ensures the root stratum always has a valid state
        return individuals.isEmpty() ? getEmptySolutionToken(strat) : mergeAndSplitSolutions(strat, input, individuals, sm, srm);

    }

    /**
     * Removes a solution when an earlier one in the same group produced equal tokens and selects
     * the same features. Entries are removed from individuals, sm and srm but stay in the group
     * lists, which is why the lookups below are null-checked.
     */
    private static void deconflictSolutions(
        Map<int[], List<Token>> individuals,
        Map<Util.IntArray, List<int[]>> deconflicterMap,
        Stratum strat,
        Map<int[], Solution> sm,
        Map<Solution, List<int[]>> srm) {

        for (List<int[]> matchingRanges : deconflicterMap.values()) {

            if (1 < matchingRanges.size()) {

                //loop over all matched ranges
                for (int i = 0; i < matchingRanges.size(); i++) {
                    final int[] matcher = matchingRanges.get(i);
                    List<Token> solutionTokens = individuals.get(matcher);

                    // only go forward if there is a non-null value
                    if (null != solutionTokens) {

                        for (int j = i + 1; j < matchingRanges.size(); j++) {
                            final int[] toMatch = matchingRanges.get(j);
                            // Token equality ignores the order of roles and of feature arrays, see
                            // Token.equals.
                            List<Token> possibleDuplicateTokens = individuals.get(toMatch);

                            // ensure we have tokens for toMatch
                            if (null != possibleDuplicateTokens
                                && Objects.equals(
                                    solutionTokens,
                                    possibleDuplicateTokens)) {

                                final Solution solution = sm.get(matcher);
                                final Solution possibleDuplicate = sm.get(toMatch);

                                // log any ambiguity before we deconflict
                                if (Log.isInfoEnabled()) {
                                    checkForGrammarAmbiguity(
                                        solution, possibleDuplicate, strat,
                                        solutionTokens, matchingRanges);
                                }

                                // if both solutions select the same features, the
                                // later one is a duplicate and gets removed
                                if (strat.solutionFeaturesEqual(solution, possibleDuplicate)) {

                                    Solution duplicate = sm.remove(toMatch);
                                    individuals.remove(toMatch);
                                    Util.removeFromCollection(srm, duplicate, toMatch);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Logs only when equal tokens come from solutions with different feature selections. If
     * building the first message throws, a second message names the tokens by their position
     * ranges instead of their text.
     */
    private static void checkForGrammarAmbiguity(
        Solution solution,
        Solution possibleDuplicate,
        Stratum strat,
        List<Token> solutionTokens,
        List<int[]> matchingRanges) {

        if (!strat.solutionFeaturesEqual(solution, possibleDuplicate)) {
            try {
                Log.info("Ambiguous grammar {}!\n"
                    + "Two different solutions parse into the tokens\n"
                    + "{}\n"
                    + "in exactly the same way:\n"
                    + "-- solution #1 --\n"
                    + "{}\n"
                    + "-- solution #2 --\n"
                    + "{}\n"
                    + "-- diff --\n"
                    + "{}\n",
                    strat,
                    solutionTokens.stream().
                        map(t -> t.toString()).
                        collect(Collectors.joining(",")),
                    strat.getSolutionAsString(solution),
                    strat.getSolutionAsString(possibleDuplicate),
                    strat.getSolutionDiffs(solution, possibleDuplicate));

            } catch (Exception ex) {

                Log.info("Ambiguous grammar {}!\n"
                    + "Two different solutions parse into the tokens at "
                    + "position\n"
                    + "{}\n"
                    + "in exactly the same way:\n"
                    + "-- solution #1 --\n"
                    + "{}\n"
                    + "-- solution #2 --\n"
                    + "{}\n"
                    + "-- diff --\n"
                    + "{}\n",
                    strat,
                    matchingRanges.stream().
                        map(Arrays::toString).
                        collect(Collectors.joining(",")),
                    strat.getSolutionAsString(solution),
                    strat.getSolutionAsString(possibleDuplicate),
                    strat.getSolutionDiffs(solution, possibleDuplicate));
            }
        }
    }

    /**
     * Builds the single result used when no solution matched any token. Returns an empty map
     * unless the root feature variable is instantiated to 1 and every other feature variable is
     * instantiated.
     */
    private static Map<int[][], List<Token>> getEmptySolutionToken(Stratum strat) {

        HashMap<int[][], List<Token>> ret = new HashMap<>();

        // if the root of our network is selected with no further features we
        // can treat it as an empty solution of the root network with no
        // additional features
        BoolVar bv = strat.featureVars.get(strat.networkRoot);

        if (bv.isInstantiated() && bv.getValue() == 1) {
            StringBuffer matchString = new StringBuffer(
                "<" + strat.ns + "::" + strat.networkRoot + ">");

            for (String b : strat.featureVars.keySet()) {
                BoolVar boolVar = strat.featureVars.get(b);

                // if a single variable is un instantiated, we have to return an empty result
                if (!boolVar.isInstantiated()) {
                    return new HashMap<>();
                }
                if (boolVar.getValue() == 1) {
                    // Every feature variable set to 1, the root included, is listed in the map's
                    // iteration order. For example, namespace n, root r and a selected feature a,
                    // with r iterated first, give "<n::r>r,a</n::r>".
                    matchString.append(b + ",");
                }
            }

            // remove the last ,
            if (-1 < matchString.indexOf(",")) {
                matchString.deleteCharAt(matchString.length() - 1);
            }

            matchString.append("</" + strat.ns + "::" + strat.networkRoot + ">");
            // The key {{-1}} and the token's index and document of -1 mark a result that covers no
            // input position.
            int[][] key = new int[1][1];
            key[0][0] = -1;
            ret.put(key, Util.l(new Token[]{
                new Token(matchString.toString(), -1, -1)
            }));

            return ret;
        }

        return new HashMap<>();
    }

    /**
     * Splits the ranges into rows that do not overlap, expands every row into its subsets and
     * builds one token list per subset. Each list is keyed by that subset's ranges in ascending
     * order.
     */
    protected static Map<int[][], List<Token>> mergeAndSplitSolutions(
        final Stratum strat,
        List<Token> input,
        final Map<int[], List<Token>> individuals,
        final Map<int[], Solution> sm,
        final Map<Solution, List<int[]>> srm) {

        // all keys in the map.  We use this as input
        List<List<int[]>> merge = mergeAndSplitSolutions(new ArrayList<>(individuals.keySet()), 0);
        // use getSubsets to increase the solution space
        List<List<int[]>> subsets = getSubsets(merge);
        // List equality compares int[] elements by identity, so this drops only subsets holding
        // the very same range arrays. Such subsets arise when several branches of the split keep
        // the same ranges.
        subsets = subsets.stream().distinct().collect(Collectors.toList());

        Log.debug("\ttotal after m&s:  {}", subsets.size());
        // going in we have a list of possible token ranges and their data shapes
        // (int[] to List<Token>).  Some of these ranges are conflicting with each other.
        // Return a set of the larger subsets of these ranges that are not strictly conflicting
        Map<int[][], List<Token>> m = new LinkedHashMap<>();
        for (List<int[]> solution : subsets) {

            // the next steps is for each disjoint match in the list, locate all
            // tokens which are not part of it and add it to the result
            // Prepare the set of tokens used in this solution
            // set up by taking the input and replacing all of the tokens
            // of this match.
            final List<Token> toks = input.stream().
                map(t -> t.copy()).
                collect(Collectors.toList());

            for (int[] key : solution) {
                List<Token> solutionTokens = individuals.get(key);
                for (int i = 0; i < key.length; i++) {
                    // remove(int) removes by index, not by object, so each covered position is
                    // swapped for that solution's annotated token. Every solution's token list
                    // must have the same size as input.
                    toks.remove(key[i]);
                    toks.add(key[i], solutionTokens.get(key[i]));
                }
            }

            // add new tokens for every solution
            solution.sort(DIAC);
            addNewTokens(toks, solution, strat, sm);
            int[][] solutionArray = new int[solution.size()][];
            for (int i = 0; i < solution.size(); i++) {
                solutionArray[i] = solution.get(i);
            }

            // add this token set to the map using the
            // shape of the tokens for the key
            if (Log.isWarnEnabled()) {
                if (m.containsKey(solutionArray)) {
                    Log.warn("Solution array {} exists.  Replacing tokens\n\t{}\n with tokens\n\t{}\n",
                        Util.toString(solutionArray),
                        m.get(solutionArray),
                        toks);
                }
            }
            m.put(solutionArray, toks);
        }
        return m;

    }

    /**
     * Replaces each solution range in the tokens with a generated token
     * carrying the selected features of that solution.
     */
    static void addNewTokens(
        List<Token> toks,
        List<int[]> solution,
        Stratum strat,
        Map<int[], Solution> sm) {

        // prepend the name with the namespace if not already prepended
        String stratumNetworkRoot
            = strat.getNetworkRoot().contains("::") ? strat.getNetworkRoot() : strat.ns + "::" + strat.getNetworkRoot();

        // Walks the ranges from last to first, so collapsing one range into a single token leaves
        // the list positions of the earlier ranges unchanged. Ranges must be sorted by first
        // position and must not overlap.
        for (int i = solution.size() - 1; i >= 0; i--) {
            final int[] key = solution.get(i);
            // A range spans every position from its first to its last entry, including positions
            // it does not list. For example, {2,5} collapses tokens 2 through 5, four tokens, into
            // one.
            int s = key[0];
            int e = key[key.length - 1];

            // remove the s through e range from the input tokens and add the constructed token
            // in it's place
            final Set<String> features = strat.listSelectedFeatures(sm.get(key));
            String[] featureArray = features.toArray(new String[features.size()]);

            final Token st = toks.get(s);
            // True when at least one token in the range was not generated by a stratum.
            boolean hasOriginalToken = toks.subList(s, e + 1).stream().anyMatch(c -> !c.isGenerated());
            final String newTokenStr
                = SFGGrammar.featureToWord(stratumNetworkRoot, null, featureArray);

            // if the range holds only generated tokens and the new token
            // already appears in the single-child chain of the first token,
            // don't add it.  A token re-represented by the same stratum
            // network root that generated it would be a problem
            if (hasOriginalToken || !isTokenRecursive(newTokenStr, st)) {
                Token newToken
                    = new Token(newTokenStr,
                    new int[]{s, e},
                    st.getDocument(), true);

                final List<Token> children = toks.subList(s, e + 1).stream().
                    map(t -> t.copy()).
                    collect(Collectors.toList());

                newToken.setChildren(children);

                // stratum parent and feature sets
                @SuppressWarnings("unchecked")
                Set<String>[] featureSep = strat.listSelectedFeaturesSep(sm.get(key));
                newToken.setMatchedNetworkInfo(featureSep);

                // remove the matched tokens
                for (int j = e; j >= s; j--) {
                    toks.remove(j);
                }

                // The constructor's {s, e} are list positions. They are replaced here by the
                // document span from the first child's start to the last child's end; setChildren
                // has already sorted the children.
                newToken.idx = new int[]{children.get(0).getIdx()[0],
                    children.get(children.size() - 1).getIdx()[1]};

                toks.add(s, newToken);
            }
        }
    }

    /**
     * Determines the passed String exists in this tokens parenting tree
     *
     * @param newTokenStr     check if this String is a parent of the passed
     *                        token in the tree
     * @param t               This tokens tree is checked
     *
     * @return true if the String is found along the single-child chain of the token
     */
    static boolean isTokenRecursive(String newTokenStr, Token t) {
        if (1 == t.getChildren().size()) {
            if (Objects.equals(newTokenStr, t.getToken())) {
                return true;
            }
            Token child = t.getChildren().get(0);
            return isTokenRecursive(newTokenStr, child);
        }
        return false;
    }

    /**
     * Return a set of combinations of mutually exclusive rows of ranges.
     * Ranges may be converted to sub ranges if they are the left part of a conflict
     *
     * @param keys list of ranges to merge.  should be in sorted order by
     *             left index.
     * @param pos  keeps track of the position of token where we are
     *
     * @return combinations of non-conflicting ranges
     */
    protected static List<List<int[]>> mergeAndSplitSolutions(List<int[]> keys, int pos) {

        List<List<int[]>> deconflictedList = new ArrayList<>();
        if (keys.size() > pos) {
            Map<int[], List<int[]>> conflicts = findConflicts(keys);

            // our position solution to deconflict
            int[] key = keys.get(pos);
            if (conflicts.containsKey(key)) {

                // alternative solutions at position p
                List<int[]> conflict = conflicts.get(key);

                // LinkedHashSet keeps the order of keys, which matters because pos indexes into
                // the list.
                LinkedHashSet<int[]> nextKeys = new LinkedHashSet<>(keys);
                nextKeys.removeAll(conflict);

                for (int[] is : conflict) {
                    loop(deconflictedList, conflicts, conflict, keys, is, pos);
                }

                deconflictedList.addAll(mergeAndSplitSolutions(new ArrayList<>(nextKeys), 1 + pos));

            } else {
                // next position
                deconflictedList.addAll(mergeAndSplitSolutions(keys, 1 + pos));
            }
        } else {
            // we're past the end of our list
            deconflictedList.add(keys);
        }
        return deconflictedList;
    }

    /**
     * Conflicts are recorded in both directions, so removing everything that overlaps is always
     * removes the range at pos. The list therefore shrinks while pos stays the same.
     */
    private static void loop(
        List<List<int[]>> deconflictedList,
        Map<int[], List<int[]>> conflicts,
        List<int[]> conflict,
        List<int[]> keys,
        int[] is,
        int pos) {
        LinkedHashSet<int[]> nextKeys = new LinkedHashSet<>(keys);
        nextKeys.removeAll(conflicts.get(is));
        deconflictedList.addAll(
            mergeAndSplitSolutions(new ArrayList<>(nextKeys), pos));
    }

    Map<int[], List<int[]>> findConflicts(Map<int[], List<Token>> individuals) {
        return findConflicts(new ArrayList<>(individuals.keySet()));
    }

    /**
     * Two ranges conflict when the spans from their first to their last entries overlap, shared
     * endpoints included. So {1,3} and {3,4} conflict, {1,2} and {3,4} do not, and {1,5} and {3}
     * conflict although they share no position. Each pair is tested once on Util.fixedPool and
     * recorded both ways; ranges that overlap nothing get no entry.
     */
    static Map<int[], List<int[]>> findConflicts(List<int[]> keys) {

        final Map<int[], List<int[]>> conflicts = new ConcurrentHashMap<>(
            8,
            0.9f,
            1 + (Runtime.getRuntime().availableProcessors() / 2));
        final int[][] keyArray = keys.toArray(new int[keys.size()][]);

        CompletionService<List<Object[]>> ecs
            = new ExecutorCompletionService<>(Util.fixedPool);

        for (int i = 0; i < keyArray.length; i++) {
            final int current = i;
            ecs.submit(() -> {

                int[] key = keyArray[current];
                List<Object[]> returnVals = new ArrayList<>();

                for (int j = 1 + current; j < keyArray.length; j++) {
                    int[] otherKey = keyArray[j];

                    // index at last position in array (which varies)
                    int ke = key.length - 1;
                    int oke = otherKey.length - 1;
                    if ((key[0] >= otherKey[0] && key[0] <= otherKey[oke])
                        || (otherKey[0] >= key[0] && otherKey[0] <= key[ke])) {
                        returnVals.add(new Object[]{key, otherKey});
                    }
                }
                return returnVals;
            });
        }

        // One result is taken per submitted task. Results arrive in completion order, so the order
        // inside each conflict list, and with it the branch order, can vary between runs.
        for (int i = 0; i < keyArray.length; i++) {
            List<Object[]> result;
            try {
                result = ecs.take().get();
            } catch (InterruptedException | ExecutionException e) {
                // An interruption or a failed task aborts the whole computation as an unchecked
                // exception.
                throw new RuntimeException(e);
            }
            for (Object[] r : result) {
                Util.putIntoCollection(
                    conflicts,
                    (int[]) r[0],
                    (int[]) r[1],
                    ArrayList::new);
                Util.putIntoCollection(
                    conflicts,
                    (int[]) r[1],
                    (int[]) r[0],
                    ArrayList::new);
            }
        }

        return conflicts;
    }

    /**
     * <p>For each feature in the provided solution we update the roles stored
     * in tokens and mark their positions in the provided tokens.  This will be
     * used to create the consensus when individual solutions have costs.</p>
     *
     * @param strat
     * @param tokens   tokens to get updated in terms of roles and new token
     *                 creation.  The return value of this method still needs
     *                 to use the hierarchy
     * @param solution the choco solution instance
     *
     * @return sorted, distinct indices of the tokens in the parameter
     *         <code>tokens</code> that were updated by this solution.
     */
    protected static int[] updateTokens(Stratum strat, List<Token> tokens, Solution solution) {

        // stream through solution and determine the range of each role
        IntStream.Builder b = IntStream.builder();

        // set of boolean variables we're using for the stratum
        Set<BoolVar> variables = strat.getFeatureVars();

        // Only features whose variable is 1 in this solution contribute. A solution that selects
        // no lexified feature returns an empty array, and getTokens ignores it.
        for (BoolVar v : variables) {

            final String feature = v.getName();
            boolean value = 1 == solution.getIntVal(v);

            if (value) {

                Map<String, String> lexifications
                    = new HashMap<>(strat.getLexification(solution, feature));

                if (!lexifications.isEmpty()) {

                    for (String role : lexifications.keySet()) {

                        IntVar roleVar = strat.roleVars.get(role);
                        // The role variable's solved value is a token position and must be a valid
                        // index into tokens.
                        final int idx = solution.getIntVal(roleVar);

                        b.add(idx);

                        Token tok = tokens.get(idx);
                        tok.addRole(role);
                        tok.addFeatures(strat.parentFeatures(feature));
                    }
                }
            }
        }

        // For example, roles at positions 4, 2 and 4 give {2, 4}.
        return b.build().sorted().distinct().toArray();
    }

    /**
     * Concatenates the subsets of every row; subsets of different rows are never combined with
     * each other.
     */
    protected static <T> List<List<T>> getSubsets(List<List<T>> options) {

        List<List<T>> results = new ArrayList<>();

        for (List<T> l : options) {
            results.addAll(getSubsetsOf(l));
        }

        return results;
    }

    protected static <T> List<List<T>> getSubsetsOf(List<T> l) {
        return Generator.subset(l).simple().stream().collect(Collectors.toList());
    }

}
