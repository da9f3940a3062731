package braridor.bbs_mod.ui.utils;

import java.nio.ByteBuffer;
import java.util.function.ToIntBiFunction;

import braridor.bbs_mod.graphics.Framebuffer;
import braridor.bbs_mod.graphics.Messpunkt;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;

import static org.lwjgl.opengl.GL11.GL_PACK_ALIGNMENT;
import static org.lwjgl.opengl.GL11.GL_PACK_ROW_LENGTH;
import static org.lwjgl.opengl.GL11.GL_PACK_SKIP_PIXELS;
import static org.lwjgl.opengl.GL11.GL_PACK_SKIP_ROWS;
import static org.lwjgl.opengl.GL11.GL_RGBA;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_2D;
import static org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE;
import static org.lwjgl.opengl.GL11.glGetInteger;
import static org.lwjgl.opengl.GL11.glPixelStorei;
import static org.lwjgl.opengl.GL11.glReadPixels;
import static org.lwjgl.opengl.GL15.GL_STREAM_READ;
import static org.lwjgl.opengl.GL21.GL_PIXEL_PACK_BUFFER_BINDING;
import static org.lwjgl.opengl.GL30.GL_COLOR_ATTACHMENT0;
import static org.lwjgl.opengl.GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME;
import static org.lwjgl.opengl.GL30.GL_MAP_READ_BIT;
import static org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER_BINDING;
import static org.lwjgl.opengl.GL32.GL_ALREADY_SIGNALED;
import static org.lwjgl.opengl.GL32.GL_CONDITION_SATISFIED;
import static org.lwjgl.opengl.GL32.GL_SYNC_FLUSH_COMMANDS_BIT;
import static org.lwjgl.opengl.GL32.GL_SYNC_GPU_COMMANDS_COMPLETE;
import static org.lwjgl.opengl.GL32.GL_TIMEOUT_EXPIRED;

/**
 * Liest einen Bereich der Haupttextur eines Framebuffers von der GPU zurück -
 * synchron in einen Speicherpuffer oder asynchron in einen Lese-Puffer mit
 * Fence. Kennt OpenGL, aber nicht die Auswertung; die liegt in
 * {@link StencilAuswertung}.
 */
final class StencilLeser
{
    /** Noch kein Ergebnis: kein Fence gesetzt oder noch nicht fertig. */
    static final int KEIN_ERGEBNIS = Integer.MIN_VALUE;

    /**
     * This framebuffer is created once and reused. Only its colour attachment changes per read.
     */
    private int leseFbo;
    private ByteBuffer sofort;

    /**
     * lesePufferGroesse only grows, so the buffer is reallocated only for a larger region.
     */
    private int lesePuffer;
    private int lesePufferGroesse;
    /**
     * A non-zero value means a read is outstanding, as ausstehend reports.
     */
    private long leseZaun;
    private int[] leseLage;

    /** Synchron in einen wiederverwendeten Speicherpuffer lesen. */
    ByteBuffer lesenSofort(Framebuffer framebuffer, int x0, int y0, int w, int h)
    {
        int needed = w * h * 4;

        // The buffer is reused and reallocated only when too small. Each call overwrites what the
        // previous one returned.
        if (this.sofort == null || this.sofort.capacity() < needed)
        {
            this.sofort = BufferUtils.createByteBuffer(needed);
        }

        // clear resets the position to 0, so the read starts at the beginning.
        this.sofort.clear();
        this.lesen(framebuffer, x0, y0, w, h, this.sofort);

        return this.sofort;
    }

    /**
     * Region asynchron lesen: in den Lese-Puffer, Fence setzen, nicht warten.
     * Das Ergebnis holt {@link #aufloesen} ab. Setzt voraus, dass noch keines
     * aussteht.
     */
    void anfordern(Framebuffer framebuffer, int[] lage)
    {
        int bytes = lage[2] * lage[3] * 4;
        // The caller's pack binding is saved and restored in finally.
        int vorher = glGetInteger(GL_PIXEL_PACK_BUFFER_BINDING);

        if (this.lesePuffer == 0)
        {
            this.lesePuffer = GL15.glGenBuffers();
        }

        GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, this.lesePuffer);

        try
        {
            if (this.lesePufferGroesse < bytes)
            {
                GL15.glBufferData(GL21.GL_PIXEL_PACK_BUFFER, bytes, GL_STREAM_READ);
                this.lesePufferGroesse = bytes;
            }

            // With a null target, glReadPixels writes into this pack buffer at offset 0. That is
            // why it must run while the buffer is bound.
            this.lesen(framebuffer, lage[0], lage[1], lage[2], lage[3], null);
        }
        finally
        {
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, vorher);
        }

        // The fence is set after the read, so it signals once the copy into the buffer has
        // finished. leseLage tells aufloesen the size.
        this.leseLage = lage;
        this.leseZaun = GL32.glFenceSync(GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
    }

    boolean ausstehend()
    {
        return this.leseZaun != 0L;
    }

    /**
     * Holt das Ergebnis des Fence ab, wertet es mit {@code auswertung} aus und
     * gibt {@link #KEIN_ERGEBNIS} zurück, solange es noch nicht fertig ist -
     * es sei denn {@code warten} blockiert. Scheitert das Warten oder Mappen,
     * kommt 0 zurück.
     *
     * {@code auswertung} bekommt den gemappten Lese-Puffer (RGBA8) und die Lage
     * aus {@link #anfordern}; der Puffer wird nach dem Aufruf wieder entmappt.
     */
    int aufloesen(boolean warten, ToIntBiFunction<ByteBuffer, int[]> auswertung)
    {
        if (this.leseZaun == 0L) return KEIN_ERGEBNIS;

        // A timeout of 0 only polls and never blocks.
        int status = GL32.glClientWaitSync(this.leseZaun, 0, 0L);

        if (status == GL_TIMEOUT_EXPIRED)
        {
            if (!warten) return KEIN_ERGEBNIS;

            // The flush bit pushes pending commands to the GPU, so the wait can complete. The
            // limit is 2,000,000,000 ns, i.e. 2 s.
            status = GL32.glClientWaitSync(this.leseZaun, GL_SYNC_FLUSH_COMMANDS_BIT, 2000000000L);
        }

        // The fence is deleted on every outcome, so a failed read is not retried and ausstehend is
        // false afterwards.
        this.verwerfen();

        ByteBuffer daten = null;
        int vorher = glGetInteger(GL_PIXEL_PACK_BUFFER_BINDING);

        GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, this.lesePuffer);

        try
        {
            if (status == GL_ALREADY_SIGNALED || status == GL_CONDITION_SATISFIED)
            {
                // Only the region's bytes are mapped. The long arithmetic avoids int overflow.
                daten = GL30.glMapBufferRange(GL21.GL_PIXEL_PACK_BUFFER, 0L, (long) this.leseLage[2] * this.leseLage[3] * 4L, GL_MAP_READ_BIT);
            }

            if (daten == null)
            {
                /* WAIT_FAILED, Zeitüberschreitung oder Mappen gescheitert: für diesen Klick aufgeben. */
                Messpunkt.stoerung("stencil.async", "status=0x" + Integer.toHexString(status));

                return 0;
            }

            // The mapped data is valid only during this call. It is unmapped in finally.
            return auswertung.applyAsInt(daten, this.leseLage);
        }
        finally
        {
            if (daten != null) GL15.glUnmapBuffer(GL21.GL_PIXEL_PACK_BUFFER);

            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, vorher);
        }
    }

    /** Ein ausstehender Fence wird gelöscht. */
    void verwerfen()
    {
        if (this.leseZaun != 0L)
        {
            GL32.glDeleteSync(this.leseZaun);
            this.leseZaun = 0L;
        }
    }

    private void lesen(Framebuffer framebuffer, int x, int y, int w, int h, ByteBuffer ziel)
    {
        // Without a framebuffer, the read uses whatever read framebuffer is currently bound.
        if (framebuffer == null)
        {
            glLesen(x, y, w, h, ziel);

            return;
        }

        int vorher = glGetInteger(GL_READ_FRAMEBUFFER_BINDING);

        if (this.leseFbo == 0)
        {
            this.leseFbo = GL30.glGenFramebuffers();
        }

        GL30.glBindFramebuffer(GL_READ_FRAMEBUFFER, this.leseFbo);
        // Attaching the main texture to a private framebuffer makes the read independent of the
        // target framebuffer's own binding and read buffer.
        GL30.glFramebufferTexture2D(GL_READ_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, framebuffer.getMainTexture().id, 0);
        // The read buffer is state of the bound framebuffer, so this setting affects only the
        // private one.
        GL11.glReadBuffer(GL_COLOR_ATTACHMENT0);

        try
        {
            if (Messpunkt.istAn())
            {
                /* Landet der Leseversuch im richtigen Puffer? */
                Messpunkt.zaehle("stencil.leseziel", "gebunden=" + glGetInteger(GL_READ_FRAMEBUFFER_BINDING)
                    + " eigener=" + framebuffer.id
                    + " anhang=" + GL30.glGetFramebufferAttachmentParameteri(GL_READ_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME)
                    + " textur=" + framebuffer.getMainTexture().id
                    + " status=0x" + Integer.toHexString(GL30.glCheckFramebufferStatus(GL_READ_FRAMEBUFFER)));
            }

            glLesen(x, y, w, h, ziel);
        }
        finally
        {
            GL30.glBindFramebuffer(GL_READ_FRAMEBUFFER, vorher);
        }
    }

    private static void glLesen(int x, int y, int w, int h, ByteBuffer ziel)
    {
        // All four pack parameters are saved, because the finally block restores each of them.
        int alignment = glGetInteger(GL_PACK_ALIGNMENT);
        int rowLength = glGetInteger(GL_PACK_ROW_LENGTH);
        int skipRows = glGetInteger(GL_PACK_SKIP_ROWS);
        int skipPixels = glGetInteger(GL_PACK_SKIP_PIXELS);
        /* Nur beim Lesen in einen Speicherpuffer wird die Pack-Bindung gelöst und gesichert. */
        int packBuffer = ziel == null ? 0 : glGetInteger(GL_PIXEL_PACK_BUFFER_BINDING);

        try
        {
            /* Neutrale Pack-Parameter für dicht gepacktes RGBA8. */
            glPixelStorei(GL_PACK_ALIGNMENT, 1);
            glPixelStorei(GL_PACK_ROW_LENGTH, 0);
            glPixelStorei(GL_PACK_SKIP_ROWS, 0);
            glPixelStorei(GL_PACK_SKIP_PIXELS, 0);

            // In this branch the caller has already bound the pack buffer.
            if (ziel == null)
            {
                /* In den gebundenen Lese-Puffer ab Offset 0. */
                glReadPixels(x, y, w, h, GL_RGBA, GL_UNSIGNED_BYTE, 0L);
            }
            else
            {
                // While a pack buffer is bound, GL treats the target as an offset into it rather
                // than client memory.
                GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);
                glReadPixels(x, y, w, h, GL_RGBA, GL_UNSIGNED_BYTE, ziel);
            }
        }
        finally
        {
            /* Auch bei Fehler zurücksetzen, jeden Parameter für sich. */
            if (ziel != null) GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, packBuffer);

            glPixelStorei(GL_PACK_ALIGNMENT, alignment);
            glPixelStorei(GL_PACK_ROW_LENGTH, rowLength);
            glPixelStorei(GL_PACK_SKIP_ROWS, skipRows);
            glPixelStorei(GL_PACK_SKIP_PIXELS, skipPixels);
        }
    }
}
