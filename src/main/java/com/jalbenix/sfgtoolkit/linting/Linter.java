/*
 * Builds a grammar from a text file and ranks its features by how often they occur, summed over
 * every stratum of the grammar's generator. The constructor reads the whole file, joins its lines
 * with newlines, passes the text to SFGEngine to make the grammar and wraps it in an SFGGenerator
 * kept in a field, which topFeatures then reads.
 */
package com.jalbenix.sfgtoolkit.linting;

import com.jalbenix.sfgtoolkit.SFGEngine;
import com.jalbenix.sfgtoolkit.SFGGenerator;
import com.jalbenix.sfgtoolkit.SFGGrammar;
import com.jalbenix.sfgtoolkit.Stratum;
import com.jalbenix.sfgtoolkit.TraversalSet;
import com.jalbenix.sfgtoolkit.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class Linter
{
    /**
     * Orders entries from largest value to smallest by negating compareTo, which yields -1, 0 or
     * 1.
     */
    static Comparator<Map.Entry<String, BigInteger>> valueComparator
        = (e1, e2) -> -1 * e1.getValue().compareTo(e2.getValue());

    SFGGenerator generator;

    public Linter(String grammarFile)
            throws IOException
    {
        // Try-with-resources closes the reader even when building the grammar throws.
        try (BufferedReader buffer = Util.getBufferedFileReader(grammarFile))
        {
            SFGGrammar gm = SFGEngine.newGrammar(buffer.lines()
                                                 .collect(Collectors.joining("\n")));

            generator = new SFGGenerator(gm);
        }
    }

    public List<Map.Entry<String, BigInteger>> topFeatures()
    {
        Map<String, BigInteger> sums = new LinkedHashMap<>();

        // Each stratum's counts are added by feature name. The sums are then ranked as a whole.
        // Equal values keep first-seen order because List.sort is stable.
        for (Stratum s : generator.getStrata())
        {
            TraversalSet ts = new TraversalSet(s);
            ts.getTopFeatures().forEach(e -> sums.merge(e.getKey(), e.getValue(), BigInteger::add));
        }

        List<Map.Entry<String, BigInteger>> feats = new LinkedList<>(sums.entrySet());
        feats.sort(valueComparator);
        return feats;
    }
}
