package braridor.bbs_mod.cubic.ik;

/** Einheitlicher Knoten des geparsten Ausdrucks-AST. */
interface RigAusdruckKnoten
{
    /**
     * Evaluates this node; vars are indexed like the expression's name list.
     */
    double wert(double[] vars);
}
