// Stand-in for the game's render output targets (host; not rebuilt).
package net.minecraft.client.renderer.rendertype;

public enum OutputTarget
{
    MAIN_TARGET,
    ITEM_ENTITY_TARGET
}
