/*
 * Records one generated frame: its namespace, selected features and sems, and the solution list,
 * plus a public probability that starts at one. Equality and hashing use the four values but not
 * probability, so two frames that differ only in probability are equal.
 */
package com.jalbenix.sfgtoolkit.struct;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class GeneratedFrame {

    String ns;

    Set<String> selectedFeatures = new HashSet<>();
    Set<String> selectedSems = new HashSet<>();

    List<Object> generatedSolution;

    public BigDecimal probability = BigDecimal.ONE;

    /**
     * Stores every argument by reference without copying.
     */
    public GeneratedFrame(String ns,
                          Set<String> selectedFeatures, Set<String> selectedSems, List<Object> generatedSolution) {
        this.ns = ns;
        this.selectedFeatures = selectedFeatures;
        this.selectedSems = selectedSems;
        this.generatedSolution = generatedSolution;
    }

    public String getNamespace() {
        return ns;
    }

    public Set<String> getSelectedFeatures() {
        return selectedFeatures;
    }

    public Set<String> getSelectedSems() {
        return selectedSems;
    }

    public List<Object> getGeneratedSolution() {
        return generatedSolution;
    }

    /**
     * Caches the hash after first use; since the getters return the live sets and list, these must
     * not be changed once the frame is hashed, or the cached value stops matching. A computed hash
     * of exactly 0 is simply recomputed on each call.
     */
    private transient int hash = 0;
    @Override
    public int hashCode() {
        if (0 == hash) {
            hash = Objects.hash(ns, selectedFeatures, selectedSems,
                    generatedSolution);
        }

        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof GeneratedFrame) {
            GeneratedFrame g = (GeneratedFrame)obj;
            return Objects.equals(ns, g.ns)
                    && Objects.equals(selectedFeatures, g.selectedFeatures)
                    && Objects.equals(selectedSems, g.selectedSems)
                    && Objects.equals(generatedSolution, g.generatedSolution);
        }

        return false;
    }

    @Override
    public String toString() {
        return "{\nGeneratedFrame\n\tns=" + ns
                + "\n\tfeatures=" + selectedFeatures
                + "\n\tsemsels =" + selectedSems
                + "\n\tsolution=" + generatedSolution
                + "\n}";
    }
}
