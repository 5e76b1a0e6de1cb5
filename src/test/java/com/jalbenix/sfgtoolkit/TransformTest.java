/*
 * Runs the CFG transformer on the dogs example and then parses with the CFG it wrote. One
 * transform, with vocabulary substitution and production filtering, runs once in transformWithKeys
 * and shares its output directory and root code with the tests; other tests transform again into
 * their own temporary directories. The tests check the written productions and key file,
 * CFG-guided parsing that falls back or fails for a sentence the CFG does not cover, and the
 * redundant-production filter on its own.
 */
package com.jalbenix.sfgtoolkit;

import static org.junit.jupiter.api.Assertions.*;

import com.jalbenix.sfgtoolkit.dynamicparser.Grammar;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * --transform and --parse --use-cfg on examples/dogs.json, joined as SFGEngine joins them. The
 * transformer is given absolute base names, so its files go to temporary directories.
 */
class TransformTest {

    /**
     * Static, so one directory outlives all tests of the class and holds the files written by
     * transformWithKeys.
     */
    @TempDir
    static Path dir;

    static SFGGrammar engine;

    /** The root code of the substituted CFG in dir. */
    static String root;

    @BeforeAll
    static void transformWithKeys() throws Exception {
        // Kept static so each test reuses the loaded grammar instead of reading the file again.
        engine = SFGEngine.newGrammar(Paths.get("examples/dogs.json"));
        // --transform --substitute-vocabulary --filter-redundant-productions
        root = new SFGTransformer(engine).transformToCFG(dir.resolve("dogs").toString(), 1, !true, true);
    }

    private static List<String> lines(Path p) throws Exception {
        return Files.readAllLines(p, StandardCharsets.UTF_8);
    }

    @Test
    void transformWritesTheCFGAndReturnsItsRoot(@TempDir Path plain) throws Exception {
        // With these arguments the returned root is the tagged start symbol itself, and only
        // dogs.txt is written, with no key file.
        String r = new SFGTransformer(engine).transformToCFG(plain.resolve("dogs").toString(), 1, !false, false);
        assertEquals("<ctx_ns::context/>", r);
        try (var files = Files.list(plain)) {
            assertEquals(List.of("dogs.txt"), files.map(f -> f.getFileName().toString()).collect(Collectors.toList()));
        }
        // Lines are trimmed because productions are written with trailing spaces, as the filter
        // test's inputs show.
        List<String> cfg = lines(plain.resolve("dogs.txt")).stream().map(String::trim).collect(Collectors.toList());
        assertTrue(cfg.contains("<ctx_ns::context/>-><grm_ns::clause>declarative</grm_ns::clause>"), cfg::toString);
        // " ^ " joins words that must be adjacent, so declarative needs dogs directly before bark.
        assertTrue(cfg.contains("<grm_ns::clause>declarative</grm_ns::clause>->dogs ^ bark"), cfg::toString);
        assertTrue(cfg.contains("<grm_ns::clause>imperative</grm_ns::clause>->bark"), cfg::toString);
        // The whole CFG has fourteen lines, so any added or lost production changes this count.
        assertEquals(14, cfg.size());
    }

    private static List<Token> tokens(String sentence) {
        List<Token> toks = new ArrayList<>();
        for (String w : sentence.split(" ")) toks.add(new Token(w, toks.size(), 0));
        return toks;
    }

    private static String first(List<List<Token>> results) {
        // The text of the top token of the first result, used as the sentence's reading.
        return results.get(0).get(0).token;
    }

    @Test
    void cfgParseOfTwoSentences() throws Exception {
        // --use-cfg dogs.txt --start-network <root> --use-substitutions, one ParseInternals for
        // every sentence as in SFGEngine
        Grammar.CFGOptions options = new Grammar.CFGOptions();
        options.setCFG(dir.resolve("dogs.txt"));
        // With substitutions on, the start network must be the code that the transform returned.
        options.setStartNetwork(root);
        options = options.useSubstitutions();
        SFGParser parser = new SFGParser(engine, options);
        // One ParseInternals is reused for both sentences, so each parse must replace the
        // instructions it holds.
        SFGParser.ParseInternals pi = new SFGParser.ParseInternals();

        List<List<Token>> covered = parser.parse(pi, tokens("dogs bark"), new HashSet<>(), new HashSet<>());
        // The CFG yields the networks to run, inner before outer, each with its word span.
        assertEquals("[[Run network: <grm_ns::clause>declarative</grm_ns::clause> over span [0, 2), Run network: <ctx_ns::context/> over span [0, 2)]]",
                pi.getConfig(SFGParser.ParseInternals.ParseConfig.PARSE_INSTRUCTIONS).toString());
        assertEquals("<ctx_ns::context>statement,context,SPEECH_FUNCTION</ctx_ns::context>", first(covered));

        // Not covered by the CFG: parsed over all networks, not with the first sentence's commands.
        List<List<Token>> uncovered = parser.parse(pi, tokens("bark dogs"), new HashSet<>(), new HashSet<>());
        // For the uncovered sentence the stored instructions are cleared rather than kept from the
        // first sentence.
        assertEquals("[]", pi.getConfig(SFGParser.ParseInternals.ParseConfig.PARSE_INSTRUCTIONS).toString());
        assertFalse(uncovered.isEmpty());
        // The fallback parse over all networks finds the command reading.
        assertEquals("<ctx_ns::context>command,context,SPEECH_FUNCTION</ctx_ns::context>", first(uncovered));

        // --fail-on-cfg-failure
        Grammar.CFGOptions failing = new Grammar.CFGOptions();
        failing.setCFG(dir.resolve("dogs.txt"));
        failing.setStartNetwork(root);
        // failOnCFGFailure makes an uncovered sentence give no result instead of falling back.
        failing = failing.useSubstitutions().failOnCFGFailure();
        SFGParser strict = new SFGParser(engine, failing);
        assertTrue(strict.parse(pi, tokens("bark dogs"), new HashSet<>(), new HashSet<>()).isEmpty());
        // A covered sentence still parses in strict mode.
        assertFalse(strict.parse(pi, tokens("dogs bark"), new HashSet<>(), new HashSet<>()).isEmpty());
    }

    @Test
    void keyFile() throws Exception {
        // One symbol†@†code line per symbol: tagged symbols get codes, words stand for themselves.
        List<String> keys = lines(dir.resolve("dogs-keys.txt"));
        // The key file maps the tagged start symbol to the root code, tying the returned root to
        // this file.
        assertTrue(keys.contains("<ctx_ns::context/>" + Grammar.ATSymbol + root), keys::toString);
        assertTrue(keys.contains("dogs" + Grammar.ATSymbol + "dogs"), keys::toString);
        // In the CFG itself, tagged symbols appear only as numeric codes in angle brackets.
        assertTrue(lines(dir.resolve("dogs.txt")).stream().anyMatch(l -> l.matches("<\\d+>->dogs \\^ bark")));

        // With keys, the start network must be a code.
        Grammar.CFGOptions options = new Grammar.CFGOptions();
        options.setCFG(dir.resolve("dogs.txt"));
        options.setStartNetwork("<ctx_ns::context/>");
        Grammar.CFGOptions withKeys = options.useSubstitutions();
        // Passing the tagged symbol instead of its code is rejected when the parser is built.
        assertThrows(IllegalArgumentException.class, () -> new SFGParser(engine, withKeys));
    }

    @Test
    void redundantProductionFilter(@TempDir Path tmp) throws Exception {
        Path in = tmp.resolve("in.txt"), out = tmp.resolve("out.txt");
        // Only the first production rewrites the a::x network into itself; the second leads into
        // b::y.
        Files.write(in, List.of("<a::x/>-><a::x>f</a::x> ", "<a::x/>-><b::y>g</b::y> ", "<a::x>f</a::x>->w ^ v "));
        Grammar.filterRedundantProductions(in.toString(), out.toString());
        // The self-rewriting production is dropped and the others are kept in order, trailing
        // spaces included.
        assertEquals(List.of("<a::x/>-><b::y>g</b::y> ", "<a::x>f</a::x>->w ^ v "), lines(out));
        // A blank line or a line without an arrow is no production and is written as it is.
        Files.write(in, List.of("<a::x/>-><a::x>f</a::x> ", "", "no arrow", "<a::x>f</a::x>->w ^ v "));
        Grammar.filterRedundantProductions(in.toString(), out.toString());
        // Lines that are not productions are copied through unchanged.
        assertEquals(List.of("", "no arrow", "<a::x>f</a::x>->w ^ v "), lines(out));
    }

    @Test
    void solutionOfEmptyWordsIsLeftOutOfTheCFG(@TempDir Path tmp) throws Exception {
        // an elliptical mood whose Subject and Predicator are both empty words gives "" | ""
        String json = Files.readString(Path.of("examples/dogs.json")).replaceFirst("\\{\\s*\"name\": \"imperative\"",
                "{\"name\":\"elliptical\",\"probability\":0.1,\"rules\":{\"lexification\":[[\"Subject\",\"\"],[\"Predicator\",\"\"]]}}, $0");
        // The grammar comes from the edited text, where the new feature sits just before
        // imperative and both of its roles lexify to empty strings.
        new SFGTransformer(SFGEngine.newGrammar(json)).transformToCFG(tmp.resolve("elliptical").toString(), 1, true, false);
        List<String> cfg = lines(tmp.resolve("elliptical.txt")).stream().map(String::trim).collect(Collectors.toList());
        assertTrue(cfg.contains("<grm_ns::clause>declarative</grm_ns::clause>->dogs ^ bark"), cfg::toString);
        // No production may end in a dangling arrow, "|" or "^", which is what empty words would
        // leave.
        assertTrue(cfg.stream().noneMatch(l -> l.endsWith("->") || l.endsWith("|") || l.endsWith("^")), cfg::toString);
    }
}
