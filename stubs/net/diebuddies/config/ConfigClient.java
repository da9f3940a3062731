// Stand-in for the physics mod's client settings (optional mod; not rebuilt): the world-physics switches (on).
package net.diebuddies.config;

public class ConfigClient
{
    public static boolean oceanPhysics = true;
    public static boolean liquidPhysics = true;
    public static boolean blockPhysics = true;
    public static boolean snowPhysics = true;
    public static boolean smokePhysics = true;
    public static boolean windPhysics = true;
    public static boolean weatherParticles = true;
}
