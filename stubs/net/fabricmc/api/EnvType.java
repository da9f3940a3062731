// Stand-in for Fabric's environment type (host; not rebuilt).
package net.fabricmc.api;

public enum EnvType
{
    CLIENT,
    SERVER
}
