/*
 * Frameless semantic role; it inherits equality and hashing over feature and annotation only.
 */
package com.jalbenix.sfgtoolkit.struct;

public class SemRoleNoFrame extends SemRole
{
    public SemRoleNoFrame(String feature,String annotation) { super(feature,annotation); }
}
