// Stand-in for the game's read-only position (host; not rebuilt).
package net.minecraft.core;

public interface Position
{
    double x();

    double y();

    double z();
}
