package com.jalbenix.sfgtoolkit.struct;

import java.util.Objects;

/**
 * Equality and hashing use feature and annotation; equal roles are of the same class. SemRoleFrame
 * overrides both to add its own fields.
 */
public abstract class SemRole
{
    public String feature;
    public String annotation;

    public SemRole(String feature,String annotation)
    {
        this.feature = feature;
        this.annotation = annotation;
    }

    public String getAnnotation() { return annotation; }

    @Override
    public String toString() { return "$"+annotation+" for "+feature; }

    @Override
    public boolean equals(Object obj)
    {
        if (obj != null && obj.getClass() == getClass())
        {
            SemRole lr = (SemRole)obj;
            return Objects.equals(feature,lr.feature) && Objects.equals(annotation,lr.annotation);
        }
        return false;
    }

    @Override
    public int hashCode() { return Objects.hash(feature,annotation); }
}
