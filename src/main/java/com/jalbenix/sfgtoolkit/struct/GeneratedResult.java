/*
 * Turns a tree of generated frames and items into one ranked result. The constructor walks the
 * tree once through buildFrame, which fills a Frame with slot values and nested frames, appends
 * item text in order, collects namespace-qualified features and multiplies the probability of each
 * frame it visits. buildFrame writes into the probability and features fields as it goes, so a
 * second call would add onto the first. Results sort with the highest probability first, and
 * contentEquals compares the text, the normalized features and the frames.
 */
package com.jalbenix.sfgtoolkit.struct;

import com.jalbenix.sfgtoolkit.Frame;
import com.jalbenix.sfgtoolkit.Util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DecimalFormat;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeneratedResult implements Comparable<GeneratedResult>
{
    private static final Logger Log = LoggerFactory.getLogger(GeneratedResult.class);

    String text;
    Frame frame = new Frame();
    /**
     * Keeps features in the order they were first added; toString sorts its own copy for display.
     */
    Set<String> features = new LinkedHashSet<String>();
    /**
     * Starts at one so that it holds the product of all frame probabilities, e.g. nested frames of
     * 0.5 and 0.2 give 0.1.
     */
    BigDecimal probability = BigDecimal.ONE;

    public GeneratedResult(GeneratedFrame gf)
    {
        StringBuilder textBuilder = new StringBuilder();
        buildFrame(gf,frame,textBuilder,Util.s(),Util.s(),Util.s(),0);
        // Each child is followed by a space and empty text adds nothing, so runs of spaces are
        // collapsed and the ends trimmed, e.g. "the  cat " becomes "the cat".
        text = textBuilder.toString().replaceAll(" +"," ").trim();
    }

    public String getText() { return text; }

    public BigDecimal getProbability() { return probability; }

    public Frame getFrame() { return frame; }

    public Set<String> getFeatures() { return features; }

    /**
     * The features parameter shadows the field: it carries the parent frame's selected features
     * down to items, while this.features gathers the qualified results. i is the item's 1-based
     * position in its parent's solution.
     */
    void buildFrame(Object obj,Frame f,StringBuilder textBuilder,Set<String> features,Set<String> semifications,Set<String> parentSlots,int i)
    {
        if (obj instanceof GeneratedFrame)
        {
            GeneratedFrame gf = (GeneratedFrame)obj;
            probability = probability.multiply(gf.probability);
            int j = 0;
            // A frame with no solution is a leaf: its own selected features and sems go straight
            // onto f, qualified with the slots it was reached through.
            if (gf.getGeneratedSolution().isEmpty())
            {
                features = buildFeatures(gf.getSelectedFeatures(),gf.getNamespace(),f,parentSlots);
                this.features.addAll(features);
                f.addFeatures(Util.toArray(gf.getSelectedSems(),String.class));
            }
            else
            {
                for (Object o : gf.getGeneratedSolution())
                {
                    j += 1;
                    // Each child gets only this frame's selected features and sems, so those of
                    // frames further up are not passed down.
                    buildFrame(o,f,textBuilder,gf.getSelectedFeatures(),gf.getSelectedSems(),parentSlots,j);
                    textBuilder.append(" ");
                }
            }
        }
        else
        {
            // Semifications from the enclosing frame are added to f for every item, text or not.
            f.addFeatures(Util.toArray(semifications,String.class));
            GeneratedItem<?> gi = (GeneratedItem)obj;
            String ns = gi.getNamespace();
            int idx = gi.getIdx();
            Set<String> slots = gi.getSlots();
            if (slots.isEmpty())
            {
                // Items without a slot are stored under a positional placeholder slot
                String slot = "__EMPTY__" + i;
                features = buildFeatures(features,ns,f,parentSlots);
                this.features.addAll(features);
                if (gi.isText())
                {
                    if (!"".equals(gi.getItem()))
                        textBuilder.append((String)gi.getItem());
                }
                else
                {
                    f.addSlotIdx(slot,idx);
                    // The third slotless child lands under "__EMPTY__3", so siblings at different
                    // positions do not collide, and reusing an existing frame there lets a later
                    // item merge into it instead of replacing it.
                    if (f.hasSlotValue(slot))
                    {
                        Frame newFrame = (Frame)f.getSlotValue(slot);
                        buildFrame(gi.getItem(),newFrame,textBuilder,features,semifications,slots,i);
                    }
                    else
                    {
                        Frame newFrame = new Frame();
                        f.addSlotValue(slot,newFrame);
                        buildFrame(gi.getItem(),newFrame,textBuilder,features,semifications,slots,i);
                    }
                }
                // Returning here keeps slotless items out of the per-slot loop below.
                return;
            }
            features = buildFeatures(features,ns,f,parentSlots);
            this.features.addAll(features);
            // An item with several slots writes the same value or frame into each of them.
            for (String slot : slots)
            {
                f.addSlotIdx(slot,idx);
                if (f.hasSlotValue(slot))
                {
                    Object slotValue = f.getSlotValue(slot);
                    // A slot already holding a Frame is extended by recursing into it, and a text
                    // item cannot merge into a frame, so that pairing throws. A slot already
                    // holding text is left unchanged.
                    if (slotValue instanceof Frame)
                    {
                        if (gi.isText())
                        {
                            Log.error("Mismatched generated slot values:\n\tslot value = {}\n\titem value = {}\n",slotValue,gi.getItem());
                            throw new IllegalStateException("Mismatched generated slot values");
                        }
                        buildFrame(gi.getItem(),(Frame)slotValue,textBuilder,features,semifications,slots,i);
                    }
                }
                else
                {
                    if (gi.isText())
                    {
                        // The first text stored for a slot is also appended to the output.
                        f.addSlotValue(slot,gi.getItem());
                        if (!"".equals(gi.getItem()))
                            textBuilder.append((String)gi.getItem());
                    }
                    else
                    {
                        Frame newFrame = new Frame();
                        f.addSlotValue(slot,newFrame);
                        buildFrame(gi.getItem(),newFrame,textBuilder,features,semifications,slots,i);
                    }
                }
            }
        }
    }

    // Qualifies each feature as "ns::feature/frameId/(slot,...)"
    Set<String> buildFeatures(Set<String> features,String ns,Frame f,Set<String> slots)
    {
        // E.g. feature "tense" in namespace "verb" on a frame with id 3, reached through slots a
        // and b, becomes "verb::tense/3/(a,b)"; an already qualified "x::tense" keeps its prefix.
        // Entries that are equal after qualifying merge in the returned set.
        return features.stream()
           .map(feature -> ((feature.contains("::"))?feature:ns+"::"+feature)+"/"+f.getId()+"/("+slots.stream().collect(Collectors.joining(","))+")")
           .collect(Collectors.toSet());
    }

    public boolean contentEquals(GeneratedResult r)
    {
        // The first regex drops the frame id segment, turning "verb::tense/3/(a,b)" into
        // "verb::tense/(a,b)", so results whose frames got different ids can still match. The
        // second cuts everything from the slash when a hyphen follows it. Sorting makes order
        // irrelevant, but duplicates still count.
        List<String> tmpf = features
           .stream()
           .map(f -> f.replaceAll("/.*?/","/"))
           .map(f -> f.replaceAll("/.*-.*$",""))
           .sorted()
           .collect(Collectors.toList());
        List<String> tmprf = r.features
           .stream()
           .map(f -> f.replaceAll("/.*?/","/"))
           .map(f -> f.replaceAll("/.*-.*$",""))
           .sorted()
           .collect(Collectors.toList());
        return Objects.equals(text,r.text) &&
            Objects.equals(tmpf,tmprf) &&
            frame.contentEquals(r.frame);
    }

    @Override
    public String toString()
    {
        DecimalFormat df = new DecimalFormat("0.00######E0");
        // Above 0.0001 (0.01%) the percentage prints plainly, e.g. 0.25 gives "25"; smaller values
        // use scientific form, e.g. 0.00001 gives "1.00E-3".
        if (probability.doubleValue() > 0.0001)
        {
            df = new DecimalFormat("#0.########");
        }
        // Converts to a percentage and keeps 8 significant digits before formatting.
        String f = df.format(probability.scaleByPowerOfTen(2).round(new MathContext(8)));
        // A zero exponent suffix is dropped.
        if (f.endsWith("E0"))
            f = f.substring(0,f.length()-2);
        // Orders features by frame id, then qualified name, then slot list. It compares the
        // segments as strings, so id "10" sorts before "2", and it relies on each feature having
        // the two slashes that buildFeatures adds.
        Comparator<String> c = (x, y) -> {
            if (x.equals(y))
                return 0;
            String[] xa = x.split("/");
            String[] ya = y.split("/");
            int ans = xa[1].compareTo(ya[1]);
            if (0 == ans)
            {
                ans = xa[0].compareTo(ya[0]);
                if (0 == ans)
                    ans = xa[2].compareTo(ya[2]);
            }
            return ans;
        };
        return "("+f+"%) "+text+"\n"+Util.frameToString(frame)+"\n\t"+features.stream().sorted(c).collect(Collectors.joining("\n\t"))+"\n";
    }

    @Override public int compareTo(GeneratedResult o)
    {
        // The operands are swapped so that higher probability sorts first, e.g. 0.3 before 0.2;
        // ties fall back to ascending text.
        int val = o.probability.compareTo(probability);
        return 0 == val ? text.compareTo(o.text) : val;
    }
}
