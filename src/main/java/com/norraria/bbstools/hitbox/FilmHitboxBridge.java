package com.norraria.bbstools.hitbox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Thread-sicher geteilte Hitbox-Geometrie zwischen Film-Clips und Anzeige.
 */
public final class FilmHitboxBridge
{
    /** [x, y, z, sx, sy, sz, damage]; von DamageHitboxClip beim Anwenden gefuellt. */
    public static final List<double[]> activeBoxes = Collections.synchronizedList(new ArrayList<>());

    /** Boxen des zuletzt gezeichneten Frames. */
    public static volatile List<double[]> lastFrameBoxes = Collections.emptyList();

    /**
     * Read and written from different threads; volatile makes a change visible without locking.
     */
    public static volatile boolean showWireframe = false;

    /**
     * Static holder only, no instances.
     */
    private FilmHitboxBridge()
    {}
}
