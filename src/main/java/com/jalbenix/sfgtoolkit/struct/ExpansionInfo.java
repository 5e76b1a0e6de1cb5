package com.jalbenix.sfgtoolkit.struct;

import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.chocosolver.solver.variables.BoolVar;
import org.chocosolver.solver.variables.IntVar;

/**
 * Groups the solver variables for one expansion: its min and max, its feature variables, and the
 * roles each feature variable covers.
 */
public class ExpansionInfo
{
    /**
     * Name of this variable
     */
    public String var;

    /**
     * The minimum on this variable
     */
    public IntVar min;

    /**
     * The maximum on this variable
     */
    public IntVar max;

    /**
     * The feature variables of this expansion, each with its roles
     */
    public Map<BoolVar, List<IntVar>> featureVars
        = new Object2ObjectLinkedOpenHashMap<>();

    /**
     * Roles contained in this expansion
     */
    public Set<IntVar> containedRoles
        = new HashSet<>();

    /**
     *
     * @param var the name of this expansion
     */
    public ExpansionInfo(String var, IntVar min, IntVar max)
    {
        this.var = var;
        this.min = min;
        this.max = max;
    }

    public IntVar[] getContainedRoles()
    {
        return containedRoles.toArray(new IntVar[containedRoles.size()]);
    }

    public BoolVar[] getFeatureVars()
    {
        return featureVars.keySet().toArray(new BoolVar[featureVars.size()]);
    }

    /**
     * A feature variable that is not in the map gives an empty array, not null.
     */
    public IntVar[] getContainedRoles(BoolVar featureVar)
    {
        return featureVars
            .getOrDefault(featureVar, Collections.emptyList())
            .toArray(new IntVar[0]);
    }

    /**
     * Identity depends on var alone. Two instances with the same name are equal whatever their
     * min, max, features and roles.
     */
    @Override
    public int hashCode()
    {
        return Objects.hash(getClass(), var);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof ExpansionInfo)
        {
            return Objects.equals(this.var, ((ExpansionInfo) obj).var);
        }

        return false;
    }
}
