// Stand-in for the shader mod's public API (host; not rebuilt; the mod is absent: no shader pack).
package net.irisshaders.iris.api.v0;

public final class IrisApi
{
    private static final IrisApi INSTANCE = new IrisApi();

    private IrisApi()
    {}

    public static IrisApi getInstance()
    {
        return INSTANCE;
    }

    public boolean isShaderPackInUse()
    {
        return false;
    }

    public boolean isRenderingShadowPass()
    {
        return false;
    }
}
