// Stand-in for the game's loaded block and item models (host; not rebuilt).
package net.minecraft.client.resources.model;

public class ModelManager
{}
