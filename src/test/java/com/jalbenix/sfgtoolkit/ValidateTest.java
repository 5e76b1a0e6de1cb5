package com.jalbenix.sfgtoolkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * --validate as SFGEngine runs it: the SFG text read line by line and joined with "\n", the
 * network checked against getStrataNames, then validateBigNetwork or possibleActivationsFor.
 * Each fault grammar under validate/ has feature "a" (and sometimes "b") in system S holding one
 * kind of fault.
 */
public class ValidateTest {

    private static String read(String path) throws IOException {
        try (BufferedReader buffer = Util.getBufferedFileReader(new File(path))) {
            return buffer.lines().collect(Collectors.joining("\n"));
        }
    }

    /** The messages of one validation flag alone, as sorted toString lines. */
    private static List<String> only(int bit, String grammar) throws IOException {
        BitSet bs = new BitSet();
        bs.set(bit);
        return new SFGValidator().validateBigNetwork("grammatical_stratum",
                read("src/test/resources/validate/" + grammar + ".json"), bs)
                .stream().map(Object::toString).sorted().collect(Collectors.toList());
    }

    @Test
    public void validateAll() throws IOException {
        SFGValidator validator = new SFGValidator();
        String dogs = read("examples/dogs.json");
        assertEquals(Set.of("contextual_stratum", "grammatical_stratum"), validator.getStrataNames(dogs));
        // every insertion of the example is assigned and nothing conflicts
        assertEquals(0, validator.validateBigNetwork("grammatical_stratum", dogs).size());
        assertEquals(0, validator.validateBigNetwork("contextual_stratum", dogs).size());

        // with no flag every check runs: each fault grammar gives its own messages and no other
        Map<String, Integer> counts = Map.of("insertion", 1, "reference", 1, "selection", 2,
                "lexification", 1, "lexsel", 2, "ordering", 1, "expansion", 2);
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            assertEquals(e.getValue(), validator.validateBigNetwork("grammatical_stratum",
                    read("src/test/resources/validate/" + e.getKey() + ".json")).size(), e.getKey());
        }
    }

    @Test
    public void activationsOnly() throws IOException {
        List<SFGValidator.FeatureActivations> fas =
                new SFGValidator().possibleActivationsFor("grammatical_stratum", read("examples/dogs.json"));
        // 2 agents under declarative, plus imperative, times 2 processes times 2 locations
        assertEquals(12, fas.size());
        assertEquals(1.0, fas.stream().mapToDouble(fa -> fa.getProbability().doubleValue()).sum(), 1e-9);
        assertTrue(fas.get(0).toString().startsWith("with probability 14.7% : AGENT,LOCATION,MOOD,PROCESS,"), fas.get(0).toString());
        for (SFGValidator.FeatureActivations fa : fas) {
            Set<String> f = fa.getActivatedFeatures();
            assertEquals(f.contains("canine") && f.contains("barking"), f.contains("noisy_dog"), f.toString());
        }
    }

    @Test
    public void insertions() throws IOException {
        assertEquals(List.of("WARNING: [Ghost](1 traversals using [a]) -- "
                + "insertion role can not be assigned by a lexification, unification, or selection"),
                only(SFGValidator.VALIDATE_INSERTIONS, "insertion"));
    }

    @Test
    public void invalidReferences() throws IOException {
        assertEquals(List.of("ERROR: [Ghost](1 traversals using [a]) -- invalid reference (role(s) not assigned)"),
                only(SFGValidator.VALIDATE_REFERENCES, "reference"));
    }

    @Test
    public void conflictingSelections() throws IOException {
        List<String> ms = only(SFGValidator.VALIDATE_CONFLICTING_SELECTIONS, "selection");
        assertEquals(2, ms.size(), ms.toString());
        // a: x and y of one system of the contextual network; b: two different networks
        assertTrue(ms.get(0).startsWith("ERROR: [Object](1 traversals using [a]) -- conflicting selections:\n"), ms.get(0));
        assertTrue(ms.get(0).contains("Object:ctx_ns::context,x\n") && ms.get(0).contains("Object:ctx_ns::context,y\n"), ms.get(0));
        assertEquals("ERROR: [Object](1 traversals using [b]) -- selection conflict:  selection into conflicting networks", ms.get(1));
    }

    @Test
    public void conflationChain() throws IOException {
        // Obj and Subj are linked by Obj-Mid-Subj; the side set Obj-Dead is on no chain between them
        assertEquals(List.of("ERROR: [Mid, Obj, Subj](1 traversals using [a]) -- selection conflict:  selection into conflicting networks"),
                only(SFGValidator.VALIDATE_CONFLICTING_SELECTIONS, "conflation"));
    }

    @Test
    public void pathsThroughCycle() {
        // a -> b -> c -> e -> d, with c -> b closing a cycle on the way to d
        GraphNode<String> a = new GraphNode<>("a"), b = new GraphNode<>("b"), c = new GraphNode<>("c"),
                e = new GraphNode<>("e"), d = new GraphNode<>("d");
        a.addOut("r", b);
        b.addOut("r", c);
        c.addOut("r", b);
        c.addOut("r", e);
        e.addOut("r", d);
        assertEquals(List.of(List.of(b, c, e, d)), a.collectPathsTo(d));
    }

    @Test
    public void conflictingLexifications() throws IOException {
        assertEquals(List.of("ERROR: [Subject](1 traversals using [a, clause]) -- the role(s) lexifies to 2 values: [cats, dogs]"),
                only(SFGValidator.VALIDATE_CONFLICTING_LEXIFICATIONS, "lexification"));
    }

    @Test
    public void conflictingLexificationSelection() throws IOException {
        // a preselects the lexified Subject; b preselects Obj, which is conflated with Subject
        assertEquals(List.of(
                "ERROR: [Obj](1 traversals using [b, clause]) -- lexification conflicts with selections:\n[Obj:ctx_ns::context,x]",
                "ERROR: [Subject](1 traversals using [a, clause]) -- lexification conflicts with selections:\n[Subject:ctx_ns::context,x]"),
                only(SFGValidator.VALIDATE_CONFLICTING_SELECTION_AND_LEXIFICATION, "lexsel"));
    }

    @Test
    public void invalidOrdering() throws IOException {
        List<String> ms = only(SFGValidator.VALIDATE_ORDERING, "ordering");
        assertEquals(1, ms.size(), ms.toString());
        assertTrue(ms.get(0).startsWith("ERROR: [Subject, Verb](1 traversals using [a, clause]) -- ordering rule Subject < Verb "
                + "conflicts with ordering rule Verb < Subject"), ms.get(0));
    }

    @Test
    public void invalidExpansionReferences() throws IOException {
        // Group spans only an unassigned role; Empty spans nothing
        assertEquals(List.of(
                "ERROR: [Empty](1 traversals using [a]) -- expansion role Empty does not contain any existing role",
                "ERROR: [Group](1 traversals using [a]) -- expansion role Group does not contain any existing role"),
                only(SFGValidator.VALIDATE_EXPANSIONS, "expansion"));
    }
}
