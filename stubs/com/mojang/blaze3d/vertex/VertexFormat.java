// Stand-in for the game's vertex layout (host; not rebuilt).
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.GpuFormat;

import java.util.ArrayList;
import java.util.List;

public class VertexFormat
{
    private final List<Element> elements;
    private final int vertexSize;

    private VertexFormat(List<Element> elements, int vertexSize)
    {
        this.elements = elements;
        this.vertexSize = vertexSize;
    }

    /** A builder for a layout; the step rate is 0 for per-vertex data. */
    public static Builder builder(int stepRate)
    {
        return new Builder();
    }

    /** Bytes per vertex. */
    public int getVertexSize()
    {
        return this.vertexSize;
    }

    public List<Element> getElements()
    {
        return this.elements;
    }

    /** The attribute of that name, or null. */
    public Element getElement(String name)
    {
        for (Element element : this.elements)
        {
            if (element.name().equals(name))
            {
                return element;
            }
        }

        return null;
    }

    @Override
    public String toString()
    {
        return "VertexFormat" + this.elements.stream().map(Element::name).toList();
    }

    /** One attribute at its byte offset within a vertex. */
    public record Element(String name, GpuFormat format, int offset)
    {}

    public static class Builder
    {
        private final List<Element> elements = new ArrayList<>();
        private int offset;

        public Builder addAttribute(String name, GpuFormat format)
        {
            this.elements.add(new Element(name, format, this.offset));
            this.offset += format.size();

            return this;
        }

        public VertexFormat build()
        {
            return new VertexFormat(List.copyOf(this.elements), this.offset);
        }
    }
}
