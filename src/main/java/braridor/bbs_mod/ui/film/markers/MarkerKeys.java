/*
 * Holds the localization keys used by the marker lane and the marker panel, plus the key combo
 * that adds a marker.
 */
package braridor.bbs_mod.ui.film.markers;

import braridor.bbs_mod.l10n.L10n;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.utils.keys.KeyCombo;

import org.lwjgl.glfw.GLFW;

/** Sprachzeug der Marker-Leiste. */
public final class MarkerKeys
{
    public static final IKey TITLE = L10n.lang("bbs.ui.film.markers.title");
    public static final IKey LABEL = L10n.lang("bbs.ui.film.markers.label");
    public static final IKey COLOR = L10n.lang("bbs.ui.film.markers.color");
    public static final IKey TICK = L10n.lang("bbs.ui.film.markers.tick");
    public static final IKey REMOVE = L10n.lang("bbs.ui.film.markers.remove");
    public static final IKey KEYS_ADD = L10n.lang("bbs.ui.film.markers.keys.add");

    /**
     * The default combo pairs GLFW M with left Control and is filed under the camera category key.
     */
    public static final KeyCombo MARKER_ADD = new KeyCombo("marker_add", KEYS_ADD, GLFW.GLFW_KEY_M, GLFW.GLFW_KEY_LEFT_CONTROL).categoryKey("camera");

    private MarkerKeys()
    {}
}
