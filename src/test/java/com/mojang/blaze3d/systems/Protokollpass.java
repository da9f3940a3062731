package com.mojang.blaze3d.systems;

import java.util.ArrayList;
import java.util.List;

/** A render pass that notes each draw's vertex range (count, first vertex) instead of drawing. */
public class Protokollpass extends RenderPass
{
    public final List<List<Integer>> draws = new ArrayList<>();

    @Override
    public void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance)
    {
        this.draws.add(List.of(vertexCount, firstVertex));
    }
}
