// Stand-in for the game's layout of uniforms and samplers a pipeline binds (host; not rebuilt).
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.shaders.UniformType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public record BindGroupLayout(Map<String, UniformType> uniforms, List<String> samplers)
{
    public static Builder builder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private final Map<String, UniformType> uniforms = new LinkedHashMap<>();
        private final List<String> samplers = new ArrayList<>();

        public Builder withUniform(String name, UniformType type)
        {
            this.uniforms.put(name, type);

            return this;
        }

        public Builder withSampler(String name)
        {
            this.samplers.add(name);

            return this;
        }

        public BindGroupLayout build()
        {
            return new BindGroupLayout(Collections.unmodifiableMap(new LinkedHashMap<>(this.uniforms)), List.copyOf(this.samplers));
        }
    }
}
