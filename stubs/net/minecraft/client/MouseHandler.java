// Stand-in for the game's mouse input handler (host; not rebuilt).
package net.minecraft.client;

public class MouseHandler
{}
