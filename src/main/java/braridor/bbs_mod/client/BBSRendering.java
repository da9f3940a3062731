package braridor.bbs_mod.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.BBSSettings;
import braridor.bbs_mod.camera.controller.CameraController;
import braridor.bbs_mod.graphics.Framebuffer;
import braridor.bbs_mod.graphics.texture.Texture;

import net.fabricmc.loader.api.FabricLoader;
import net.irisshaders.iris.api.v0.IrisApi;

import org.joml.Matrix4f;

/**
 * The editor's render state: whether the world is being drawn through BBS, whether frames are
 * made at the export size (custom size) and the render target that exported frames end up in.
 */
public class BBSRendering
{
    /** The camera's view matrix of the world pass being drawn. */
    public static final Matrix4f camera = new Matrix4f();

    /** The projection of the world pass being drawn (stamped by the level renderer). */
    public static final Matrix4f projection = new Matrix4f();

    public static boolean renderingWorld;
    /** The GLFW action (press, release, repeat) of the key event being handled. */
    public static int lastAction;
    /** Whether this frame is drawn; during a video export a held or dropped frame is not. */
    public static boolean canRender = true;
    private static boolean customSize;
    private static Framebuffer framebuffer;

    /**
     * A chroma sky colour (ARGB) that replaces the settings' colour, or null for the settings'
     * colour; nothing in this tree animates the chroma colour, so it is always the settings' one.
     */
    public static Integer getChromaSkyColorArgb()
    {
        return null;
    }

    /**
     * The day time, rain level and brightness a film gives the world, or null for the world's own;
     * no film in this tree sets them, so it is always the world's own.
     */
    public static Long getTimeOfDay()
    {
        return null;
    }

    public static Double getWeather()
    {
        return null;
    }

    public static Double getBrightness()
    {
        return null;
    }

    /** Whether a BBS camera drives the view and draws it orthographic (parallel projection). */
    public static boolean isOrthoActive()
    {
        CameraController controller = BBSModClient.getCameraController();

        return controller.getCurrent() != null && controller.camera.ortho;
    }

    /** Whether the shader mod is drawing its shadow pass right now. */
    public static boolean isIrisShadowPass()
    {
        return FabricLoader.getInstance().isModLoaded("iris") && IrisApi.getInstance().isRenderingShadowPass();
    }

    /** Whether the world pass is being drawn right now (as opposed to the UI). */
    public static boolean isRenderingWorld()
    {
        return renderingWorld;
    }

    /** Whether frames are made at the video size (during a video export). */
    public static boolean isCustomSize()
    {
        return customSize;
    }

    /** Switches frames to the video size, or back to the window's. */
    public static void setCustomSize(boolean custom)
    {
        customSize = custom;

        if (custom)
        {
            fuellen();
        }
    }

    public static int getVideoWidth()
    {
        return BBSSettings.videoWidth.get();
    }

    public static int getVideoHeight()
    {
        return BBSSettings.videoHeight.get();
    }

    public static int getVideoFrameRate()
    {
        return BBSSettings.videoFrameRate.get();
    }

    /** The colour texture of the BBS render target, at the video size. */
    public static Texture getTexture()
    {
        fuellen();

        return framebuffer.getMainTexture();
    }

    /**
     * Brings the BBS render target to the video size before a frame is drawn into it or read from
     * it (created on first use, resized when the video size changed).
     */
    public static void fuellen()
    {
        int width = getVideoWidth();
        int height = getVideoHeight();

        if (framebuffer == null)
        {
            framebuffer = new Framebuffer(width, height, true);
        }
        else if (framebuffer.getMainTexture().width != width || framebuffer.getMainTexture().height != height)
        {
            framebuffer.resize(width, height);
        }
    }

    /** Runs the action once the next exported frame has been drawn (see {@link ExportFrameCallbacks}). */
    public static void scheduleAfterNextExportFrame(Runnable action)
    {
        ExportFrameCallbacks.schedule(action);
    }

    /** Whether the shader mod draws with a shader pack. */
    public static boolean isIrisShadersEnabled()
    {
        return FabricLoader.getInstance().isModLoaded("iris") && IrisApi.getInstance().isShaderPackInUse();
    }

    /**
     * Whether the world is drawn into BBS's own render target instead of the game's. This tree has
     * no such target (its BBS target only holds exported frames), so the game's target is kept.
     */
    public static boolean canReplaceFramebuffer()
    {
        return false;
    }

    /** The render target that replaces the game's main one, or null: see {@link #canReplaceFramebuffer}. */
    public static RenderTarget getFramebuffer()
    {
        return null;
    }

    public static void zeichenProjektionStempeln(Matrix4f matrix)
    {
        projection.set(matrix);
    }

    /** The window was resized: the BBS target, once made, is brought to its (video) size again. */
    public static void resizeExtraFramebuffers()
    {
        if (framebuffer != null)
        {
            fuellen();
        }
    }

    public static void onWorldRenderBegin()
    {
        renderingWorld = true;
    }

    public static void onWorldRenderEnd()
    {
        renderingWorld = false;
    }

    /**
     * The screen is about to be drawn over the frame, and {@link #abschliessen} ends the frame: a
     * world drawn into BBS's own target would be shown on the window here. The world is drawn into
     * the game's target (see {@link #canReplaceFramebuffer}), so it is on the window already.
     */
    public static void onRenderBeforeScreen()
    {}

    public static void abschliessen()
    {}
}
