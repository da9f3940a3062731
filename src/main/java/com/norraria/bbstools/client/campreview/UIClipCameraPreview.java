package com.norraria.bbstools.client.campreview;

import com.norraria.bbstools.client.ui.theme.BBSToolsTheme;
import com.norraria.bbstools.clip.BBSToolsAddCameraClip;
import com.norraria.blendertransform.GameRendererPreviewPrePassLogik;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.UUID;

import braridor.bbs_mod.BBSSettings;
import braridor.bbs_mod.camera.data.Point;
import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.graphics.Bildfilter;
import braridor.bbs_mod.graphics.texture.Texture;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.film.replays.UIReplaysEditor;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.utils.StencilFormFramebuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Floating preview tile for one camera clip. It shows the clip's framebuffer, moves by its header
 * and resizes from its bottom-right corner. It switches the alt cam between the clip's keyframes
 * and a free pose, and sends body clicks as form/bone picks to the film panel's replay editor.
 */
public class UIClipCameraPreview extends UIElement
{
    private static final Logger LOG = LoggerFactory.getLogger("bbstools/cam-preview/tile");

    /**
     * Height of the top drag strip. Clicks and picks below it belong to the body.
     */
    private static final int HEADER_H = 6;
    private static final int RESIZE_HANDLE_PX = 8;
    private static final int COL_BG = 0x000000;

    /** Base per-frame camera translation speed in blocks. Hold Shift for
     *  a 4× sprint. */
    private static final float MOVE_BASE_PER_FRAME = 0.15f;
    private static final float MOVE_FAST_MULT = 4f;

    /** Per-frame rotation speed for clip fly in degrees. Q/E yaw,
     *  T/G pitch. Holding Shift doubles rotation rate similar to move. */
    private static final float ROT_BASE_PER_FRAME = 1.8f;

    /** Mouse-look sensitivity. Multiplies raw UIContext mouse delta to
     *  yaw/pitch degrees while free-fly is active. */
    private static final float MOUSE_LOOK_SENS = 0.35f;

    /** Toggle button position relative to the preview's bottom-left
     *  corner. Painted in-render so it always tracks the live drag/resize
     *  rect. */
    private static final int MODE_BTN_SIZE = 9;
    private static final int MODE_BTN_PAD = 2;
    private static final int COL_MODE_CAM = 0x4EC1FF;       // cyan: clip-driven
    private static final int COL_MODE_FREE = 0xFF6644;      // red: free-pose

    public final BBSToolsAddCameraClip clip;
    public final UUID clipId;

    /**
     * Set true on the first drag or resize and never cleared here.
     */
    public boolean manuallyPositioned;

    /** Toggled with F while the mouse hovers the tile. All camera motion
     *  keys / mouse capture only fire when this is set. */
    public boolean freeFlyActive;

    /** Camera Mode toggle. When false (default) the clip's offset +
     *  angle drive the alt cam. When true the alt cam is
     *  detached from the clip's keyframes; position + angle are held
     *  in {@link #freePose} and updated by free-fly keys / mouse-look.
     *  The clip's offset/angle stay frozen at whatever they were when
     *  free mode was entered. */
    public boolean freeMode;

    /** [x, y, z, yaw, pitch] when {@link #freeMode} is on. Seeded from
     *  the live clip pose on switch so the user sees no sudden
     *  camera jump. */
    private final double[] freePose = new double[5];

    /** Last seen mouse position (in screen pixels) while free-fly mode
     *  is active. {@code -1} when not captured / first frame after. */
    private int lastMouseX = -1;
    private int lastMouseY = -1;

    private boolean dragging;
    private boolean resizing;
    private int dragMouseX;
    private int dragMouseY;
    private int dragStartX;
    private int dragStartY;
    private int dragStartW;
    private int dragStartH;

    public UIClipCameraPreview(BBSToolsAddCameraClip clip, UUID clipId)
    {
        this.clip = clip;
        this.clipId = clipId;
    }

    @Override
    public boolean subMouseClicked(UIContext context)
    {
        if (this.area.isInside(context.mouseX, context.mouseY))
        {
            // With h = 80, the toggle hit box covers relX 2..10 and relY 69..77, the same square
            // render() paints.
            int relX = context.mouseX - this.area.x;
            int relY = context.mouseY - this.area.y;

            // Mode toggle button (bottom-left) takes precedence over
            // drag/resize so the user never starts a drag while aiming
            // at the toggle.
            if (relX >= MODE_BTN_PAD && relX < MODE_BTN_PAD + MODE_BTN_SIZE
                    && relY >= this.area.h - MODE_BTN_PAD - MODE_BTN_SIZE
                    && relY < this.area.h - MODE_BTN_PAD)
            {
                if (this.freeMode)
                {
                    /* Leaving free mode — clip data was left untouched
                     * the entire time, so just drop back. The clip's
                     * keyframes immediately drive the cam again. */
                    this.freeMode = false;
                    this.freeFlyActive = false;
                    LOG.info("Mode toggle: → CAMERA MODE for clip {}", this.clipId);
                }
                else
                {
                    enterFreeMode();
                    LOG.info("Mode toggle: → FREE MODE for clip {}", this.clipId);
                }
                return true;
            }

            // The bottom-right 8x8 corner: for w=200, h=80 that is relX >= 192 and relY >= 72. It
            // is checked after the mode button, and the 120 px minimum width keeps the two corners
            // apart.
            if (relX >= this.area.w - 8 && relY >= this.area.h - 8)
            {
                this.resizing = true;
                this.manuallyPositioned = true;
                this.dragMouseX = context.mouseX;
                this.dragMouseY = context.mouseY;
                this.dragStartW = this.area.w;
                this.dragStartH = this.area.h;
                return true;
            }

            // Only the top 6 px strip starts a move. The rest of the body is left for picking on
            // release.
            if (relY < HEADER_H)
            {
                this.dragging = true;
                this.manuallyPositioned = true;
                this.dragMouseX = context.mouseX;
                this.dragMouseY = context.mouseY;
                this.dragStartX = this.area.x;
                this.dragStartY = this.area.y;
                return true;
            }
        }

        return super.subMouseClicked(context);
    }

    /**
     * Toggle free-fly capture on 'F' while the mouse is hovering the
     * preview area. The user hovers the rect they want to fly around,
     * presses F to take over, presses F again to release back to the
     * BBS panel. Freecam motion keys are intercepted while captured so
     * they don't leak to the underlying BBS UI; other keys fall through
     * to normal dispatch.
     */
    @Override
    protected boolean subKeyPressed(UIContext context)
    {
        // While another element holds keyboard focus, this returns without handling the key and
        // without calling super, so F and the movement keys are not swallowed.
        if (context.isFocused())
        {
            return false;
        }

        if (this.area.isInside(context.mouseX, context.mouseY) && context.isPressed(GLFW.GLFW_KEY_F))
        {
            // Entering free-fly auto-promotes the clip into free mode
            // so the user can fly around without disturbing their
            // authored clip keyframes.
            if (!this.freeMode)
            {
                enterFreeMode();
            }
            this.freeFlyActive = !this.freeFlyActive;
            /* Suppress the main BBS panel's flight as a side effect
             * of being in alt-cam free-fly — the user came here to
             * fly the alt cam, not the main preview. */
            suppressBBSFlight();

            return true;
        }

        if (this.freeFlyActive)
        {
            // Only press events are consumed here, which keeps the panel from reacting. The actual
            // motion is polled every frame in render(). Shift is not in the list and still reaches
            // other handlers.
            int key = context.getKeyCode();

            if (key == GLFW.GLFW_KEY_W
                || key == GLFW.GLFW_KEY_A
                || key == GLFW.GLFW_KEY_S
                || key == GLFW.GLFW_KEY_D
                || key == GLFW.GLFW_KEY_SPACE
                || key == GLFW.GLFW_KEY_LEFT_CONTROL
                || key == GLFW.GLFW_KEY_Q
                || key == GLFW.GLFW_KEY_E
                || key == GLFW.GLFW_KEY_T
                || key == GLFW.GLFW_KEY_G)
            {
                /* Consume — don't leak WASD/Q/E/T/G to the underlying
                 * panel while freecam owns the keyboard. */
                return true;
            }
        }

        return super.subKeyPressed(context);
    }

    @Override
    public void render(UIContext context)
    {
        if (this.dragging)
        {
            // The new position is the start position plus the total mouse delta, not a sum of
            // per-frame steps, so it never drifts. The tile follows the cursor from render() while
            // dragging.
            int nx = this.dragStartX + (context.mouseX - this.dragMouseX);
            int ny = this.dragStartY + (context.mouseY - this.dragMouseY);
            this.xy(nx, ny);
            this.resize();
        }
        else if (this.resizing)
        {
            final int MIN_W = 120;
            final int MIN_H = 80;
            // Size is clamped to at least 120x80. E.g. starting 200 wide and moving the mouse 100
            // px left gives 100, which is raised to 120.
            int nw = Math.max(MIN_W, this.dragStartW + (context.mouseX - this.dragMouseX));
            int nh = Math.max(MIN_H, this.dragStartH + (context.mouseY - this.dragMouseY));
            this.wh(nw, nh);
            this.resize();
        }

        int x = this.area.x;
        int y = this.area.y;
        int w = this.area.w;
        int h = this.area.h;

        // Measured after the move and resize above, so hover uses this frame's rect.
        boolean hovered = this.area.isInside(context.mouseX, context.mouseY);

        /* Free-fly needs raw GLFW key states for WASD-style movement.
         * BBS's UIContext doesn't expose polling for arbitrary keys
         * outside context.isPressed() (which is a one-shot edge event),
         * so we poll directly. */
        Window handle = Minecraft.getInstance().getWindow();
        // tickFreeFly runs before tickMouseLook, so key and mouse rotation both apply in the same
        // frame, each followed by its own pitch clamp.
        if (this.freeFlyActive)
        {
            /* Free-fly takes full priority over the BBS panel's flight
             * so the main cam stays still while the alt cam is flown. */
            suppressBBSFlight();
            tickFreeFly(handle);
            tickMouseLook(context);
        }
        else
        {
            // Resetting to -1 makes the first captured frame only record the cursor. Re-entering
            // free-fly then never turns the camera by however far the mouse moved while it was
            // released.
            this.lastMouseX = -1;
            this.lastMouseY = -1;
        }

        /* Free-mode pose mirrors live in the override map for the
         * render side to read. Camera-mode never leaves an override
         * behind (the entry is removed every frame while not in free
         * mode). */
        if (this.freeMode)
        {
            // A new array is stored each frame, so the map entry never shares storage with
            // freePose while the tick methods keep changing it.
            AltCamModeOverrides.FREE_POSES.put(
                this.clipId,
                new double[] {this.freePose[0], this.freePose[1], this.freePose[2],
                              this.freePose[3], this.freePose[4]});
        }
        else
        {
            // The entry is removed every frame, so switching to camera mode takes effect on the
            // next render without any other cleanup.
            AltCamModeOverrides.FREE_POSES.remove(this.clipId);
        }

        // COL_BG carries no alpha, so 0xFF is OR-ed in to make the backdrop opaque. This black is
        // all that shows when there is no framebuffer.
        context.batcher.box(x, y, x + w, y + h, COL_BG | (0xFF << 24));

        TextureTarget fb = null;
        try
        {
            // Any exception from the lookup leaves fb null, so only the backdrop and chrome are
            // painted.
            fb = com.norraria.bbstools.client.campreview.ClipViewportFramebuffers.get(this.clipId);
        }
        catch (Throwable ignored) {}

        if (fb != null)
        {
            /* Body. */
            GpuTextureView texId = fb.getColorTextureView();
            if (texId != null)
            {
                // V runs from the framebuffer height down to 0, so the image is flipped
                // vertically, matching GL's bottom-up row order. Nearest filtering keeps pixels
                // sharp when the tile is scaled to any size, and edge clamping stops border texels
                // from wrapping in.
                context.batcher.texturedBox(
                    () -> RenderPipelines.GUI_TEXTURED,
                    TextureSetup.singleTexture(
                        texId,
                        RenderSystem.getSamplerCache().getSampler(
                            AddressMode.CLAMP_TO_EDGE,
                            AddressMode.CLAMP_TO_EDGE,
                            FilterMode.NEAREST,
                            FilterMode.NEAREST, false)
                    ),
                    0xFFFFFFFF,
                    x,
                    y,
                    w,
                    h,
                    0,
                    ClipViewportFramebuffers.getHeight(),
                    ClipViewportFramebuffers.getWidth(),
                    0F,
                    ClipViewportFramebuffers.getWidth(),
                    ClipViewportFramebuffers.getHeight()
                );
            }
        }

        /* Hover stencil + bone tooltip. Request a pick every frame
         * while the mouse is over the body; clear the request when
         * mouse leaves so the render pipeline's request map doesn't
         * grow unbounded. */
        boolean inBody = hovered
            && (context.mouseY - y) >= HEADER_H
            && (context.mouseX - x) < w - 8
            || hovered && (context.mouseY - y) >= HEADER_H && (context.mouseY - y) < h - 8;
        if (inBody && !this.freeFlyActive)
        {
            /* Skip picking entirely while free-fly has the keyboard
             * — the user is flying the camera and doesn't want
             * bone hints interfering. */
            int relX = context.mouseX - x;
            int relY = context.mouseY - y;
            // The request is replaced each frame while hovering and dropped when the cursor leaves
            // or free-fly starts, so the map holds at most one entry per clip.
            BoneHoverPickService.REQUESTS.put(this.clipId, new BoneHoverPickService.Request(relX, relY, w, h));
        }
        else
        {
            BoneHoverPickService.REQUESTS.remove(this.clipId);
        }

        BoneHoverPickService.Result pick = BoneHoverPickService.RESULTS.get(this.clipId);
        // A result is drawn only if it is under 500 ms old, the cursor is still in the body, and
        // it has a form, a non-zero stencil texture and a picked index above 0. Older results stop
        // showing without being removed.
        boolean haveFreshPick = pick != null && inBody
            && System.currentTimeMillis() - pick.timestamp < 500
            && pick.form != null && pick.stencilTexId != 0 && pick.pickedIndex > 0;
        if (haveFreshPick)
        {
            /* Paint a translucent overlay of the stencil-colored pixels
             * by reusing bildfilter's highlight + base-image blend trick,
             * then sample that texture into our preview rect. */
            StencilFormFramebuffer stencil = BoneHoverPickService.getStencil(this.clipId);
            Texture texture = stencil.getFramebuffer().getMainTexture();
            Texture highlight = stencil.hervorhebungsbild();

            Bildfilter.kennungHervorheben(texture, highlight, pick.pickedIndex, BBSSettings.stencilHighlightColor.get());
            // The same vertical flip as the framebuffer body, applied to the highlight texture.
            context.batcher.texturedBox(
                () -> RenderPipelines.GUI_TEXTURED,
                highlight,
                0xFFFFFFFF,
                x,
                y,
                w,
                h,
                0,
                texture.height,
                texture.width,
                0F,
                texture.width,
                texture.height
            );

            String label = pick.form.getFormIdOrName();
            // The bone name is appended only when it is present and non-empty, e.g. "form — bone".
            if (pick.bone != null && !pick.bone.isEmpty())
            {
                label = label + " — " + pick.bone;
            }
            context.batcher.textCard(label, context.mouseX + 8, context.mouseY + 8);
        }

        /* Border. While captured we paint an orange border so
         * the user knows the preview is currently owning keyboard /
         * mouse input (and that the main BBS cam panel was yielded
         * for the duration). Otherwise the regular hover accent. */
        int borderColor;
        if (this.freeFlyActive)
        {
            // Full-alpha version of COL_MODE_FREE.
            borderColor = 0xFFFF6644; // same orange as the free-mode button
        }
        else if (hovered)
        {
            // Full-alpha version of COL_MODE_CAM.
            borderColor = 0xFF4EC1FF;
        }
        else
        {
            borderColor = 0xFF2E3137;
        }
        context.batcher.outline(x, y, x + w, y + h, borderColor);

        /* Footer resize hint. */
        int dotColor = BBSToolsTheme.withAlpha(0xFF4EC1FF, 0.5F);
        // Three 2x2 dots form a corner mark that lies inside the 8x8 resize hit area.
        context.batcher.box(x + w - 7, y + h - 3, x + w - 5, y + h - 1, dotColor);
        context.batcher.box(x + w - 4, y + h - 3, x + w - 2, y + h - 1, dotColor);
        context.batcher.box(x + w - 4, y + h - 6, x + w - 2, y + h - 4, dotColor);

        /* Camera / Free mode toggle button (bottom-left). Outlined
         * square with an inner box when in free mode. */
        int btnX0 = x + MODE_BTN_PAD;
        int btnY0 = y + h - MODE_BTN_PAD - MODE_BTN_SIZE;
        int btnX1 = btnX0 + MODE_BTN_SIZE;
        int btnY1 = btnY0 + MODE_BTN_SIZE;
        boolean btnHover = context.mouseX >= btnX0 && context.mouseX < btnX1
            && context.mouseY >= btnY0 && context.mouseY < btnY1;
        int btnAccent = this.freeMode ? COL_MODE_FREE : COL_MODE_CAM;
        /* Filled backdrop so the button reads on top of arbitrary
         * content. */
        context.batcher.box(btnX0, btnY0, btnX1, btnY1,
            (btnHover ? 0xFF000000 : 0x88000000) | btnAccent);
        // The 9 px square gets a 2 px accent rim around a 5 px black core. Free mode adds a 3 px
        // accent square in the middle.
        if (this.freeMode)
        {
            /* Inner filled box marks free mode. */
            context.batcher.box(btnX0 + 2, btnY0 + 2, btnX1 - 2, btnY1 - 2, 0xFF000000);
            context.batcher.box(btnX0 + 3, btnY0 + 3, btnX1 - 3, btnY1 - 3, 0xFF000000 | btnAccent);
        }
        else
        {
            context.batcher.box(btnX0 + 2, btnY0 + 2, btnX1 - 2, btnY1 - 2, 0xFF000000);
        }

        super.render(context);
    }

    @Override
    public boolean subMouseReleased(UIContext context)
    {
        // Ending a drag or resize takes precedence, so releasing over the body after a move never
        // also triggers a pick.
        boolean handled = this.subMouseReleasedDrag(context);
        if (!handled)
        {
            handled = this.subMouseReleasedClick(context);
        }
        return handled || super.subMouseReleased(context);
    }

    private boolean subMouseReleasedDrag(UIContext context)
    {
        if (this.dragging || this.resizing)
        {
            this.dragging = false;
            this.resizing = false;
            return true;
        }

        return false;
    }

    /**
     * Click on the preview body picks the form / bone under the cursor
     * and hands it to the replay editor. Shift offers adjacent bones,
     * Ctrl offers the bone hierarchy. Header, resize handle and clicks
     * during free-fly are not handled here.
     */
    private boolean subMouseReleasedClick(UIContext context)
    {
        if (!this.area.isInside(context.mouseX, context.mouseY))
        {
            return false;
        }

        if (this.freeFlyActive)
        {
            return false;
        }

        int relY = context.mouseY - this.area.y;
        if (relY < HEADER_H)
        {
            return false;
        }

        int relX = context.mouseX - this.area.x;
        if (relX >= this.area.w - 8 && relY >= this.area.h - 8)
        {
            return false;
        }

        if (relX >= MODE_BTN_PAD && relX < MODE_BTN_PAD + MODE_BTN_SIZE
                && relY >= this.area.h - MODE_BTN_PAD - MODE_BTN_SIZE
                && relY < this.area.h - MODE_BTN_PAD)
        {
            return false;
        }

        Window handle = Minecraft.getInstance().getWindow();
        // Either Shift or either Ctrl counts here. If both are held, Shift wins below.
        boolean shift = InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), GLFW.GLFW_KEY_LEFT_SHIFT)
            || InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), GLFW.GLFW_KEY_RIGHT_SHIFT);
        boolean ctrl = InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), GLFW.GLFW_KEY_LEFT_CONTROL)
            || InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), GLFW.GLFW_KEY_RIGHT_CONTROL);

        // A new pick is run at release time with the current modifiers, instead of reading the
        // hover result map.
        BoneHoverPickService.Result pick = GameRendererPreviewPrePassLogik.pickNow(this.clipId,
            new BoneHoverPickService.Request(relX, relY, this.area.w, this.area.h, shift, ctrl));

        if (pick != null && pick.form != null)
        {
            UIFilmPanel panel = BoneHoverPickRunner.findPanel();
            if (panel == null)
            {
                // This returns true even when no panel is found, and line 529 does the same when
                // nothing was picked, so body clicks never reach super.
                return true;
            }

            Form form = pick.form;
            // A null bone is handed to the editor as "".
            String bone = pick.bone == null ? "" : pick.bone;

            LOG.info("Click apply: shift={} ctrl={} form={} bone={}", shift, ctrl, form.getFormIdOrName(), bone);

            if (shift)
            {
                UIReplaysEditor.offerAdjacent(context, form, bone, picked -> panel.replayEditor.pickForm(form, picked));
            }
            else if (ctrl)
            {
                UIReplaysEditor.offerHierarchy(context, form, bone, picked -> panel.replayEditor.pickForm(form, picked));
            }
            else
            {
                panel.replayEditor.pickForm(form, bone);
                if (!panel.replayEditor.isVisible()) {}
            }

            return true;
        }

        return true;
    }

    /* ------------------------------------------------------------
       Camera Mode / Free Mode helpers
       ------------------------------------------------------------ */

    /**
     * Switches into the persistent free-pose camera. Seeds
     * {@link #freePose} from the live clip pose at toggle time so the
     * view doesn't jump anywhere weird on entry. The clip's keyframed
     * values are read but never written from this point until the
     * user explicitly toggles back to camera mode.
     */
    private void enterFreeMode()
    {
        try
        {
            // If no active entry for this clip has a valid pose, freePose keeps its previous
            // values. On the first entry those are all zeros.
            for (var a : ActiveCameraClipRegistry.snapshot())
            {
                if (this.clipId.equals(a.id) && a.poseValid)
                {
                    this.freePose[0] = a.pose[0];
                    this.freePose[1] = a.pose[1];
                    this.freePose[2] = a.pose[2];
                    this.freePose[3] = a.pose[3];
                    this.freePose[4] = a.pose[4];
                    break;
                }
            }
        }
        catch (Throwable ignored) {}

        this.freeMode = true;
    }

    /* ------------------------------------------------------------
       Free-fly key tick. In camera mode modifies the clip's
       offset / angle directly; in free mode moves the free pose.
       ------------------------------------------------------------ */

    private void tickFreeFly(Window handle)
    {
        if (this.freeMode)
        {
            tickFreeFlyFreePose(handle);
            return;
        }

        Point offset = this.clip.offset.get();
        Point angle = this.clip.angle.get();
        // Unless both offset and angle exist, nothing moves, not even rotation.
        if (offset == null || angle == null) return;

        /* Build forward / strafe unit vectors from the clip's existing
         * angle. angle.x = pitch, angle.y = yaw. Reading angles
         * directly avoids re-quaternion'ing in this elementary path;
         * the user's intuition of "W moves where the cam is looking"
         * is preserved.
         *
         * Only yaw is used, so the forward component is the horizontal
         * projection and W doesn't sink into the ground when looking
         * down. */
        float yawRad = (float) Math.toRadians(angle.y);
        // Yaw 0 gives forward (0, +1) on X/Z and right (1, 0). Yaw 90 gives forward (-1, 0) and
        // right (0, 1). Opposite keys cancel, and W+D together move 0.15·√2 ≈ 0.21 per frame.
        float forwardX = -(float) Math.sin(yawRad);
        float forwardZ = (float) Math.cos(yawRad);
        float rightX = (float) Math.cos(yawRad);
        float rightZ = (float) Math.sin(yawRad);

        // 0.15 blocks per frame, or 0.6 with left Shift. Because the rate is per frame, speed
        // follows the frame rate.
        float speed = MOVE_BASE_PER_FRAME;
        if (InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), GLFW.GLFW_KEY_LEFT_SHIFT))
        {
            speed *= MOVE_FAST_MULT;
        }

        double dx = 0, dy = 0, dz = 0;

        if (InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), GLFW.GLFW_KEY_W))
        {
            dx += forwardX * speed;
            dz += forwardZ * speed;
        }
        if (InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), GLFW.GLFW_KEY_S))
        {
            dx -= forwardX * speed;
            dz -= forwardZ * speed;
        }
        if (InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), GLFW.GLFW_KEY_A))
        {
            dx -= rightX * speed;
            dz -= rightZ * speed;
        }
        if (InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), GLFW.GLFW_KEY_D))
        {
            dx += rightX * speed;
            dz += rightZ * speed;
        }
        if (InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), GLFW.GLFW_KEY_SPACE))
        {
            dy += speed;
        }
        if (InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), GLFW.GLFW_KEY_LEFT_CONTROL))
        {
            dy -= speed;
        }

        // The clip's offset is written only when something moved, so idle frames never touch it.
        if (dx != 0 || dy != 0 || dz != 0)
        {
            offset.set(offset.x + dx, offset.y + dy, offset.z + dz);
            this.clip.offset.set(offset, 0);
        }

        /* Rotation: Q / E yaw, T / G pitch.
         * Angle.x = pitch clamped to ±89°; angle.y = yaw, no clamp.
         * angle.z = roll — we deliberately don't touch roll because
         * any drift makes the camera's horizon tilt off-axis. */
        float rotSpeed = ROT_BASE_PER_FRAME;
        // 1.8 degrees per frame, or 3.6 with Shift. Rotation doubles rather than using the 4× move
        // multiplier.
        if (InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), GLFW.GLFW_KEY_LEFT_SHIFT))
        {
            rotSpeed *= 2f;
        }

        double newPitch = angle.x;
        double newYaw = angle.y;
        boolean rotChanged = false;

        if (InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), GLFW.GLFW_KEY_Q))
        {
            newYaw -= rotSpeed; rotChanged = true;
        }
        if (InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), GLFW.GLFW_KEY_E))
        {
            newYaw += rotSpeed; rotChanged = true;
        }
        if (InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), GLFW.GLFW_KEY_T))
        {
            newPitch -= rotSpeed; rotChanged = true;
        }
        if (InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), GLFW.GLFW_KEY_G))
        {
            newPitch += rotSpeed; rotChanged = true;
        }

        if (rotChanged)
        {
            // Pitch stops at ±89, so it never reaches straight up or down, where yaw no longer
            // gives a defined heading. Yaw is left unbounded and may grow past 360; the trig above
            // handles any value.
            if (newPitch > 89) newPitch = 89;
            if (newPitch < -89) newPitch = -89;
            angle.set(newPitch, newYaw, angle.z);
            this.clip.angle.set(angle, 0);
        }
    }

    /* ------------------------------------------------------------
       Mouse-look. Picks up the per-frame UIContext mouse delta (a
       screen-space pixel value driven by the user's mouse motion)
       and converts to yaw / pitch. Runs only while freecam is
       captured — outside capture the cursor drives things like
       hover tooltips and resize handles.

       Mouse right increases yaw, mouse down increases pitch.
       ------------------------------------------------------------ */

    private void tickMouseLook(UIContext context)
    {
        // This is the first frame after capture: store the position and skip, so no delta is
        // measured from a stale position.
        if (this.lastMouseX < 0)
        {
            this.lastMouseX = context.mouseX;
            this.lastMouseY = context.mouseY;
            return;
        }

        int dx = context.mouseX - this.lastMouseX;
        int dy = context.mouseY - this.lastMouseY;
        this.lastMouseX = context.mouseX;
        this.lastMouseY = context.mouseY;

        if (dx == 0 && dy == 0) return;

        if (this.freeMode)
        {
            // 10 px of mouse motion turns 3.5 degrees. Pitch gets the same ±89 clamp as key
            // rotation.
            this.freePose[3] += dx * MOUSE_LOOK_SENS;
            this.freePose[4] += dy * MOUSE_LOOK_SENS;
            if (this.freePose[4] > 89) this.freePose[4] = 89;
            if (this.freePose[4] < -89) this.freePose[4] = -89;
        }
        else
        {
            Point angle = this.clip.angle.get();
            if (angle == null) return;

            double newYaw = angle.y + dx * MOUSE_LOOK_SENS;
            double newPitch = angle.x + dy * MOUSE_LOOK_SENS;
            if (newPitch > 89) newPitch = 89;
            if (newPitch < -89) newPitch = -89;
            angle.set(newPitch, newYaw, angle.z);
            this.clip.angle.set(angle, 0);
        }
    }

    /* ------------------------------------------------------------
       Suppress BBS panel flight. Whenever free-fly is captured the
       user is flying the alt cam, not the main preview — so the
       panel's flight state is toggled off, but ONLY when the panel
       is currently flying so we don't poke setFlight() needlessly.

       Logs only the first time.
       ------------------------------------------------------------ */

    private static boolean loggedFirstSuppress;

    /**
     * Runs every frame during capture. setFlight(false) is called only while the panel is flying,
     * and any exception is dropped. loggedFirstSuppress is static, so the message appears once
     * across all tiles.
     */
    private static void suppressBBSFlight()
    {
        try
        {
            UIFilmPanel panel =
                com.norraria.bbstools.client.campreview.BoneHoverPickRunner.findPanel();
            if (panel != null && panel.isFlying())
            {
                panel.setFlight(false);
                if (!loggedFirstSuppress)
                {
                    loggedFirstSuppress = true;
                    LOG.info("Suppressed BBS panel flight to keep main preview still during alt-cam free-fly");
                }
            }
        }
        catch (Throwable ignored) {}
    }

    /* ------------------------------------------------------------
       Free-mode tick — pose lives in {@link #freePose}; clip's
       offset / angle are untouched. Position uses cam-relative
       forward/right vectors built from the pose's yaw, with SHIFT
       adding a 4× sprint and SPACE / LCTRL going up / down.
       ------------------------------------------------------------ */

    private void tickFreeFlyFreePose(Window handle)
    {
        // Same basis as the camera-mode path: yaw 0 moves W toward +Z.
        float yawRad = (float) Math.toRadians(this.freePose[3]);
        float forwardX = -(float) Math.sin(yawRad);
        float forwardZ = (float) Math.cos(yawRad);
        float rightX = (float) Math.cos(yawRad);
        float rightZ = (float) Math.sin(yawRad);

        float speed = MOVE_BASE_PER_FRAME;
        if (InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), GLFW.GLFW_KEY_LEFT_SHIFT))
        {
            speed *= MOVE_FAST_MULT;
        }

        if (InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), GLFW.GLFW_KEY_W))
        {
            this.freePose[0] += forwardX * speed;
            this.freePose[2] += forwardZ * speed;
        }
        if (InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), GLFW.GLFW_KEY_S))
        {
            this.freePose[0] -= forwardX * speed;
            this.freePose[2] -= forwardZ * speed;
        }
        if (InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), GLFW.GLFW_KEY_A))
        {
            this.freePose[0] -= rightX * speed;
            this.freePose[2] -= rightZ * speed;
        }
        if (InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), GLFW.GLFW_KEY_D))
        {
            this.freePose[0] += rightX * speed;
            this.freePose[2] += rightZ * speed;
        }
        if (InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), GLFW.GLFW_KEY_SPACE))
        {
            this.freePose[1] += speed;
        }
        if (InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), GLFW.GLFW_KEY_LEFT_CONTROL))
        {
            this.freePose[1] -= speed;
        }

        float rotSpeed = ROT_BASE_PER_FRAME;
        if (InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), GLFW.GLFW_KEY_LEFT_SHIFT))
        {
            rotSpeed *= 2f;
        }
        if (InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), GLFW.GLFW_KEY_Q))
        {
            this.freePose[3] -= rotSpeed;
        }
        if (InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), GLFW.GLFW_KEY_E))
        {
            this.freePose[3] += rotSpeed;
        }
        if (InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), GLFW.GLFW_KEY_T))
        {
            this.freePose[4] -= rotSpeed;
        }
        if (InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), GLFW.GLFW_KEY_G))
        {
            this.freePose[4] += rotSpeed;
        }
        // This clamp runs every tick, even without T/G input.
        if (this.freePose[4] > 89) this.freePose[4] = 89;
        if (this.freePose[4] < -89) this.freePose[4] = -89;
    }

}
