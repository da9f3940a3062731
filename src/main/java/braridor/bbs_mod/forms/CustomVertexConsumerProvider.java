package braridor.bbs_mod.forms;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.Function;

import net.minecraft.client.renderer.SubmitNodeCollector;

/**
 * A submission collector together with the recolouring that wraps every vertex consumer its
 * geometry is later written to.
 */
public class CustomVertexConsumerProvider
{
    private final SubmitNodeCollector sammler;
    private final Function<VertexConsumer, VertexConsumer> umfaerbung;

    public CustomVertexConsumerProvider(SubmitNodeCollector sammler, Function<VertexConsumer, VertexConsumer> umfaerbung)
    {
        this.sammler = sammler;
        this.umfaerbung = umfaerbung;
    }

    public SubmitNodeCollector sammler()
    {
        return this.sammler;
    }

    /** The recolouring as it is now, for geometry that is written after this call returns. */
    public Function<VertexConsumer, VertexConsumer> umfaerbungEinfrieren()
    {
        return this.umfaerbung;
    }
}
