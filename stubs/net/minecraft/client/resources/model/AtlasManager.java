// Stand-in for the game's texture atlases (host; not rebuilt).
package net.minecraft.client.resources.model;

public class AtlasManager
{}
