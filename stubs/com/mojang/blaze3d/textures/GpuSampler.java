// Stand-in for the game's texture sampler (host; not rebuilt): address and filter modes for sampling a texture.
package com.mojang.blaze3d.textures;

public class GpuSampler implements AutoCloseable
{
    private final AddressMode addressModeU;
    private final AddressMode addressModeV;
    private final FilterMode minFilter;
    private final FilterMode magFilter;
    private final boolean useMipmaps;

    public GpuSampler(AddressMode addressModeU, AddressMode addressModeV, FilterMode minFilter, FilterMode magFilter, boolean useMipmaps)
    {
        this.addressModeU = addressModeU;
        this.addressModeV = addressModeV;
        this.minFilter = minFilter;
        this.magFilter = magFilter;
        this.useMipmaps = useMipmaps;
    }

    @Override
    public String toString()
    {
        return "GpuSampler[" + this.addressModeU + ", " + this.addressModeV + ", " + this.minFilter + ", " + this.magFilter + (this.useMipmaps ? ", mipmaps]" : "]");
    }

    /**
     * Nothing is freed here, unlike the game's sampler, which releases its GPU sampler object when
     * closed.
     */
    @Override
    public void close()
    {}
}
