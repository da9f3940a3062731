package braridor.bbs_mod.graphics;

import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;

/**
 * Ein RenderPass, der zwischen {@link #beginnen()} und {@link #beenden()}
 * offen bleibt und von allen Zeichnungen auf dasselbe Ziel geteilt wird.
 */
public final class Sammelpass
{
    /** Verschachtelungstiefe der beginnen()/beenden()-Paare. */
    private static int tiefe;
    private static RenderPass offen;
    private static GpuTextureView offenFarbe;
    private static GpuTextureView offenTiefe;
    private static RenderPass.RenderArea offenBereich;

    /** Oeffnet eine (moeglicherweise verschachtelte) Sammelstrecke. */
    public static void beginnen()
    {
        // The counter is not synchronized, so all begin and end calls must stay on the render
        // thread.
        RenderSystem.assertOnRenderThread();
        tiefe++;
    }

    /** Schliesst eine Sammelstrecke; mit der aeussersten auch den offenen Durchgang. */
    public static void beenden()
    {
        // Unbalanced ends fail here rather than pushing the depth below zero.
        if (tiefe <= 0)
        {
            throw new IllegalStateException("Sammelpass.beenden() ohne beginnen()");
        }

        tiefe--;

        if (tiefe == 0)
        {
            // Only the outermost end closes the shared pass; inner ends just count down.
            schliessen();
        }
    }

    /**
     * Der offene Durchgang fuer dieses Ziel, oder null, wenn gerade nicht
     * gesammelt wird. Bei anderem Ziel wird der alte geschlossen und ein
     * neuer geoeffnet.
     */
    static RenderPass holen(GpuTextureView farbe, GpuTextureView tiefenpuffer, RenderPass.RenderArea bereich)
    {
        // Null tells the caller that no collecting is active and it must open its own pass.
        if (tiefe == 0)
        {
            return null;
        }

        // Der Bereich zaehlt nur zusammen mit einem Tiefenziel.
        RenderPass.RenderArea schluessel = tiefenpuffer == null ? null : bereich;

        // Views are compared by identity and the area by equals. A new view object for the same
        // texture therefore opens a new pass.
        if (offen != null
            && offenFarbe == farbe
            && offenTiefe == tiefenpuffer
            && Objects.equals(offenBereich, schluessel))
        {
            return offen;
        }

        // Only one pass is held, so a different target closes the current one first.
        schliessen();

        // No clear values are passed, so earlier drawing on the target stays. The overload depends
        // on whether a depth target and an area are given.
        offen = tiefenpuffer == null
            ? RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> "bbs-sammelpass", farbe, Optional.empty())
            : schluessel == null
            ? RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> "bbs-sammelpass", farbe, Optional.empty(), tiefenpuffer, OptionalDouble.empty())
            : RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> "bbs-sammelpass", farbe, Optional.empty(), tiefenpuffer, OptionalDouble.empty(), schluessel);
        offenFarbe = farbe;
        offenTiefe = tiefenpuffer;
        offenBereich = schluessel;

        return offen;
    }

    private static void schliessen()
    {
        // Fields are reset before close, so a close that throws leaves no stale pass behind.
        RenderPass durchgang = offen;

        offen = null;
        offenFarbe = null;
        offenTiefe = null;
        offenBereich = null;

        if (durchgang != null)
        {
            durchgang.close();
        }
    }

    private Sammelpass()
    {}
}
