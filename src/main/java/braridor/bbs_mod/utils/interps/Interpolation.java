/*
 * Holds the IInterp a keyframe uses up to the next one, starting as linear. Because setInterp
 * turns null into linear, interp is never null when interpolate calls it.
 */
package braridor.bbs_mod.utils.interps;

/**
 * Verlauf eines Keyframes bis zum naechsten.
 */
public class Interpolation
{
    private IInterp interp = Interpolations.LINEAR;

    public IInterp getInterp()
    {
        return this.interp;
    }

    public void setInterp(IInterp interp)
    {
        this.interp = interp == null ? Interpolations.LINEAR : interp;
    }

    public void copy(Interpolation interpolation)
    {
        this.interp = interpolation.interp;
    }

    public double interpolate(double preA, double a, double b, double postB, double x)
    {
        return this.interp.interpolate(preA, a, b, postB, x);
    }
}
