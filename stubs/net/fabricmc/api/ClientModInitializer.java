// Stand-in for Fabric's client entrypoint (host; not rebuilt).
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer
{
    void onInitializeClient();
}
