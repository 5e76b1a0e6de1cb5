/*
 * Editable pair of include and exclude feature-name sets whose methods return this object for
 * chaining. The add methods move names across, so a name added to one side is dropped from the
 * other; the remove and clear methods touch only their own side.
 */
package com.jalbenix.sfgtoolkit.streaming;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class MutableFeatureset
    implements Featureset, Serializable
{
    private static final long serialVersionUID = 1L;
    final Set<String> toInclude;
    final Set<String> toExclude;

    /**
     * Copies the given sets and treats null as empty; any overlap between the two arguments is
     * kept, since only later adds keep the sides apart.
     */
    public MutableFeatureset(Set<String> toInclude, Set<String> toExclude)
    {
        this.toInclude = null == toInclude
            ? new HashSet<>() : new HashSet<>(toInclude);

        this.toExclude = null == toExclude
            ? new HashSet<>() : new HashSet<>(toExclude);
    }

    @Override
    public Set<String> getToInclude()
    {
        // Returns a copy, so edits to the result leave this object unchanged.
        return new HashSet<>(toInclude);
    }

    @Override
    public Set<String> getToExclude()
    {
        return new HashSet<>(toExclude);
    }

    public MutableFeatureset addToInclude (String toInclude)
    {
        this.toInclude.add(toInclude);
        // After addToExclude("a") then addToInclude("a"), only the include set holds "a".
        toExclude.remove(toInclude);

        return this;
    }

    public MutableFeatureset addToInclude (Collection<String> toInclude)
    {
        this.toInclude.addAll(toInclude);
        toExclude.removeAll(toInclude);

        return this;
    }

    public MutableFeatureset addToExclude (String toExclude)
    {
        this.toExclude.add(toExclude);
        toInclude.remove(toExclude);

        return this;
    }

    public MutableFeatureset addToExclude (Collection<String> toExclude)
    {
        this.toExclude.addAll(toExclude);
        toInclude.removeAll(toExclude);

        return this;
    }

    public MutableFeatureset removeFromInclude(String toInclude)
    {
        this.toInclude.remove(toInclude);

        return this;
    }

    public MutableFeatureset removeFromInclude(Collection<String> toInclude)
    {
        this.toInclude.removeAll(toInclude);

        return this;
    }

    public MutableFeatureset removeFromExclude(String toExclude)
    {
        this.toExclude.remove(toExclude);

        return this;
    }

    public MutableFeatureset removeFromExclude(Collection<String> toExclude)
    {
        this.toExclude.removeAll(toExclude);

        return this;
    }

    public MutableFeatureset clearIncluded()
    {
        this.toInclude.clear();
        return this;
    }

    public MutableFeatureset clearExcluded()
    {
        this.toExclude.clear();
        return this;
    }

    public MutableFeatureset clearAll()
    {
        toInclude.clear();
        toExclude.clear();

        return this;
    }

    @Override
    public String toString()
    {
        return "toInclude: " + toInclude + "\ntoExclude: " + toExclude;
    }

    @Override
    public int hashCode()
    {
        // Hashes both sets in order, so swapping the include and exclude contents gives a
        // different value.
        return Arrays.hashCode(new Object[]{toInclude, toExclude});
    }
}
