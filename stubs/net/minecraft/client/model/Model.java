// Stand-in for the game's model base (host; not rebuilt).
package net.minecraft.client.model;

public abstract class Model<S>
{}
