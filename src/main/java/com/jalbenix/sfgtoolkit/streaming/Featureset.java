/*
 * Exposes one set of feature names to include and one to exclude.
 */
package com.jalbenix.sfgtoolkit.streaming;

import java.util.Set;

public interface Featureset
{
    Set<String> getToInclude();
    Set<String> getToExclude();
}
