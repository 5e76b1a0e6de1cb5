/*
 * Tests Linter.topFeatures, which gives feature names with BigInteger counts. The ranking helper
 * checks that the counts never rise from one entry to the next, then turns them into a name-to-int
 * map for exact comparison. The test runs it on the dogs example and on a small two-stratum
 * grammar written to a temporary directory, where one feature name appears in both strata.
 */
package com.jalbenix.sfgtoolkit.linting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LinterTest {

    /** The counts by name (a name given twice throws), after checking they come largest first. */
    static Map<String, Integer> ranking(String grammarFile) throws Exception {
        List<Map.Entry<String, BigInteger>> top = new Linter(grammarFile).topFeatures();
        // The loop starts at 1 so each entry is compared with the one before it; an empty or
        // one-entry list passes unchecked.
        for (int i = 1; i < top.size(); i++) {
            assertTrue(top.get(i - 1).getValue().compareTo(top.get(i).getValue()) >= 0, top.toString());
        }
        // Collectors.toMap throws IllegalStateException on a repeated key, so a name listed twice
        // fails the test instead of being merged; intValue is enough for these small counts.
        return top.stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().intValue()));
    }

    @Test
    void topFeaturesRanksCountsSummedOverStrata(@TempDir Path dir) throws Exception {
        // clause: MOOD (declarative 2 + imperative 1) x PROCESS 2 x LOCATION 2; context: 1 + 1
        assertEquals(Map.ofEntries(Map.entry("clause", 12), Map.entry("context", 2), Map.entry("declarative", 2),
                Map.entry("statement", 1), Map.entry("command", 1), Map.entry("canine", 1), Map.entry("feline", 1),
                Map.entry("imperative", 1), Map.entry("barking", 1), Map.entry("sleeping", 1),
                Map.entry("located", 1), Map.entry("unlocated", 1)), ranking("examples/dogs.json"));

        // "shared" is a leaf in both strata, so its counts add up to 2
        Path twice = dir.resolve("twice.json");
        // Context's one system has two leaves, so context counts 2; clause's one system has three,
        // so clause counts 3; "shared" gets 1 from each stratum, 1 + 1 = 2.
        Files.writeString(twice, "{\"grammar_id\":\"t\",\"grammar_name\":\"t\",\"system_networks\":{"
                + "\"contextual_stratum\":{\"namespace\":\"ctx_ns\",\"gates\":[],\"network_root\":{\"name\":\"context\",\"rules\":{},"
                + "\"systems\":[{\"name\":\"S\",\"features\":[{\"name\":\"shared\",\"rules\":{}},{\"name\":\"a\",\"rules\":{}}]}]}},"
                + "\"grammatical_stratum\":{\"namespace\":\"grm_ns\",\"gates\":[],\"network_root\":{\"name\":\"clause\",\"rules\":{},"
                + "\"systems\":[{\"name\":\"T\",\"features\":[{\"name\":\"shared\",\"rules\":{}},{\"name\":\"b\",\"rules\":{}},{\"name\":\"c\",\"rules\":{}}]}]}}}}");
        assertEquals(Map.of("clause", 3, "context", 2, "shared", 2, "a", 1, "b", 1, "c", 1), ranking(twice.toString()));
    }
}
