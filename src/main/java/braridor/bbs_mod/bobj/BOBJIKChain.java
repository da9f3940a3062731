package braridor.bbs_mod.bobj;

/** inverse kinematics — {@code arm_ik tip target chainLength poleTarget poleAngle weight tipRotation stretch}; {@code -} als pole bedeutet kein pole-ziel.*/
public record BOBJIKChain(String tip, String target, int chainLength, String poleTarget, float poleAngle, float weight, boolean tipRotation, boolean stretch)
{
    public static BOBJIKChain parse(String[] tokens)
    {
        // tokens[0] is the keyword itself, so 8 values need 9 tokens. Extra tokens are ignored.
        if (tokens.length < 9)
        {
            throw new IllegalArgumentException("arm_ik erwartet 8 werte, bekam " + (tokens.length - 1));
        }

        // "-" becomes an empty pole target. Any flag other than "0", including "false", reads as
        // true.
        return new BOBJIKChain(
            tokens[1], tokens[2], Integer.parseInt(tokens[3]),
            tokens[4].equals("-") ? "" : tokens[4], Float.parseFloat(tokens[5]), Float.parseFloat(tokens[6]),
            !tokens[7].equals("0"), !tokens[8].equals("0")
        );
    }
}
