package braridor.bbs_mod.cubic.ik.blender;

/**
 * Eine Aufgabe des IK-Loesers: drei Zeilen Fehler (im Wurzelrahmen) eines Segments, gewichtet.
 */
public abstract class IKQTask
{
    /** Die Bruecke legt nur primaere Aufgaben an; alle Aufgaben werden gemeinsam geloest. */
    final boolean primaer;
    final IKQSegment segment;
    double gewicht = 1D;

    IKQTask(boolean primaer, IKQSegment segment)
    {
        this.primaer = primaer;
        this.segment = segment;
    }

    public void setzeGewicht(double gewicht)
    {
        this.gewicht = gewicht;
    }

    /** Fehler, den der Loeser auf 0 bringen soll. */
    abstract IKVec3 fehler();

    /**
     * Aenderung des Fehlers (mit umgekehrtem Vorzeichen) je Einheit eines Freiheitsgrads, der um
     * {@code achse} durch {@code drehpunkt} dreht bzw. entlang {@code achse} verschiebt.
     */
    abstract IKVec3 ableitung(IKVec3 achse, IKVec3 drehpunkt, boolean verschiebung);

    /** Schwanz des Segments zum Zielpunkt. */
    public static class Position extends IKQTask
    {
        final IKVec3 ziel;

        public Position(boolean primaer, IKQSegment segment, IKVec3 ziel)
        {
            super(primaer, segment);
            this.ziel = new IKVec3(ziel);
        }

        @Override
        IKVec3 fehler()
        {
            return this.ziel.minus(this.segment.globalEnde);
        }

        @Override
        IKVec3 ableitung(IKVec3 achse, IKVec3 drehpunkt, boolean verschiebung)
        {
            return verschiebung ? achse : achse.kreuz(this.segment.globalEnde.minus(drehpunkt));
        }
    }

    /** Globale Basis des Segments zur Zieldrehung. */
    public static class Orientierung extends IKQTask
    {
        final IKMat3 ziel;

        public Orientierung(boolean primaer, IKQSegment segment, IKMat3 ziel)
        {
            super(primaer, segment);
            this.ziel = new IKMat3(ziel);
        }

        @Override
        IKVec3 fehler()
        {
            return this.ziel.mal(this.segment.global.linear.transponiert()).drehvektor();
        }

        @Override
        IKVec3 ableitung(IKVec3 achse, IKVec3 drehpunkt, boolean verschiebung)
        {
            return verschiebung ? new IKVec3() : achse;
        }
    }
}
