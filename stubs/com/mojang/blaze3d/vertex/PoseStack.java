// Stand-in for the game's matrix stack (host; not rebuilt).
package com.mojang.blaze3d.vertex;

public class PoseStack
{
}
