// Stand-in for the shader mod's public API (optional mod, absent: it answers as no shader mod would).
package net.irisshaders.iris.api.v0;

public final class IrisApi
{
    private static final IrisApi INSTANCE = new IrisApi();

    public static IrisApi getInstance()
    {
        return INSTANCE;
    }

    /** Without the shader mod nothing draws a shadow pass. */
    public boolean isRenderingShadowPass()
    {
        return false;
    }

    public boolean isShaderPackInUse()
    {
        return false;
    }
}
