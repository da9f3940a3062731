package braridor.bbs_mod.utils.keyframes;

/**
 * Wert zu einem Tick.
 */
public class Keyframe<T>
{
    private float tick;
    private T value;

    public Keyframe(float tick, T value)
    {
        this.tick = tick;
        this.value = value;
    }

    public float getTick()
    {
        return this.tick;
    }

    public void setTick(float tick)
    {
        this.tick = tick;
    }

    public T getValue()
    {
        return this.value;
    }

    public void setValue(T value)
    {
        this.value = value;
    }
}
