// Stand-in for the game's baked model manager (host; not rebuilt).
package net.minecraft.client.resources.model;

public class ModelManager
{}
