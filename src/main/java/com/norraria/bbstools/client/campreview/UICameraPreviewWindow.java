package com.norraria.bbstools.client.campreview;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;

import braridor.bbs_mod.client.Erweiterungen;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;

import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;

/**
 * A single draggable preview pane in the floating overlay. Draws the
 * camera's framebuffer as a texture, plus a small header with the
 * camera name, resolution cycle button and close button. Drag works
 * by grabbing the header bar and moving. Resize-handle in the bottom-
 * right corner.
 *
 * The {@link #render} pass draws the panel chrome (background, border,
 * header), the video frame, and the resize handle.
 */
@Deprecated
public class UICameraPreviewWindow extends UIElement {

    private static final int HEADER_H = 14;
    private static final int RESIZE_HANDLE_PX = 10;
    /** Hit-zone width for the close / resolution buttons. */
    private static final int BUTTON_W = 12;

    private final CameraPreview preview;

    private boolean dragging;
    private boolean resizing;
    private int dragMouseX;
    private int dragMouseY;
    private int dragStartWinX;
    private int dragStartWinY;
    private int dragStartW;
    private int dragStartH;

    public UICameraPreviewWindow(CameraPreview preview) {
        this.preview = preview;
        applyWindowRect();
    }

    public CameraPreview getPreview() { return preview; }

    public void applyWindowRect() {
        this.xy(preview.windowX, preview.windowY)
            .wh(preview.windowW, preview.windowH);
        this.resize();
    }

    /**
     * The close button sits at the far right with the resolution button just left of it. For
     * example, area.x 100 and w 200 put close at 288 to 299 and R at 276 to 287.
     */
    private int closeBtnX() { return this.area.x + this.area.w - BUTTON_W; }
    private int resBtnX()   { return this.area.x + this.area.w - 2 * BUTTON_W; }

    @Override
    public boolean subMouseClicked(UIContext context) {
        if (this.area.isInside(context.mouseX, context.mouseY)) {
            // Hit testing per region in window-local coordinates.
            int relX = context.mouseX - this.area.x;
            int relY = context.mouseY - this.area.y;

            // Header bar.
            if (relY < HEADER_H) {
                // Close X.
                if (context.mouseX >= closeBtnX() && context.mouseX < closeBtnX() + BUTTON_W) {
                    // Gehört die Vorschau zu den Erweiterungen, wird sie
                    // dort geschlossen.
                    if (Erweiterungen.vorschauGehoert(preview.id)) {
                        // This branch neither touches the registry nor removes the window itself.
                        Erweiterungen.vorschau.schliessen();
                    } else {
                        // Sonst: normal aufräumen.
                        CameraPreviewRegistry.remove(preview.id);
                        // The window leaves its parent immediately. The overlay drops its map
                        // entry on the next syncChildren, when find returns null.
                        this.removeFromParent();
                    }
                    return true;
                }
                // Resolution cycle button.
                if (context.mouseX >= resBtnX() && context.mouseX < resBtnX() + BUTTON_W) {
                    CameraPreviewRegistry.cycleResolution(preview);
                    return true;
                }
            }
            // Resize handle in the bottom-right corner.
            if (relX >= this.area.w - RESIZE_HANDLE_PX && relY >= this.area.h - RESIZE_HANDLE_PX) {
                // The corner is tested before the header drag, so resizing wins wherever the two
                // zones overlap.
                resizing = true;
                dragMouseX = context.mouseX;
                dragMouseY = context.mouseY;
                // Only the start size and mouse position are stored here. render applies the mouse
                // offset each frame until release.
                dragStartW = preview.windowW;
                dragStartH = preview.windowH;
                return true;
            }
            // Anywhere else in the header: grab to drag.
            if (relY < HEADER_H) {
                dragging = true;
                dragMouseX = context.mouseX;
                dragMouseY = context.mouseY;
                dragStartWinX = preview.windowX;
                dragStartWinY = preview.windowY;
                return true;
            }
        }
        return super.subMouseClicked(context);
    }

    @Override
    public boolean subMouseReleased(UIContext context) {
        // A release ends both drag and resize and consumes the event.
        if (dragging || resizing) {
            dragging = false;
            resizing = false;
            return true;
        }
        return super.subMouseReleased(context);
    }

    @Override
    public void render(UIContext context) {
        // Process drag / resize every frame so motion stays smooth.
        if (dragging) {
            // Position is the start value plus the mouse delta. For example, start 100, press at
            // 150 and mouse at 170 give windowX 120. Position is not clamped to the screen.
            preview.windowX = dragStartWinX + (context.mouseX - dragMouseX);
            preview.windowY = dragStartWinY + (context.mouseY - dragMouseY);
            applyWindowRect();
        } else if (resizing) {
            // Size never drops below 80x60. For example, start width 200 dragged 150 left gives
            // 80, not 50.
            preview.windowW = Math.max(80, dragStartW + (context.mouseX - dragMouseX));
            preview.windowH = Math.max(60, dragStartH + (context.mouseY - dragMouseY));
            applyWindowRect();
        }

        int x = this.area.x;
        int y = this.area.y;
        int w = this.area.w;
        int h = this.area.h;

        context.batcher.box(x, y, x + w, y + h, 0xFF101010);
        context.batcher.outline(x, y, x + w, y + h, 0xFF4EC1FF);

        // Header bar.
        context.batcher.box(x, y, x + w, y + HEADER_H, 0xFF1B3A52);
        // The label shows the framebuffer resolution, which the R button cycles, not the window
        // size.
        String label = preview.name + "  " + preview.fbWidth + "x" + preview.fbHeight;
        context.batcher.textShadow(label, x + 4, y + 3);

        // Resolution + close buttons, highlighted on hover.
        int rx = resBtnX();
        int cx = closeBtnX();
        boolean hoverRes = context.mouseY >= y && context.mouseY < y + HEADER_H
            && context.mouseX >= rx && context.mouseX < rx + BUTTON_W;
        boolean hoverClose = context.mouseY >= y && context.mouseY < y + HEADER_H
            && context.mouseX >= cx && context.mouseX < cx + BUTTON_W;
        // Colour 0 has zero alpha, so an unhovered button shows the header colour beneath it.
        context.batcher.box(rx, y, rx + BUTTON_W, y + HEADER_H, hoverRes ? 0xFF2A5F88 : 0);
        context.batcher.textShadow("R", rx + 3, y + 3);
        context.batcher.box(cx, y, cx + BUTTON_W, y + HEADER_H, hoverClose ? 0xFF883030 : 0);
        context.batcher.textShadow("X", cx + 3, y + 3);

        // Video frame: draw the preview's framebuffer color texture,
        // or a placeholder while it isn't allocated yet.
        if (preview.framebuffer != null) {
            GpuTextureView texAnsicht = preview.framebuffer.getColorTextureView();
            if (texAnsicht != null) {
                // The video area is everything below the header. The image is centred in it with
                // bars on the spare side.
                int top = y + HEADER_H;
                int bottom = y + h;
                int availW = w;
                int availH = bottom - top;
                // Aspect-preserving fit.
                int drawW = Math.min(availW, Math.round((float) availH * preview.fbWidth / preview.fbHeight));
                int drawH = Math.round((float) drawW * preview.fbHeight / preview.fbWidth);

                // V coordinates are flipped (fbHeight -> 0).
                context.batcher.texturedBox(
                    () -> RenderPipelines.GUI_TEXTURED,
                    vorschauTextur(texAnsicht),
                    0xFFFFFFFF,
                    x + (w - drawW) / 2, top + (availH - drawH) / 2,
                    drawW, drawH,
                    0f, preview.fbHeight, preview.fbWidth, 0f,
                    preview.fbWidth, preview.fbHeight
                );
            }
        } else {
            // Framebuffer hasn't been allocated yet — give a hint.
            context.batcher.text("Allocating framebuffer...", x + 6, y + HEADER_H + 6);
        }

        // Resize handle indicator.
        int rgx = x + w - RESIZE_HANDLE_PX;
        int rgy = y + h - RESIZE_HANDLE_PX;
        context.batcher.box(rgx, rgy, x + w, y + h, 0x884EC1FF);

        // Children are drawn after the chrome, so they appear above it.
        super.render(context);
    }

    /**
     * Textur-Setup für die Vorschau: Nearest-Filter und Clamp-to-Edge.
     */
    private static TextureSetup vorschauTextur(GpuTextureView ansicht) {
        return TextureSetup.singleTexture(
            ansicht,
            RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST)
        );
    }
}
