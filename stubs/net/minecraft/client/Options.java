// Stand-in for the game's options (host; not rebuilt).
package net.minecraft.client;

public class Options
{
    private final OptionInstance<Integer> fov = new OptionInstance<>("options.fov", 70);
    /** 0 means automatic. */
    private final OptionInstance<Integer> guiScale = new OptionInstance<>("options.guiScale", 0);
    private final OptionInstance<Double> fovEffectScale = new OptionInstance<>("options.fovEffectScale", 1.0);
    private final OptionInstance<Double> gamma = new OptionInstance<>("options.gamma", 0.5);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public OptionInstance<Integer> fov()
    {
        return this.fov;
    }

    public OptionInstance<Integer> guiScale()
    {
        return this.guiScale;
    }

    public OptionInstance<Double> fovEffectScale()
    {
        return this.fovEffectScale;
    }

    public OptionInstance<Double> gamma()
    {
        return this.gamma;
    }

    public CameraType getCameraType()
    {
        return this.cameraType;
    }

    public void setCameraType(CameraType cameraType)
    {
        this.cameraType = cameraType;
    }
}
