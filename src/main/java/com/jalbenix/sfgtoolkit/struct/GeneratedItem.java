/*
 * Equality covers namespace, slots, item and index, and the hash over them is cached; the two
 * setters reset the cache so the next hashCode call recomputes it. The rule on the item's type is
 * checked only when the object is built.
 */
package com.jalbenix.sfgtoolkit.struct;

import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that contains the information for a generated item. This item can be
 * a text string, or a generated frame. Its namespace, slots and index are
 * given when it is created.
 */
public class GeneratedItem<T>
{
    private static final Logger Log
            = LoggerFactory.getLogger(GeneratedItem.class);

    String ns;
    Set<String> slots;
    T item;
    int idx;

    public GeneratedItem(String ns, Set<String> slots,
                         T item, int idx) {
        this.ns = ns;
        this.slots = slots;
        this.idx = idx;

        // A null item fails both instanceof tests and is rejected as well.
        if (!(item instanceof String) &&
                        !(item instanceof GeneratedFrame)) {
            throw new IllegalArgumentException(
                    "generated parameter must be a String or a GeneratedFrame");
        }

        this.item = item;

        // The guard avoids building the toString text when debug logging is off.
        if (Log.isDebugEnabled())
        {
            Log.debug("Created generated item:\n{}", this.toString());
        }
    }

    private transient int hash = 0;
    @Override
    public int hashCode() {
        // Zero marks an unset cache, which is why setSlots and setItem put it back to 0; a hash
        // that really is 0 is recomputed on each call.
        if (0 == hash) {
            hash = Objects.hash(ns, slots, item, idx);
        }

        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof GeneratedItem) {
            GeneratedItem g = (GeneratedItem)obj;
            return Objects.equals(ns, g.ns)
                    && Objects.equals(slots, g.slots)
                    && Objects.equals(item, g.item)
                    && idx == g.idx;
        }

        return false;
    }

    @Override
    public String toString() {
        return "Generated\n\tnamespace=" + ns
                + "\n\tgenerated=" + item
                + "\n\tslots=" + slots
                + "\n\tidx=" + idx + "\n";
    }

    /**
     * False for a GeneratedFrame item.
     */
    public boolean isText() {
        return item instanceof String;
    }

    public String getNamespace() {
        return ns;
    }

    public Set<String> getSlots() {
        return slots;
    }

    /**
     * The set is not copied, so changing it later leaves the cached hash out of date.
     */
    public void setSlots(Set<String> ss) {
        slots = ss;
        hash = 0;
    }

    public T getItem() {
        return item;
    }

    public void setItem(T t) {
        item = t;
        hash = 0;
    }

    public int getIdx() {
        return idx;
    }
}
