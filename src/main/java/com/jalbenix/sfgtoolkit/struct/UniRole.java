/*
 * Links a role to a semantic slot under a feature and role variable; all four fields take part in
 * equals and hashCode.
 */
package com.jalbenix.sfgtoolkit.struct;

import java.util.Objects;

public class UniRole
{
    public String feature;
    public String role;
    public String semSlot;
    public int roleVar;

    public UniRole(String feature,String role,String semSlot,int roleVar)
    {
        this.feature = feature;
        this.role = role;
        this.semSlot = semSlot;
        this.roleVar = roleVar;
    }

    /**
     * E.g. role "agent", semSlot "x", roleVar 2 and feature "f" print as agent@x @ 2 for f.
     */
    @Override
    public String toString() { return role+"@"+semSlot+" @ "+roleVar+" for "+feature; }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof UniRole)
        {
            UniRole lr = (UniRole)obj;
            return Objects.equals(feature,lr.feature) && Objects.equals(role,lr.role) && Objects.equals(semSlot,lr.semSlot) && Objects.equals(roleVar,lr.roleVar);
        }
        return false;
    }

    @Override
    public int hashCode() { return Objects.hash(feature,role,semSlot,roleVar); }
}
