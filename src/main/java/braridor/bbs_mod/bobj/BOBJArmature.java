package braridor.bbs_mod.bobj;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;

/**
 * Skelett eines BOBJ-Modells: Knochen (Eltern vor Kindern), Hautmatrizen und optional eine
 * Rig-Logik ({@link Zwang}), die die Posenrechnung uebernimmt.
 */
public class BOBJArmature
{
    /** Schaltet das Wiederverwenden der letzten Pose bei gleichen Eingaben. */
    public static volatile boolean ENABLE_POSE_CACHE = true;

    public final String name;
    public final Map<String, BOBJBone> bones = new HashMap<>();
    /** Eltern vor Kindern; Index = {@link BOBJBone#index}. */
    public final List<BOBJBone> orderedBones = new ArrayList<>();
    /** Hautmatrix je Knochenindex. */
    public Matrix4f[] matrices = new Matrix4f[0];
    public Zwang zwang;
    /** Umrechnung vom Armaturraum in den Poseraum des Rigs (column-major), null = keine. */
    public float[] rigPoseWandler;

    private BOBJPoseSnapshot letztePose;
    private long letzteEingabe;
    private boolean posenGueltig;
    private long ausgewertet = Long.MIN_VALUE;

    public BOBJArmature(String name)
    {
        this.name = name;
    }

    public void addBone(BOBJBone bone)
    {
        this.bones.put(bone.name, bone);
        this.orderedBones.add(bone);
    }

    /**
     * Verknuepft die Eltern, sortiert Eltern vor Kinder, vergibt die Indizes, rechnet die
     * relativen Ruhematrizen und setzt die Pose auf die Ruhelage.
     */
    public void initArmature()
    {
        List<BOBJBone> alle = new ArrayList<>(this.orderedBones);

        this.orderedBones.clear();

        for (BOBJBone bone : alle)
        {
            bone.parentBone = bone.parent == null || bone.parent.isEmpty() ? null : this.bones.get(bone.parent);
        }

        for (BOBJBone bone : alle)
        {
            this.einordnen(bone);
        }

        this.matrices = new Matrix4f[this.orderedBones.size()];

        for (int i = 0; i < this.orderedBones.size(); i++)
        {
            BOBJBone bone = this.orderedBones.get(i);

            bone.index = i;
            bone.relBoneMat.set(bone.boneMat);

            if (bone.parentBone != null)
            {
                bone.relBoneMat.set(new Matrix4f(bone.parentBone.boneMat).invert().mul(bone.boneMat));
            }

            bone.mat.set(bone.boneMat);
            bone.originMat.set(bone.boneMat);
            this.matrices[i] = new Matrix4f();
        }

        this.posenMarkieren();
    }

    private void einordnen(BOBJBone bone)
    {
        if (this.orderedBones.contains(bone))
        {
            return;
        }

        if (bone.parentBone != null)
        {
            this.einordnen(bone.parentBone);
        }

        this.orderedBones.add(bone);
    }

    /** Die naechste {@link #setupMatrices()} rechnet die Pose voll neu. */
    public void posenMarkieren()
    {
        this.posenGueltig = false;
    }

    /** Signatur der zuletzt gerechneten oder wiederhergestellten Pose; Long.MIN_VALUE = keine. */
    public long ausgewerteteSignatur()
    {
        return this.ausgewertet;
    }

    /**
     * Rechnet die Pose aus den Kanaelen der Knochen: ueber die Rig-Logik, falls gesetzt, sonst
     * Knochen fuer Knochen. Bei gleichen Eingaben wie zuletzt kommt die Pose aus dem Zwischenspeicher.
     */
    public void setupMatrices()
    {
        if (this.zwang == null)
        {
            for (BOBJBone bone : this.orderedBones)
            {
                this.matrices[bone.index] = bone.compute();
            }

            this.ausgewertet = this.eingabe(null);

            return;
        }

        long eingabe = this.eingabe(this.zwang.eingabeMasken(this));
        boolean cache = ENABLE_POSE_CACHE && this.zwang.poseCacheSicher();

        if (cache && this.posenGueltig && this.letztePose != null && eingabe == this.letzteEingabe)
        {
            this.letztePose.restore(this);
            this.zwang.poseAusCache(this);
            this.ausgewertet = eingabe;

            return;
        }

        if (!this.zwang.auswerten(this))
        {
            for (BOBJBone bone : this.orderedBones)
            {
                this.matrices[bone.index] = bone.compute();
            }
        }

        this.ausgewertet = eingabe;

        if (cache)
        {
            this.letztePose = BOBJPoseSnapshot.capture(this, this.letztePose);
            this.letzteEingabe = eingabe;
            this.posenGueltig = this.letztePose != null;
            this.zwang.poseGespeichert(this.letztePose);
        }
        else
        {
            this.letztePose = null;
            this.posenGueltig = false;
            this.zwang.poseGespeichert(null);
        }
    }

    /**
     * Hash der Kanaele aller Knochen und der Rig-Eingaben. Von Treibern geschriebene Kanaele
     * (Maske je Knochenindex: Bits 0-2 Ort, 3-5 Skala, 6-8 Drehung, 0x200 Drehmodus) zaehlen nicht.
     */
    private long eingabe(int[] masken)
    {
        long h = this.zwang == null ? 1L : this.zwang.eingabeSignatur();

        for (BOBJBone b : this.orderedBones)
        {
            int maske = masken == null || b.index >= masken.length ? 0 : masken[b.index];

            for (int a = 0; a < 3; a++)
            {
                h = h * 31L + ((maske & 1 << a) == 0 ? Float.floatToIntBits(b.transform.translate.get(a)) : 0);
                h = h * 31L + ((maske & 1 << a + 3) == 0 ? Float.floatToIntBits(b.transform.scale.get(a)) : 0);
                h = h * 31L + ((maske & 1 << a + 6) == 0 ? Float.floatToIntBits(b.transform.rotate.get(a)) : 0);
                h = h * 31L + Float.floatToIntBits(b.transform.pivot.get(a));
            }

            h = h * 31L + b.transform.quat.hashCode();
            h = h * 31L + ((maske & 0x200) == 0 && b.transform.rotationMode != null ? b.transform.rotationMode.ordinal() + 1 : 0);
            h = h * 31L + (b.orient == null ? 0 : b.orient.hashCode());
            h = h * 31L + (b.offset == null ? 0 : b.offset.hashCode());
        }

        return h;
    }

    /**
     * Rig-Logik, die die Posenrechnung einer Armatur uebernimmt.
     */
    public interface Zwang
    {
        /** Hash der Eingaben ausserhalb der Knochenkanaele (Regler, Bild). */
        long eingabeSignatur();

        /** Von Treibern geschriebene Kanaele je Knochenindex, oder null. */
        int[] eingabeMasken(BOBJArmature armature);

        /** Ob eine gespeicherte Pose bei gleichen Eingaben wiederverwendet werden darf. */
        boolean poseCacheSicher();

        /** Die Pose kam aus dem Zwischenspeicher. */
        void poseAusCache(BOBJArmature armature);

        /** Die gerechnete Pose wurde gespeichert (null = nichts gespeichert). */
        void poseGespeichert(BOBJPoseSnapshot pose);

        /** Rechnet die Pose; false = nicht gerechnet, die Armatur rechnet selbst. */
        boolean auswerten(BOBJArmature armature);
    }
}
