package com.norraria.blendertransform;

import com.norraria.bbstools.client.blender.MixinBruecke;

import java.util.Collection;

/**
 * Check used by {@code UIClipsDragEdgeGuardMixin}.
 *
 * <p>Reads the panel's drag payloads {@code grabbedData} and
 * {@code grabbedClips}; a payload counts as empty when it is missing or an
 * empty {@link Collection}.
 */
public final class UIClipsDragEdgeGuardLogik
{
    private static final String DATEN = "grabbedData";
    private static final String CLIPS = "grabbedClips";

    private UIClipsDragEdgeGuardLogik()
    {}

    /**
     * {@code true} when either drag payload is missing or empty. A payload
     * that cannot be read counts as missing.
     */
    public static boolean abbrechen(Object clipsPanel)
    {
        // Short-circuits, so grabbedClips is not read when grabbedData is already missing or
        // empty.
        return leer(MixinBruecke.feldLesen(clipsPanel, DATEN)) || leer(MixinBruecke.feldLesen(clipsPanel, CLIPS));
    }

    private static boolean leer(Object wert)
    {
        // A non-null value that is not a Collection counts as non-empty.
        return wert == null || (wert instanceof Collection<?> && ((Collection<?>) wert).isEmpty());
    }
}
