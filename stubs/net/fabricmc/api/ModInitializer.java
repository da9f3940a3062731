// Stand-in for Fabric's common entrypoint (host; not rebuilt).
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer
{
    void onInitialize();
}
