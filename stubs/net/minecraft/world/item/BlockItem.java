// Stand-in for the game's item that places a block (host; not rebuilt).
package net.minecraft.world.item;

public class BlockItem extends Item
{}
