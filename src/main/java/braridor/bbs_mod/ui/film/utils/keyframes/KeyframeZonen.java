/*
 * Reports the zones of the keyframe dope sheet to a ZonenMelder, each as a string id plus a
 * rectangle. It reports visible draggable children as dividers, then the vertical scrollbar. It
 * then walks the area downward in steps of one track height from the dope sheet's y, resolving
 * each strip to a sheet through its midpoint. For each sheet met for the first time it reports the
 * label, the track, an arrow or icon, and a square per visible keyframe. Every zone except the
 * dividers is clipped to the element's area by zugeschnitten.
 */
package braridor.bbs_mod.ui.film.utils.keyframes;

import com.selladex.nano.ZonenMelder;

import java.util.HashSet;
import java.util.Set;

import braridor.bbs_mod.ui.framework.elements.IUIElement;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.UIKeyframeSheet;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.graphs.UIKeyframeDopeSheet;
import braridor.bbs_mod.ui.framework.elements.utils.UIDraggable;
import braridor.bbs_mod.ui.utils.Area;
import braridor.bbs_mod.ui.utils.Scroll;
import braridor.bbs_mod.utils.keyframes.Keyframe;

/**
 * Meldet die Zonen des Keyframe-Dope-Sheets: Trenner, senkrechte Scrollleiste und je sichtbarer
 * Zeile Beschriftung, Spur, Pfeil bzw. Symbol und die einzelnen Keyframes.
 */
public final class KeyframeZonen {
    private KeyframeZonen() {}

    public static void melden(ZonenMelder melder, UIFilmKeyframes keyframes) {
        UIKeyframeDopeSheet blatt = keyframes.getDopeSheet();
        if (blatt == null) {
            return;
        }

        Area flaeche = keyframes.area;
        int beschriftungB = Math.max(0, keyframes.getLabelWidth());
        int hoehe = (int) blatt.getTrackHeight();
        // A zero or negative track height would keep the row loop from ever advancing, so nothing
        // further is reported.
        if (hoehe <= 0) {
            return;
        }

        // The track begins right of the label column, and spurB is the width left up to the area's
        // right edge.
        int spurX = flaeche.x + beschriftungB;
        int spurB = flaeche.ex() - spurX;

        Set<UIKeyframeSheet> gesehen = new HashSet<>();

        /* Sichtbare ziehbare Trenner unter den Kindern. */
        for (IUIElement kind : keyframes.getChildren()) {
            if (kind instanceof UIDraggable zieher && zieher.isVisible() && zieher.area.w > 0) {
                melder.melden("dope/trenner", zieher.area.x, zieher.area.y, zieher.area.w, zieher.area.h);
            }
        }

        /* Die senkrechte Scrollleiste, falls vorhanden. */
        Scroll senkrecht = blatt.getYAxis();
        if (senkrecht != null && senkrecht.hasScrollbar()) {
            Area balken = senkrecht.getScrollbarArea();
            zugeschnitten(melder, flaeche, "dope/scroll", balken.x, balken.y, balken.w, balken.h);
        }

        for (int oben = blatt.getDopeSheetY(); oben < flaeche.ey(); oben += hoehe) {
            /* Die Zeile wird über die Mitte ihres Streifens bestimmt. */
            int mitte = Math.min(oben + hoehe / 2, flaeche.ey() - 1);
            if (mitte < flaeche.y) {
                continue;
            }

            UIKeyframeSheet zeile = blatt.getSheet(mitte);
            // The set skips strips that resolve to an already reported sheet, so each sheet's
            // zones appear at most once.
            if (zeile == null || !gesehen.add(zeile)) {
                continue;
            }

            String id = "dope/" + zeile.id;
            zugeschnitten(melder, flaeche, id + "/label-setzt-key", flaeche.x, oben, beschriftungB, hoehe);
            zugeschnitten(melder, flaeche, id + "/spur", spurX, oben, spurB, hoehe);

            /* Pfeil bei Pose-Elternzeilen, sonst Symbol, nur bei ausreichender Zeilenhöhe. */
            boolean pfeil = blatt.isPoseTabParent(zeile);
            if ((pfeil || zeile.getIcon() != null) && hoehe >= 12) {
                // r holds x, y and a size in r[2], used as both width and height.
                int[] r = blatt.poseTabPfeil(oben, beschriftungB);
                zugeschnitten(melder, flaeche, id + (pfeil ? "/pfeil" : "/symbol"), r[0], r[1], r[2], r[2]);
            }

            if (zeile.channel == null) {
                continue;
            }

            for (Object eintrag : zeile.channel.getKeyframes()) {
                Keyframe rahmen = (Keyframe) eintrag;
                int x = keyframes.toGraphX(rahmen.getTick());
                // Keyframes whose x lies left of the track start or right of the area are not
                // reported.
                if (x >= spurX && x <= flaeche.ex()) {
                    // Each keyframe zone is a square one track height wide, centered on the tick's
                    // x.
                    zugeschnitten(melder, flaeche, id + "/key/" + (long) rahmen.getTick(),
                        x - hoehe / 2.0f, oben, hoehe, hoehe);
                }
            }
        }
    }

    /** Meldet die Zone, auf die Fläche zugeschnitten. */
    private static void zugeschnitten(ZonenMelder melder, Area flaeche, String id, float x, float y, float w, float h) {
        float links = Math.max(x, flaeche.x);
        float oben = Math.max(y, flaeche.y);
        float rechts = Math.min(x + w, flaeche.ex());
        float unten = Math.min(y + h, flaeche.ey());

        // Each edge is clipped on its own; e.g. x 90 and w 20 in an area ending at 100 report x 90
        // with width 10.
        melder.melden(id, links, oben, rechts - links, unten - oben);
    }
}
