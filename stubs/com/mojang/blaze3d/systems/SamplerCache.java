// Stand-in for the game's cache of texture samplers (host; not rebuilt).
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SamplerCache
{
    private final Map<List<Object>, GpuSampler> samplers = new HashMap<>();

    /** The shared sampler with these settings. */
    public GpuSampler getSampler(AddressMode addressModeU, AddressMode addressModeV, FilterMode minFilter, FilterMode magFilter, boolean useMipmaps)
    {
        return this.samplers.computeIfAbsent(List.of(addressModeU, addressModeV, minFilter, magFilter, useMipmaps),
            (key) -> new GpuSampler(addressModeU, addressModeV, minFilter, magFilter, useMipmaps));
    }

    /** Clamped on both axes, the filter for minifying and magnifying, no mipmaps. */
    public GpuSampler getClampToEdge(FilterMode filter)
    {
        return this.getSampler(AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE, filter, filter, false);
    }
}
