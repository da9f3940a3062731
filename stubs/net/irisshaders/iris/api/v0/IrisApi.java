// Stand-in for the shader mod's public API (host; not rebuilt): no shader pack runs here.
package net.irisshaders.iris.api.v0;

public class IrisApi
{
    private static final IrisApi INSTANCE = new IrisApi();

    public static IrisApi getInstance()
    {
        return INSTANCE;
    }

    public boolean isRenderingShadowPass()
    {
        return false;
    }

    public boolean isShaderPackInUse()
    {
        return false;
    }
}
