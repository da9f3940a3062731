/*
 * Builds the order of rows in the replay keyframe timeline: camera layer headers, a keyframe
 * summary, the selected replay's channels with channel groups folded in, and one header for each
 * other replay. Channels are sorted into buckets by the last path segment of their id. Only
 * buckets with at least two channels become collapsible groups, each placed where its first
 * channel would stand. The open or closed state of groups lives in a static map keyed by bucket
 * name, so it survives each rebuild and is shared by all replays. With the grouping setting off,
 * the sheets are added flat and nothing else is added.
 */
package braridor.bbs_mod.ui.film.replays;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.BBSSettings;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.UIKeys;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.film.UIZeitleisteNano;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.UIKeyframeElement;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.UIKeyframeGroup;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.UIKeyframeSheet;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.UIKeyframes;
import braridor.bbs_mod.utils.clips.Clip;
import braridor.bbs_mod.utils.keyframes.KeyframeChannel;

/**
 * Hängt die Kanal-Spuren eines Replays in der Zeitleiste zu benannten,
 * einklappbaren Oberbegriffen zusammen — im Stil der Gruppen-Köpfe von
 * {@link UIKeyframeGroup}.
 */
public final class SpurGruppen
{
    /** Welche Gruppen gerade aufgeklappt sind — überlebt das Neuaufbauen der Spuren. */
    private static Map<String, Boolean> aufgeklappt;

    /**
     * Position, rotation, velocity and scale keys; matched exactly and case-sensitively.
     */
    private static boolean istTransform(String kern)
    {
        switch (kern)
        {
            case "x":
            case "y":
            case "z":
            case "yaw":
            case "pitch":
            case "headYaw":
            case "bodyYaw":
            case "vX":
            case "vY":
            case "vZ":
            case "transform":
            case "scale_x":
            case "scale_y":
            case "scale_z":
                return true;

            default:
                return false;
        }
    }

    /**
     * Equipment slot keys and the selected slot.
     */
    private static boolean istItem(String kern)
    {
        switch (kern)
        {
            case "item_main_hand":
            case "item_off_hand":
            case "item_head":
            case "item_chest":
            case "item_legs":
            case "item_feet":
            case "selected_slot":
                return true;

            default:
                return false;
        }
    }

    /**
     * Hotbar slots, health, hunger, hand and HUD visibility, and item use keys.
     */
    private static boolean istHandHud(String kern)
    {
        switch (kern)
        {
            case "hotbar_slot_1":
            case "hotbar_slot_2":
            case "hotbar_slot_3":
            case "hotbar_slot_4":
            case "hotbar_slot_5":
            case "hotbar_slot_6":
            case "hotbar_slot_7":
            case "hotbar_slot_8":
            case "hotbar_slot_9":
            case "health":
            case "hunger":
            case "show_hand":
            case "show_hud":
            case "using_item":
            case "item_use_time":
            case "active_hand":
                return true;

            default:
                return false;
        }
    }

    /**
     * Creates the map on first use.
     */
    private static Map<String, Boolean> klappZustand()
    {
        if (aufgeklappt == null) aufgeklappt = new HashMap<>();

        return aufgeklappt;
    }

    /**
     * Only static members; no instances.
     */
    private SpurGruppen()
    {}

    /** Zu welchem Topf ein Kanal gehört — {@code null} lässt ihn zwischen den Gruppen stehen. */
    private static String topf(UIKeyframeSheet sheet)
    {
        /* Der Schlüssel trägt, was der Kanal ist — nicht der Anzeigename. */
        String kern = sheet.id.contains("/") ? sheet.id.substring(sheet.id.lastIndexOf('/') + 1) : sheet.id;

        // The key is the part after the last slash, or the whole id without one, e.g. an id ending
        // in "/yaw" gives "yaw" and lands in "Transform".
        if (istTransform(kern)) return "Transform";
        if (istItem(kern)) return "Items";
        if (istHandHud(kern)) return "Hand/HUD";

        /* Kanäle mit Property bekommen keinen Topf. */
        return sheet.property == null ? "Other" : null;
    }

    /**
     * Baut die Spuren-Liste: Kamera-Ebenen, Summary, das gewählte Replay mit
     * seinen Kanal-Gruppen und danach die übrigen Replays.
     */
    public static void einfuegen(UIKeyframes view, List<UIKeyframeSheet> sheets)
    {
        // Flat mode: the sheets go in unchanged, with no headers, no summary and no rows for other
        // replays.
        if (!gruppierungAn())
        {
            for (UIKeyframeSheet sheet : sheets)
            {
                view.addSheet(sheet);
            }

            return;
        }

        // Without a dashboard, a film panel or a film, the camera headers and the other-replay
        // headers are skipped.
        UIFilmPanel panel = BBSModClient.getDashboard() == null ? null : BBSModClient.getDashboard().getPanel(UIFilmPanel.class);
        Film film = panel == null ? null : panel.getData();

        /* Eine Kopfzeile je Kamera-Ebene. */
        if (film != null)
        {
            // Header count is the highest layer plus one, so gaps get headers too: clips on layers
            // 0 and 3 give "Camera 1" to "Camera 4", a single layer gives just "Camera", and no
            // clips give none.
            int ebenen = 0;

            for (Clip c : film.camera.get())
            {
                ebenen = Math.max(ebenen, c.layer.get() + 1);
            }

            for (int e = 0; e < ebenen; e++)
            {
                UIKeyframeGroup kamera = new UIKeyframeGroup(IKey.constant(ebenen == 1 ? "Camera" : "Camera " + (e + 1)), 0);

                kamera.kopf = true;
                kamera.kameraEbene = e;
                kamera.onToggle = () ->
                {
                    // panel is not null here, because film was only found through it.
                    if (panel.zeitleisteNano instanceof UIZeitleisteNano zeitleiste)
                    {
                        zeitleiste.modusUmschalten(2);
                    }
                };

                view.addElement(kamera);
            }
        }

        /* Summary zählt alle Keyframes der Spuren. */
        int schluessel = 0;
        // Counts keyframes over all given sheets; the summary row appears only when the total is
        // above zero.
        for (UIKeyframeSheet s : sheets)
        {
            schluessel += s.channel.getKeyframes().size();
        }

        if (schluessel > 0)
        {
            UIKeyframeGroup summary = new UIKeyframeGroup(IKey.constant("Summary"), 0);

            summary.summary = true;
            summary.zaehler = String.valueOf(schluessel);

            view.addElement(summary);
        }

        /* Kanäle in Töpfe. Nur Töpfe mit mindestens zwei Kanälen werden Gruppen. */
        Map<String, List<UIKeyframeSheet>> toepfe = new LinkedHashMap<>();

        // The LinkedHashMap keeps buckets in the order their first channel appears.
        for (UIKeyframeSheet sheet : sheets)
        {
            String name = topf(sheet);

            if (name != null)
            {
                toepfe.computeIfAbsent(name, (n) -> new ArrayList<>()).add(sheet);
            }
        }

        // A bucket with one channel is dropped; that channel is then missing from gruppen and
        // stays a standalone row below.
        toepfe.values().removeIf((liste) -> liste.size() < 2);

        /* Eine einklappbare Gruppe je Topf. */
        Map<String, UIKeyframeGroup> gruppen = new HashMap<>();

        for (Map.Entry<String, List<UIKeyframeSheet>> topf : toepfe.entrySet())
        {
            String name = topf.getKey();
            // A group takes the color of its first channel.
            UIKeyframeGroup gruppe = new UIKeyframeGroup(titel(name), topf.getValue().get(0).color);

            /* Zu, bis man sie aufklappt; der Zustand bleibt gemerkt. */
            gruppe.collapsed = !klappZustand().getOrDefault(name, false);
            // On toggle, the group's collapsed flag is stored inverted under its bucket name, so
            // the next rebuild opens or closes it the same way.
            gruppe.onToggle = () -> klappZustand().put(name, !gruppe.collapsed);

            for (UIKeyframeSheet sheet : topf.getValue())
            {
                gruppe.add(sheet);
            }

            gruppen.put(name, gruppe);
        }

        /* Die Kanäle gehören dem gewählten Replay — die Kopfzeile trägt dessen Namen. */
        Replay gewaehlt = panel == null || panel.replayEditor == null ? null : panel.replayEditor.getReplay();
        // The selected replay gets a header that holds all its channels and groups and starts
        // open.
        UIKeyframeGroup kopf = gewaehlt == null ? null : new UIKeyframeGroup(IKey.constant(gewaehlt.getName()), 0);
        Set<String> eingehaengt = new HashSet<>();

        if (kopf != null)
        {
            kopf.kopf = true;
            // A missing label color becomes 0.
            kopf.labelFarbe = gewaehlt.labelColor == null ? 0 : gewaehlt.labelColor.get();
            kopf.collapsed = false;
            // The eye reads the replay's enabled flag each time it is asked.
            kopf.auge = gewaehlt.enabled::get;
        }

        /* Jede Gruppe steht an der Stelle ihres ersten Kanals, Kanäle ohne Gruppe direkt. */
        for (UIKeyframeSheet sheet : sheets)
        {
            String name = topf(sheet);
            // The first channel of a grouped bucket yields its group, because eingehaengt.add
            // returns true only once; later channels of that bucket yield null and are skipped, as
            // they already sit inside the group. Ungrouped channels, and channels with a property,
            // stand as themselves.
            UIKeyframeElement element = (name != null && gruppen.containsKey(name))
                ? (eingehaengt.add(name) ? gruppen.get(name) : null)
                : sheet;

            if (element == null) continue;

            // With a header, everything nests under it; without a selected replay, sheets and
            // groups go straight into the view.
            if (kopf != null) kopf.add(element);
            else if (element instanceof UIKeyframeSheet einzeln) view.addSheet(einzeln);
            else view.addElement(element);
        }

        if (kopf != null)
        {
            // The header is added to the view only after all its children are in place.
            view.addElement(kopf);
        }

        /* Die anderen Replays als Kopfzeilen mit ihrer Kanalzahl; ein Klick scrollt zu ihnen. */
        if (film != null && panel.replayEditor != null)
        {
            // Other replays follow in film order; the selected one is skipped by identity.
            for (Replay replay : film.replays.getList())
            {
                if (replay == gewaehlt) continue;

                int kanaele = 0;

                for (KeyframeChannel<?> k : replay.keyframes.getChannels())
                {
                    // Counts channels that hold at least one keyframe, so 1 reads "1 channel" and
                    // 3 read "3 channels".
                    if (!k.getKeyframes().isEmpty()) kanaele += 1;
                }

                UIKeyframeGroup fremd = new UIKeyframeGroup(IKey.constant(replay.getName()), 0);

                fremd.kopf = true;
                fremd.labelFarbe = replay.labelColor == null ? 0 : replay.labelColor.get();
                fremd.auge = replay.enabled::get;
                fremd.zaehler = kanaele + (kanaele == 1 ? " channel" : " channels");
                // Clicking such a header scrolls the replay list to that replay instead of folding
                // anything.
                fremd.onToggle = () -> panel.replayEditor.replaysList.replays.scrollToReplay(replay);

                view.addElement(fremd);
            }
        }
    }

    private static IKey titel(String name)
    {
        /* Der Oberbegriff für Hand und Hotbar ist übersetzt. */
        if ("Hand/HUD".equals(name))
        {
            IKey key = UIKeys.FILM_REPLAY_GROUP_HAND_HUD;

            // Falls back to the raw name when the translation key is null.
            return key == null ? IKey.constant(name) : key;
        }

        return IKey.constant(name);
    }

    private static boolean gruppierungAn()
    {
        try
        {
            return BBSSettings.editorGroupHandHudTracks.get();
        }
        catch (Throwable t)
        {
            // If reading the setting throws anything, grouping is on.
            return true;
        }
    }
}
