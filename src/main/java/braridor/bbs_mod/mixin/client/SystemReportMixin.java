/*
 * Adds one detail entry to each SystemReport once its constructor finishes. The entry's text is
 * supplied lazily by a logic class called through MixinBruecke.
 */
package braridor.bbs_mod.mixin.client;

import com.norraria.bbstools.client.blender.MixinBruecke;

import net.minecraft.CrashReportDetail;
import net.minecraft.SystemReport;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hängt den Eintrag "BBS Renewed" an jeden Systembericht an. */
@Mixin(SystemReport.class)
public abstract class SystemReportMixin
{
    /**
     * Shadow of SystemReport's own setDetail, so the mixin can call it as a member of the target
     * class.
     */
    @Shadow
    public abstract void setDetail(String key, CrashReportDetail<Object> detail);

    @Inject(method = "<init>", at = @At("RETURN"))
    private void bbs$absturzHinweise(CallbackInfo info)
    {
        // The lambda defers the MixinBruecke call until the report reads this detail, not when the
        // report is built.
        setDetail("BBS Renewed", () -> MixinBruecke.rufe("AbsturzHinweiseLogik", "text"));
    }
}
