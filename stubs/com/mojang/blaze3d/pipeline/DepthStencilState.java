// Stand-in for the game's depth test state of a pipeline (host; not rebuilt).
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.CompareOp;

public record DepthStencilState(CompareOp depthTest, boolean writeDepth)
{}
