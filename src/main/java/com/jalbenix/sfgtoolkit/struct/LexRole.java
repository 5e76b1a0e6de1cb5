/*
 * Value holder tying a lexification to a role and role variable under a feature; equals and
 * hashCode cover all four fields, so it works as a set or map key.
 */
package com.jalbenix.sfgtoolkit.struct;

import java.util.Objects;

public class LexRole
{
    public String feature;
    public String role;
    public String lexification;
    public int roleVar;

    public LexRole(String feature,String role,String lexification,int roleVar)
    {
        this.feature = feature;
        this.role = role;
        this.lexification = lexification;
        this.roleVar = roleVar;
    }

    /**
     * E.g. role "subj", lexification "dog", roleVar 1 and feature "f" print as subj="dog" @ 1 for
     * f.
     */
    @Override
    public String toString() { return role+"=\""+lexification+"\" @ "+roleVar+" for "+feature; }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof LexRole)
        {
            LexRole lr = (LexRole)obj;
            return Objects.equals(feature,lr.feature) && Objects.equals(role,lr.role) && Objects.equals(lexification,lr.lexification) && Objects.equals(roleVar,lr.roleVar);
        }
        return false;
    }

    @Override
    public int hashCode() { return Objects.hash(feature,role,lexification,roleVar); }
}
