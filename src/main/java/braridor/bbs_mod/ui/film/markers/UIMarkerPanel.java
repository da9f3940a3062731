/*
 * Overlay panel that edits one marker in place. The label box, colour picker and tick trackpad
 * each write straight into the marker's value and then run nachAenderung. The remove button
 * deletes the marker from markers, runs nachAenderung and closes the panel.
 */
package braridor.bbs_mod.ui.film.markers;

import braridor.bbs_mod.film.markers.Marker;
import braridor.bbs_mod.film.markers.Markers;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.UIScrollView;
import braridor.bbs_mod.ui.framework.elements.buttons.UIButton;
import braridor.bbs_mod.ui.framework.elements.input.UIColor;
import braridor.bbs_mod.ui.framework.elements.input.UITrackpad;
import braridor.bbs_mod.ui.framework.elements.input.text.UITextbox;
import braridor.bbs_mod.ui.framework.elements.overlay.UIOverlayPanel;
import braridor.bbs_mod.ui.utils.UI;

public class UIMarkerPanel extends UIOverlayPanel
{
    public UITextbox label;
    public UIColor color;
    public UITrackpad tick;
    public UIButton remove;

    public UIMarkerPanel(Markers markers, Marker marker, Runnable nachAenderung)
    {
        super(MarkerKeys.TITLE);

        /* Jede Aenderung wird ueber nachAenderung weitergemeldet. */
        this.label = new UITextbox(200, (t) ->
        {
            marker.label.set(t);
            nachAenderung.run();
        });
        // Each control starts from the marker's current value.
        this.label.setText(marker.label.get());
        this.label.tooltip(MarkerKeys.LABEL);

        this.color = new UIColor((c) ->
        {
            marker.color.set(c);
            nachAenderung.run();
        });
        this.color.withAlpha();
        this.color.setColor(marker.color.get());
        this.color.tooltip(MarkerKeys.COLOR);

        this.tick = new UITrackpad((v) ->
        {
            // Negative values are clamped to 0 and fractions are dropped, on top of the trackpad's
            // own limit(0).integer() setup.
            marker.tick.set(Math.max(0, v.intValue()));
            nachAenderung.run();
        });
        this.tick.limit(0).integer();
        this.tick.setValue(marker.tick.get());
        this.tick.tooltip(MarkerKeys.TICK);

        this.remove = new UIButton(MarkerKeys.REMOVE, (b) ->
        {
            markers.remove(marker);
            nachAenderung.run();
            this.close();
        });

        UIScrollView scroll = UI.scrollView(5, 6, this.label, this.color, this.tick, this.remove);

        // The scroll view fills the panel's content area and holds all four controls.
        scroll.full(this.content);

        this.content.add(scroll);
    }
}
