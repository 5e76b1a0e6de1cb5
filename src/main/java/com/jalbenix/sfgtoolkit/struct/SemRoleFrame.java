/*
 * Semantic role tied to a frame and role variable; equality adds frame and roleVar to the
 * inherited feature and annotation check, and hashCode covers all four.
 */
package com.jalbenix.sfgtoolkit.struct;

import java.util.Objects;

public class SemRoleFrame extends SemRole
{
    public String frame;
    public int roleVar;

    public SemRoleFrame(String feature,String frame,String annotation,int roleVar)
    {
        super(feature,annotation);
        this.frame = frame;
        this.roleVar = roleVar;
    }

    public String getFrame() { return frame; }

    @Override
    public String toString() { return frame+"$"+annotation+" @ "+roleVar+" for "+feature; }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof SemRoleFrame)
        {
            SemRoleFrame lr = (SemRoleFrame)obj;
            // super.equals also requires the exact same class, so a subclass instance never equals
            // a plain SemRoleFrame.
            return super.equals(obj) && Objects.equals(frame,lr.frame) && Objects.equals(roleVar,lr.roleVar);
        }
        return false;
    }

    @Override
    public int hashCode() { return Objects.hash(feature,frame,annotation,roleVar); }
}
