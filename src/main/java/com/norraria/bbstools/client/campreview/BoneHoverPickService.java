package com.norraria.bbstools.client.campreview;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.ui.utils.StencilFormFramebuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Alt-kamera stencil hover/click bone pick servisi.
 *
 * Tasarım:
 *  - Stencil framebuffer'ı clip başına tutulur.
 *  - Bekleyen istekler ({@link #REQUESTS}, {@link #CLICKS}) render thread tarafında işlenir,
 *    hover sonuçları {@link #RESULTS}'a yazılır.
 */
public final class BoneHoverPickService
{
    private static final Logger LOG =
        LoggerFactory.getLogger("bbstools/cam-preview/bone-hover");

    /** Hover pick isteği — mouse pozisyonu tile-local pikseller. */
    public static final class Request
    {
        /**
         * Tile-local pixels; tileW and tileH must match the tile the mouse was read in, because
         * the runner scales by them.
         */
        public final int mouseX;
        public final int mouseY;
        public final int tileW;
        public final int tileH;
        /** Shift'li tıkta true; işaretli bone sınırlamasını devre dışı bırakır. */
        public final boolean shift;
        /** Ctrl'li tıkta true; picked bone'un parent bone'unu seç. */
        public final boolean ctrl;

        /**
         * Plain hover request: shift and ctrl are both false.
         */
        public Request(int mouseX, int mouseY, int tileW, int tileH)
        {
            this(mouseX, mouseY, tileW, tileH, false, false);
        }

        public Request(int mouseX, int mouseY, int tileW, int tileH, boolean shift, boolean ctrl)
        {
            this.mouseX = mouseX;
            this.mouseY = mouseY;
            this.tileW = tileW;
            this.tileH = tileH;
            this.shift = shift;
            this.ctrl = ctrl;
        }
    }

    /** Pick sonucu. */
    public static final class Result
    {
        public final Form form;        // null = form yok
        public final String bone;      // null = bone yok
        public final int stencilTexId;  // stencil dokusunun texture id'si
        public final int stencilW;      // stencil dokusu genişlik
        public final int stencilH;
        public final int pickedIndex;  // stencil framebuffer'ın indeksi
        /**
         * Set at construction on the render thread, not when the request was queued.
         */
        public final long timestamp;   // milisaniye

        public Result(Form form, String bone, int stencilTexId, int stencilW, int stencilH, int pickedIndex)
        {
            this.form = form;
            this.bone = bone;
            this.stencilTexId = stencilTexId;
            this.stencilW = stencilW;
            this.stencilH = stencilH;
            this.pickedIndex = pickedIndex;
            this.timestamp = System.currentTimeMillis();
        }
    }

    /** Per-clip bekleyen hover isteği. */
    public static final ConcurrentHashMap<UUID, Request> REQUESTS = new ConcurrentHashMap<>();

    /** Per-clip son pick sonucu — render thread yazar. */
    public static final ConcurrentHashMap<UUID, Result> RESULTS = new ConcurrentHashMap<>();

    /** Per-clip stencil FBO'ları — ilk istekte oluşturulur. */
    private static final ConcurrentHashMap<UUID, StencilFormFramebuffer> STENCILS = new ConcurrentHashMap<>();

    /**
     * Tek-shot click pick istekleri. Pick pass'i bir kere render thread tarafından çalıştırılır,
     * sonuç BBS Film editörüne yansıtılır + overlay mesajı verilir.
     */
    public static final ConcurrentHashMap<UUID, Request> CLICKS = new ConcurrentHashMap<>();

    private BoneHoverPickService() {}

    /** Clip için stencil framebuffer'ı döner; yoksa oluşturur, oluşturulamazsa {@code null}. */
    public static StencilFormFramebuffer getStencil(UUID clipId)
    {
        // When allocation fails, nothing is stored, so the next call tries again.
        StencilFormFramebuffer s = STENCILS.get(clipId);
        if (s == null)
        {
            try
            {
                s = new StencilFormFramebuffer();
                STENCILS.put(clipId, s);
                LOG.info("Allocated stencil framebuffer for clip {}", clipId);
            }
            catch (Throwable t)
            {
                LOG.warn("Failed to allocate stencil for clip {}: {}", clipId, t.toString());
                return null;
            }
        }
        return s;
    }

    /** Clip'e ait istekleri, sonuçları ve stencil FBO'sunu bırakır. */
    public static void releaseClip(UUID clipId)
    {
        REQUESTS.remove(clipId);
        RESULTS.remove(clipId);
        CLICKS.remove(clipId);
        // Removed before deletion, so a later getStencil for the same clip allocates a fresh
        // framebuffer.
        StencilFormFramebuffer s = STENCILS.remove(clipId);
        if (s != null)
        {
            try
            {
                // Delete errors are ignored; the entry is already gone from every map.
                s.getFramebuffer().delete();
            }
            catch (Throwable ignored) {}
        }
    }
}
