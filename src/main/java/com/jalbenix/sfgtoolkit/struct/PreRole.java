/*
 * Value holder naming the feature, with an optional sub-feature, that fills a role inside a
 * containing feature; equality and hashing cover all five fields, nulls included.
 */
package com.jalbenix.sfgtoolkit.struct;

import java.util.Objects;

public class PreRole
{
    public String containingFeature;
    public String role;
    public String feature;
    public String subFeature;
    public int roleVar;

    public PreRole(String containingFeature,String role,String feature,String subFeature,int roleVar)
    {
        this.containingFeature = containingFeature;
        this.role = role;
        this.feature = feature;
        this.subFeature = subFeature;
        this.roleVar = roleVar;
    }

    /**
     * A null subFeature prints as empty brackets, e.g. agent:np[] @ 0 for clause, the same as an
     * empty string, though equals still tells the two apart.
     */
    @Override
    public String toString() { return role+":"+feature+"["+((null == subFeature)?"":subFeature)+"] @ "+roleVar+" for "+containingFeature; }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof PreRole)
        {
            PreRole lr = (PreRole)obj;
            return Objects.equals(containingFeature,lr.containingFeature) && Objects.equals(role,lr.role) && Objects.equals(feature,lr.feature) && Objects.equals(subFeature,lr.subFeature) && Objects.equals(roleVar,lr.roleVar);
        }
        return false;
    }

    @Override
    public int hashCode() { return Objects.hash(containingFeature,role,feature,subFeature,roleVar); }
}
