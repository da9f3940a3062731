/*
 * Builds the rig slider panel from the RigMechanik of the current entity's BOBJ model, showing
 * only the properties whose visibility rules match the bone picked in the film panel's keyframe
 * editor. aktualisiere stores the entity and pose, then rebuilds only when the key made from the
 * mechanism and the picked bone changes. Each slider writes straight into the mechanism's regler
 * values. When a property has both snap labels and snap pairs, a block of snap and bake buttons
 * follows it. Snapping or baking clears the stored key and calls aktualisiere again, so the
 * sliders are rebuilt with the new values.
 */
package braridor.bbs_mod.ui.film.replays;

import java.util.Map;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.bobj.BOBJArmature;
import braridor.bbs_mod.cubic.ModelInstance;
import braridor.bbs_mod.cubic.ik.RigBacken;
import braridor.bbs_mod.cubic.ik.RigMechanik;
import braridor.bbs_mod.cubic.ik.RigSnap;
import braridor.bbs_mod.cubic.model.bobj.BOBJModel;
import braridor.bbs_mod.data.types.ListType;
import braridor.bbs_mod.data.types.MapType;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.FormUtilsClient;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.forms.forms.ModelForm;
import braridor.bbs_mod.forms.renderers.ModelFormRenderer;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.UIScrollView;
import braridor.bbs_mod.ui.framework.elements.buttons.UIButton;
import braridor.bbs_mod.ui.framework.elements.input.UITrackpad;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.UIKeyframeEditor;
import braridor.bbs_mod.ui.framework.elements.utils.UIText;
import braridor.bbs_mod.ui.utils.UI;
import braridor.bbs_mod.utils.Pair;
import braridor.bbs_mod.utils.StringUtils;
import braridor.bbs_mod.utils.pose.Pose;

/**
 * Reglerflaeche fuer das Rig: zeigt die Regler, die zum gewaehlten Knochen
 * passen.
 *
 * Aufgebaut wird nur, wenn sich Knochenwahl oder Mechanik geaendert haben.
 */
public class UIRigRegler extends UIElement
{
    /**
     * Key of the last build. It starts empty, which is also the key for "no mechanism", so a first
     * call without a mechanism returns early and leaves the panel untouched.
     */
    private String gebautFuer = "";
    /**
     * Last entity and pose handed to aktualisiere; the snap and bake callbacks read them when
     * clicked, not when built.
     */
    private IEntity entity;
    private Pose pose;

    public UIRigRegler()
    {
        column().vertical().stretch();
    }

    /** Installiert und liefert die Rig-Mechanik des Modells der Entitaet — sonst null */
    public static RigMechanik mechanikVon(IEntity entity)
    {
        // Returns null as soon as any link in the chain is missing: entity, ModelForm,
        // ModelFormRenderer, ModelInstance, BOBJModel.
        if (entity == null || !(entity.getForm() instanceof ModelForm form))
        {
            return null;
        }

        if (!(FormUtilsClient.getRenderer(form) instanceof ModelFormRenderer renderer))
        {
            return null;
        }

        ModelInstance instance = renderer.getModel();

        if (instance == null || !(instance.model instanceof BOBJModel bobj))
        {
            return null;
        }

        // Installs on every lookup, before the armature's constraint is read; the result is null
        // unless that constraint is a RigMechanik.
        RigMechanik.installieren(bobj, form.model.get());

        return bobj.getArmature().zwang instanceof RigMechanik m ? m : null;
    }

    /** Baut nur bei neuer Mechanik oder Knochenwahl neu */
    public void aktualisiere(IEntity entity, Pose pose)
    {
        RigMechanik mechanik = mechanikVon(entity);
        // For example, a mechanism with hash code 7 and picked bone "hand" gives "7#hand"; picking
        // another bone or getting another mechanism changes the key and forces a rebuild.
        String kennung = mechanik == null ? "" : mechanik.hashCode() + "#" + gewaehlterKnochen();

        // Entity and pose are stored on every call, so snap and bake act on the current replay
        // even when another replay of the same model keeps the key unchanged.
        this.entity = entity;
        this.pose = pose;

        if (kennung.equals(this.gebautFuer))
        {
            return;
        }

        this.gebautFuer = kennung;

        this.removeAll();

        // With no mechanism or no sliders, height 0 collapses the panel; UIRigReiter reads that
        // zero height to hide the whole section.
        if (mechanik == null || mechanik.treiber.regler.leer())
        {
            this.h(0);
            this.resize();
            return;
        }

        String gewaehlt = gewaehlterKnochen();

        int gezeigt = 0;

        // Every property of every bone is checked against the picked bone; only visible ones get a
        // slider and count toward gezeigt.
        for (String bone : mechanik.treiber.regler.knochen())
        {
            for (Map.Entry<String, MapType> e : mechanik.treiber.regler.reglerVon(bone).entrySet())
            {
                if (!UIRigRegler.sichtbar(e.getValue(), gewaehlt))
                {
                    continue;
                }

                this.add(this.schieber(mechanik, bone, e.getKey(), e.getValue()));
                gezeigt++;

                // A NaN from fkWert means there is no FK value, and the check below then leaves
                // out the snap block.
                float fk = RigSnap.fkWert(mechanik, bone, e.getKey(),
                    e.getValue().getFloat("min", 0), e.getValue().getFloat("max", 1));
                /* Snap-Knoepfe nur, wenn der Regler beide Beschriftungen
                 * (snap_zu_fk und snap_zu_ik) hat und es Snap-Paare gibt */
                boolean blenderHatKnoepfe = !e.getValue().getString("snap_zu_fk").isEmpty()
                    && !e.getValue().getString("snap_zu_ik").isEmpty();

                // All three conditions must hold: both labels non-empty, a numeric FK value, and
                // at least one snap pair for this property.
                if (blenderHatKnoepfe && !Float.isNaN(fk)
                    && !RigSnap.paare(mechanik, bone, e.getKey()).isEmpty())
                {
                    this.add(this.snapZeile(mechanik, bone, e.getKey(), fk));
                }
            }
        }

        /* Nichts gezeigt: Hinweis statt leerer Flaeche */
        if (gezeigt == 0)
        {
            this.add(this.hinweis(gewaehlt));
        }

        // Called after every rebuild because the panel height changed and the enclosing scroll
        // view must learn it.
        this.neuEinmessen();
    }

    private UIElement hinweis(String gewaehlt)
    {
        String text = gewaehlt.isEmpty()
            ? "Select a rig control."
            : gewaehlt + " has no rig properties.";

        return new UIText(IKey.raw(text)).color(0xffaaaaaa, false).marginTop(6);
    }

    /** Misst die Eltern hinauf bis zur naechsten ScrollView neu. */
    private void neuEinmessen()
    {
        // Walks up from the parent; the topmost ancestor is remembered in case no scroll view is
        // found.
        UIElement oben = this;

        for (UIElement p = this.getParent(); p != null; p = p.getParent())
        {
            oben = p;

            if (p instanceof UIScrollView roll)
            {
                // Resize before clamp, so the scroll offset is clamped against the new content
                // height.
                roll.resize();
                roll.scroll.clamp();
                return;
            }
        }

        oben.resize();
    }

    /** Zwei Snap-Knoepfe (nach FK / nach IK) und darunter zwei Knoepfe, die
     *  dasselbe auf allen Pose-Keyframes backen. */
    private UIElement snapZeile(RigMechanik mechanik, String bone, String prop, float fkWert)
    {
        // The IK target is the opposite state of the FK value: 0 gives 1; any other value, e.g. 1
        // or 0.5, gives 0.
        float ikWert = fkWert == 0F ? 1F : 0F;

        MapType schema = mechanik.treiber.regler.reglerVon(bone).get(prop);
        String vonBlenderFk = schema == null ? null : schema.getString("snap_zu_fk");
        String vonBlenderIk = schema == null ? null : schema.getString("snap_zu_ik");
        // Case-insensitive test, so "arm_ik" gets arrow labels like "-> FK", while other names
        // fall back to "prop = value", e.g. "blend = 1".
        boolean ikfk = prop.toUpperCase().contains("IK");
        String linksText = vonBlenderFk != null && !vonBlenderFk.isEmpty()
            ? vonBlenderFk
            : (ikfk ? "-> FK" : prop + " = " + UIRigRegler.trim(fkWert));
        String rechtsText = vonBlenderIk != null && !vonBlenderIk.isEmpty()
            ? vonBlenderIk
            : (ikfk ? "-> IK" : prop + " = " + UIRigRegler.trim(ikWert));
        // Both snap buttons carry their target value, which snap writes to the slider once the
        // pose has been moved.
        UIButton nachFk = new UIButton(IKey.raw(linksText), (b) ->
            this.snap(mechanik, bone, prop, true, fkWert));
        UIButton nachIk = new UIButton(IKey.raw(rechtsText), (b) ->
            this.snap(mechanik, bone, prop, false, ikWert));

        IKey snapHilfe = IKey.raw("Snap first, then switch — without the snap the limb jumps for one frame");

        nachFk.tooltip(snapHilfe);
        nachIk.tooltip(snapHilfe);

        // The bake buttons call backe with the same direction and target as the snap button above
        // them.
        UIButton backeFk = new UIButton(IKey.raw("Action"), (b) ->
            this.backe(mechanik, bone, prop, true, fkWert));
        UIButton backeIk = new UIButton(IKey.raw("Action"), (b) ->
            this.backe(mechanik, bone, prop, false, ikWert));

        backeFk.tooltip(IKey.raw(linksText + " on EVERY pose keyframe — convert the whole shot at once instead of snapping by hand at each switch"));
        backeIk.tooltip(IKey.raw(rechtsText + " on EVERY pose keyframe — convert the whole shot at once instead of snapping by hand at each switch"));

        /* zweizeilig: Snap oben, Backen darunter */
        UIElement spalte = new UIElement();
        spalte.column(2).vertical().stretch();
        spalte.add(UI.row(nachFk, nachIk), UI.row(backeFk, backeIk));

        return spalte.marginTop(4);
    }

    /** 1.0 → "1", 0.35 → "0.35" */
    private static String trim(float v)
    {
        // A whole value is printed through an int cast: 1.0 gives "1", 0.35 stays "0.35".
        return v == Math.rint(v) ? String.valueOf((int) v) : String.valueOf(v);
    }

    /** Backt den Snap auf alle Pose-Keyframes des Replays und setzt danach
     *  den Zielwert des Reglers. */
    private void backe(RigMechanik mechanik, String bone, String prop, boolean nachFk, float ziel)
    {
        // Baking needs the film panel's replay and controller, so it does nothing in any other
        // dashboard panel.
        if (!(BBSModClient.getDashboard().panels.panel instanceof UIFilmPanel panel))
        {
            return;
        }

        // Mechanism and armature are resolved again from the stored entity; the mechanik argument
        // is not used here.
        RigMechanik m = UIRigRegler.mechanikVon(this.entity);
        BOBJArmature arm = UIRigRegler.armaturVon(this.entity);
        Replay replay = panel.replayEditor.getReplay();

        if (m == null || arm == null || replay == null)
        {
            return;
        }

        // The return value is taken as the number of keyframes changed. With zero or less, neither
        // the target value nor the panel changes.
        int getan = RigBacken.backe(panel.getController().getEntities(), this.entity, replay, arm, m, bone, prop, nachFk);

        if (getan <= 0)
        {
            return;
        }

        m.treiber.regler.setze(bone, prop, ziel);
        // Clearing the key forces the next aktualisiere to rebuild, so the slider shows the new
        // target value.
        this.gebautFuer = "";
        this.aktualisiere(this.entity, this.pose);
    }

    /** Snapt die aktuelle Pose (FK an IK oder IK an FK) und setzt danach den
     *  Zielwert des Reglers. */
    private void snap(RigMechanik mechanik, String bone, String prop, boolean nachFk, float ziel)
    {
        // Without a replay pose there is nothing to write the snapped bones into.
        if (this.pose == null)
        {
            return;
        }

        RigMechanik m = UIRigRegler.mechanikVon(this.entity);
        BOBJArmature arm = UIRigRegler.armaturVon(this.entity);

        if (m == null || arm == null)
        {
            return;
        }

        /* Das Rendermodell neu aufstellen, damit der Snap aktuelle Matrizen liest */
        ModelFormRenderer ren = this.entity != null && this.entity.getForm() instanceof ModelForm form
            && FormUtilsClient.getRenderer(form) instanceof ModelFormRenderer renderer ? renderer : null;
        // Resets the model, applies the renderer's pose and rebuilds the armature matrices.
        // RigSnap receives it as a callback, and it stays null when no renderer was found.
        Runnable neu = ren == null ? null : () ->
        {
            ModelInstance mi = ren.getModel();
            if (mi != null)
            {
                mi.model.resetPose();
                mi.model.applyPose(ren.getPose());
                arm.setupMatrices();
            }
        };

        /* Auf der Pose der Form snappen, falls vorhanden */
        Pose lebend = this.entity != null && this.entity.getForm() instanceof ModelForm lebendForm
            ? lebendForm.pose.get()
            : this.pose;

        if (nachFk)
        {
            RigSnap.fkAnIk(arm, m, lebend, bone, prop, neu);
        }
        else
        {
            RigSnap.ikAnFk(arm, m, lebend, bone, prop, neu);
        }

        /* Die geschriebenen Knochen in die Replay-Pose uebernehmen */
        if (lebend != this.pose)
        {
            for (String name : RigSnap.geschrieben(m, bone, prop, nachFk))
            {
                this.pose.get(name).copy(lebend.get(name));
            }
        }

        // The target is set after the bones are moved, following the order the snap tooltip asks
        // of the user.
        m.treiber.regler.setze(bone, prop, ziel);

        this.gebautFuer = "";
        this.aktualisiere(this.entity, this.pose);
    }

    /**
     * Reduces the keyframe editor's bone path to its file name through StringUtils.fileName;
     * returns empty when there is no film panel, no editor or no bone.
     */
    private static String gewaehlterKnochen()
    {
        if (BBSModClient.getDashboard().panels.panel instanceof UIFilmPanel panel)
        {
            UIKeyframeEditor editor = panel.replayEditor.keyframeEditor;
            Pair<String, Boolean> bone = editor == null ? null : editor.getBone();

            return bone != null && bone.a != null ? StringUtils.fileName(bone.a) : "";
        }

        return "";
    }

    /** "sichtbar_wenn": jede Liste muss den gewaehlten Knochen enthalten.
     *  Ohne Eintrag ist der Regler immer sichtbar. */
    private static boolean sichtbar(MapType d, String gewaehlt)
    {
        // Each entry of "sichtbar_wenn" is a list of bone names, and the picked bone must be in
        // all of them. For example, [["hand","arm"],["hand"]] shows the slider for "hand" but
        // hides it for "arm".
        ListType tore = d.getList("sichtbar_wenn");

        if (tore == null || tore.size() == 0)
        {
            return true;
        }

        /* Bedingungen, aber kein Knochen gewaehlt */
        if (gewaehlt.isEmpty())
        {
            return false;
        }

        for (int i = 0; i < tore.size(); i++)
        {
            ListType namen = tore.getList(i);
            boolean drin = false;

            // A null inner list counts as not containing the bone, which hides the slider.
            for (int j = 0; namen != null && j < namen.size(); j++)
            {
                if (gewaehlt.equals(namen.getString(j)))
                {
                    drin = true;
                    break;
                }
            }

            if (!drin)
            {
                return false;
            }
        }

        return true;
    }

    /** "finger_curl" → "Finger Curl" */
    private static String huebsch(String prop)
    {
        StringBuilder sb = new StringBuilder();

        // Empty parts from repeated underscores are skipped, so "__x" gives "X"; if no part is
        // left, e.g. "___", the raw name is returned.
        for (String wort : prop.split("_"))
        {
            if (wort.isEmpty())
            {
                continue;
            }

            if (sb.length() > 0)
            {
                sb.append(' ');
            }

            sb.append(Character.toUpperCase(wort.charAt(0))).append(wort.substring(1));
        }

        return sb.length() == 0 ? prop : sb.toString();
    }

    /**
     * Follows the same chain as mechanikVon but installs nothing.
     */
    public static BOBJArmature armaturVon(IEntity entity)
    {
        if (entity == null || !(entity.getForm() instanceof ModelForm form))
        {
            return null;
        }

        if (!(FormUtilsClient.getRenderer(form) instanceof ModelFormRenderer renderer))
        {
            return null;
        }

        ModelInstance instance = renderer.getModel();

        return instance != null && instance.model instanceof BOBJModel bobj ? bobj.getArmature() : null;
    }

    private UIElement schieber(RigMechanik mechanik, String bone, String prop, MapType d)
    {
        /* Wert aus der Mechanik, das Schema liefert nur den Standardwert */
        UITrackpad pad = new UITrackpad((v) -> mechanik.treiber.regler.setze(bone, prop, v.floatValue()));

        // The slider starts from the mechanism's current value; the schema's "wert" (or 0) is only
        // the fallback.
        pad.setValue(mechanik.treiber.regler.wertVon(bone, prop, d.getFloat("wert", 0F)));

        // Both "int" and "bool" properties step in whole numbers.
        boolean ganz = "int".equals(d.getString("art")) || "bool".equals(d.getString("art"));

        if (ganz)
        {
            pad.integer();
        }

        // Schema limits are used only when min and max are both present and |max| is under
        // 1000000. Otherwise a bool gets 0..1, and every other property stays unbounded.
        if (d.has("min") && d.has("max") && Math.abs(d.getFloat("max")) < 1000000F)
        {
            pad.limit(d.getFloat("min"), d.getFloat("max"));
        }
        else if ("bool".equals(d.getString("art")))
        {
            pad.limit(0, 1);
        }

        /* Tooltip: "text" aus dem Schema, sonst der Rohname */
        String text = d.getString("text");
        pad.tooltip(IKey.raw(text == null || text.isEmpty() ? prop : text));

        /* Beschriftung: "titel" aus dem Schema, sonst der aufbereitete Name */
        String titel = d.getString("titel");
        UIElement zeile = UI.row(4);
        zeile.add(UI.label(IKey.raw(titel == null || titel.isEmpty() ? UIRigRegler.huebsch(prop) : titel)).h(16));
        zeile.add(pad);

        return zeile.marginTop(4).h(16);
    }
}
