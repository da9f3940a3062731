/*
 * Names the three axes of 3D space, one constant per axis.
 */
package braridor.bbs_mod.utils;

public enum Axis
{
    X, Y, Z
}
