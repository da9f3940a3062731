package braridor.bbs_mod.cubic.ik;

/**
 * Kleine Winkel-Werkzeuge fuer 3x3-Matrizen und Quaternionen.
 * Quaternionen sind hier immer {@code [w,x,y,z]}.
 */
public final class RigAchse
{
    private RigAchse()
    {}

    /**
     * Achse + Winkel eines Quaternions ({@code w=cos(winkel/2)}) als
     * {@code [x,y,z,winkel]}; ohne Achse wird Y genommen.
     */
    public static float[] achseWinkel(float[] q)
    {
        // Clamped because rounding can push w slightly past 1, where acos returns NaN. Expects a
        // unit quaternion.
        float ha = (float) Math.acos(Math.max(-1F, Math.min(1F, q[0])));
        float si = (float) Math.sin(ha);
        float[] r = new float[4];

        r[3] = ha * 2F;

        // Near-zero rotation: dividing by sin would blow up, so the raw x,y,z are kept. Example:
        // [0.7071, 0, 0.7071, 0] gives axis Y, angle pi/2.
        if (Math.abs(si) < 0.0005F)
        {
            si = 1F;
        }

        r[0] = q[1] / si;
        r[1] = q[2] / si;
        r[2] = q[3] / si;

        if (r[0] == 0F && r[1] == 0F && r[2] == 0F)
        {
            r[1] = 1F;
        }

        return r;
    }

    /**
     * 3x3-Rotationsmatrix aus Achse und Winkel.
     */
    public static float[] achseWinkelZuMatrix(float[] achse, float winkel)
    {
        float si = (float) Math.sin(winkel);
        float co = (float) Math.cos(winkel);
        float ico = 1F - co;
        float[] n = {achse[0] * si, achse[1] * si, achse[2] * si};
        float n00 = achse[0] * achse[0] * ico;
        float n01 = achse[0] * achse[1] * ico;
        float n11 = achse[1] * achse[1] * ico;
        float n02 = achse[0] * achse[2] * ico;
        float n12 = achse[1] * achse[2] * ico;
        float n22 = achse[2] * achse[2] * ico;
        float[] m = new float[9];

        // Column-major: m[1] is row 1, column 0. The axis must be unit length. Example: axis Y at
        // pi/2 gives m[2] = -1 and m[6] = 1.
        m[0] = n00 + co;
        m[1] = n01 + n[2];
        m[2] = n02 - n[1];
        m[3] = n01 - n[2];
        m[4] = n11 + co;
        m[5] = n12 + n[0];
        m[6] = n02 + n[1];
        m[7] = n12 - n[0];
        m[8] = n22 + co;

        return m;
    }

    /**
     * Der Twist (Rotationswinkel um die Achse {@code achse}) eines
     * Quaternions {@code [w,x,y,z]}.
     */
    public static float twist(float[] qIn, int achse)
    {
        // q und -q sind dieselbe Rotation: auf w >= 0 bringen
        float[] q = qIn[0] < 0F ? new float[]{-qIn[0], -qIn[1], -qIn[2], -qIn[3]} : qIn;

        // achse 0..2 picks x..z, shifted by one because w comes first. With w >= 0 the result lies
        // in [-pi, pi].
        return 2F * (float) Math.atan2(q[achse + 1], q[0]);
    }

    /**
     * Schwingung (ohne Rotation um die Achse): {@code q * conj(twist)}.
     */
    public static float[] swing(float[] qIn, int achse)
    {
        float[] q = qIn[0] < 0F ? new float[]{-qIn[0], -qIn[1], -qIn[2], -qIn[3]} : qIn;
        float t = (float) Math.atan2(q[achse + 1], q[0]);
        float[] twistInv = new float[4];

        // Unit conjugate of the twist, so q equals the result times the twist about the axis.
        twistInv[0] = (float) Math.cos(t);
        twistInv[achse + 1] = -(float) Math.sin(t);

        return RigQuaternion.mulQuat(q, twistInv);
    }

    /**
     * Quaternion-Komponenten {@code [w,x,y,z]} in Winkel umrechnen, an Ort und Stelle;
     * {@code kanal < 0} = alle, {@code 0} = {@code 2*acos(w)}, {@code >0} = {@code 2*asin(komp)}.
     */
    public static void quaternionZuWinkeln(float[] q, int kanal)
    {
        if (kanal < 0)
        {
            q[0] = 2F * sicherAcos(q[0]);

            for (int i = 1; i < 4; i++)
            {
                q[i] = 2F * sicherAsin(q[i]);
            }
        }
        else if (kanal == 0)
        {
            q[0] = 2F * sicherAcos(q[0]);
        }
        else
        {
            q[kanal] = 2F * sicherAsin(q[kanal]);
        }
    }

    /** {@code acos} mit auf [-1, 1] begrenztem Argument */
    public static float sicherAcos(float v)
    {
        return (float) Math.acos(Math.max(-1F, Math.min(1F, v)));
    }

    public static float sicherAsin(float v)
    {
        return (float) Math.asin(Math.max(-1F, Math.min(1F, v)));
    }

    /**
     * Matrix aus normiertem Richtungsvektor {@code nor} und Roll um diesen Vektor.
     */
    public static float[] vektorRollZuMatrix(float[] nor, float roll)
    {
        final float SAFE = 0.0061F, CRIT = 6.250001e-08F;
        float x = nor[0], y = nor[1], z = nor[2];
        float theta = 1F + y;
        float thetaAlt = x * x + z * z;
        float[] b = new float[9];

        if (theta > SAFE || thetaAlt > CRIT)
        {
            b[1] = -x;
            // Column 1 of b is nor itself, so b turns +Y onto nor. nor = (0,1,0) gives the
            // identity.
            b[3] = x;
            b[4] = y;
            b[5] = z;
            b[7] = -z;

            if (theta <= SAFE)
            {
                // For a unit vector x^2+z^2 = theta*(2-theta), so theta = 1 - sqrt(1 - thetaAlt),
                // expanded to thetaAlt/2 + thetaAlt^2/8 to avoid cancellation in 1 + y.
                theta = thetaAlt * 0.5F + thetaAlt * thetaAlt * 0.125F;
            }

            b[0] = 1F - x * x / theta;
            b[8] = 1F - z * z / theta;
            b[6] = b[2] = -x * z / theta;
        }
        else
        {
            // Vektor zeigt nach -Y: um 180 Grad gedreht statt der Identitaet
            b = RigMatrix3.einheit3();
            b[4] = -1F;
            b[0] = -1F;
        }

        return RigMatrix3.mul3(achseWinkelZuMatrix(nor, roll), b);
    }

    /**
     * Wie {@link #vektorRollZuMatrix}, der Vektor {@code vec} wird vorher normiert.
     */
    public static float[] richtungRollZuMatrix(float[] vec, float roll)
    {
        return vektorRollZuMatrix(RigVektor.einheitsvektor(vec), roll);
    }

    /**
     * Roll einer Matrix {@code mat} um den Richtungsvektor {@code vec}.
     */
    public static float rollAusMatrix(float[] mat, float[] vec)
    {
        float[] vecmat = richtungRollZuMatrix(vec, 0F);
        float[] rollmat = RigMatrix3.mul3(RigMatrix3.invertiert3(vecmat), mat);

        // Re-orthonormalised so rounding does not skew the quaternion. The roll is the twist about
        // Y, which the direction matrix maps onto vec.
        rollmat = RigMatrix3.normalisiere3(rollmat);

        return twist(RigQuaternion.quaternion3(rollmat), 1);
    }
}
