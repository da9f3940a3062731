package braridor.bbs_mod.film.autoaudio;

import java.util.ArrayList;
import java.util.List;

import braridor.bbs_mod.forms.forms.BodyPart;
import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.forms.forms.VanillaParticleForm;
import braridor.bbs_mod.utils.StringUtils;

/**
 * Findet die Partikel-Emitter einer Form, auch verschachtelt in ihren Teilen.
 */
public class PartikelEmitterSuche
{
    /** Ein gefundener Emitter: sein Pfad in der Wurzel-Form und die Partikel-Form selbst. */
    public record Emitter(String pfad, VanillaParticleForm formular)
    {
        /** Der Keyframe-Kanalschluessel der {@code paused}-Property unter diesem Emitter. */
        public String pausedSchluessel()
        {
            return StringUtils.combinePaths(this.pfad, "paused");
        }
    }

    public static List<Emitter> finden(Form wurzel)
    {
        List<Emitter> gefunden = new ArrayList<>();

        // The root form is searched with an empty path.
        PartikelEmitterSuche.sammeln(wurzel, "", gefunden);

        return gefunden;
    }

    private static void sammeln(Form form, String pfad, List<Emitter> gefunden)
    {
        // A part without a form is skipped.
        if (form == null)
        {
            return;
        }

        // A form is added before its parts, so parents come before their children in the result.
        if (form instanceof VanillaParticleForm partikel)
        {
            gefunden.add(new Emitter(pfad, partikel));
        }

        /* Teile rekursiv durchsuchen; der Pfad erhaelt den Index des Teils. */
        List<BodyPart> teile = form.parts.getAllTyped();

        for (int i = 0; i < teile.size(); i++)
        {
            // The index is the part's position in the list, so moving a part changes its path.
            PartikelEmitterSuche.sammeln(teile.get(i).getForm(), StringUtils.combinePaths(pfad, String.valueOf(i)), gefunden);
        }
    }
}
