// Stand-in for the game's render pipeline description (host; not rebuilt).
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.resources.Identifier;

public class RenderPipeline
{
    private static final AtomicInteger SORT_KEYS = new AtomicInteger();

    private final Identifier location;
    private final VertexFormat[] vertexFormatBindings;
    private final PrimitiveTopology primitiveTopology;
    private final List<BindGroupLayout> bindGroupLayouts;
    private final boolean cull;
    private final DepthStencilState depthStencilState;
    private final ColorTargetState colorTargetState;
    private final int sortKey;

    private RenderPipeline(Builder builder)
    {
        this.location = builder.location;
        this.vertexFormatBindings = builder.vertexFormatBindings.clone();
        this.primitiveTopology = builder.primitiveTopology;
        this.bindGroupLayouts = List.copyOf(builder.bindGroupLayouts);
        this.cull = builder.cull;
        this.depthStencilState = builder.depthStencilState;
        this.colorTargetState = builder.colorTargetState;
        // Pipelines sort in the order they were built.
        this.sortKey = SORT_KEYS.getAndIncrement();
    }

    /** A builder starting from the settings of the given snippets, later ones winning. */
    public static Builder builder(Snippet... snippets)
    {
        Builder builder = new Builder();

        for (Snippet snippet : snippets)
        {
            snippet.applyTo(builder);
        }

        return builder;
    }

    public Identifier getLocation()
    {
        return this.location;
    }



    /** The vertex format of each binding slot; empty slots are null. */
    public VertexFormat[] getVertexFormatBindings()
    {
        return this.vertexFormatBindings.clone();
    }






    /** The vertex format of a binding slot, or null. */
    public VertexFormat getVertexFormatBinding(int slot)
    {
        return slot < this.vertexFormatBindings.length ? this.vertexFormatBindings[slot] : null;
    }

    public PrimitiveTopology getPrimitiveTopology()
    {
        return this.primitiveTopology;
    }

    public List<BindGroupLayout> getBindGroupLayouts()
    {
        return this.bindGroupLayouts;
    }

    public boolean isCull()
    {
        return this.cull;
    }

    /** The depth test, or null when the pipeline has none. */
    public DepthStencilState getDepthStencilState()
    {
        return this.depthStencilState;
    }

    public ColorTargetState getColorTargetState()
    {
        return this.colorTargetState;
    }

    public int getSortKey()
    {
        return this.sortKey;
    }

    @Override
    public String toString()
    {
        return String.valueOf(this.location);
    }

    public static class Builder
    {
        private Identifier location;
        private Identifier vertexShader;
        private Identifier fragmentShader;
        private VertexFormat[] vertexFormatBindings = new VertexFormat[0];
        private PrimitiveTopology primitiveTopology;
        private final List<BindGroupLayout> bindGroupLayouts = new ArrayList<>();
        private boolean cull = true;
        private DepthStencilState depthStencilState;
        private ColorTargetState colorTargetState = ColorTargetState.DEFAULT;

        public Builder withLocation(Identifier location)
        {
            this.location = location;

            return this;
        }

        public Builder withVertexShader(Identifier shader)
        {
            this.vertexShader = shader;

            return this;
        }

        public Builder withFragmentShader(Identifier shader)
        {
            this.fragmentShader = shader;

            return this;
        }

        /** Sets the vertex format of a binding slot. */
        public Builder withVertexBinding(int slot, VertexFormat format)
        {
            if (slot >= this.vertexFormatBindings.length)
            {
                VertexFormat[] grown = new VertexFormat[slot + 1];

                System.arraycopy(this.vertexFormatBindings, 0, grown, 0, this.vertexFormatBindings.length);
                this.vertexFormatBindings = grown;
            }

            this.vertexFormatBindings[slot] = format;

            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology)
        {
            this.primitiveTopology = topology;

            return this;
        }

        public Builder withBindGroupLayout(BindGroupLayout layout)
        {
            this.bindGroupLayouts.add(layout);

            return this;
        }

        public Builder withCull(boolean cull)
        {
            this.cull = cull;

            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state)
        {
            this.depthStencilState = state;

            return this;
        }

        public Builder withColorTargetState(ColorTargetState state)
        {
            this.colorTargetState = state;

            return this;
        }

        /** A pipeline needs a location, shaders, a vertex binding and a topology. */
        public RenderPipeline build()
        {
            if (this.location == null || this.vertexShader == null || this.fragmentShader == null)
            {
                throw new IllegalStateException("Pipeline " + this.location + " is missing a location or a shader");
            }

            if (this.vertexFormatBindings.length == 0 || this.primitiveTopology == null)
            {
                throw new IllegalStateException("Pipeline " + this.location + " is missing a vertex binding or a topology");
            }

            return new RenderPipeline(this);
        }

        /** The settings made so far, to start other pipelines from. */
        public Snippet buildSnippet()
        {
            return new Snippet(this.vertexShader, this.fragmentShader, this.vertexFormatBindings.clone(), this.primitiveTopology,
                List.copyOf(this.bindGroupLayouts), this.cull, this.depthStencilState, this.colorTargetState);
        }
    }

    /** Shared pipeline settings. */
    public record Snippet(Identifier vertexShader, Identifier fragmentShader, VertexFormat[] vertexFormatBindings,
        PrimitiveTopology primitiveTopology, List<BindGroupLayout> bindGroupLayouts, boolean cull,
        DepthStencilState depthStencilState, ColorTargetState colorTargetState)
    {
        private void applyTo(Builder builder)
        {
            if (this.vertexShader != null)
            {
                builder.withVertexShader(this.vertexShader);
            }

            if (this.fragmentShader != null)
            {
                builder.withFragmentShader(this.fragmentShader);
            }

            for (int slot = 0; slot < this.vertexFormatBindings.length; slot++)
            {
                if (this.vertexFormatBindings[slot] != null)
                {
                    builder.withVertexBinding(slot, this.vertexFormatBindings[slot]);
                }
            }

            if (this.primitiveTopology != null)
            {
                builder.withPrimitiveTopology(this.primitiveTopology);
            }

            this.bindGroupLayouts.forEach(builder::withBindGroupLayout);
            // Unlike the game's snippets, which carry only the settings that were set, this stub
            // always copies cull and the colour target. A later snippet built with the defaults
            // therefore resets an earlier snippet's false cull or custom colour target to true and
            // ColorTargetState.DEFAULT.
            builder.withCull(this.cull);
            if (this.depthStencilState != null)
            {
                builder.withDepthStencilState(this.depthStencilState);
            }

            builder.withColorTargetState(this.colorTargetState);
        }
    }
}
