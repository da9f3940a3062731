package com.norraria.blendertransform;

import java.util.Map;

import org.joml.Vector2i;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entfernt zu kleine gespeicherte Overlay-Groessen aus dem Groessen-Cache.
 *
 * <p>Ist die fuer eine Panel-Klasse gespeicherte Groesse schmaler als 160 oder
 * niedriger als 80 Pixel, wird der Eintrag verworfen.</p>
 */
public final class UiOverlayMinSizeLogik {

    private UiOverlayMinSizeLogik() {}

    private static final Logger LOG = LoggerFactory.getLogger("bbstools/overlay-size");
    private static final int MIN_W = 160;
    private static final int MIN_H = 80;

    public static void invalidateStaleSize(Object panel, Map<String, Vector2i> sizes) {
        try {
            // Keyed by simple class name, so panel classes with the same simple name share one
            // entry.
            String key = panel.getClass().getSimpleName();
            Vector2i cached = sizes.get(key);
            // Either dimension below its minimum drops the entry. For example, 300x60 is removed,
            // while 160x80 is kept.
            if (cached != null && (cached.x < MIN_W || cached.y < MIN_H)) {
                sizes.remove(key);
                LOG.info("Invalidated stale overlay size cache for {} (was {}x{})",
                    key, cached.x, cached.y);
            }
        } catch (Throwable t) {
            // Null arguments or map errors end up here and are only logged. The cache is left as
            // it was.
            LOG.warn("Failed to sanitise overlay size cache", t);
        }
    }
}
