/*
 * Builds the editing form for one timer cue: a name box, start and end times in seconds with
 * buttons that copy the playhead, a walking-guide toggle, buttons that jump to each endpoint, and
 * a delete button. Every control only forwards its change to the owning UITimerCuePanel, which
 * validates, records undo and saves. fill runs the other way and pushes the cue's stored values
 * back into the controls, turning ticks into seconds by dividing by 20.
 */
package braridor.bbs_mod.ui.film.markers;

import braridor.bbs_mod.film.markers.TimerCue;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.buttons.UIButton;
import braridor.bbs_mod.ui.framework.elements.buttons.UIIcon;
import braridor.bbs_mod.ui.framework.elements.buttons.UIToggle;
import braridor.bbs_mod.ui.framework.elements.input.UITrackpad;
import braridor.bbs_mod.ui.framework.elements.input.text.UITextbox;
import braridor.bbs_mod.ui.framework.elements.utils.UILabel;
import braridor.bbs_mod.ui.utils.UI;
import braridor.bbs_mod.ui.utils.icons.Icons;

public class UITimerCueFields extends UIElement
{
    public final UITextbox name;
    public final UITrackpad start;
    public final UITrackpad end;
    public final UIIcon startNow;
    public final UIIcon endNow;
    public final UIToggle groundRoute;
    public final UIButton selectStart;
    public final UIButton selectEnd;
    public final UIButton remove;

    public UITimerCueFields(UITimerCuePanel panel)
    {
        // Text changes go to panel.rename, which applies them through the panel's undoable edit
        // path.
        this.name = new UITextbox(120, panel::rename);
        // The boolean picks the endpoint, false for START and true for END, matching the first
        // parameter of setTime.
        this.start = new UITrackpad((value) -> panel.setTime(false, value));
        this.end = new UITrackpad((value) -> panel.setTime(true, value));
        // The upper limit keeps seconds * 20 within int range, so the tick that setTime derives
        // fits the int field. The 0.05 s step is exactly one tick (1 / 20).
        this.start.limit(0, Integer.MAX_VALUE / 20D).increment(0.05D);
        this.end.limit(0, Integer.MAX_VALUE / 20D).increment(0.05D);
        this.name.tooltip(IKey.raw("Timer name"));
        this.startNow = new UIIcon(Icons.POINTER, (b) -> panel.usePlayhead(false));
        this.endNow = new UIIcon(Icons.POINTER, (b) -> panel.usePlayhead(true));
        this.startNow.tooltip(IKey.raw("Use playhead for START"));
        this.endNow.tooltip(IKey.raw("Use playhead for END"));
        this.startNow.wh(20, 20);
        this.endNow.wh(20, 20);
        // The toggle writes through panel.edit rather than setting the value directly, so the
        // change gets an undo fence and is saved like every other edit.
        this.groundRoute = new UIToggle(IKey.raw("Walking guide"), (b) -> panel.edit((cue) -> cue.groundRoute.set(b.getValue())));
        this.selectStart = new UIButton(IKey.raw("Move START"), (b) -> panel.selectEndpoint(false));
        this.selectEnd = new UIButton(IKey.raw("Move END"), (b) -> panel.selectEndpoint(true));
        this.remove = new UIButton(IKey.raw("Delete timer pair"), (b) -> panel.removeCue());

        this.column(3).vertical().stretch();
        this.add(this.name, new UILabel(IKey.raw("Start (seconds)")).h(12), UI.row(2, this.start, this.startNow),
            new UILabel(IKey.raw("End (seconds)")).h(12), UI.row(2, this.end, this.endNow),
            this.groundRoute, UI.row(3, this.selectStart, this.selectEnd), this.remove);
    }

    public void fill(TimerCue cue)
    {
        // fill runs on every UI rebuild, so skipping the textbox while it has focus stops a
        // refresh from overwriting text the user is still typing.
        if (!this.name.isFocused())
        {
            this.name.setText(cue.label.get());
        }

        // Stored ticks become seconds here: a start tick of 30 shows as 1.5.
        this.start.setValue(cue.startTick.get() / 20D);
        this.end.setValue(cue.endTick.get() / 20D);
        this.groundRoute.setValue(cue.groundRoute.get());
        // Each Move button takes the colour stored for its endpoint.
        this.selectStart.color(cue.startColor.get());
        this.selectEnd.color(cue.endColor.get());
    }
}
