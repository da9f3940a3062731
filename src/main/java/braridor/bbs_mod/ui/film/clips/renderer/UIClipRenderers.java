package braridor.bbs_mod.ui.film.clips.renderer;

import java.util.HashMap;
import java.util.Map;

import braridor.bbs_mod.utils.clips.Clip;

/**
 * The clip renderers by clip class; a class without its own renderer gets the one of its
 * nearest registered superclass, else the default box.
 */
public class UIClipRenderers
{
    private final Map<Class<?>, IUIClipRenderer> renderers = new HashMap<>();
    private final IUIClipRenderer standard = new UIClipRenderer();

    public void register(Class<? extends Clip> clazz, IUIClipRenderer renderer)
    {
        this.renderers.put(clazz, renderer);
    }

    public IUIClipRenderer get(Clip clip)
    {
        for (Class<?> clazz = clip.getClass(); clazz != null; clazz = clazz.getSuperclass())
        {
            IUIClipRenderer renderer = this.renderers.get(clazz);

            if (renderer != null)
            {
                return renderer;
            }
        }

        return this.standard;
    }
}
