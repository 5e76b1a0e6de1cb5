/*
 * Tests the Earley parser and its parts on small CFGs. A grammar is built from rule text, each
 * input is split on spaces, tag-marked and POS-tagged, then parsed, and the resulting trees are
 * turned into network-run command lists for comparison. Cases cover the RHS dot and adjacency
 * marks, skipping unknown words, partial parses and result limits, ranking of merged derivations,
 * and reuse of one filtered grammar across sentences. The last two cases check the merge of
 * streamed states and the equality of tree tasks.
 */
package com.jalbenix.sfgtoolkit.dynamicparser;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import com.jalbenix.sfgtoolkit.Util;

import org.junit.jupiter.api.Test;

/**
 * The batch Earley parser as SFGParser.parseCFG drives it, on CFGs written as --transform writes
 * them ("^" between adjacent symbols, "|" between others).
 */
class EarleyParserTest {

    private static Grammar grammar(String rules, boolean tree, boolean filter) throws Exception {
        // tree and filter are passed straight through; the filtering test runs with both tree
        // settings.
        Grammar g = new Grammar(tree, filter);
        g.constructGrammar(new StringReader(rules), "S", null);
        return g;
    }

    /**
     * The command lists of the trees, best first, or null when the parse fails.
     */
    private static List<String> parse(Grammar g, String input, boolean partial, int limit, boolean skip, int width) throws Exception {
        return parse(g, input, partial, limit, skip, width, false);
    }

    /**
     * Returns null when parseSentence fails, and otherwise one command-list string per tree in the
     * order treesFromChart gives them.
     */
    private static List<String> parse(Grammar g, String input, boolean partial, int limit, boolean skip, int width, boolean fewResults) throws Exception {
        // partial lets a parse cover only part of the input, and limit caps the trees kept, with 0
        // keeping all.
        EarleyParser p = new EarleyParser(g, partial, limit);
        // The default utility from a fresh CFGOptions is set so that trees can be ranked.
        p.setUtility(new Grammar.CFGOptions().getUtilityFunction());
        // skip lets unknown words be passed over and width bounds how many, with -1 meaning no
        // bound, as the skipping test shows.
        if (!p.parseSentence(g.tagPOS(null, g.markXMLTags(Arrays.asList(input.split(" ")))), skip, width))
            return null;
        List<String> out = new ArrayList<>();
        for (Tree t : TreeUtils.treesFromChart(p, fewResults))
            out.add(Tree.extractCommands(t, p.getGrammar().getNonterminals(), p.getGrammar().subst()).toString());
        return out;
    }

    @Test
    void rhsDotAndAdjacency() {
        RHS rule = new RHS("a", "^", "b", "c");
        // "^" is not a term; it marks the two terms around it as adjacent.
        assertArrayEquals(new String[] { "a", "b", "c" }, rule.getTerms());
        // Adjacency is indexed by the left term, so isAdj(0) concerns a and b and isAdj(1)
        // concerns b and c.
        assertTrue(rule.isAdj(0));
        assertFalse(rule.isAdj(1));

        RHS dotted = rule.addDot();
        assertEquals(0, dotted.getDotIndex());
        assertEquals("a", dotted.getAfterDot());
        RHS moved = dotted.moveDot();
        // moveDot returns a new RHS and leaves dotted unchanged, so one dotted rule can be
        // advanced along several paths.
        assertEquals(0, dotted.getDotIndex());
        assertEquals(1, moved.getDotIndex());
        assertEquals("a", moved.getPriorToDot());
        assertTrue(moved.isAdj(moved.getDotIndex() - 1));
        RHS last = moved.moveDot().moveDot();
        assertTrue(last.isDotLast());
        // With the dot past the last term there is nothing after it, shown as an empty string.
        assertEquals("", last.getAfterDot());
        assertFalse(last.isAdj(last.getDotIndex() - 1));

        assertEquals(dotted, new RHS("a", "^", "b", "c").addDot());
        assertEquals(dotted.hashCode(), new RHS("a", "^", "b", "c").addDot().hashCode());
        // Adjacency takes part in equality, so the same terms without "^" form a different rule.
        assertNotEquals(dotted, new RHS("a", "b", "c").addDot());
    }

    @Test
    void skippingOnlyBetweenSymbolsThatNeedNotBeAdjacent() throws Exception {
        Grammar g = grammar("S->a | b \nS->c ^ d \n", false, false);
        assertEquals(List.of("[Run network: S over span [0, 2)]"), parse(g, "a b", false, 0, false, -1));
        // Although a and b need not be adjacent, the unknown x fails the parse unless skipping is
        // on.
        assertNull(parse(g, "a x b", false, 0, false, -1));
        // A width of 0 allows no skip even when skipping is on.
        assertNull(parse(g, "a x b", false, 0, true, 0));
        // Width 1 lets x be skipped between a and b, and the span still covers all three words.
        assertEquals(List.of("[Run network: S over span [0, 3)]"), parse(g, "a x b", false, 0, true, 1));
        // Two unknown words exceed width 1; with -1 both can be skipped.
        assertNull(parse(g, "a x y b", false, 0, true, 1));
        assertEquals(List.of("[Run network: S over span [0, 4)]"), parse(g, "a x y b", false, 0, true, -1));
        assertNotNull(parse(g, "c d", false, 0, true, -1));
        // No word may be skipped between c and d, because "^" requires them to be adjacent.
        assertNull(parse(g, "c x d", false, 0, true, -1));
    }

    @Test
    void partialSolutionsAndLimit() throws Exception {
        Grammar g = grammar("S->a | b \nS->c ^ d \n", false, false);
        // Without partial parsing a leading unknown word fails the sentence; with it, the parse
        // covers [1, 3).
        assertNull(parse(g, "x a b", false, 0, false, -1));
        assertEquals(List.of("[Run network: S over span [1, 3)]"), parse(g, "x a b", true, 0, false, -1));
        // A limit of 0 keeps every tree.
        assertEquals(2, parse(g, "c d a b", true, 0, false, -1).size());
        // The input has two trees, one for c d and one for a b, and a limit of 1 keeps only the
        // best.
        assertEquals(1, parse(g, "c d a b", true, 1, false, -1).size());
    }

    @Test
    void mergedDerivationRanksByItsBestValues() throws Exception {
        // [0, 2) has a derivation through X and Y, with more constituents, than its first one,
        // which ranks it above the Z parse of [2, 4).
        Grammar g = grammar("S->a b \nS->X \nX->Y \nY->a b \nS->Z \nZ->c d \n", false, false);
        List<String> trees = parse(g, "a b c d", true, 0, false, -1);
        // The first tree lists the inner networks before S.
        assertEquals("[Run network: Y over span [0, 2), Run network: X over span [0, 2), Run network: S over span [0, 2)]", trees.get(0));
    }

    @Test
    void filteringServesEverySentence() throws Exception {
        // One grammar parses every sentence of a run, as in SFGEngine.
        for (boolean tree : new boolean[] { false, true }) {
            // The same grammar instance parses all three sentences, so filtering for one sentence
            // must not remove rules another needs.
            Grammar g = grammar("S->A \nA->a | b \nS->c ^ d \n", tree, true);
            assertNotNull(parse(g, "a b", false, 0, false, -1));
            assertNotNull(parse(g, "c d", false, 0, false, -1));
            // No rule joins a and d, so this still fails under filtering.
            assertNull(parse(g, "a d", false, 0, false, -1));
            assertEquals(List.of("[Run network: A over span [0, 2), Run network: S over span [0, 2)]"), parse(g, "a b", false, 0, false, -1));
        }
    }

    @Test
    void fewResultsWithOneTreeGivesTheBestTreeWithItsSpans() throws Exception {
        // CFGOptions.optimizeRankingForFewResults() with --cfg-limit-results 1
        Grammar g = grammar("S->a | b \nS->c ^ d \n", false, false);
        assertEquals(List.of("[Run network: S over span [0, 2)]"), parse(g, "a b", false, 1, false, -1, true));
        // With few-results ranking and one result, the partial parse still reports its exact span.
        assertEquals(List.of("[Run network: S over span [1, 3)]"), parse(g, "x a b", true, 1, false, -1, true));
    }

    @Test
    void tokensWithOneLiteralButOtherTagsAllSurviveFiltering() throws Exception {
        Grammar g = grammar("S->A B \nA-><NN> \nB-><VB> \nS->dog <NN> \n", true, true);
        // The two tagged tokens match A and B through their tags.
        assertNotNull(parse(g, "<NN>dog</NN> <VB>dog</VB>", false, 0, false, -1));
        // The plain word matches the literal dog and the tagged one matches <NN>, so the literal
        // rule survives filtering.
        assertNotNull(parse(g, "dog <NN>dog</NN>", false, 0, false, -1));
    }

    @Test
    void streamedMergeTakesTheCompletionsOfTheBetterState() throws Exception {
        StreamedParser sp = new StreamedParser(grammar("S->a \n", false, false), 3, -1, 1);
        State here = new State("S", new RHS("a", Grammar.ATSymbol), 0, 1, 0, sp);
        State better = new State("S", new RHS("a", Grammar.ATSymbol), 0, 1, 0, sp);
        // Explaining one more token is the only difference between the two states.
        better.tokensExplained = 1;
        Set<State> key = Util.s(new State("a", new RHS("a", Grammar.ATSymbol), 0, 1, 0, sp));
        here.completions.put(key, new double[] { 0, 0, 0, 0, 0, 0 });
        better.completions.put(key, new double[] { 1, 0, 0, 0, 0, 0 });
        here.add(better, null);
        // After the merge, here holds better's values for the shared key.
        assertEquals(1, here.completions.get(key)[0]);
    }

    @Test
    void treeTasksForOneFamilyUnderOtherRootsDiffer() {
        // This is a static field, so the constant utility stays set for any later test in the same
        // run.
        SubtreeTask.utilityFunc = v -> 0.0;
        Family f = new Family(Util.s(new SPPFNode("S", 0, 1, null)));
        SubtreeTask a = new SubtreeTask(f, new double[1], new Tree("S", null), new double[1], null, null);
        SubtreeTask b = new SubtreeTask(f, new double[1], new Tree("S", null), new double[1], null, null);
        a.root = new Tree("A", null);
        b.root = new Tree("B", null);
        // Tasks that share their family, values and trees still differ once their roots differ.
        assertNotEquals(a, b);
    }
}
