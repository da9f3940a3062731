// Stand-in for the game's frame renderer (host; not rebuilt).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;

public class GameRenderer
{
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final FeatureRenderDispatcher featureRenderDispatcher = new FeatureRenderDispatcher();
    private RenderTarget mainRenderTarget;

    public GameRenderer(Minecraft minecraft)
    {
        this.minecraft = minecraft;
    }

    /** Sets the camera up at the camera entity (the player) once per tick. */
    public void tick()
    {
        if (this.minecraft.player != null)
        {
            this.mainCamera.setup(this.minecraft.player);
        }
    }

    /** Draws the world for the frame; the stand-in draws no world. */
    public void renderLevel(DeltaTracker deltaTracker)
    {}

    /** The window-sized target the world is drawn into, made on first use. */
    public RenderTarget mainRenderTarget()
    {
        if (this.mainRenderTarget == null)
        {
            this.mainRenderTarget = new TextureTarget("Main", this.minecraft.getWindow().getWidth(), this.minecraft.getWindow().getHeight(), true, GpuFormat.RGBA8_UNORM);
        }

        return this.mainRenderTarget;
    }

    public Camera mainCamera()
    {
        return this.mainCamera;
    }

    public FeatureRenderDispatcher featureRenderDispatcher()
    {
        return this.featureRenderDispatcher;
    }
}
