package com.norraria.blendertransform;

import com.norraria.bbstools.perf.BBSPerfConfig;

import braridor.bbs_mod.cubic.ModelInstance;
import braridor.bbs_mod.forms.renderers.FormRenderingContext;
import braridor.bbs_mod.forms.renderers.ModelFormRenderer;

/** Im Picker-Durchgang entfaellt das Neu-Animieren; die Form-Pose wird direkt angewendet. */
public final class ModelFormRendererPickerSkipAnimateLogik {
    private ModelFormRendererPickerSkipAnimateLogik() {}

    /** true = das Animieren wird uebersprungen; die Pose wird zurueckgesetzt und die Form-Pose angewendet. */
    public static boolean ueberspringen(ModelFormRenderer self, ModelInstance model, FormRenderingContext context) {
        // Only acts with both flags on and in a picker pass, which is recognised by a non-null
        // stencilMap.
        if (!BBSPerfConfig.ENABLE_ARMY_BAKE
            || !BBSPerfConfig.ENABLE_PICKER_SKIP_ANIMATE
            || context == null
            || context.stencilMap == null) {
            return false;
        }
        BBSPerfConfig.pickerAnimateSkips++;
        // Reset first so the form pose lands on a clean pose rather than on top of whatever the
        // model already holds.
        model.model.resetPose();
        model.model.applyPose(self.getPose());
        return true;
    }
}
