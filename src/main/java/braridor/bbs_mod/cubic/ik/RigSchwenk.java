/*
 * Searches for a swing angle that makes an IK chain point the same way as its FK counterpart.
 * schwenke builds a cost function of the angle, which either turns the base control about Y or
 * moves the pole control around the chain axis. After each change it runs the caller's
 * re-evaluation and returns the negative dot product of the chain and FK directions. bestenWinkel
 * minimises this with a coarse scan followed by ternary refinement. Every evaluation changes the
 * pose, and the final call leaves it at the best angle found.
 */
package braridor.bbs_mod.cubic.ik;

import java.util.function.DoubleUnaryOperator;

import braridor.bbs_mod.bobj.BOBJArmature;
import braridor.bbs_mod.bobj.BOBJBone;
import braridor.bbs_mod.utils.pose.Pose;
import braridor.bbs_mod.utils.pose.PoseTransform;
import braridor.bbs_mod.utils.pose.Transform;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Sucht die Drehung einer IK-Kette, bei der ihre Richtung der FK-Richtung am besten folgt. */
public final class RigSchwenk
{
    /**
     * 2π/16 is 22.5 degrees, so SCHRITTE steps cover one full turn.
     */
    private static final double SCHRITT = 2D * Math.PI / 16D;
    /* Verfeinerung bis 1 Grad */
    private static final double GENAU = 0.017453292519943295D;
    private static final int SCHRITTE = 16;

    private RigSchwenk()
    {}

    /** Liefert die beste erreichte Richtungsuebereinstimmung (Skalarprodukt) oder NaN */
    public static double schwenke(BOBJArmature armature, RigMechanik mechanik, Pose pose,
        String basisControl, String ikErster, String ikLetzter, Matrix4f fkErster, Matrix4f fkLetzter,
        Runnable neuAuswerten)
    {
        BOBJBone erst = armature == null ? null : armature.bones.get(ikErster);
        BOBJBone letzt = armature == null ? null : armature.bones.get(ikLetzter);

        if (erst == null || letzt == null || pose == null || neuAuswerten == null || fkErster == null || fkLetzter == null)
        {
            return Double.NaN;
        }

        // The target direction runs from the FK first bone's origin to the FK last bone's origin;
        // coincident origins give no direction and return NaN.
        Vector3f ziel = fkLetzter.getTranslation(new Vector3f()).sub(fkErster.getTranslation(new Vector3f()));

        if (ziel.lengthSquared() < 1e-12F)
        {
            return Double.NaN;
        }

        ziel.normalize();

        // If RigMechanik names a pole control for the last bone, the chain is swung by moving that
        // pole; otherwise the base control is rotated.
        String pol = mechanik == null ? null : mechanik.polVon(ikLetzter);
        DoubleUnaryOperator abstand = pol == null
            ? ohnePol(pose, basisControl, erst, letzt, ziel, neuAuswerten)
            : mitPol(armature, pose, pol, erst, letzt, ziel, neuAuswerten);

        if (abstand == null)
        {
            return Double.NaN;
        }

        // Evaluating once more at the best angle turns the minimum cost back into a dot product
        // and leaves the pose set to that angle.
        return -abstand.applyAsDouble(bestenWinkel(abstand));
    }

    /** Basis-Control dreht sich um Y */
    private static DoubleUnaryOperator ohnePol(Pose pose, String basisControl, BOBJBone erst, BOBJBone letzt,
        Vector3f ziel, Runnable neuAuswerten)
    {
        PoseTransform pt = pose.get(basisControl);
        // The start rotation is copied so each angle is applied from the same base instead of
        // accumulating.
        Quaternionf start = new Quaternionf(pt.quat);

        /* Drehung als Quaternion setzen */
        pt.rotationMode = Transform.RotationMode.QUATERNION;

        return (winkel) ->
        {
            pt.quat.set(start).rotateY((float) winkel);
            neuAuswerten.run();

            // Negated so that better alignment gives a lower cost for the minimiser.
            return -richtung(erst, letzt).dot(ziel);
        };
    }

    /** Pol-Control auf einem Kreis um die Achse der IK-Kette */
    private static DoubleUnaryOperator mitPol(BOBJArmature armature, Pose pose, String polControl, BOBJBone erst, BOBJBone letzt, Vector3f ziel,
        Runnable neuAuswerten)
    {
        BOBJBone polBone = armature.bones.get(polControl);

        if (polBone == null)
        {
            return null;
        }

        /* Endpunkte der IK-Kette */
        Vector3f a = erst.mat.getTranslation(new Vector3f());
        // The chain end is the last bone's head plus its Y axis times its rest length. The
        // endpoints are sampled once, before any pole movement.
        Vector3f b = letzt.mat.getTranslation(new Vector3f()).add(letzt.mat.getColumn(1, new Vector3f()).mul(letzt.restLength));
        Vector3f ikv = new Vector3f(b).sub(a);
        Vector3f mitte = new Vector3f(a).add(new Vector3f(ikv).mul(0.5F));
        // The pole circle is centred at the chain midpoint, its radius is the sum of both rest
        // lengths, and it starts from a direction perpendicular to the chain.
        Vector3f pv = senkrecht(ikv).normalize().mul(erst.restLength + letzt.restLength);
        Vector3f achse = new Vector3f(ikv).normalize();

        return (winkel) ->
        {
            // Each angle rotates the same start vector about the fixed chain axis, so angle 0
            // places the pole at pv.
            Vector3f p = new Vector3f(pv).rotateAxis((float) winkel, achse.x, achse.y, achse.z);

            RigSnap.setzeWeltOrt(polBone, polControl, new Vector3f(mitte).add(p), pose);
            neuAuswerten.run();

            return -richtung(erst, letzt).dot(ziel);
        };
    }

    private static Vector3f richtung(BOBJBone erst, BOBJBone letzt)
    {
        Vector3f v = letzt.mat.getTranslation(new Vector3f()).sub(erst.mat.getTranslation(new Vector3f()));

        // A degenerate chain keeps the zero vector, making the cost 0 rather than NaN.
        return v.lengthSquared() < 1e-12F ? v : v.normalize();
    }

    private static Vector3f senkrecht(Vector3f v)
    {
        // The helper is X when |x| < |y|, else Y. For v = (0,1,0) the helper is X, and the cross
        // product gives (0,0,-1).
        Vector3f hilf = Math.abs(v.x) < Math.abs(v.y) ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);

        return new Vector3f(v).cross(hilf);
    }

    /** Grobsuche in SCHRITT-Stufen nach einem lokalen Minimum, dann Verfeinerung bis GENAU */
    private static double bestenWinkel(DoubleUnaryOperator f)
    {
        double winkel = 0D;
        // Costs lie in about [-1, 1], so the first centre always replaces MAX_VALUE.
        double besterWert = Double.MAX_VALUE;
        double bester = 0D;

        // Centres run 0, 22.5°, … 337.5°, and each is checked against both neighbours at three
        // evaluations per step. The first centre no worse than both neighbours is refined;
        // otherwise the best centre seen is returned.
        for (int i = 0; i < SCHRITTE; i++)
        {
            double l = f.applyAsDouble(winkel - SCHRITT);
            double c = f.applyAsDouble(winkel);
            double r = f.applyAsDouble(winkel + SCHRITT);

            if (c < besterWert)
            {
                besterWert = c;
                bester = winkel;
            }

            if (c <= l && c <= r)
            {
                // Refines within ±22.5° of that centre.
                return ternaer(f, winkel - SCHRITT, winkel + SCHRITT);
            }

            winkel += SCHRITT;
        }

        return bester;
    }

    /** Ternaere Suche des Minimums zwischen links und rechts */
    private static double ternaer(DoubleUnaryOperator f, double links, double rechts)
    {
        // Each pass keeps two thirds of the interval. From a 45° interval, 45·(2/3)^10 ≈ 0.78° is
        // below 1°, so the search takes ten passes and twenty evaluations.
        while (Math.abs(rechts - links) >= GENAU)
        {
            double drittelL = links + (rechts - links) / 3D;
            double drittelR = rechts - (rechts - links) / 3D;

            // On a tie the right third is dropped.
            if (f.applyAsDouble(drittelL) > f.applyAsDouble(drittelR))
            {
                links = drittelL;
            }
            else
            {
                rechts = drittelR;
            }
        }

        return (links + rechts) / 2D;
    }
}
