// Stand-in for the game's depth compare operation (host; not rebuilt).
package com.mojang.blaze3d.platform;

public enum CompareOp
{
    ALWAYS_PASS,
    LESS_THAN,
    LESS_THAN_OR_EQUAL,
    GREATER_THAN,
    GREATER_THAN_OR_EQUAL
}
