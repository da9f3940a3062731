package braridor.bbs_mod.utils.keyframes;

/**
 * Abschnitt eines Kanals um einen Tick: die Keyframes davor ({@code a}) und danach ({@code b}),
 * ihre Nachbarn und der Anteil {@code x} (0..1) des Ticks zwischen {@code a} und {@code b}. Vor dem
 * ersten und nach dem letzten Keyframe sind {@code a} und {@code b} derselbe Keyframe.
 */
public class KeyframeSegment<T>
{
    public Keyframe<T> preA;
    public Keyframe<T> a;
    public Keyframe<T> b;
    public Keyframe<T> postB;
    public float x;

    public KeyframeSegment(Keyframe<T> preA, Keyframe<T> a, Keyframe<T> b, Keyframe<T> postB, float x)
    {
        this.preA = preA;
        this.a = a;
        this.b = b;
        this.postB = postB;
        this.x = x;
    }

    public boolean isSame()
    {
        return this.a == this.b;
    }

    /**
     * Der Keyframe, der dem Tick naeher liegt.
     */
    public Keyframe<T> getClosest()
    {
        return this.x < 0.5F ? this.a : this.b;
    }
}
