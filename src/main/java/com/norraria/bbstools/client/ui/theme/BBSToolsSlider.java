/*
 * Draws a horizontal slider that maps the pointer's x position within the area to a value between
 * min and max. A left click inside the area starts a drag and sets the value, and while dragging,
 * each render call re-reads the pointer so the value follows the mouse until release. Only pointer
 * changes reach the onChange callback; setValue and initial just clamp and store.
 */
package com.norraria.bbstools.client.ui.theme;

import java.util.function.Consumer;

import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;

public class BBSToolsSlider extends UIElement {

    private static final int TRACK_H = 2;
    private static final int THUMB_W = 5;
    private static final int THUMB_H = 12;

    public float min = 0F;
    public float max = 1F;
    public float value = 0F;
    public int accent = BBSToolsTheme.ACCENT_PRIMARY;

    private Consumer<Float> callback;
    private boolean dragging;

    public BBSToolsSlider range(float min, float max) {
        this.min = min;
        this.max = max;
        return this;
    }

    public BBSToolsSlider initial(float v) {
        // Clamps against the current min and max, so range must be called before initial, as the
        // settings overlay does.
        this.value = clamp(v);
        return this;
    }

    public BBSToolsSlider accent(int color) {
        this.accent = color;
        return this;
    }

    public BBSToolsSlider onChange(Consumer<Float> cb) {
        this.callback = cb;
        return this;
    }

    public float getValue() {
        return this.value;
    }

    public BBSToolsSlider setValue(float v) {
        this.value = clamp(v);
        return this;
    }

    /**
     * With a range of 0 to 1, for example, 1.3 becomes 1 and -0.2 becomes 0.
     */
    private float clamp(float v) {
        if (v < this.min) return this.min;
        if (v > this.max) return this.max;
        return v;
    }

    private void setFromMouse(int mouseX) {
        // Maps the pointer to a fraction of the width, clamped to 0..1. On an area at x 10 that is
        // 200 wide, mouseX 60 gives t = 0.25 and a value of min + 0.25 * (max - min). Math.max(1,
        // ...) avoids dividing by a zero width.
        float t = (float) (mouseX - this.area.x) / Math.max(1, this.area.w);
        if (t < 0F) t = 0F;
        if (t > 1F) t = 1F;
        float old = this.value;
        this.value = this.min + (this.max - this.min) * t;
        // The callback fires only on a real change, so holding the mouse still during a drag does
        // not call it every frame.
        if (this.callback != null && this.value != old) {
            this.callback.accept(this.value);
        }
    }

    @Override
    public boolean subMouseClicked(UIContext context) {
        if (this.area.isInside(context.mouseX, context.mouseY) && context.mouseButton == 0) {
            this.dragging = true;
            setFromMouse(context.mouseX);
            return true;
        }
        return super.subMouseClicked(context);
    }

    @Override
    public boolean subMouseReleased(UIContext context) {
        // A release is consumed only when a drag was running; the pointer position is not checked
        // here.
        if (this.dragging) {
            this.dragging = false;
            return true;
        }
        return super.subMouseReleased(context);
    }

    @Override
    public void render(UIContext context) {
        int x = this.area.x;
        int y = this.area.y;
        int w = this.area.w;
        int h = this.area.h;

        int cy = y + h / 2;

        // The drag is driven from render, so the value updates once per frame.
        if (this.dragging) {
            setFromMouse(context.mouseX);
        }

        // With TRACK_H at 2, the track spans from cy - 1 to cy + 1.
        context.batcher.box(x, cy - TRACK_H / 2, x + w, cy + (TRACK_H + 1) / 2, BBSToolsTheme.BORDER);

        // This is the reverse of setFromMouse, and the 0.0001 floor avoids dividing by zero when
        // min equals max. The thumb travels w - THUMB_W pixels, so at t = 1 its right edge meets
        // the end of the track.
        float t = (this.value - this.min) / Math.max(0.0001F, this.max - this.min);
        if (t < 0F) t = 0F;
        if (t > 1F) t = 1F;
        int thumbX = x + Math.round((w - THUMB_W) * t);
        // The filled part of the track runs to the thumb's centre, THUMB_W / 2 = 2 px past its
        // left edge.
        context.batcher.box(x, cy - TRACK_H / 2, thumbX + THUMB_W / 2, cy + (TRACK_H + 1) / 2, this.accent);
        int thumbY = y + (h - THUMB_H) / 2;
        context.batcher.box(thumbX, thumbY, thumbX + THUMB_W, thumbY + THUMB_H, this.accent);

        super.render(context);
    }
}
