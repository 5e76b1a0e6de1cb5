/*
 * Holds the mutable settings and working state for one generation or features-only traversal: the
 * generator, the frame being filled, the current graph node and stratum, feature selections and
 * rejections, per-node traversal counts, depth, a top-N limit and several flags. Most getters
 * return the live field, so a caller that changes a returned set changes this object, and setters
 * replace references without copying. The three constructors differ in which sets they allocate,
 * copy or take by reference.
 */
package com.jalbenix.sfgtoolkit.struct;

import com.jalbenix.sfgtoolkit.Frame;
import com.jalbenix.sfgtoolkit.GraphNode;
import com.jalbenix.sfgtoolkit.NodeExpansion;
import com.jalbenix.sfgtoolkit.SFGGenerator;
import com.jalbenix.sfgtoolkit.Stratum;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GenerateParameters {

    /**
     * Features
     */
    Set<Set<String>> features = new HashSet<>();

    /**
     * Additional features to traverse into
     */
    Set<String> additionalFeatures = new HashSet<>();

    Set<String> rejectedFeatures = new HashSet<>();

    Set<String> availableSemselections = new HashSet<>();

    /**
     * Has no initializer: the first and third constructors set it to an empty set, but the second
     * leaves it null until setSemFeaturesFromPreselection is called.
     */
    Set<String> semFeaturesFromPreselection;

    boolean featuresOnly = false;

    Frame           frame                   ;
    SFGGenerator    generator               ;
    GraphNode<NodeExpansion> node                    ;
    Stratum         stratum                 ;

    /**
     * Integer counts keyed by graph node; the third constructor and the setter store the caller's
     * map by reference, so both sides see updates.
     */
    Map<GraphNode<NodeExpansion>, Integer> traversalCount = new HashMap<>();

    /**
     * topNProbable starts at 0 and is taken from an argument by the second and third constructors;
     * traversalDepth is taken from an argument only by the third.
     */
    int topNProbable    = 0;
    int traversalDepth  = 0;

    boolean noDanglingSelectionsDuringTraversal = false;

    /**
     * Namespaces whose roles may be traversed in any order; it grows through the
     * setIgnoreRoleOrdering methods and is copied on read.
     */
    Set<String> ignoreRoleOrdering = new HashSet<>();

    boolean ignoreNonTextFeatures = true;

    /**
     * Has no initializer, so it is false until setOnlyTraverseMostProbable is called.
     */
    boolean onlyTraverseMostProbable;

    /**
     * Sets the generator, frame, node and an empty preselection set; the feature sets keep their
     * fresh empty defaults, stratum stays null and featuresOnly stays false.
     */
    public GenerateParameters(SFGGenerator generator, Frame frame,
            GraphNode<NodeExpansion> node) {
        semFeaturesFromPreselection = new HashSet<>();
        this.frame = frame;
        this.node = node;
        this.generator = generator;
    }
    /**
     * Initializes generation values with the given selections.
     *
     * @param generator - generator used for the generation
     * @param frame - frame being generated
     * @param stratum - working stratum
     * @param node - start node
     * @param topNProbs - number of most probable choices to consider
     * @param featuresOnly - whether only features are generated
     */
    public GenerateParameters(SFGGenerator generator, Frame frame,
                              Stratum stratum, GraphNode<NodeExpansion> node, Set<Set<String>> features,
                              Set<String> additionalFeatures, Set<String> rejectedFeatures, Set<String> availableSemselections,
                              int topNProbs, boolean featuresOnly) {
        // Stores the four feature sets by reference, so the caller and this object share them;
        // only traversalCount and ignoreRoleOrdering get fresh containers.
        this.generator = generator;
        this.stratum = stratum;
        this.features = features;
        this.additionalFeatures = additionalFeatures;
        this.rejectedFeatures = rejectedFeatures;
        this.availableSemselections = availableSemselections;
        this.featuresOnly = featuresOnly;

        this.traversalCount = new HashMap<>();
        this.topNProbable = topNProbs;
        this.traversalDepth = 0;
        this.ignoreRoleOrdering = new HashSet<>();
        this.ignoreNonTextFeatures = true;

        this.frame = frame;
        this.node = node;
    }

    /**
     * Initializes basic parameters for a features-only traversal of a stratum
     * @param generator
     * @param stratum
     * @param node
     */
    public GenerateParameters(SFGGenerator generator,
            Stratum stratum,
            GraphNode<NodeExpansion> node,
            Set<String> additionalSelections,
            Set<String> rejectedFeatures,
            Map<GraphNode<NodeExpansion>, Integer> traversalCount,
            int topNNetworks,
            int traversalDepth,
            boolean ignoreNonTextFeatures,
            Set<String> optOutRoleOrdering) {
        // Delegating with a new Frame gives fresh feature sets, and the additional and rejected
        // names are then copied in with addAll, so a null argument there throws
        // NullPointerException. optOutRoleOrdering and traversalCount, by contrast, are stored by
        // reference.
        this(generator, new Frame(), node);
        this.featuresOnly = true;

        // Later setIgnoreRoleOrdering calls add into this same set, so they also change the
        // caller's set.
        this.ignoreRoleOrdering = optOutRoleOrdering;
        this.ignoreNonTextFeatures = ignoreNonTextFeatures;
        this.additionalFeatures.addAll(additionalSelections);
        this.rejectedFeatures.addAll(rejectedFeatures);
        this.stratum = stratum;
        this.topNProbable = topNNetworks;
        this.traversalCount = traversalCount;
        this.traversalDepth = traversalDepth;
    }

    public Stratum getWorkingStratum() {
        return stratum;
    }

    public void setWorkingStratum(Stratum stratum) {
        this.stratum = stratum;
    }

    public SFGGenerator getGenerator() {
        return generator;
    }

    public void setGenerator(SFGGenerator generator) {
        this.generator = generator;
    }

    public Map<GraphNode<NodeExpansion>, Integer> getTraversalCount() {
        return traversalCount;
    }

    public void setTraversalCount(Map<GraphNode<NodeExpansion>, Integer> traversalCount) {
        this.traversalCount = traversalCount;
    }

    public int getTopNProbable() {
        return topNProbable;
    }

    public void setTopNProbable(int topNNetworks) {
        this.topNProbable = topNNetworks;
    }

    public int getTraversalDepth() {
        return traversalDepth;
    }

    public void setTraversalDepth(int traversalDepth) {
        this.traversalDepth = traversalDepth;
    }

    public boolean getOnlyTraverseMostProbable() {
        return onlyTraverseMostProbable;
    }

    public void setOnlyTraverseMostProbable(boolean b) {
        onlyTraverseMostProbable = b;
    }

    public boolean getNoDanglingSelectionsDuringTraversal() {
        return noDanglingSelectionsDuringTraversal;
    }

    public void setNoDanglingSelectionsDuringTraversal(boolean b) {
        noDanglingSelectionsDuringTraversal = b;
    }

    /**
     * Returns the live set, not a copy, as do the other set getters except getIgnoreRoleOrdering.
     */
    public Set<Set<String>> getFeatures() {
        return features;
    }

    public Set<String> getAdditionalFeatures() {
        return additionalFeatures;
    }

    public Set<String> getRejectedFeatures() {
        return rejectedFeatures;
    }

    public Set<String> getAvailableSemselections() {
        return availableSemselections;
    }

    public Set<String> getSemFeaturesFromPreselection() {
        return semFeaturesFromPreselection;
    }

    public void setSemFeaturesFromPreselection(Set<String> sffp) {
        semFeaturesFromPreselection = sffp;
    }

    public boolean isFeaturesOnly() {
        return featuresOnly;
    }

    public GraphNode<NodeExpansion> getNode() {
        return node;
    }

    /**
     * Slot lookups go to the frame, so frame must be non-null; the first constructor stores
     * whatever frame it is given, including null.
     */
    public Set<String> getFrameSlots() {
        return frame.getFrameSlots();
    }

    public Set<String> getLeafSlots() {
        return frame.getLeafSlots();
    }

    public Set<String> getAllSlots() {
        return frame.getSlots();
    }

    public Frame getFrame() {
        return frame;
    }

    public void setFrame(Frame frame) {
        this.frame = frame;
    }

    public void setFeatures(Set<Set<String>> features) {
        this.features = features;
    }

    public void setAdditionalFeatures(Set<String> additionalFeatures) {
        this.additionalFeatures = additionalFeatures;
    }

    public void setRejectedFeatures(Set<String> rejectedFeatures) {
        this.rejectedFeatures = rejectedFeatures;
    }

    public void setAvailableSemselections(Set<String> availableSemselections) {
        this.availableSemselections = availableSemselections;
    }

    public void setFeaturesOnly(boolean featuresOnly) {
        this.featuresOnly = featuresOnly;
    }

    public void setNode(GraphNode<NodeExpansion> node) {
        this.node = node;
    }

    public Set<String> getIgnoreRoleOrdering() {
        // Returns a copy, so namespaces can only be changed through the setIgnoreRoleOrdering
        // methods.
        return new HashSet<>(ignoreRoleOrdering);
    }

    /**
     * Returns whether or not a given network should have its roles traversed in any order.
     *
     * @param ns Namespace to check
     * @return Whether or not the named namespace ignores role ordering
     */
    public boolean isIgnoreRoleOrdering(String ns) {
        return ignoreRoleOrdering.contains(ns);
    }

    public void setIgnoreRoleOrdering(String ns) {
        // Adds to the existing namespaces rather than replacing them; nothing in this class
        // removes a namespace once added.
        ignoreRoleOrdering.add(ns);
    }

    public void setIgnoreRoleOrdering(Set<String> ns) {
        ignoreRoleOrdering.addAll(ns);
    }

    /**
     * Returns whether or not to ignore non-text features when scoring networks
     * in most probable traversals.
     * 
     * @return Whether non-text features are to be ignored
     */
    public boolean isIgnoreNonTextFeatures() {
        return ignoreNonTextFeatures;
    }

    /**
     * Setter for the flag to set to true to ignore non-text features when 
     * scoring networks in most probable traversals, or to false to include them.
     * 
     * @param b Whether or not to ignore non-text features in order to score
     */
    public void setIgnoreNonTextFeatures(boolean b) {
        ignoreNonTextFeatures = b;
    }

    @Override
    public String toString() {
        // The last line reads node, its data and its stratum, so node must be set before this is
        // called; a null semFeaturesFromPreselection prints as null.
        return "GenerateParameters"
            + "\n\tfeatures = " + features
            + "\n\tadditionalFeatures = " + additionalFeatures
            + "\n\trejectedFeatures = " + rejectedFeatures
            + "\n\tavailableSemselections = " + availableSemselections
            + "\n\tsemFeaturesFromPreselection = " + semFeaturesFromPreselection
            + "\n\tingoreRoleOrdering = " + ignoreRoleOrdering
            + "\n\tignoreNonTextFeatures = " + ignoreNonTextFeatures
            + "\n\tfeaturesOnly = " + featuresOnly
            + "\n\ttraversalCount = " + traversalCount
            + "\n\ttopNProbs = " + topNProbable
            + "\n\ttraversalDepth = " + traversalDepth
            + "\n\tframe = " + frame
            + "\n\tnode = " + node.getData().getStratum().getName();
    }
}
