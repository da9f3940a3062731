/*
 * Fixed-size matrix of doubles in one flat array, used for the solver's Jacobian and its
 * decomposition input.
 */
package braridor.bbs_mod.cubic.ik.blender;

/**
 * Dichte Matrix mit {@code zeilen} x {@code spalten} double-Werten.
 */
public final class IKMatN
{
    final int zeilen;
    final int spalten;
    private final double[] werte;

    public IKMatN(int zeilen, int spalten)
    {
        this.zeilen = zeilen;
        this.spalten = spalten;
        this.werte = new double[zeilen * spalten];
    }

    public double get(int i, int j)
    {
        // Row-major: element (i, j) sits at i·spalten + j, e.g. (1, 2) of a 3x4 matrix at index 6.
        return this.werte[i * this.spalten + j];
    }

    public void set(int i, int j, double wert)
    {
        this.werte[i * this.spalten + j] = wert;
    }
}
