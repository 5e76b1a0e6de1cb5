/*
 * Holds a role, feature and lex string for use as a set or map key, with equality and hashing over
 * all three.
 */
package com.jalbenix.sfgtoolkit.struct;

import java.util.Objects;

public class RoleFeatureLexTriple
{
    public String role;
    public String feature;
    public String lex;

    public RoleFeatureLexTriple(String role,String feature,String lex)
    {
        // The non-null check runs only when assertions are enabled with -ea; otherwise nulls are
        // accepted, and Objects.equals and Objects.hash handle them.
        assert role!=null && feature!=null && lex!=null;
        this.role = role;
        this.feature = feature;
        this.lex = lex;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof RoleFeatureLexTriple)
        {
            RoleFeatureLexTriple triple = (RoleFeatureLexTriple)obj;
            return Objects.equals(role,triple.role) && Objects.equals(feature,triple.feature) && Objects.equals(lex,triple.lex);
        }
        return false;
    }

    @Override
    public int hashCode() { return Objects.hash(role,feature,lex); }

    @Override
    public String toString()
    {
        return "RoleFeatureLexTriple {" +
            "role=" + role +
            ", feature=" + feature +
            ", lex=" + lex +
            "}";
    }
}
