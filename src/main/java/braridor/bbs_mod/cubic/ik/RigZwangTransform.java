/*
 * Maps one channel group (location, rotation or scale) read from the target matrix onto a channel
 * group of the matrix cob, which is rewritten in place. transformation builds a three-value source
 * vector, taking rotation channels from rotationsKanaele with kanal -1. It normalises each axis
 * against its from range, routes axes through the map_to settings and rescales into the to range.
 * It then mixes the result into the decomposed cob.
 */
package braridor.bbs_mod.cubic.ik;

import braridor.bbs_mod.data.types.MapType;

/**
 * Drehkanäle, Transformation-Handler.
 */
public final class RigZwangTransform
{
    /**
     * Prevents instances, since every member is static.
     */
    private RigZwangTransform()
    {}

    /**
     * Drehkanäle aus Matrix gemäß rotationMode.
     * @param kanal  Kanal, der bei Quaternion- bzw. Swing/Twist-Modus in Winkel umgerechnet wird; -1 = alle.
     * @param winkel  true: Quaternion in Winkel umrechnen.
     */
    public static float[] rotationsKanaele(float[] mat, String autoOrder, String rotationMode, int kanal, boolean winkel)
    {
        // Euler modes fill indices 1 to 3 and leave index 0 at zero, while quaternion modes copy
        // four components starting at index 0.
        float[] buf = new float[4];
        // A null or empty mode falls back to AUTO, which uses autoOrder as the Euler order.
        String mode = (rotationMode == null || rotationMode.isEmpty()) ? "AUTO" : rotationMode;

        if ("AUTO".equals(mode) || "XYZ".equals(mode) || "XZY".equals(mode) || "YXZ".equals(mode)
            || "YZX".equals(mode) || "ZXY".equals(mode) || "ZYX".equals(mode))
        {
            float[] e = RigZerlegung.euler(mat, "AUTO".equals(mode) ? autoOrder : mode);
            System.arraycopy(e, 0, buf, 1, 3);
        }
        else if ("QUATERNION".equals(mode))
        {
            float[] q = RigQuaternion.quaternion(mat);

            System.arraycopy(q, 0, buf, 0, 4);

            if (winkel)
            {
                RigAchse.quaternionZuWinkeln(buf, kanal);
            }
        }
        else if (mode.startsWith("SWING_TWIST_"))
        {
            // The last character picks the twist axis, so SWING_TWIST_X gives 0, Y gives 1 and Z
            // gives 2.
            int axis = mode.charAt(mode.length() - 1) - 'X';
            float[] raw = RigQuaternion.quaternion(mat);
            float twist;

            // When the requested channel is the twist slot itself, swing is skipped and the other
            // slots stay zero.
            if (kanal == axis + 1)
            {
                twist = RigAchse.twist(raw, axis);
            }
            else
            {
                twist = RigAchse.twist(raw, axis);
                float[] sw = RigAchse.swing(raw, axis);

                System.arraycopy(sw, 0, buf, 0, 4);
                RigAchse.quaternionZuWinkeln(buf, kanal);
            }

            // Twist is written last, so it overwrites whatever swing conversion put in the twist
            // axis slot.
            buf[axis + 1] = twist;
        }

        return buf;
    }

    public static void transformation(float[] cob, RigZwangBasis.Ziel ziel, MapType c, RigZwangBasis.Besitzer b)
    {
        // Both groups default to LOCATION, and the switches below treat any value other than
        // ROTATION or SCALE as location.
        String from = RigZwangBasis.text(c, "map_from", "von", "LOCATION");
        String to = RigZwangBasis.text(c, "map_to", "nach", "LOCATION");
        // The suffix selects group-specific range keys such as from_min_x_rot, and the plain key
        // is passed as fallback.
        String suffixVon = "ROTATION".equals(from) ? "_rot" : "SCALE".equals(from) ? "_scale" : "";
        String suffixNach = "ROTATION".equals(to) ? "_rot" : "SCALE".equals(to) ? "_scale" : "";
        float[] dvec;

        switch (from)
        {
            case "ROTATION":
            {
                float[] buf = rotationsKanaele(ziel.matrix(), b.rotOrder(), RigZwangBasis.text(c, "from_rotation_mode", null, "AUTO"), -1, true);

                // Index 0 is dropped and only the three angle channels are kept.
                dvec = new float[] {buf[1], buf[2], buf[3]};

                break;
            }
            case "SCALE":
                dvec = RigMathe.groesse(ziel.matrix());

                // When RigMathe.negativ reports the matrix as negative, all three scale components
                // are negated.
                if (RigMathe.negativ(ziel.matrix()))
                {
                    dvec = RigVektor.mal(dvec, -1.0F);
                }

                break;
            default:
                dvec = RigMathe.ort(ziel.matrix());
        }

        String rotOrder = b.rotOrder();

        if ("ROTATION".equals(to))
        {
            rotOrder = RigZwangBasis.ordnung(c, "to_euler_order", b);
        }

        float[] rot = new float[9];
        float[] size = new float[3];
        // cob is split into a 3x3 rotation, a size vector and a returned location, which are
        // reassembled at the end.
        float[] loc = RigZerlegung.zerlege(cob, rot, size);
        String[] achsen = {"x", "y", "z"};
        float[] sval = new float[3];
        boolean expo = RigZwangBasis.flag(c, "use_motion_extrapolate", null, false);

        for (int i = 0; i < 3; i++)
        {
            float min = RigZwangBasis.zahl(c, "from_min_" + achsen[i] + suffixVon, "from_min_" + achsen[i], 0f);
            float max = RigZwangBasis.zahl(c, "from_max_" + achsen[i] + suffixVon, "from_max_" + achsen[i], 0f);
            float v = dvec[i];

            if (!expo)
            {
                // Without extrapolation the value is clamped to the range, and if min exceeds max
                // the clamp yields min.
                v = Math.max(min, Math.min(max, v));
            }

            // Example: with min 0, max 2 and v 1.5 the result is 0.75, and a zero-width range
            // yields 0.
            sval[i] = (max - min) != 0 ? (v - min) / (max - min) : 0f;
        }

        int[] map = new int[3];

        for (int i = 0; i < 3; i++)
        {
            // map[i] names the source axis that feeds destination axis i, and the defaults give
            // the identity mapping.
            map[i] = RigZwangBasis.spurIndex(RigZwangBasis.text(c, "map_to_" + achsen[i] + "_from", "quelle_" + achsen[i], achsen[i].toUpperCase()));
        }

        float[] neu = new float[3];

        for (int i = 0; i < 3; i++)
        {
            float min = RigZwangBasis.zahl(c, "to_min_" + achsen[i] + suffixNach, "to_min_" + achsen[i], 0f);
            float max = RigZwangBasis.zahl(c, "to_max_" + achsen[i] + suffixNach, "to_max_" + achsen[i], 0f);

            // Example: with sval 0.75 and a to range of -1 to 3, the result is -1 + 0.75 * 4 = 2.
            neu[i] = min + sval[map[i]] * (max - min);
        }

        switch (to)
        {
            case "ROTATION":
            {
                switch (RigZwangBasis.text(c, "mix_mode_rot", null, "ADD"))
                {
                    default:
                    {
                        // ADD and any unrecognised mode read the current normalised rotation as
                        // Euler angles in rotOrder, add the mapped angles and rebuild the matrix.
                        float[] old = RigEuler.ausMatrix(RigMatrix3.normalisiere3(rot), rotOrder);

                        for (int i = 0; i < 3; i++)
                        {
                            neu[i] += old[i];
                        }

                        rot = RigEuler.zuMatrix(neu, rotOrder);

                        break;
                    }
                    case "REPLACE":
                    {
                        rot = RigEuler.zuMatrix(neu, rotOrder);

                        System.arraycopy(RigZerlegung.zusammen(loc, rot, size), 0, cob, 0, 16);

                        return;
                    }
                    case "BEFORE":
                    {
                        // BEFORE multiplies the new rotation on the left and AFTER on the right,
                        // and like REPLACE each writes cob and returns early.
                        rot = RigMatrix3.mul3(RigEuler.zuMatrix(neu, rotOrder), rot);

                        System.arraycopy(RigZerlegung.zusammen(loc, rot, size), 0, cob, 0, 16);

                        return;
                    }
                    case "AFTER":
                    {
                        rot = RigMatrix3.mul3(rot, RigEuler.zuMatrix(neu, rotOrder));

                        System.arraycopy(RigZerlegung.zusammen(loc, rot, size), 0, cob, 0, 16);

                        return;
                    }
                }

                break;
            }

            case "SCALE":
                // MULTIPLY scales each existing axis, and any other mode replaces the size vector.
                if ("MULTIPLY".equals(RigZwangBasis.text(c, "mix_mode_scale", null, "REPLACE")))
                {
                    for (int i = 0; i < 3; i++)
                    {
                        size[i] *= neu[i];
                    }
                }
                else
                {
                    size = neu;
                }

                break;

            default:
                // REPLACE overwrites the location, and any other mode adds the mapped vector to
                // it.
                if ("REPLACE".equals(RigZwangBasis.text(c, "mix_mode", null, "ADD")))
                {
                    loc = neu;
                }
                else
                {
                    loc = RigVektor.summe(loc, neu);
                }
        }

        // All 16 floats are copied back, so the caller's cob array is updated in place.
        System.arraycopy(RigZerlegung.zusammen(loc, rot, size), 0, cob, 0, 16);
    }
}
