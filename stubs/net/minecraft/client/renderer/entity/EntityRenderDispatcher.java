// Stand-in for the game's entity render dispatcher (host; not rebuilt).
package net.minecraft.client.renderer.entity;

public class EntityRenderDispatcher
{}
