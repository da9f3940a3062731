package braridor.bbs_mod.bobj;

import braridor.bbs_mod.cubic.ik.RigEuler;
import braridor.bbs_mod.utils.pose.Transform;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Knochen eines BOBJ-Skeletts mit seiner animierten Transformation.
 */
public class BOBJBone
{
    public final String name;
    public final Transform transform = new Transform();

    /** Position in {@link BOBJArmature#orderedBones}, Index der Hautmatrix. */
    public int index;
    /** Name des Elternknochens (leer = Wurzel), aufgeloest in {@link #parentBone}. */
    public String parent = "";
    public BOBJBone parentBone;
    /** Abstand Kopf → Schwanz in Ruhelage. */
    public float restLength;

    /** Ruhematrix im Armaturraum (Kopf im Ursprung, Knochen entlang +Y). */
    public final Matrix4f boneMat = new Matrix4f();
    /** Ruhematrix relativ zur Ruhematrix des Elters. */
    public final Matrix4f relBoneMat = new Matrix4f();
    /** Posierte Matrix im Armaturraum. */
    public final Matrix4f mat = new Matrix4f();
    /** Wie mat, aber ohne die Kanal-Drehung. */
    public final Matrix4f originMat = new Matrix4f();

    /** Zusaetzliche Ausrichtung und Verschiebung der Pose, null = keine. */
    public Quaternionf orient;
    public Vector3f offset;

    /* Rig-Flaggen (rig.json) */
    public BOBJBBone bbone;
    public boolean verbunden;
    public BOBJBone verbundenesKind;
    public boolean elternraumVerschiebung;
    public boolean keineElternDrehung;
    /** Skalen-Erbe (null = FULL), Euler-Reihenfolge (null = XYZ), Drehmodus (null = XYZ). */
    public String skalenErbe;
    public String eulerOrdnung;
    public String drehModus;
    /** Huelle: Kopfradius, Schwanzradius, Abstand; null = keine. */
    public float[] huelle;
    public boolean huelleMult;

    public BOBJBone(String name)
    {
        this.name = name;
    }

    /**
     * Rechnet mat und originMat aus Elternlage und Kanaelen und gibt die Hautmatrix zurueck.
     */
    public Matrix4f compute()
    {
        this.computeMatrix(new Matrix4f());

        return this.hautMatrix();
    }

    /** Rechnet mat (und originMat) neu und schreibt mat nach m. */
    public Matrix4f computeMatrix(Matrix4f m)
    {
        return BOBJElternTransform.rechne(this, m);
    }

    /** Hautmatrix: mat · boneMat⁻¹ (Ruhelage → Pose). */
    public Matrix4f hautMatrix()
    {
        return new Matrix4f(this.mat).mul(new Matrix4f(this.boneMat).invert());
    }

    /**
     * Drehung der Kanaele: Quaternion im Quaternion-Modus, sonst Euler-Winkel (Radiant) in
     * {@link #eulerOrdnung}; danach {@link #orient}, falls gesetzt.
     */
    public Quaternionf evaluatedRotation()
    {
        Quaternionf q;

        if (this.transform.rotationMode == Transform.RotationMode.QUATERNION)
        {
            q = new Quaternionf(this.transform.quat).normalize();
        }
        else
        {
            Vector3f r = this.transform.rotate;

            q = new Matrix3f().set(RigEuler.zuMatrix(new float[] {r.x, r.y, r.z}, this.eulerOrdnung)).getNormalizedRotation(new Quaternionf());
        }

        return this.orient == null ? q : new Quaternionf(this.orient).mul(q);
    }

    /** Kanal-Matrix ohne Verschiebung: Drehung · Skalierung, in m. */
    public Matrix4f kanalDrehung(Matrix4f m)
    {
        return m.rotation(this.evaluatedRotation()).scale(this.transform.scale);
    }
}
