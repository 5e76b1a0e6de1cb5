/*
 * Tests generation against the dogs example grammar, which is loaded once and shared by most tests
 * through the static grammar and generator. Two helpers cover the two entry points: withFrame
 * drives generateResult from a frame string, and withoutFrame drives generateResults from include
 * and exclude feature sets and keeps only the texts. The tests check generated texts and their
 * order, the realised features, probabilities, topN truncation, contextual narrowing, slot
 * placement, and that a parsed sentence's frame generates the same sentence again. A few tests
 * build their own grammar from a JSON string or a test resource, and the last one works directly
 * on a copied stratum.
 */
package com.jalbenix.sfgtoolkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalbenix.sfgtoolkit.struct.GenerateParameters;
import com.jalbenix.sfgtoolkit.struct.GeneratedResult;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.chocosolver.solver.Solution;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Generation from frames and from features, on examples/dogs.json, through SFGGenerator as
 * SFGEngine calls it.
 */
class GenerateTest {

    static SFGGrammar grammar;
    static SFGGenerator generator;

    /**
     * Runs once before all tests, so every test that uses the shared generator sees the same
     * loaded grammar.
     */
    @BeforeAll
    static void load() {
        grammar = SFGEngine.newGrammar(Path.of("examples/dogs.json"));
        generator = new SFGGenerator(grammar);
    }

    static List<GeneratedResult> withFrame(String frame, Set<String> contextual, int topN, boolean mostProbable) {
        // A topN of 0 keeps every result: topNKeepsTheMostProbable gets three texts with 0 and one
        // with 1.
        return generator.generateResult(Util.f(frame), contextual, topN, mostProbable);
    }

    static List<String> texts(List<GeneratedResult> results) {
        return results.stream().map(GeneratedResult::getText).collect(Collectors.toList());
    }

    static List<String> withoutFrame(Set<String> include, Set<String> exclude, int depth, boolean noDangling, int topN) {
        // The trailing arguments are always false, an empty set and false here, so only include,
        // exclude, depth, noDangling and topN vary between tests.
        return texts(generator.generateResults(include, exclude, depth, noDangling, topN, false, Set.of(), false));
    }

    @Test
    void generatesEachFrameOfAFile() throws Exception {
        String file = new String(Files.readAllBytes(Path.of("examples/dogs-frames.txt")), StandardCharsets.UTF_8);
        List<List<String>> out = new ArrayList<>();
        // Each piece between "//" separators is generated on its own; the expected value has two
        // entries, so the file must split into exactly two frames.
        for (String frame : file.split("//")) {
            out.add(generator.generate(Util.f(frame), Set.of(), 0, false));
        }
        assertEquals(List.of(List.of("dogs bark outside"), List.of("sleep home")), out);
    }

    @Test
    void generatesFromFeatures() {
        assertEquals(List.of("dogs bark", "dogs sleep", "cats bark", "cats sleep"),
                withoutFrame(Set.of("grm_ns::declarative"), Set.of("grm_ns::located"), 10, false, 0));
    }

    @Test
    void parsedFrameGeneratesTheSentenceAgain() throws Exception {
        List<List<Frame>> frames = new ArrayList<>();
        // Results go into the frames list, one inner list per parse; the first frame of the first
        // parse is the one printed and generated again.
        new SFGParser(grammar).parse(new SFGParser.ParseInternals(),
                new ArrayList<>(List.of(new Token("cats", 0, 0), new Token("sleep", 1, 0))), frames, Util.s(), Util.s());
        String printed = Util.frameToString(frames.get(0).get(0));
        assertEquals(List.of("cats sleep"), generator.generate(Util.f(printed), Set.of(), 0, false));
    }

    @Test
    void frameFeaturesAndSlotsChooseTheRealisedFeatures() {
        GeneratedResult r = withFrame("{\"features\":[\"dog\",\"bark\"]}", Set.of(), 0, false).get(0);
        assertEquals("dogs bark", r.getText());
        // Keeps the part before the first '/' in each realised feature, so each feature string
        // must contain a '/' or substring throws.
        Set<String> features = r.getFeatures().stream().map(f -> f.substring(0, f.indexOf('/'))).collect(Collectors.toSet());
        assertTrue(features.containsAll(Set.of("grm_ns::canine", "grm_ns::barking", "grm_ns::unlocated", "grm_ns::noisy_dog")), features.toString());
        // Rounds to three places and compares with compareTo, because BigDecimal equals would also
        // compare scale.
        assertEquals(0, new BigDecimal("0.147").compareTo(r.getProbability().setScale(3, RoundingMode.HALF_UP)));

        // a slot brings in the feature unified with it; without a process feature nothing is chosen
        assertEquals(List.of("cats sleep indoors"), texts(withFrame("{\"features\":[\"cat\",\"sleep\"],\"slots\":{\"PLACE\":\"indoors\"}}", Set.of(), 0, false)));
        assertEquals(List.of("bark"), texts(withFrame("{\"features\":[\"command\",\"bark\"]}", Set.of(), 0, false)));
        // A cat feature with no process feature yields an empty list rather than an error.
        assertEquals(List.of(), texts(withFrame("{\"features\":[\"cat\"]}", Set.of(), 0, false)));
    }

    @Test
    void stringSlotTextIsPlacedAtItsRole() {
        GeneratedResult r = withFrame("{\"features\":[\"dog\",\"bark\"],\"slots\":{\"PLACE\":\"by the door\"}}", Set.of(), 0, false).get(0);
        assertEquals("dogs bark by the door", r.getText());
        assertEquals("by the door", r.getFrame().getSlotValue("PLACE"));
        // The multi-word slot text takes the single index 2, after "dogs" at 0 and "bark" at 1.
        assertEquals(Set.of(2), r.getFrame().getSlotIdx("PLACE"));
        assertEquals(List.of("sleep home"), texts(withFrame("{\"features\":[\"command\",\"sleep\"],\"slots\":{\"PLACE\":\"home\"}}", Set.of(), 0, false)));
    }

    @Test
    void topNKeepsTheMostProbable() {
        String frame = "{\"features\":[\"dog\",\"cat\",\"command\",\"bark\"]}";
        List<GeneratedResult> all = withFrame(frame, Set.of(), 0, false);
        // With topN 0, all three results come back in falling probability, which the next
        // assertion checks strictly.
        assertEquals(List.of("dogs bark", "bark", "cats bark"), texts(all));
        assertTrue(all.get(0).getProbability().compareTo(all.get(1).getProbability()) > 0
                && all.get(1).getProbability().compareTo(all.get(2).getProbability()) > 0);
        assertEquals(List.of("dogs bark"), texts(withFrame(frame, Set.of(), 1, false)));

        Set<String> exclude = Set.of("grm_ns::located", "grm_ns::sleeping");
        assertEquals(List.of("dogs bark", "cats bark", "bark"), withoutFrame(Set.of(), exclude, 10, false, 0));
        // A topN of 2 cuts the unlimited order "dogs bark", "cats bark", "bark" down to its first
        // two entries.
        assertEquals(List.of("dogs bark", "cats bark"), withoutFrame(Set.of(), exclude, 10, false, 2));
        // 0.7 * 0.4 * 0.5 * 0.7 (cats, unlocated) beats 0.7 * 0.6 * 0.5 * 0.3 (dogs, located)
        assertEquals(Set.of("dogs bark", "dogs sleep", "cats bark", "cats sleep"),
                Set.copyOf(withoutFrame(Set.of("grm_ns::declarative"), Set.of(), 10, false, 4)));
    }

    @Test
    void contextualOptionsNarrowTheResults() {
        String frame = "{\"features\":[\"dog\",\"cat\",\"command\",\"bark\"]}";
        // Giving the contextual command feature leaves only the subjectless "bark" from the same
        // frame that otherwise yields three texts.
        assertEquals(List.of("bark"), texts(withFrame(frame, Set.of("ctx_ns::command"), 0, false)));
        // With mostProbable set and no contextual features, "bark" is dropped and the two
        // sentences with a subject remain.
        assertEquals(List.of("dogs bark", "cats bark"), texts(withFrame(frame, Set.of(), 0, true)));

        // depth 0 keeps the contextual solution without text, unless dangling selections are dropped
        assertEquals(List.of(""), withoutFrame(Set.of("ctx_ns::command"), Set.of(), 0, false, 0));
        assertEquals(List.of(), withoutFrame(Set.of("ctx_ns::command"), Set.of(), 0, true, 0));
    }

    @Test
    void frameGenerationStartsAtTheGrammaticalRootWhenTheContextDoesNotPreselect() throws Exception {
        // without contextual preselections the grammatical stratum is the root, as --without-frame finds
        String json = Files.readString(Path.of("examples/dogs.json")).replace("\"preselection\"", "\"unused\"");
        // Renaming the key means the grammar is read without contextual preselections.
        SFGGenerator plain = new SFGGenerator(SFGEngine.newGrammar(json));
        assertEquals(List.of("dogs bark"), plain.generate(Util.f("{\"features\":[\"dog\",\"bark\"]}"), Set.of(), 0, false));
    }

    @Test
    void preselectingARoleTwiceKeepsTheRoleWithNoFrameSlot() {
        // Subject (slot AGENT) is preselected by the root and again by canine_subject; Object has no slot
        SFGGenerator nested = new SFGGenerator(SFGEngine.newGrammar(Path.of("src/test/resources/generate/nested.json")));
        String frame = "{\"features\":[\"bark\"],\"slots\":{\"AGENT\":{\"features\":[],\"slots\":{}}}}";
        // The Object role, having no frame slot, is still realised in each result, and both cats
        // and dogs appear in the Subject position.
        assertEquals(List.of("cats bark cats", "dogs bark cats"), nested.generate(Util.f(frame), Set.of(), 0, false));
    }

    @Test
    void eachConflationPathRealisesTheInsertedRole() {
        // Head reaches the lexified Word through Left (fa) or through Right (fb)
        String sfg = "{'grammar_id':'c','grammar_name':'c','system_networks':{"
            + "'contextual_stratum':{'namespace':'ctx_ns','network_root':{'name':'context','rules':{'insertion':['Clause'],"
            + "'preselection':[{'role':'Clause','feature':'grm_ns::clause'}]}},'gates':[]},"
            + "'grammatical_stratum':{'namespace':'grm_ns','network_root':{'name':'clause','rules':{'insertion':['Head'],'lexification':[['Word','hello']]},"
            + "'systems':[{'name':'WAY','features':[{'name':'fa','rules':{'conflation':[['Head','Left'],['Left','Word']]}},"
            + "{'name':'fb','rules':{'conflation':[['Head','Right'],['Right','Word']]}}]}]},'gates':[]}}}";
        // The grammar is written with single quotes for readability, and the replace turns them
        // into the double quotes JSON needs.
        List<GeneratedResult> results = new SFGGenerator(SFGEngine.newGrammar(sfg.replace('\'', '"')))
                .generateResults(Set.of(), Set.of(), 10, false, 0, false, Set.of(), false);
        // Two identical texts come back, one per conflation path, so results with the same text
        // are not merged here.
        assertEquals(List.of("hello", "hello"), texts(results));
    }

    @Test
    void solutionsOfTheLatestModelAreReadAndDeduplicated() throws Exception {
        // The parse and generation below run on what copy returns, not on the stratum held by the
        // shared generator.
        Stratum gs = generator.getStrata().get(1).copy();
        GraphNode<NodeExpansion> node = new GraphNode<>(new NodeExpansion(gs));
        GenerateParameters gp = new GenerateParameters(generator, gs, node, Set.of("grm_ns::canine"), Set.of("grm_ns::located"),
                new HashMap<>(Map.of(node, 0)), 0, 0, false, new HashSet<>());
        // a parse first builds a model whose variables are numbered otherwise
        gs.parse(new SFGParser.ParseInternals(), ParseTest.tokens("cats sleep"), Set.of(), Set.of());
        // The test reads two.get(0) and two.get(1), so at least two solutions must be produced.
        List<Solution> two = gs.generateSolutions(gp);
        Set<String> sleeping = Set.of("clause", "MOOD", "declarative", "AGENT", "canine", "PROCESS", "sleeping", "LOCATION", "unlocated");
        assertTrue(two.stream().anyMatch(s -> gs.listSelectedFeatures(s).equals(sleeping)));

        // each solution next to a feature-equal one: every later equal one goes
        List<Solution> solutions = new ArrayList<>(List.of(two.get(0), two.get(0), two.get(1), two.get(1)));
        gs.ignoreRoleOrdering(solutions);
        // Worked case: [a, a, b, b] must shrink back to [a, b] in order, so this also requires two
        // to hold exactly two solutions with different selected features.
        assertEquals(two, solutions);
    }
}
