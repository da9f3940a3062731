// Stand-in for the game's frame renderer (host; not rebuilt).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Unlike the game's renderer, it draws nothing: tick sets the camera on the player and picks a
 * block by stepping along the view, and renderLevel only fires the level render events.
 */
public class GameRenderer
{
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final FeatureRenderDispatcher featureRenderDispatcher = new FeatureRenderDispatcher();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final GameRenderState gameRenderState = new GameRenderState();
    private RenderTarget mainRenderTarget;
    private final OverlayTexture overlayTexture = new OverlayTexture();
    private GpuTextureView lightmap;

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

        this.minecraft.hitResult = this.pick();
    }

    /** The first non-air block on the player's line of sight within 4.5 blocks, or null. */
    private HitResult pick()
    {
        Player player = this.minecraft.player;

        if (player == null || this.minecraft.level == null)
        {
            return null;
        }

        Vec3 eye = new Vec3(player.getX(), player.getEyeY(), player.getZ());
        Vec3 look = player.getLookAngle();
        BlockPos last = BlockPos.containing(eye);

        // Steps 0.01 blocks and treats any non-air cell as a full cube, ignoring entities and
        // block shapes, while the game ray-traces block outlines and entities within the player's
        // interaction range.
        for (double d = 0; d <= 4.5D; d += 0.01D)
        {
            Vec3 point = eye.add(look.scale(d));
            BlockPos pos = BlockPos.containing(point);

            if (!pos.equals(last) && !this.minecraft.level.getBlockState(pos).isAir())
            {
                Direction face = pos.getX() != last.getX() ? (look.x > 0 ? Direction.WEST : Direction.EAST)
                    : pos.getY() != last.getY() ? (look.y > 0 ? Direction.DOWN : Direction.UP)
                    : (look.z > 0 ? Direction.NORTH : Direction.SOUTH);

                return new BlockHitResult(point, face, pos, false);
            }

            last = pos;
        }

        return null;
    }

    /**
     * Draws the world for the frame: the stand-in draws no world itself, but hands the frame (the
     * camera's place, a pose stack and a collector for what is submitted) to the level render
     * listeners, as the game's level renderer does.
     */
    public void renderLevel(DeltaTracker deltaTracker)
    {
        if (this.minecraft.level == null)
        {
            return;
        }

        LevelRenderState state = new LevelRenderState();
        PoseStack stack = new PoseStack();
        SubmitNodeStorage storage = new SubmitNodeStorage();

        state.cameraRenderState.pos = this.mainCamera.position();
        state.cameraRenderState.xRot = this.mainCamera.xRot();
        state.cameraRenderState.yRot = this.mainCamera.yRot();
        state.cameraRenderState.orientation.set(this.mainCamera.rotation());

        LevelRenderContext context = new LevelRenderContext()
        {
            @Override
            public PoseStack poseStack()
            {
                return stack;
            }

            @Override
            public SubmitNodeCollector submitNodeCollector()
            {
                return storage;
            }

            @Override
            public LevelRenderState levelState()
            {
                return state;
            }
        };

        LevelRenderEvents.START_MAIN.invoker().startMain(context);
        LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(context);
        LevelRenderEvents.AFTER_SOLID_FEATURES.invoker().afterSolidFeatures(context);
        LevelRenderEvents.END_MAIN.invoker().endMain(context);
    }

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

    public RenderBuffers renderBuffers()
    {
        return this.renderBuffers;
    }

    public GameRenderState gameRenderState()
    {
        return this.gameRenderState;
    }

    public FeatureRenderDispatcher featureRenderDispatcher()
    {
        return this.featureRenderDispatcher;
    }

    public OverlayTexture overlayTexture()
    {
        return this.overlayTexture;
    }

    /** The 16x16 light map texture, made on first use. */
    public GpuTextureView lightmap()
    {
        if (this.lightmap == null)
        {
            // The texture is never written here, whereas the game refills its lightmap from sky
            // and block light each frame.
            this.lightmap = RenderSystem.getDevice().createTextureView(RenderSystem.getDevice().createTexture(() -> "lightmap", GpuTexture.USAGE_TEXTURE_BINDING, GpuFormat.RGBA8_UNORM, 16, 16, 1, 1));
        }

        return this.lightmap;
    }
}
