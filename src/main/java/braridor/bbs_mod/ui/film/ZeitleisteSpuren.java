/*
 * Turns a Film into the flat, ordered row list of the timeline. First come the camera rows, one
 * per clip layer. Then each replay gets a header row, and when it is open, one level-1 row for
 * each group in GRUPPEN that has channels. An opened group with several channels adds one level-2
 * row per channel. Open and closed state is read from the offen map using keys such as "r:<name>"
 * and "r:<name>/<group>".
 */
package braridor.bbs_mod.ui.film;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.settings.values.base.BaseValue;
import braridor.bbs_mod.utils.clips.Clip;
import braridor.bbs_mod.utils.keyframes.Keyframe;
import braridor.bbs_mod.utils.keyframes.KeyframeChannel;
import braridor.bbs_mod.utils.pose.Pose;

/**
 * Baut die Zeilenliste der Zeitleiste aus einem {@link Film} - reine Datenarbeit, keine UI.
 */
public final class ZeitleisteSpuren {
    public static final class Zeile {
        /**
         * Indentation level of the row: 0 for camera and replay headers, 1 for groups, 2 for
         * single channels inside a group.
         */
        public final int ebene;
        public final String name;
        public final String zaehler;
        /** Propertie-Kanal, oder {@code null} bei Gruppenzeilen mit mehreren Spuren */
        public final KeyframeChannel<?> kanal;
        /** Alle Kanäle der Zeile */
        public final List<KeyframeChannel<?>> kanaele;
        /** Clips der Kameraspur, oder {@code null} fur Replay-Spuren */
        public final List<Clip> clips;
        /** Replay, oder {@code null} fur Kameraspuren */
        public final Replay replay;
        /** Auf/Zu-Schlüssel einer aufklappbaren Zeile, sonst "" */
        public final String klappe;
        /**
         * Set by bauen only on replay headers and group rows. It reflects the resolved open state,
         * including defaults.
         */
        public boolean auf;

        Zeile(int ebene, String name, String zaehler, KeyframeChannel<?> kanal, List<Clip> clips,
              Replay replay, String klappe) {
            // A single channel is wrapped into a one-element list; a null channel gives an empty
            // list.
            this(ebene, name, zaehler, kanal, kanal == null ? new ArrayList<>() : new ArrayList<>(List.of(kanal)), clips, replay, klappe);
        }

        Zeile(int ebene, String name, String zaehler, KeyframeChannel<?> kanal,
              List<KeyframeChannel<?>> kanaele, List<Clip> clips, Replay replay, String klappe) {
            this.ebene = ebene;
            this.name = name;
            this.zaehler = zaehler;
            this.kanal = kanal;
            // The list is copied, so later changes to the caller's list do not reach the row; null
            // becomes an empty list.
            this.kanaele = kanaele == null ? new ArrayList<>() : new ArrayList<>(kanaele);
            this.clips = clips;
            this.replay = replay;
            this.klappe = klappe;
        }
    }

    /** Gruppe aus einer Eigenschaft und/oder benannten Keyframe-Kanälen **/
    private record Gruppe(String name, String eigenschaft, String[] kanaele) {}

    /**
     * The array order fixes the order of the group rows. A group can come from a named property,
     * from channels looked up by id, or from both. Items uses only ids, while Pose, Pose Overlay
     * and Shape Keys use only a property.
     */
    private static final Gruppe[] GRUPPEN = new Gruppe[]{
            new Gruppe("Transform", "transform", new String[]{"x", "y", "z", "yaw", "pitch",
                    "headYaw", "bodyYaw", "vX", "vY", "vZ"}),
            new Gruppe("Pose", "pose", new String[0]),
            new Gruppe("Pose Overlay", "pose_overlay", new String[0]),
            new Gruppe("Items", null, new String[]{"item_main_hand", "item_off_hand", "item_head",
                    "item_chest", "item_legs", "item_feet", "selected_slot"}),
            new Gruppe("Shape Keys", "shape_keys", new String[0])
    };

    private ZeitleisteSpuren() {}

    /**
     * @param gewaehlt das gewählte Replay, standardmäßig aufgeklappt
     * @param offen    die Auf/Zu-Zustände der Gruppen und Replays; {@code null} gilt als leer
     * @param nurBewegte leere Spuren auslassen
     */
    public static List<Zeile> bauen(Film film, Replay gewaehlt, Map<String, Boolean> offen, boolean nurBewegte) {
        return bauen(film, gewaehlt, offen, nurBewegte, false);
    }

    /**
     * @param nurKamera nur die Kameraspuren liefern
     */
    public static List<Zeile> bauen(Film film, Replay gewaehlt, Map<String, Boolean> offen,
                                     boolean nurBewegte, boolean nurKamera) {
        List<Zeile> aus = new ArrayList<>();

        // A null map is replaced by an empty one, so every getOrDefault below falls back to its
        // default.
        if (offen == null) offen = new HashMap<>();
        if (film == null) return aus;

        /* Kameraspuren: eine Zeile pro Ebene, leere Ebenen außer der ersten entfallen */
        if (!nurBewegte || !film.camera.get().isEmpty()) {
            // ebenen ends as the highest layer index, or 0 with no clips. In that case a single
            // "Camera" row with "0 clips" still appears unless nurBewegte is set.
            int ebenen = 0;

            for (Clip c : film.camera.get()) ebenen = Math.max(ebenen, c.layer.get());

            for (int e = 0; e <= ebenen; e++) {
                int ebene = e;
                List<Clip> drauf = new ArrayList<>();

                for (Clip c : film.camera.get()) {
                    if (c.layer.get() == ebene) drauf.add(c);
                }

                // Layer 0 is always kept, while empty higher layers are dropped. With clips on
                // layers 0 and 2, the rows are "Camera 1" and "Camera 3".
                if (drauf.isEmpty() && ebene > 0) continue;

                aus.add(new Zeile(0, ebenen == 0 ? "Camera" : "Camera " + (ebene + 1),
                        drauf.size() + " clips", null, drauf, null, ""));
            }
        }

        if (nurKamera) return aus;

        for (Replay replay : film.replays.getList()) {
            String schluessel = "r:" + replay.getName();
            // Without a stored state, only the replay identical to gewaehlt starts open. Replays
            // with the same name share one key and thus one open state.
            boolean auf = offen.getOrDefault(schluessel, replay == gewaehlt);
            Zeile kopf = new Zeile(0, replay.getName(), zaehlerReplay(replay), null, null, replay, schluessel);

            kopf.auf = auf;
            aus.add(kopf);

            // A closed replay contributes only its header row.
            if (!auf) continue;

            for (Gruppe gruppe : GRUPPEN) {
                List<KeyframeChannel<?>> kanaele = kanaeleVon(replay, gruppe);
                int summe = 0;

                for (KeyframeChannel<?> k : kanaele) summe += k.getKeyframes().size();
                // A group with no channels is always skipped; with nurBewegte, a group whose
                // channels hold zero keyframes in total is skipped as well.
                if (kanaele.isEmpty() || (nurBewegte && summe == 0)) continue;

                String gs = schluessel + "/" + gruppe.name();
                // Groups default to closed.
                boolean gauf = offen.getOrDefault(gs, false);
                // A one-channel group carries that channel directly and an empty klappe, so it
                // cannot be expanded. A multi-channel group carries a null channel and its own
                // key.
                Zeile zeile = new Zeile(1, gruppe.name(), zaehlerGruppe(gruppe, kanaele, summe),
                        kanaele.size() == 1 ? kanaele.get(0) : null, kanaele, null, replay, kanaele.size() > 1 ? gs : "");

                zeile.auf = gauf;
                aus.add(zeile);

                if (gauf && kanaele.size() > 1) {
                    for (KeyframeChannel<?> k : kanaele) {
                        // Even inside an open group, nurBewegte hides channels that have no
                        // keyframes.
                        if (nurBewegte && k.getKeyframes().isEmpty()) continue;

                        aus.add(new Zeile(2, k.getId(), String.valueOf(k.getKeyframes().size()),
                                k, null, replay, ""));
                    }
                }
            }
        }

        return aus;
    }

    /** Bei Posengruppen zusätzlich die Knochenzahl der ersten Pose **/
    private static String zaehlerGruppe(Gruppe gruppe, List<KeyframeChannel<?>> kanaele, int summe) {
        // For pose groups the label also shows bones. With a first pose of 24 transforms and 10
        // keys in total, it reads "24 bones · 10"; otherwise it is only the key sum.
        if (("pose".equals(gruppe.eigenschaft()) || "pose_overlay".equals(gruppe.eigenschaft())) && !kanaele.isEmpty()) {
            int knochen = knochenZahl(kanaele.get(0));

            if (knochen > 0) return knochen + " bones · " + summe; /* bones · keys */
        }

        return String.valueOf(summe);
    }

    /** Knochenzahl der ersten Pose in einem Kanal, oder 0 wenn keine Pose drin ist **/
    private static int knochenZahl(KeyframeChannel<?> kanal) {
        if (kanal.getKeyframes().isEmpty()) return 0;

        Object wert = kanal.getKeyframes().get(0).getValue();

        // Only the first keyframe is checked; if its value is not a Pose, the count is 0.
        return wert instanceof Pose pose ? pose.transforms.size() : 0;
    }

    /**
     * Sums keyframes over the channels of every group in GRUPPEN, giving for example "37 keys".
     * Channels outside those groups are not counted.
     */
    private static String zaehlerReplay(Replay replay) {
        int n = 0;

        for (Gruppe gruppe : GRUPPEN) {
            for (KeyframeChannel<?> k : kanaeleVon(replay, gruppe)) n += k.getKeyframes().size();
        }

        return n + " keys";
    }

    /**
     * The property channel comes first, then the named channels in the group's listed order. Names
     * not found are skipped.
     */
    private static List<KeyframeChannel<?>> kanaeleVon(Replay replay, Gruppe gruppe) {
        List<KeyframeChannel<?>> aus = new ArrayList<>();

        if (gruppe.eigenschaft() != null) {
            KeyframeChannel<?> k = replay.properties.properties.get(gruppe.eigenschaft());

            if (k != null) aus.add(k);
        }

        if (gruppe.kanaele().length > 0) {
            Map<String, KeyframeChannel<?>> alle = nachName(replay);

            for (String name : gruppe.kanaele()) {
                KeyframeChannel<?> k = alle.get(name);

                if (k != null) aus.add(k);
            }
        }

        return aus;
    }

    /** Keyframe-Kanäle des Replays nach ihrer ID. */
    private static Map<String, KeyframeChannel<?>> nachName(Replay replay) {
        // A LinkedHashMap keeps the replay's channel order. If two channels share an id, the later
        // one replaces the earlier.
        Map<String, KeyframeChannel<?>> aus = new LinkedHashMap<>();

        for (BaseValue wert : replay.keyframes.getAll()) {
            if (wert instanceof KeyframeChannel<?> kanal) aus.put(kanal.getId(), kanal);
        }

        return aus;
    }
}
