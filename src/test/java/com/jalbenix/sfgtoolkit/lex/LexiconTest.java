package com.jalbenix.sfgtoolkit.lex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalbenix.sfgtoolkit.ReservedStratum;
import com.jalbenix.sfgtoolkit.SFGEngine;
import com.jalbenix.sfgtoolkit.SFGGenerator;
import com.jalbenix.sfgtoolkit.SFGGrammar;
import com.jalbenix.sfgtoolkit.SFGParser;
import com.jalbenix.sfgtoolkit.Token;
import com.jalbenix.sfgtoolkit.Util;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The lexicon behind reserved strata. Lexicon is loaded once per JVM from the first
 * lex-config.properties found; in tests that is src/test/resources/lex-config.properties, which
 * names the test lexification files under src/test/resources/lex. The grammar is
 * examples/lex/animals.json, whose "lexicon" stratum takes its words from there.
 */
class LexiconTest {

    static SFGGrammar grammar;

    @BeforeAll
    static void load() {
        grammar = SFGEngine.newGrammar(Path.of("examples/lex/animals.json"));
    }

    static List<List<Token>> parse(String sentence) throws Exception {
        List<Token> toks = new ArrayList<>();
        String[] words = sentence.split(" ");
        for (int i = 0; i < words.length; i++) {
            toks.add(new Token(words[i], i, 0));
        }
        return new SFGParser(grammar).parse(new SFGParser.ParseInternals(), toks, new HashSet<>(), new HashSet<>());
    }

    static Set<String> lexes(List<Lexification> lexifications) {
        return lexifications.stream().map(l -> l.lex).collect(Collectors.toSet());
    }

    @Test
    void parsesWordsFromTheLexicon() throws Exception {
        String json = Util.toJsonString(parse("guard dogs bark").get(0));
        assertTrue(json.contains("<lexicon_ns::lexicon>lexicon,noun,plural,watchdog</lexicon_ns::lexicon>"), json);
        assertTrue(Util.toJsonString(parse("dogs sleep").get(0))
                .contains("<lexicon_ns::lexicon>dog,lexicon,noun,plural</lexicon_ns::lexicon>"));
        // the grammar preselects plural, and "dog" is singular
        assertEquals(List.of(), parse("dog bark"));
    }

    @Test
    void generatesWordsFromTheLexicon() {
        SFGGenerator generator = new SFGGenerator(grammar);
        assertEquals(List.of("dogs bark"), generator.generate(
                Util.f("{\"features\":[\"bark\"],\"slots\":{\"AGENT\":{\"features\":[\"dog\"]}}}"), Set.of(), 0, false));
        assertEquals(List.of("guard dogs sleep"), generator.generate(
                Util.f("{\"features\":[\"sleep\"],\"slots\":{\"AGENT\":{\"features\":[\"watchdog\"]}}}"), Set.of(), 0, false));
    }

    @Test
    void keepsEachBranchOfTwoMultiWordLexesAtOneWord() {
        // "big cat" and "big cat food" both start at "big": each fork also leaves a branch that
        // matches nothing, which must not shift the other branches' tokens
        Map<String, Object> lexicon = grammar.getOtherStrata().get("lexicon");
        List<Token> toks = List.of(new Token("big", 0, 0), new Token("cat", 1, 0), new Token("food", 2, 0));
        Set<String> merged = new ReservedStratum("lexicon", lexicon, Set.of(), Set.of())
                .parse(new SFGParser.ParseInternals(), toks, Set.of(), Set.of()).values().stream()
                .map(r -> r.get(0).getChildren().get(0).getToken()).collect(Collectors.toSet());
        assertEquals(Set.of("big cat", "big cat food"), merged);
    }

    @Test
    void looksUpByNetworkAndSemification() {
        // the semification ignores case, the features must all be in the lex's set, and the
        // network must match
        assertEquals(Set.of("dogs"), lexes(Lexicon.getLexificationsForNetwork("lexicon", "DOG", "plural")));
        assertEquals(Set.of("dogs", "dog"), lexes(Lexicon.getLexificationsForNetwork("lexicon", "dog")));
        assertEquals(Set.of(), lexes(Lexicon.getLexificationsForNetwork("determiner", "dog")));
        assertEquals(Set.of("the"), lexes(Lexicon.getLexificationsForLex("determiner", "the")));
        assertEquals(Set.of(), lexes(Lexicon.getLexificationsForLex("lexicon", "the")));
    }

    @Test
    void looksUpByFeaturesOnly() {
        // a feature set holding every given feature matches, whatever else it holds
        assertEquals(Set.of("dogs", "guard dogs"), lexes(Lexicon.getLexificationsForNetworkFeaturesOnly("lexicon", "plural")));
        assertEquals(Set.of("dogs", "guard dogs"), lexes(Lexicon.getLexificationsForNetworkFeaturesOnly("lexicon", "plural", "noun")));
        assertEquals(Set.of("dogs", "dog", "guard dogs"), lexes(Lexicon.getLexificationsForNetworkFeaturesOnly("lexicon", "noun")));
        assertEquals(Set.of(), lexes(Lexicon.getLexificationsForNetworkFeaturesOnly("lexicon", "noun", "article")));
    }

    @Test
    void findsMultiWordLexesPartByPart() {
        List<LexPart> first = Lexicon.getFirstLexPart("guard");
        assertEquals(List.of("guard:0/2 (guard dogs)"), first.stream().map(LexPart::toString).collect(Collectors.toList()));
        assertEquals(List.of(), Lexicon.getFirstLexPart("dogs"));
        assertEquals(List.of("guard dogs"), Lexicon.getNextLexPart("dogs", 1, "guard dogs", 2));
        assertEquals(List.of(), Lexicon.getNextLexPart("dog", 1, "guard dogs", 2));
        List<Lexification> whole = Lexicon.getLexificationsForLex("lexicon", "guard dogs");
        assertEquals(1, whole.size());
        assertEquals("watchdog", whole.get(0).semification);
        assertEquals(Set.of("noun", "plural"), new HashSet<>(whole.get(0).features));
    }

    @Test
    void loadsWhatSyntaxErrorsLeaveAndTheFilesAfter() {
        // broken.lex and empty-set.lex hold syntax errors, and absent.lex does not exist; the
        // entries the parser recovers load, and test.lex after them loads too
        assertEquals(Set.of("cats"), lexes(Lexicon.getLexificationsForLex("broken", "cats")));
        assertEquals(Set.of("birds"), lexes(Lexicon.getLexificationsForLex("broken", "birds")));
        assertEquals(Set.of("bugs"), lexes(Lexicon.getLexificationsForLex("broken", "bugs")));
        assertEquals(Set.of(), lexes(Lexicon.getLexificationsForLex("broken", "oops")));
        assertEquals(Set.of("dogs"), lexes(Lexicon.getLexificationsForLex("lexicon", "dogs")));
    }
}
