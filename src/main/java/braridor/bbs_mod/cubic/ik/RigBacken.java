/*
 * Bakes an IK/FK transfer into every pose keyframe of a replay. For each Pose keyframe it moves
 * the form's properties to that tick, rebuilds the model pose and armature matrices, and runs
 * RigSnap in the chosen direction on the form's live pose. It then copies the bones RigSnap
 * reports as written into the keyframe's pose. A frame cache is created before and released after
 * each keyframe's work. The method returns the baked count, or -1 for invalid input, and leaves
 * the properties at the last baked tick.
 */
package braridor.bbs_mod.cubic.ik;

import io.netty.util.collection.IntObjectMap;

import braridor.bbs_mod.bobj.BOBJArmature;
import braridor.bbs_mod.cubic.ModelInstance;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.FormUtilsClient;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.forms.forms.ModelForm;
import braridor.bbs_mod.forms.renderers.ModelFormRenderer;
import braridor.bbs_mod.forms.renderers.utils.BildFrameCache;
import braridor.bbs_mod.utils.keyframes.Keyframe;
import braridor.bbs_mod.utils.keyframes.KeyframeChannel;
import braridor.bbs_mod.utils.pose.Pose;

/**
 * Solver-Ergebnis in Replay-Keyframes backen.
 */
public final class RigBacken
{
    private RigBacken() {}

    /**
     * Für jeden Pose-Keyframe die IK/FK-Übertragung ausführen und das Ergebnis in den Keyframe schreiben.
     * Gibt die Anzahl gebackener Keyframes zurück, -1 bei ungültigen Eingaben.
     */
    public static int backe(IntObjectMap<IEntity> entities,
                            IEntity entity, Replay replay, BOBJArmature armature, RigMechanik mechanik,
                            String schalter, String prop, boolean nachFk)
    {
        // Missing arguments return -1 before anything is touched.
        if (entity == null || replay == null || armature == null || mechanik == null)
        {
            return -1;
        }

        Form form = entity.getForm();
        ModelForm mf = form instanceof ModelForm ? (ModelForm) form : null;
        ModelFormRenderer renderer = mf == null ? null
            : FormUtilsClient.getRenderer(mf) instanceof ModelFormRenderer r ? r : null;
        // The channel is read by the key "pose". Its entries are cast to Keyframe below.
        KeyframeChannel kanal = replay.properties.properties.get("pose");

        // An empty channel returns -1, not 0.
        if (form == null || mf == null || renderer == null || kanal == null || kanal.getKeyframes().isEmpty())
        {
            return -1;
        }

        int getan = 0;
        float merker = 0;

        for (Object roh : kanal.getKeyframes())
        {
            Keyframe kf = (Keyframe) roh;

            // Keyframes whose value is not a Pose are skipped and not counted.
            if (!(kf.getValue() instanceof Pose pose))
            {
                continue;
            }

            float tick = kf.getTick();

            /* Eigenschaften auf den Keyframe-Tick setzen */
            replay.properties.applyProperties(form, tick);

            /* Frame-Cache für die Dauer der Berechnung anlegen */
            BildFrameCache.anlegen();

            // finally releases the frame cache even if the transfer throws.
            try
            {
                if (renderer != null)
                {
                    ModelInstance mi = renderer.getModel();

                    if (mi != null)
                    {
                        // The pose is reset before the renderer's pose is applied, so values from
                        // the previous keyframe do not carry over into the matrices.
                        mi.model.resetPose();
                        mi.model.applyPose(renderer.getPose());
                        armature.setupMatrices();
                    }
                }

                /* Aktuelle Pose der Form */
                Pose lebend = mf.pose.get();
                // The same reset, apply and setupMatrices steps are handed to RigSnap as a
                // Runnable, so the transfer can rebuild the armature itself.
                Runnable sim = () -> {
                    ModelInstance m2 = renderer.getModel();

                    if (m2 != null)
                    {
                        m2.model.resetPose();
                        m2.model.applyPose(renderer.getPose());
                        armature.setupMatrices();
                    }
                };

                // true runs fkAnIk, and false runs ikAnFk.
                if (nachFk)
                {
                    RigSnap.fkAnIk(armature, mechanik, lebend, schalter, prop, sim);
                }
                else
                {
                    RigSnap.ikAnFk(armature, mechanik, lebend, schalter, prop, sim);
                }

                // Only the bones RigSnap lists for this switch, property and direction are copied.
                // Other bones in the keyframe pose stay as they were.
                for (String name : RigSnap.geschrieben(mechanik, schalter, prop, nachFk))
                {
                    pose.get(name).copy(lebend.get(name));
                }
            }
            finally
            {
                BildFrameCache.frei();
            }

            /* Wert neu setzen, damit die Änderung übernommen wird. */
            kf.setValue(kf.getValue(), true);

            // The last baked tick is remembered for the final property update. If no keyframe held
            // a Pose it stays 0, so properties are applied at tick 0.
            merker = tick;
            getan++;
        }

        /* Eigenschaften auf den zuletzt gebackenen Tick setzen */
        replay.properties.applyProperties(form, merker);

        // This can be 0 when the channel has keyframes but none of them holds a Pose.
        return getan;
    }
}
