/*
 * Checks the SFG parser end to end on the dogs example grammar. One parser is built once and
 * shared, sentences are split into tokens and parsed, and results are compared as context tokens,
 * feature sets or flattened reading strings. Further tests cover the JSON converter's role twins,
 * include and exclude feature sets, and per-network optimisation settings held in ParseInternals.
 * The last test checks that MDC values follow parse work onto pool threads.
 */
package com.jalbenix.sfgtoolkit;

import static com.jalbenix.sfgtoolkit.SFGParser.ParseInternals.NetworkConfig.OPTIMIZE_FEATURE_COUNT;
import static com.jalbenix.sfgtoolkit.SFGParser.ParseInternals.NetworkConfig.OPTIMIZE_ROLE_COUNT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.jayway.jsonpath.JsonPath;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

class ParseTest {

    /**
     * Static and set once in load, so every test parses with the same grammar; tests change
     * behaviour only through the ParseInternals and feature sets they pass.
     */
    static SFGParser parser;

    @BeforeAll
    static void load() {
        parser = new SFGParser(SFGEngine.newGrammar(Path.of("examples/dogs.json")));
    }

    static List<Token> tokens(String sentence) {
        List<Token> toks = new ArrayList<>();
        for (String w : sentence.split(" ")) {
            // The position is the list size before the add, so "dogs bark" gives dogs at 0 and
            // bark at 1.
            toks.add(new Token(w, toks.size(), 0));
        }
        return toks;
    }

    /** Each parse as its top-level words, a context token shown by the features of its grammatical token. */
    static List<String> parse(SFGParser.ParseInternals pi, String sentence, Set<String> include, Set<String> exclude) throws Exception {
        // A generated token is shown by its first child's token with every tag and each comma-led
        // upper-case run removed, so
        // "<ctx_ns::context>statement,context,SPEECH_FUNCTION</ctx_ns::context>" would read
        // "statement,context"; plain tokens stay as they are. Readings are sorted so the expected
        // lists do not depend on parse order.
        return parser.parse(pi, tokens(sentence), include, exclude).stream()
            .map(r -> r.stream().map(t -> t.isGenerated() ? t.getChildren().get(0).getToken().replaceAll("<[^>]*>|,[A-Z_]+", "") : t.getToken())
                .collect(Collectors.joining(" ")))
            .sorted().collect(Collectors.toList());
    }

    @Test
    void parsesTheExample() throws Exception {
        List<List<Frame>> frames = new ArrayList<>();
        // This overload also fills frames, one list per result, which the frame feature check
        // below reads.
        List<List<Token>> results = parser.parse(new SFGParser.ParseInternals(), tokens("dogs bark"), frames, Set.of(), Set.of());
        assertEquals(1, results.size());
        Token ctx = results.get(0).get(0);
        // The single result is one context token covering both words, with the grammatical token
        // as its first child.
        assertEquals(1, results.get(0).size());
        assertEquals("<ctx_ns::context>statement,context,SPEECH_FUNCTION</ctx_ns::context>", ctx.getToken());
        assertEquals(Set.of("clause", "declarative", "canine", "barking", "unlocated", "noisy_dog"), ctx.getChildren().get(0).getNetworkFeatures());
        assertEquals(Set.of("dog", "bark"), frames.get(0).get(0).getFeatures());
        // A sentence the grammar has no words for yields an empty list rather than an error.
        assertEquals(List.of(), parse(new SFGParser.ParseInternals(), "birds sing", Set.of(), Set.of()));
    }

    @Test
    void converterAddsOneTwinPerPlainEntry() {
        String raw = "{'grammar_id':'g','grammar_name':'g','system_networks':{'s':{'namespace':'s_ns',"
            + "'network_root':{'name':'r','rules':{'preselection':[{'role':'A','feature':'t::x','sub-feature':'y'}]},"
            + "'systems':[{'name':'S','features':[{'name':'f','rules':{'lexification':[['B','b'],['B/NAMESPACE/f','b'],['C/NAMESPACE/k','c']]}}]}]},"
            + "'gates':[{'name':'g1','gate_type':'AND','entry_conditions':['f'],'rules':{'prerejection':[{'role':'D','feature':'t::x'}]}}]}}}";
        // The raw text uses single quotes for readability and is turned into valid JSON before
        // conversion.
        String json = SFGEngine.getConvertedJSONString(raw.replace('\'', '"'));
        // Each plain role gets a twin suffixed with /NAMESPACE/ and the name of the entry holding
        // it, so A in root r gains A/NAMESPACE/r.
        assertEquals(List.of("A", "A/NAMESPACE/r"), JsonPath.read(json, "$..network_root.rules.preselection[*].role"));
        assertEquals(List.of(Map.of("role", "A/NAMESPACE/r", "feature", "t::x", "sub-feature", "y")), JsonPath.read(json, "$..network_root.rules.preselection[1]"));
        // B already has its twin listed and C/NAMESPACE/k is not plain, so the lexification list
        // keeps its three entries unchanged.
        assertEquals(List.of("B", "B/NAMESPACE/f", "C/NAMESPACE/k"), JsonPath.read(json, "$..features[0].rules.lexification[*][0]"));
        // Gates count as named entries too: D under gate g1 gains D/NAMESPACE/g1.
        assertEquals(List.of("D", "D/NAMESPACE/g1"), JsonPath.read(json, "$..gates[0].rules.prerejection[*].role"));
    }

    @Test
    void includeAndExcludeFeaturesNarrowParses() throws Exception {
        SFGParser.ParseInternals pi = new SFGParser.ParseInternals();
        // Without filters, "outside" allows both the located and the unlocated reading.
        assertEquals(List.of("declarative,feline,sleeping,located,clause outside", "declarative,feline,sleeping,unlocated,clause outside"),
            parse(pi, "cats sleep outside", Set.of(), Set.of()));
        // Including a feature keeps only the readings that select it; excluding it keeps the rest.
        assertEquals(List.of("declarative,feline,sleeping,located,clause outside"), parse(pi, "cats sleep outside", Set.of("grm_ns::located"), Set.of()));
        assertEquals(List.of("declarative,feline,sleeping,unlocated,clause outside"), parse(pi, "cats sleep outside", Set.of(), Set.of("grm_ns::located")));
        // A required feature that no reading selects, or an excluded feature that every reading
        // selects, leaves no parse.
        assertEquals(List.of(), parse(pi, "dogs bark", Set.of("ctx_ns::command"), Set.of()));
        assertEquals(List.of(), parse(pi, "dogs bark", Set.of(), Set.of("ctx_ns::statement")));
    }

    @Test
    void optimisationSettingsApplyPerNetwork() throws Exception {
        String declarative = "declarative,canine,barking,unlocated,clause,noisy_dog";
        // fewest features, no role count: the grammatical network keeps only the imperative reading of "bark"
        SFGParser.ParseInternals pi = new SFGParser.ParseInternals()
            .setConfig("grm_ns", OPTIMIZE_FEATURE_COUNT, -1).setConfig("grm_ns", OPTIMIZE_ROLE_COUNT, 0);
        // With the grammatical network minimising feature count, the shorter imperative reading
        // wins and "dogs" is left outside it as a plain word.
        assertEquals(List.of("dogs imperative,barking,unlocated,clause"), parse(pi, "dogs bark", Set.of(), Set.of()));
        pi = new SFGParser.ParseInternals().setConfig("ctx_ns", OPTIMIZE_FEATURE_COUNT, -1).setConfig("ctx_ns", OPTIMIZE_ROLE_COUNT, 0);
        // The same settings on the contextual namespace leave the grammatical network alone, so
        // the declarative reading survives.
        assertEquals(List.of(declarative), parse(pi, "dogs bark", Set.of(), Set.of()));

        // the grammatical network keeps one solution unless both of its optimisations are off
        Stratum gs = parser.getStrata().get(1);
        // Turning only feature count off leaves role count active, and that alone still keeps one
        // solution.
        pi = new SFGParser.ParseInternals().setConfig("grm_ns", OPTIMIZE_FEATURE_COUNT, 0);
        // gs is parsed directly, on a copy, to count the grammatical network's own solutions.
        assertEquals(1, gs.copy().parseSolutions(pi, tokens("dogs bark"), Set.of(), Set.of()).size());
        pi.setConfig("grm_ns", OPTIMIZE_ROLE_COUNT, 0);
        // With both settings off for grm_ns, both readings of "dogs bark" come back.
        assertEquals(2, gs.copy().parseSolutions(pi, tokens("dogs bark"), Set.of(), Set.of()).size());
        // Settings under the empty namespace reach grm_ns as well, as the count of two shows.
        pi = new SFGParser.ParseInternals().setConfig("", OPTIMIZE_FEATURE_COUNT, 0).setConfig("", OPTIMIZE_ROLE_COUNT, 0);
        assertEquals(2, gs.copy().parseSolutions(pi, tokens("dogs bark"), Set.of(), Set.of()).size());
        // Even with two grammatical solutions, the full parse still ends with only the declarative
        // reading.
        assertEquals(List.of(declarative), parse(pi, "dogs bark", Set.of(), Set.of()));
    }

    @Test
    void logKeyReachesThePoolThreads() throws Exception {
        // the log options' files are chosen by MDC "key", which the network parses on the pool must carry
        Logger log = (Logger) LoggerFactory.getLogger("com.jalbenix.sfgtoolkit.Stratum.tokens");
        // Subclassed so each event is frozen as it is appended, while it still belongs to the
        // thread that logged it.
        ListAppender<ILoggingEvent> events = new ListAppender<>() {
            @Override
            protected void append(ILoggingEvent e) {
                e.prepareForDeferredProcessing(); // takes the thread name and MDC of the logging thread
                super.append(e);
            }
        };
        events.start();
        log.addAppender(events);
        // Not additive, so events go only to this appender; DEBUG, so the token logging is emitted
        // at all.
        log.setAdditive(false);
        log.setLevel(Level.DEBUG);
        // This is set on the test thread only; the assertions show whether parsing copies it to
        // the workers.
        MDC.put("key", "constraints");
        try {
            parse(new SFGParser.ParseInternals(), "dogs bark", Set.of(), Set.of());
        } finally {
            MDC.remove("key");
            // A null level makes the logger inherit again, restoring the logback setup for later
            // tests.
            log.setLevel(null);
            log.setAdditive(true);
            log.detachAppender(events);
        }
        // At least one event must come from another thread, or the MDC check below would say
        // nothing about pool threads.
        assertTrue(events.list.stream().anyMatch(e -> !e.getThreadName().equals(Thread.currentThread().getName())));
        // Every event, from whichever thread, must carry the key set on the test thread.
        assertTrue(events.list.stream().allMatch(e -> "constraints".equals(e.getMDCPropertyMap().get("key"))));
    }
}
