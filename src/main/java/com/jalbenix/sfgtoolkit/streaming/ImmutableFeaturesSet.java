/*
 * Fixed, serializable pair of include and exclude feature-name sets whose contents cannot change
 * after construction.
 */
package com.jalbenix.sfgtoolkit.streaming;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ImmutableFeaturesSet
    implements Featureset, Serializable
{
    private static final long serialVersionUID = 1L;

    final Set<String> toInclude;
    final Set<String> toExclude;

    public ImmutableFeaturesSet()
    {
        this(null, null);
    }

    /**
     * Copies each argument into a new set before wrapping it read-only, so later changes to the
     * caller's sets do not show here, and null gives an empty set. No overlap check is made, so a
     * name may sit in both sets.
     */
    public ImmutableFeaturesSet(Set<String> toInclude, Set<String> toExclude)
    {
        this.toInclude = null == toInclude
            ? Collections.unmodifiableSet(new HashSet<>())
            : Collections.unmodifiableSet(new HashSet<>(toInclude));

        this.toExclude = null == toExclude
            ? Collections.unmodifiableSet(new HashSet<>())
            : Collections.unmodifiableSet(new HashSet<>(toExclude));
    }

    @Override
    public Set<String> getToInclude()
    {
        return toInclude;
    }

    @Override
    public Set<String> getToExclude()
    {
        return toExclude;
    }
}
