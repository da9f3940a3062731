/*
 * Draws a properties dock for the film editor on a NanoFlaeche canvas: a tab rail selected by
 * `schiene`, collapsible panels of value rows built from the pinned or selected replay, and drag
 * zones whose horizontal drags write keyframes at the film panel's cursor. render calls
 * auffrischen every frame, which builds a signature string of the shown state and repaints the
 * canvas only when that string changes; the drag and pin handlers clear `stand` so the next
 * comparison stores a fresh signature. The camera-clip and keyframe tabs paint no panels and
 * instead show the child hosts handed out by clipHost and keyHost. A second overlay surface, kept
 * as the last child, paints the main canvas's pending tooltip above those hosts. Panel open flags
 * live in `offen`, which auf grows on demand.
 */
package braridor.bbs_mod.ui.film;

import com.selladex.nano.NanoBausteine;
import com.selladex.nano.NanoDesign;
import com.selladex.nano.NanoFlaeche;
import com.selladex.nano.NanoStifte;
import com.selladex.nano.NanoSymbole;

import java.util.function.Supplier;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.forms.forms.ModelForm;
import braridor.bbs_mod.ui.film.clips.UIClip;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.utils.keyframes.KeyframeChannel;
import braridor.bbs_mod.utils.pose.Transform;

/**
 * Properties dock drawn on a {@link NanoFlaeche}: a vertical tab rail on the
 * left and collapsible panels with number fields. Dragging a field
 * horizontally writes a keyframe at the playhead.
 */
public class UIPropertiesNano extends UIElement implements UISeitenleiste.Auffrischbar
{
    /**
     * Main canvas; zeichnen paints it and ziehen receives its drag events.
     */
    private final NanoFlaeche flaeche;
    /**
     * Set once zeichnen has registered ziehen on the surface passed to the paint callback, so
     * later frames do not register it again.
     */
    private boolean ziehenVerdrahtet;

    /** Signature of the last drawn state; a change triggers a repaint. */
    private String stand = "";

    /** Count badge for the panel header currently being drawn. */
    private String kennzahl;

    /** Open state of each collapsible panel. */
    private boolean[] offen = { true, true, false, false, false };

    /**
     * Returns the open flag for panel nr, growing the array first when it is too short. The grown
     * array has nr + 4 slots, keeps the old flags and leaves new slots false, so newly reached
     * panels start collapsed. Example: with the initial length of 5, auf(5) builds a 9-slot array
     * with slot 5 false. Only when offen is null are panels 0 and 1 preset to open.
     */
    private boolean auf(int nr)
    {
        if (offen == null || offen.length <= nr)
        {
            boolean[] neu = new boolean[nr + 4];

            if (offen == null)
            {
                neu[0] = true;
                neu[1] = true;
            }
            else
            {
                System.arraycopy(offen, 0, neu, 0, offen.length);
            }

            offen = neu;
        }

        return offen[nr];
    }

    /** Pinned replay, shown regardless of the current selection. */
    private Replay angeheftet;

    /**
     * Factory that returns a fresh dock as a plain UIElement.
     */
    public static UIElement neu()
    {
        return new UIPropertiesNano();
    }

    /** Active tab: 0 replay, 1 form, 2 film, 3 channels, 4 camera clip, 5 keyframe. */
    private int schiene = 0;

    /**
     * The host becomes visible on the next zeichnen call, because that is where host visibility is
     * set.
     */
    public void kameraKategorie()
    {
        this.schiene = 4;
        flaeche.neuMalen();
    }

    /** Host for the camera clip panel, visible only on the camera tab. */
    private UIElement clipHost;

    /**
     * Created lazily on first request. It is offset by 28 and 26 units, the unscaled rail width
     * and header height used in zeichnen, so the rail and header strip stay uncovered.
     */
    public UIElement clipHost()
    {
        if (clipHost == null)
        {
            clipHost = new UIElement();
            clipHost.relative(this).x(28).y(26).w(1F, -28).h(1F, -26);
            clipHost.setVisible(false);
            add(clipHost);
            // add appends the host after the tooltip overlay, so the overlay is moved back to the
            // end to keep drawing on top.
            deckNachOben();
        }

        return clipHost;
    }

    public void keyframeKategorie()
    {
        this.schiene = 5;
        flaeche.neuMalen();
    }

    /** Host for the keyframe editor panels, visible only on the keyframe tab. */
    private UIElement keyHost;

    /**
     * Same lazy setup as clipHost, but for the keyframe tab.
     */
    public UIElement keyHost()
    {
        if (keyHost == null)
        {
            keyHost = new UIElement();
            keyHost.relative(this).x(28).y(26).w(1F, -28).h(1F, -26);
            keyHost.setVisible(false);
            add(keyHost);
            deckNachOben();
        }

        return keyHost;
    }

    /** Keeps the tooltip overlay as the last child so it draws on top. */
    private void deckNachOben()
    {
        // Acts only once the overlay exists and is still a child of this element. Removing it and
        // adding it again makes it the last child.
        if (this.tooltipDeck != null && this.tooltipDeck.getParent() == this)
        {
            this.tooltipDeck.removeFromParent();
            add(this.tooltipDeck);
        }
    }

    /** Overlay surface that draws the pending tooltip above the hosts. */
    private NanoFlaeche tooltipDeck;

    /** Whether a tooltip was pending on the last frame. */
    private boolean tooltipStand;

    /**
     * Creates the overlay on first use. Every call also re-asserts that it is the last child, so
     * the overlay stays on top of hosts added later.
     */
    private NanoFlaeche deck()
    {
        if (this.tooltipDeck == null)
        {
            this.tooltipDeck = new NanoFlaeche((vg, b, h, mx, my, f) ->
            {
                // The scale factor is clamped to at least 1, as in zeichnen.
                float k = Math.max(1F, f.skala());

                // The overlay paints whatever tooltip the main canvas reports as pending, so
                // tooltips for zones registered in zeichnen appear above the host elements.
                NanoBausteine.tooltip(vg, b, h, k, flaeche.tooltipFaellig());
            });
            this.tooltipDeck.eingabeFeld(0, 0, 0, 0);
            this.tooltipDeck.relative(this).x(0).y(0).w(1F).h(1F);
            add(this.tooltipDeck);
            // Lays out the newly added overlay right away.
            resize();
        }

        deckNachOben();
        return this.tooltipDeck;
    }

    public UIPropertiesNano()
    {
        this.flaeche = new NanoFlaeche(this::zeichnen);
        this.flaeche.beimZiehen(this::ziehen);
        this.flaeche.relative(this).x(0).y(0).w(1F).h(1F);
        add(this.flaeche);
        // Default dock height of 330.
        h(330);
    }

    /** Drag handler for the field zones ({@code feld:<channel>}). */
    private void ziehen(String zoneId, float d)
    {
        // A pinned replay wins over the editor selection. Only zones named "feld:<channel>" are
        // handled, and nothing happens without a replay or a film panel.
        Replay replay = angeheftet != null ? angeheftet : gewaehltesReplay();
        braridor.bbs_mod.ui.film.UIFilmPanel panel = filmPanel();

        if (replay == null || panel == null || !zoneId.startsWith("feld:"))
        {
            return;
        }

        // Strips the five-character "feld:" prefix.
        final String kanal = zoneId.substring(5);
        final int tick = panel.getCursor();

        /* Coarser step for yaw and pitch. */
        double schritt = kanal.equals("yaw") || kanal.equals("pitch") ? d * 0.25 : d * 0.01;

        /* Rotation and scale live in the form's transform property. */
        if (kanal.startsWith("r") || kanal.equals("sx"))
        {
            // Rotation channels rx, ry and rz and uniform scale sx go through the form transform
            // and receive the raw drag amount, not schritt.
            formWertZiehen(replay, kanal, d);

            return;
        }

        // Only the five replay position and orientation channels map to a keyframe channel; any
        // other name yields null and the drag is ignored.
        KeyframeChannel<Double> ziel = switch (kanal)
        {
            case "x" -> replay.keyframes.x;
            case "y" -> replay.keyframes.y;
            case "z" -> replay.keyframes.z;
            case "yaw" -> replay.keyframes.yaw;
            case "pitch" -> replay.keyframes.pitch;
            default -> null;
        };

        if (ziel == null)
        {
            return;
        }

        // Reads the value at the playhead, using 0 when the channel gives nothing, then inserts
        // that value plus the step. Example: x at 1.5 with d = 8 becomes 1.58, while yaw at 10
        // with d = 8 becomes 12.
        double alt = ziel.interpolate(tick, 0D);

        ziel.insert(tick, alt + schritt);
        // Resetting stand makes the next auffrischen see a change and store the new signature.
        this.stand = "";
        flaeche.neuMalen();
    }

    /**
     * Returns the dashboard's current panel only when it is a UIFilmPanel. With no dashboard, or
     * with another panel open, the result is null.
     */
    private static braridor.bbs_mod.ui.film.UIFilmPanel filmPanel()
    {
        return BBSModClient.getDashboard() == null ? null
            : BBSModClient.getDashboard().panels.panel instanceof braridor.bbs_mod.ui.film.UIFilmPanel p ? p : null;
    }

    /** Writes a transform keyframe at the cursor with the dragged rotation or scale applied. */
    private void formWertZiehen(Replay replay, String kanal, float d)
    {
        // Needs a form and a film panel; otherwise nothing is written.
        Form form = replay.form.get();
        braridor.bbs_mod.ui.film.UIFilmPanel panel = filmPanel();

        if (form == null || panel == null)
        {
            return;
        }

        // Fetches or creates the form's "transform" keyframe channel on this replay.
        KeyframeChannel<Transform> ziel = replay.properties.getOrCreate(form, "transform");

        if (ziel == null)
        {
            return;
        }
        final int tick = panel.getCursor();
        // The base value is the keyframed transform at the tick, falling back to the form's own
        // transform. Edits go to a copy so basis itself is left unchanged.
        Transform basis = ziel.interpolate(tick, form.transform.get());
        Transform tf = basis == null ? new Transform() : basis.copy();

        if (kanal.equals("sx"))
        {
            /* Uniform scale stays uniform on all three axes. */
            float neu = Math.max(0.01F, tf.scale.x + d * 0.01F);
            // Equality is checked on the old scale values, so y and z follow x only when all three
            // axes already matched within 0.001. Example: (1, 1, 1) with d = 10 becomes (1.1, 1.1,
            // 1.1), but (1, 2, 1) becomes (1.1, 2, 1). The new value never drops below 0.01.
            boolean gleich = Math.abs(tf.scale.x - tf.scale.y) < 0.001F
                && Math.abs(tf.scale.y - tf.scale.z) < 0.001F;

            tf.scale.x = neu;
            if (gleich)
            {
                tf.scale.y = neu;
                tf.scale.z = neu;
            }
        }
        else
        {
            /* Rotation: 0.45 degrees per unit, converted to radians. */
            float bogen = (float) Math.toRadians(d * 0.45);

            // Example: d = 10 gives 4.5 degrees, about 0.0785 radians, added to the chosen axis.
            switch (kanal)
            {
                case "rx" -> tf.rotate.x += bogen;
                case "ry" -> tf.rotate.y += bogen;
                case "rz" -> tf.rotate.z += bogen;
                // Any other name beginning with "r" returns here without inserting a keyframe.
                default -> { return; }
            }
        }

        ziel.insert(tick, tf);
        this.stand = "";
        flaeche.neuMalen();
    }

    /** Keyframed transform at the tick if present, otherwise the form's own transform. */
    private static Transform leseTransform(Replay replay, Form form, int tick)
    {
        // Returns null when there is no form. The keyframed value is used only when the
        // "transform" property is a KeyframeChannel with at least one keyframe whose value at the
        // tick is a Transform.
        if (form == null)
        {
            return null;
        }

        if (replay.properties.get("transform") instanceof KeyframeChannel<?> kanal
            && !kanal.getKeyframes().isEmpty()
            && kanal.interpolate(tick, null) instanceof Transform wert)
        {
            return wert;
        }

        return form.transform.get();
    }

    /**
     * Returns the replay open in the film panel's replay editor, or null when there is no film
     * panel or no editor.
     */
    private static Replay gewaehltesReplay()
    {
        braridor.bbs_mod.ui.film.UIFilmPanel panel = filmPanel();
        return panel != null && panel.replayEditor != null ? panel.replayEditor.getReplay() : null;
    }

    /**
     * Formats with three decimals for the value fields.
     */
    private static String zahl(double wert)
    {
        return String.format("%.3f", wert);
    }

    /**
     * Formats with one decimal and a degree sign for rotation rows.
     */
    private static String winkel(double wert)
    {
        return String.format("%.1f°", wert);
    }

    /** Signature of the values shown on the replay tab. */
    private String transformStand(Replay replay, int tick)
    {
        // Only the replay tab shows these values, so other tabs contribute nothing and do not
        // cause repaints when the values change.
        if (replay == null || this.schiene != 0)
        {
            return "";
        }

        Form form = replay.form.get();
        Transform transform = leseTransform(replay, form, tick);

        // Values are joined with "|" so that any change in position, enabled flag, visibility,
        // lighting, rotation or scale changes the signature.
        String values = "|" + replay.keyframes.x.interpolate(tick, 0D)
            + "|" + replay.keyframes.y.interpolate(tick, 0D)
            + "|" + replay.keyframes.z.interpolate(tick, 0D)
            + "|" + replay.enabled.get();

        if (form != null)
        {
            values += "|" + form.visible.get() + "|" + form.lighting.get();
        }

        if (transform != null)
        {
            values += "|" + transform.rotate.x + "|" + transform.rotate.y + "|" + transform.rotate.z
                + "|" + transform.scale.x + "|" + transform.scale.y + "|" + transform.scale.z;
        }

        return values;
    }

    @Override
    public void auffrischen()
    {
        // The signature holds the replay name, tick, tab, the five open flags, a pin marker, the
        // replay-tab values and the film id. With no replay the first part is "leer". Moving the
        // playhead alone is enough to change it, so the canvas repaints while scrubbing.
        Replay replay = angeheftet != null ? angeheftet : gewaehltesReplay();
        braridor.bbs_mod.ui.film.UIFilmPanel panel = filmPanel();
        int tick = panel == null ? 0 : panel.getCursor();

        /* Repaint only when the shown state changes. */
        String jetzt = (replay == null
            ? "leer"
            : replay.getName() + "|" + tick + "|" + this.schiene + "|" + auf(0) + auf(1) + auf(2) + auf(3) + auf(4))
            + (this.angeheftet != null ? "|pin" : "")
            + transformStand(replay, tick)
            + "|" + (panel == null || panel.getData() == null ? "" : panel.getData().getId());

        // An unchanged signature skips the repaint, so a frame with no change costs only the
        // string build.
        if (!jetzt.equals(this.stand))
        {
            this.stand = jetzt;
            flaeche.neuMalen();
        }
    }

    @Override
    public void render(UIContext context)
    {
        // Refreshes before children draw, so a canvas repaint triggered here shows in this frame.
        auffrischen();

        /* Redraw the overlay while a tooltip is pending and once more when it goes away. */
        boolean faellig = flaeche.tooltipFaellig() != null;

        if (faellig || faellig != this.tooltipStand)
        {
            this.tooltipStand = faellig;
            // Copies this element's bounds onto the overlay before each overlay repaint.
            deck().area.copy(this.area);
            deck().neuMalen();
        }

        super.render(context);
    }

    /**
     * Paint order: background, header with pin button and breadcrumb, tab rail, then either the
     * host placeholder text or the content panels, and finally the scroll limit. Each early return
     * skips the scroll-limit step.
     */
    private void zeichnen(long vg, int b, int h, float mausX, float mausY, NanoFlaeche f)
    {
        if (!this.ziehenVerdrahtet)
        {
            f.beimZiehen(this::ziehen);
            this.ziehenVerdrahtet = true;
        }

        // k is the surface scale, clamped to at least 1; every size below is in unscaled units
        // times k.
        float k = Math.max(1F, f.skala());

        NanoStifte.flaeche(vg, 0, 0, b, h, 7F * k, 0x242424);

        // The returned value is used as the left edge of the breadcrumb text.
        float nachKopf = NanoBausteine.kopfzeile(vg, b, k, "props");
        Replay gewaehlt = gewaehltesReplay();
        braridor.bbs_mod.ui.film.UIFilmPanel panel = filmPanel();
        int tick = panel == null ? 0 : panel.getCursor();
        String filmName = panel == null || panel.getData() == null ? "—" : panel.getData().getId();

        /* Pin button in the header */
        float pinX = b - 24F * k;
        // Centers the 20-unit button vertically in the 26-unit header: (26 − 20) / 2 = 3 units
        // from the top.
        float pinY = (26F * k - 20F * k) / 2F;

        // The button is blue while a replay is pinned, grey on hover, and has no backdrop
        // otherwise.
        if (this.angeheftet != null)
        {
            NanoStifte.widget(vg, pinX, pinY, 20F * k, 20F * k, 4F * k, 0x4772B3, k);
        }
        else if (f.istHover("pin"))
        {
            NanoStifte.widget(vg, pinX, pinY, 20F * k, 20F * k, 4F * k, 0x3D3D3D, k);
        }

        NanoSymbole.symbol(vg, "stift", pinX + 10F * k, pinY + 10F * k,
            this.angeheftet != null ? 0xFFFFFF : 0x9C9C9C, 0.85F * k);

        f.zone("pin", pinX, pinY, 20F * k, 20F * k, () ->
        {
            // A first click pins the current selection, which stays null when nothing is selected;
            // the next click unpins.
            this.angeheftet = this.angeheftet == null ? gewaehltesReplay() : null;
            this.stand = "";
            flaeche.neuMalen();
        }, "Pin: keep showing this replay regardless of selection", "");

        /* Breadcrumb: film name and replay name */
        Replay replay = this.angeheftet != null ? this.angeheftet : gewaehlt;
        String krume = filmName + "  ›  " + (replay == null ? "nothing selected" : replay.getName())
            + (this.angeheftet != null ? "  (angeheftet)" : "");

        // Shortened to the width between the header title and the pin button.
        NanoStifte.textInBox(vg, "sans", 11F * k, nachKopf, 26F * k / 2F, 0x9C9C9C,
            NanoDesign.kuerzen(krume, b - nachKopf - 30F * k, 11F * k));

        float oben = 26F * k;

        float schieneB = 28F * k;

        /* Tab rail */
        NanoStifte.flaeche(vg, 0, oben, schieneB, h - oben, 0, 0x1F1F1F);
        final String[] symbole = { "replay", "knochen", "film", "props", "kamera", "kurve" };
        final String[] SCHIENEN_HINWEISE = {
            "Replay: transform and visibility", "Form: model and shape keys",
            "Film settings", "Channel overview",
            "Camera clip properties", "Selected keyframe properties"
        };

        for (int i = 0; i < symbole.length; i++)
        {
            // Each tab takes a 26-unit row below a 4-unit margin. Example at k = 1: tab 3 starts
            // at 26 + 4 + 78 = 108.
            float sy = oben + 4F * k + i * 26F * k;
            boolean aktiv = i == this.schiene;

            // The active tab gets the canvas background colour and a 2-unit blue marker on its
            // left edge.
            if (aktiv)
            {
                NanoStifte.flaeche(vg, 0, sy, schieneB, 26F * k, 0, 0x242424);
                NanoStifte.widget(vg, 0, sy + 4F * k, 2F * k, 18F * k, 1F * k, 0x4772B3, k);
            }

            NanoSymbole.symbol(vg, symbole[i], schieneB / 2F, sy + 13F * k, aktiv ? 0xFFFFFF : 0x9C9C9C, k);
            final int idx = i;
            // Each rail row is a click zone that selects its tab; its tooltip comes from the
            // matching hint entry.
            f.zone("schiene" + i, 0, sy, schieneB, 26F * k, () ->
            {
                this.schiene = idx;
                flaeche.neuMalen();
            }, SCHIENEN_HINWEISE[i], "");
        }

        /* The camera and keyframe tabs show real UI elements in their hosts. */
        clipHost().setVisible(this.schiene == 4);
        keyHost().setVisible(this.schiene == 5);

        // The camera tab counts as empty when the clip host has no visible UIClip child. The
        // keyframe tab counts as empty when any link from the film panel down to the keyframe
        // editor is null.
        if (this.schiene == 4 || this.schiene == 5)
        {
            boolean leer = this.schiene == 4
                ? clipHost().getChildren(UIClip.class).stream()
                    .noneMatch(UIElement::isVisible)
                : panel == null || panel.replayEditor == null || panel.replayEditor.keyframeEditor == null
                    || panel.replayEditor.keyframeEditor.editor == null;

            if (leer)
            {
                NanoStifte.text(vg, "sans", 11F * k, schieneB + 6F * k, oben + 23F * k, 0x616161,
                    this.schiene == 4 ? "No clip selected" : "No keyframe selected", null);
            }

            return;
        }

        // Content starts 6 units right of the rail and keeps a 6-unit right margin.
        float ix = schieneB + 6F * k;
        float ib = b - ix - 6F * k;
        // The scroll offset is counted in 6-unit steps. Example: offset 3 at k = 1 moves content
        // up 18.
        float y = oben + 5F * k - f.rollVersatz() * 6F * k;

        // The film tab needs only a loaded film, not a replay.
        if (this.schiene == 2)
        {
            Film film = panel == null ? null : panel.getData();

            if (film == null)
            {
                NanoStifte.text(vg, "sans", 11F * k, ix, y + 18F * k, 0x616161, "No film loaded", null);

                return;
            }

            // Panel 5 lies beyond the initial five flags, so auf grows the array here and the Film
            // panel starts collapsed.
            panel(vg, f, ix, y, ib, k, 5, "Film", () -> new String[][] {
                { "Name", film.getId(), "" },
                { "Duration", film.camera.calculateDuration() + " ticks", "" },
                { "Replays", String.valueOf(film.replays.getList().size()), "" },
                { "Camera clips", String.valueOf(film.camera.get().size()), "" }
            });

            return;
        }

        // Every remaining tab reads from the replay.
        if (replay == null)
        {
            NanoStifte.text(vg, "sans", 11F * k, ix, y + 18F * k, 0x616161, "No replay selected", null);

            return;
        }

        Form form = replay.form.get();
        final Transform tf = leseTransform(replay, form, tick);

        /* Rows: label, value, axis color, drag channel, group */
        if (this.schiene == 0)
        {
            // When tf is null only the location rows appear. Each row's fourth column is the drag
            // channel that ziehen receives.
            y = panel(vg, f, ix, y, ib, k, 0, "Transform", () ->
            {
                double px = replay.keyframes.x.interpolate(tick, 0D);
                double py = replay.keyframes.y.interpolate(tick, 0D);
                double pz = replay.keyframes.z.interpolate(tick, 0D);

                if (tf == null)
                {
                    return new String[][] {
                        { "Location X", zahl(px), "x", "x", "loc" },
                        { "Y", zahl(py), "y", "y", "loc" },
                        { "Z", zahl(pz), "z", "z", "loc" }
                    };
                }

                return new String[][] {
                    { "Location X", zahl(px), "x", "x", "loc" },
                    { "Y", zahl(py), "y", "y", "loc" },
                    { "Z", zahl(pz), "z", "z", "loc" },
                    { "Rotation X", winkel(Math.toDegrees(tf.rotate.x)), "x", "rx", "rot" },
                    { "Y", winkel(Math.toDegrees(tf.rotate.y)), "y", "ry", "rot" },
                    { "Z", winkel(Math.toDegrees(tf.rotate.z)), "z", "rz", "rot" },
                    { "Scale", zahl(tf.scale.x), "", "sx", "" }
                };
            });
        }

        // The checkbox appears only while the Transform panel is open and a transform exists. It
        // shows whether the three scale axes match within 0.001.
        if (this.schiene == 0 && auf(0) && tf != null)
        {
            boolean gleich = Math.abs(tf.scale.x - tf.scale.y) < 0.001F
                && Math.abs(tf.scale.y - tf.scale.z) < 0.001F;

            y = ankreuz(vg, f, ix + 6F * k, y - 2F * k, k, "Uniform scale", gleich, "uniform");
        }

        if (this.schiene == 1)
        {
            // Form rows carry empty axis, channel and group columns, so they get no colour bar, no
            // drag zone and no joining.
            y = panel(vg, f, ix, y, ib, k, 1, "Form", () ->
            {
                String modell = "—";
                String textur = "—";

                if (form instanceof ModelForm modelForm)
                {
                    // An empty model id shows as "—", and so does a null texture.
                    modell = modelForm.model.get().isEmpty() ? "—" : modelForm.model.get();
                    textur = modelForm.texture.get() == null ? "—" : modelForm.texture.get().toString();
                }
                else if (form != null)
                {
                    modell = form.getFormIdOrName();
                }

                return new String[][] {
                    { "", modell, "", "", "", "datei" },
                    { "", textur, "", "", "", "datei" }
                };
            });
        }

        if (this.schiene == 0)
        {
            // With no form, "Form visible" shows Yes and lighting shows "—".
            y = panel(vg, f, ix, y, ib, k, 2, "Visibility", () ->
            {
                return new String[][] {
                    { "Visible", replay.enabled.get() ? "Yes" : "No", "" },
                    { "Form visible", form == null || form.visible.get() ? "Yes" : "No", "" },
                    { "Lighting", form == null ? "—" : zahl(form.lighting.get()), "" }
                };
            });
        }

        // Only a ModelForm has shape keys; any other form counts 0.
        int shapes = form instanceof ModelForm modelForm ? modelForm.shapeKeys.get().shapeKeys.size() : 0;

        if (this.schiene == 1)
        {
            // The panel shows only a header with the shape key count as its badge; its row list is
            // empty.
            y = panelMitZahl(vg, f, ix, y, ib, k, 3, "Shape Keys", shapes, () ->
            {
                return new String[][] { };
            });
        }

        if (this.schiene == 3)
        {
            // Lists the replay's total keyframe channels and its action count.
            y = panel(vg, f, ix, y, ib, k, 4, "Channels", () ->
            {
                return new String[][] {
                    { "Total", String.valueOf(replay.keyframes.getAll().size()), "" },
                    { "Actions", String.valueOf(replay.actions.get().size()), "" }
                };
            });
        }

        /* Scroll limit from the content height that does not fit */
        float ueberstand = y + f.rollVersatz() * 6F * k - h;

        // Adding the offset back gives the unscrolled content bottom, and the overflow beyond h
        // becomes a step count. Example: k = 1, content ending at 400, h = 330 gives a limit of 70
        // / 6 ≈ 11.67. When the content fits, the limit is 0.
        f.rollGrenze(Math.max(0F, ueberstand / (6F * k)));
    }

    /** Draws a checkbox with a label and returns the y below it. */
    private float ankreuz(
        long vg, NanoFlaeche f, float x, float y, float k,
        String text, boolean an, String id)
    {
        float gr = 12F * k;
        float cy = y + 8F * k;

        NanoStifte.widget(vg, x, cy - gr / 2F, gr, gr, 3F * k, an ? 0x4772B3 : 0x505050, k);

        if (an)
        {
            /* Check mark */
            NanoStifte.linie(vg, x + 3F * k, cy, x + 5F * k, cy + 2.5F * k, 1.6F * k, 0xFFFFFF);
            NanoStifte.linie(vg, x + 5F * k, cy + 2.5F * k, x + 9F * k, cy - 2.5F * k, 1.6F * k, 0xFFFFFF);
        }

        NanoStifte.text(vg, "sans", 11F * k, x + gr + 7F * k, cy + 3.5F * k, 0xE0E0E0, text, null);

        return y + 18F * k;
    }

    /** Panel whose header shows a count badge. */
    private float panelMitZahl(
        long vg, NanoFlaeche f, float x, float y, float b, float k,
        int nr, String name, int zahl,
        Supplier<String[][]> gen)
    {
        // The badge is passed through the field for one panel call only and cleared afterwards, so
        // later panels fall back to the default badge.
        this.kennzahl = String.valueOf(zahl);

        float aus = panel(vg, f, x, y, b, k, nr, name, gen);

        this.kennzahl = null;

        return aus;
    }

    /** Collapsible panel: the whole header toggles it; rows are only built while open. Returns the y below it. */
    private float panel(long vg, NanoFlaeche f, float x, float y, float b, float k,
        int nr, String name, Supplier<String[][]> gen)
    {
        // The row supplier runs only for an open panel, so collapsed panels build no row data.
        boolean auf = auf(nr);
        String[][] daten = auf ? gen.get() : new String[0][];

        // Badge rule: an explicit count if one was set, otherwise empty when open and "•••" when
        // collapsed.
        String kennzahl = this.kennzahl != null ? this.kennzahl
            : auf ? "" : "•••";

        /* Card background behind header and rows of an open panel */
        if (auf && daten.length > 0)
        {
            // Card height is 23 units for the header, 2 units of spacing and 20 units per row,
            // plus a gap between neighbouring rows: 1 when both share a non-empty group, else 4.
            // Example: the seven Transform rows grouped loc, loc, loc, rot, rot, rot and none give
            // gaps 1 + 1 + 4 + 1 + 1 + 4 = 12, so the height is 177 and the card is drawn 181
            // tall.
            float kartenH = 23F * k + 2F * k + daten.length * 20F * k;

            for (int i = 0; i + 1 < daten.length; i++)
            {
                String a = daten[i].length > 4 ? daten[i][4] : "";
                String c = daten[i + 1].length > 4 ? daten[i + 1][4] : "";

                kartenH += (a.isEmpty() || !a.equals(c) ? 4F : 1F) * k;
            }
            NanoStifte.flaeche(vg, x, y, b, kartenH + 4F * k, 6F * k, 0x2F2F2F);
        }

        float kopfH = NanoBausteine.panelKopf(vg, x, y, b, k, name, auf, kennzahl);

        // The whole header is the toggle zone. auf(nr) already ran above, so offen is long enough
        // for this index when the click runs.
        f.zone("panel" + nr, x, y, b, kopfH, () ->
        {
            this.offen[nr] = !auf(nr);
            flaeche.neuMalen();
        }, "Collapse or expand this section", "");

        float yy = y + kopfH + 2F * k;

        for (int i = 0; i < daten.length; i++)
        {
            String[] zeile = daten[i];
            // The axis column picks red for x, green for y and blue for z; any other value gives
            // 0, meaning no axis colour.
            int achse = zeile[2].equals("x") ? 0xE25A4E : zeile[2].equals("y") ? 0x75B84E
                : zeile[2].equals("z") ? 0x4A8CD8 : 0;
            /* Rows of the same group are drawn joined: first, middle, last or single. */
            String gr = zeile.length > 4 ? zeile[4] : "";
            boolean vorGleich = i > 0 && daten[i - 1].length > 4 && daten[i - 1][4].equals(gr) && !gr.isEmpty();
            boolean nachGleich = i + 1 < daten.length && daten[i + 1].length > 4 && daten[i + 1][4].equals(gr) && !gr.isEmpty();
            // Position codes: 0 single, 1 first, 2 middle, 3 last. Example: Location X, Y and Z
            // get 1, 2 and 3; Scale, with an empty group, gets 0.
            int lage = vorGleich && nachGleich ? 2 : vorGleich ? 3 : nachGleich ? 1 : 0;

            NanoBausteine.feld(vg, x + 6F * k, yy, b - 12F * k, k,
                zeile[0], zeile[1], achse, -1F, lage);

            // Only rows with a channel name get a drag zone. The zone's click action is empty,
            // because edits come through ziehen, which parses this "feld:" id.
            if (zeile.length > 3 && !zeile[3].isEmpty())
            {
                f.zone("feld:" + zeile[3], x + 6F * k, yy, b - 12F * k, 20F * k, () -> {},
                    "Drag left/right to change; writes a keyframe at the playhead", "");
            }

            // Rows advance 20 units, plus 1 before a row of the same group or 4 otherwise.
            yy += 20F * k + (nachGleich ? 1F : 4F) * k;
        }

        // Returns the bottom of the panel: 3 units below an empty panel, 5 units below one with
        // rows.
        return yy + (daten.length == 0 ? 3F : 5F) * k;
    }
}
