package com.norraria.bbstools.client.blender;

import com.norraria.bbstools.kernel.BrueckenMeldung;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Schmale Brücke, über die Mixins statische Hook-Methoden der Kernel-Schicht finden und aufrufen.
 *
 * <p>Jeder Zugriff prüft die Agent-Generation; ändert sie sich, wird der Cache geleert und neu
 * geholt. Läuft ohne Agent, wird als feste Generation {@code -1} behandelt.
 *
 * <p>Fehlschläge werden gezählt, als Text gemerkt und über {@link BrueckenMeldung} gemeldet; die
 * Aufrufe liefern dann {@code null} bzw. {@code false}.
 */
public final class MixinBruecke {

    private MixinBruecke() {
    }

    /** Pakete, in denen die aufgerufenen Kernel-Klassen der Reihe nach gesucht werden. */
    private static final String[] PAKETE = {
            "com.norraria.blendertransform",
            "com.norraria.bbstools.kernel",
            "com.norraria.bbstools.kernel.logik"
    };

    /** Gelöste Handles je Schlüssel aus Generation, Klasse, Methode und Parameterzahl. */
    private static final ConcurrentHashMap<String, MethodHandle> CACHE = new ConcurrentHashMap<>();
    /** Schneller Pfad für {@code klasse → methode → Handles je Parameterzahl}. */
    private static final ConcurrentHashMap<String, ConcurrentHashMap<String, Eintrag>> TABELLE =
            new ConcurrentHashMap<>();

    private record Eintrag(int generation, MethodHandle[] jeZahl) {
    }

    private static volatile int cacheGeneration = -1;

    /** Anzahl der Fehlschläge seit Start — für {@link #stand}. */
    public static volatile long fehlschlaege;

    /** Letzter Fehlschlag als lesbarer Text — für {@link #stand}. */
    public static volatile String letzterFehler = "(keiner)";

    /** Hauptzugang: ruft eine statische Hook-Methode und liefert ihr Ergebnis zurück oder
     * {@code null}, wenn das Ziel fehlt oder beim Aufruf warf.
     * Über {@link #rufeUndAbbrechen} lässt sich das Ergebnis auf einen booleschen Wert
     * reduzieren. */
    public static Object rufe(String klasse, String methode, Object... argumente) {
        try {
            MethodHandle handle = handleHolen(klasse, methode, argumente);
            if (handle == null) {
                return null;
            }
            // invokeExact needs the call-site type (Object[])Object, which is why the result is
            // cast to Object.
            return handle.isVarargsCollector() ? handle.invokeWithArguments(argumente)
                    : (Object) handle.invokeExact(argumente);
        } catch (Throwable t) {
            fehlschlaege++;
            letzterFehler = klasse + "#" + methode + ": " + t.getClass().getSimpleName() + " " + t.getMessage();
            BrueckenMeldung.einmal("rufe|" + klasse + "#" + methode, "aufruf warf", "MixinBruecke", klasse, methode, t);
            return null;
        }
    }

    /**
     * Holt den Ziel-Handle aus der Tabelle oder dem Cache oder erzeugt ihn. Nicht-Varargs-Handles
     * werden so angepasst, dass sie die Argumente als ein {@code Object[]} annehmen.
     */
    private static MethodHandle handleHolen(String klasse, String methode, Object[] argumente) throws Throwable {
        int jetzt = generation();
        // Without an agent the generation stays -1, so the caches are never cleared.
        if (jetzt != cacheGeneration) {
            CACHE.clear();
            TABELLE.clear();
            cacheGeneration = jetzt;
        }
        ConcurrentHashMap<String, Eintrag> jeMethode = TABELLE.get(klasse);
        Eintrag eintrag = jeMethode == null ? null : jeMethode.get(methode);
        int zahl = argumente.length;
        // The generation check on the entry ignores entries written under an older generation by a
        // thread that raced the clear above.
        if (eintrag != null && eintrag.generation() == jetzt && zahl < eintrag.jeZahl().length
                && eintrag.jeZahl()[zahl] != null) {
            return eintrag.jeZahl()[zahl];
        }
        // The "array|" prefix keeps these spread handles apart from the unadapted handles griff
        // stores in the same CACHE, e.g. "array|3|Foo#bar|2" versus "3|Foo#bar|2".
        String schluessel = "array|" + jetzt + "|" + klasse + "#" + methode + "|" + argumente.length;
        // null bleibt NICHT gecacht: ein fehlendes Ziel wird beim nächsten Aufruf erneut gesucht.
        MethodHandle vorhanden = CACHE.get(schluessel);
        if (vorhanden != null) {
            merken(klasse, methode, zahl, jetzt, vorhanden);
            return vorhanden;
        }
        Class<?> ziel = zielKlasseFinden(klasse);
        if (ziel == null) {
            BrueckenMeldung.einmal(schluessel, "kernel-klasse in keinem paket gefunden", "MixinBruecke", klasse, methode);
            return null;
        }
        // Only the name, the parameter count and static are checked, not the types. A type
        // mismatch fails when the handle is invoked, and rufe catches it.
        Method m = passendeMethode(ziel, methode, argumente);
        if (m == null) {
            BrueckenMeldung.einmal(schluessel, "keine STATISCHE methode mit passender parameter-zahl", "MixinBruecke", klasse, methode);
            return null;
        }
        m.setAccessible(true);
        MethodHandle handle = MethodHandles.lookup().unreflect(m);
        if (!handle.isVarargsCollector()) {
            // Primitives are boxed and unboxed by asType. For two arguments the handle becomes
            // (Object,Object)Object, and after the spreader it becomes (Object[])Object. This is
            // the exact type invokeExact in rufe expects, and the array length must be exactly
            // argumente.length.
            handle = handle.asType(MethodType.genericMethodType(argumente.length))
                    .asSpreader(Object[].class, argumente.length);
        }
        CACHE.put(schluessel, handle);
        merken(klasse, methode, zahl, jetzt, handle);
        return handle;
    }

    /** Speichert einen Handle in der Tabelle; die Zahlentabelle wird kopiert und als neuer
     * {@link Eintrag} ersetzt. */
    private static void merken(String klasse, String methode, int zahl, int generation, MethodHandle handle) {
        ConcurrentHashMap<String, Eintrag> jeMethode = TABELLE.computeIfAbsent(klasse, k -> new ConcurrentHashMap<>());
        Eintrag alt = jeMethode.get(methode);
        // Copy-on-write: readers of the old Eintrag never see the array change. Say the old array
        // has length 2 and zahl is 4: the copy has length 5. An entry from another generation is
        // discarded.
        MethodHandle[] jeZahl = alt != null && alt.generation() == generation
                ? Arrays.copyOf(alt.jeZahl(), Math.max(alt.jeZahl().length, zahl + 1))
                : new MethodHandle[zahl + 1];
        jeZahl[zahl] = handle;
        // Two concurrent calls can overwrite each other's entry. The lost handle is then taken
        // from CACHE on a later call.
        jeMethode.put(methode, new Eintrag(generation, jeZahl));
    }

    /** Kernel-Klasse im ersten passenden Paket über den KernelLoader laden. Ohne Agent oder wenn
     * der Loader sie nicht findet, fällt die Suche auf {@link Class#forName} zurück. */
    private static Class<?> zielKlasseFinden(String einfacherName) {
        Class<?> loader = kernelLoaderKlasse();
        if (loader == null) {
            return ohneKernelLaden(einfacherName);
        }
        for (String paket : PAKETE) {
            try {
                // Any failure of laden, including a class that is not found, moves on to the next
                // package in PAKETE order.
                java.lang.reflect.Method laden = loader.getMethod("laden", String.class);
                return (Class<?>) laden.invoke(null, paket + "." + einfacherName);
            } catch (Throwable nichtInPaket) {
                // naechstes Paket
            }
        }
        return ohneKernelLaden(einfacherName);
    }

    /** Erste statische Methode mit dem Namen und der Zahl der Argumente als Parameterzahl. */
    private static java.lang.reflect.Method passendeMethode(Class<?> ziel, String name, Object[] argumente) {
        for (java.lang.reflect.Method m : ziel.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == argumente.length
                    && java.lang.reflect.Modifier.isStatic(m.getModifiers())) {
                return m;
            }
        }
        return null;
    }

    /** Generation der Hot-Patch-Schicht. Ohne Agent oder bei Fehler -1. */
    private static int generation() {
        Class<?> loader = kernelLoaderKlasse();
        if (loader == null) {
            return -1;
        }
        try {
            java.lang.reflect.Method g = loader.getMethod("generation");
            // A result that is not an Integer makes the cast throw and gives -1.
            return (int) g.invoke(null);
        } catch (Throwable t) {
            return -1;
        }
    }

    /** Ohne KernelLoader direkt erreichbare Kernel-Klasse suchen. */
    private static Class<?> ohneKernelLaden(String einfacherName) {
        for (String paket : PAKETE) {
            try {
                // The class is loaded without initialization and through MixinBruecke's own class
                // loader, not the system loader.
                return Class.forName(paket + "." + einfacherName, false, MixinBruecke.class.getClassLoader());
            } catch (Throwable nichtInPaket) {
                // naechstes Paket
            }
        }
        return null;
    }

    /** Markiert im Cache, dass kein KernelLoader gefunden wurde. */
    private static final Class<?> GEFUNDEN_NICHTS = Void.class;
    private static volatile Class<?> kernelLoaderCache;

    /** Einmal aufgelöster KernelLoader oder {@code null} ohne Agent; auch das Fehlen wird gemerkt. */
    private static Class<?> kernelLoaderKlasse() {
        // null means "not looked up yet", so an absent agent is stored as GEFUNDEN_NICHTS, and the
        // lookup runs at most once per successful write.
        Class<?> gemerkt = kernelLoaderCache;
        if (gemerkt == null) {
            try {
                gemerkt = Class.forName("com.norraria.hotpatch.KernelLoader", false,
                        ClassLoader.getSystemClassLoader());
            } catch (Throwable ohneAgent) {
                gemerkt = GEFUNDEN_NICHTS;
            }
            kernelLoaderCache = gemerkt;
        }
        return gemerkt == GEFUNDEN_NICHTS ? null : gemerkt;
    }

    /** Ruft wie {@link #rufe} und liefert {@code true} nur, wenn das Ergebnis
     * {@code Boolean.TRUE} ist; alles andere, auch {@code null}, ergibt {@code false}. */
    public static boolean rufeUndAbbrechen(String klasse, String methode, Object... argumente) {
        Object ergebnis = rufe(klasse, methode, argumente);
        // A null result from a failed call gives false.
        return (ergebnis instanceof Boolean) && (Boolean) ergebnis;
    }

    /**
     * Liest ein Feld per Reflexion, gesucht in der Klasse des Objekts und ihren Oberklassen.
     * Liefert {@code null}, wenn das Objekt {@code null} ist, das Feld fehlt oder der Zugriff warf.
     */
    public static Object feldLesen(Object zielObjekt, String feldName) {
        if (zielObjekt == null) {
            return null;
        }
        // The search stops before Object and does not look in interfaces. A field in a subclass
        // hides a field of the same name in a superclass.
        for (Class<?> k = zielObjekt.getClass(); k != null && k != Object.class; k = k.getSuperclass()) {
            try {
                java.lang.reflect.Field f = k.getDeclaredField(feldName);
                f.setAccessible(true);
                return f.get(zielObjekt);
            } catch (NoSuchFieldException weiterSuchen) {
                // in der Oberklasse weitersuchen
            } catch (Throwable t) {
                fehlschlaege++;
                letzterFehler = "feldLesen " + feldName + ": " + t.getClass().getSimpleName();
                BrueckenMeldung.einmal("feldLesen|" + feldName, "feld-zugriff warf", "MixinBruecke",
                        zielObjekt.getClass().getSimpleName(), feldName, t);
                return null;
            }
        }
        // The report key includes the full class name, so each class/field pair is reported once.
        // A thrown access is keyed by field name only.
        BrueckenMeldung.einmal("feldLesen|" + zielObjekt.getClass().getName() + "|" + feldName,
                "feld in keiner oberklasse gefunden", "MixinBruecke", zielObjekt.getClass().getSimpleName(), feldName);
        return null;
    }

    /** Schreibt ein Feld per Reflexion — Gegenstück zu {@link #feldLesen}. Gibt {@code true} bei
     * Erfolg zurück. */
    public static boolean feldSchreiben(Object zielObjekt, String feldName, Object wert) {
        if (zielObjekt == null) {
            return false;
        }
        for (Class<?> k = zielObjekt.getClass(); k != null && k != Object.class; k = k.getSuperclass()) {
            try {
                java.lang.reflect.Field f = k.getDeclaredField(feldName);
                f.setAccessible(true);
                // A value of the wrong type, or an inaccessible or final field, throws here and
                // counts as a failure.
                f.set(zielObjekt, wert);
                return true;
            } catch (NoSuchFieldException weiterSuchen) {
                // in der Oberklasse weitersuchen
            } catch (Throwable t) {
                fehlschlaege++;
                letzterFehler = "feldSchreiben " + feldName + ": " + t.getClass().getSimpleName();
                BrueckenMeldung.einmal("feldSchreiben|" + feldName, "feld-zugriff warf", "MixinBruecke",
                        zielObjekt.getClass().getSimpleName(), feldName, t);
                return false;
            }
        }
        BrueckenMeldung.einmal("feldSchreiben|" + zielObjekt.getClass().getName() + "|" + feldName,
                "feld in keiner oberklasse gefunden", "MixinBruecke", zielObjekt.getClass().getSimpleName(), feldName);
        return false;
    }

    /** Kurzer Zustandstext aus Generation, Cache-Größe und Fehlschlägen. */
    public static String stand() {
        return "generation=" + generation() + " cache=" + CACHE.size()
                + " fehlschlaege=" + fehlschlaege + " letzter=" + letzterFehler + " "
                + BrueckenMeldung.zusammenfassung();
    }

    /** Liefert den unveränderten Handle einer statischen Kernel-Methode mit der gegebenen
     * Parameterzahl oder {@code null}, wenn sie fehlt oder die Suche warf. */
    public static MethodHandle griff(String klasse, String methode, int parameterZahl) {
        try {
            int jetzt = generation();
            // TABELLE is not cleared here. Its entries carry their own generation and are ignored
            // by handleHolen once the generation differs.
            if (jetzt != cacheGeneration) {
                CACHE.clear();
                cacheGeneration = jetzt;
            }
            String schluessel = jetzt + "|" + klasse + "#" + methode + "|" + parameterZahl;
            MethodHandle vorhanden = CACHE.get(schluessel);
            if (vorhanden != null) {
                return vorhanden;
            }
            Class<?> ziel = zielKlasseFinden(klasse);
            if (ziel == null) {
                BrueckenMeldung.einmal(schluessel, "kernel-klasse in keinem paket gefunden", "MixinBruecke", klasse, methode);
                return null;
            }
            for (java.lang.reflect.Method m : ziel.getDeclaredMethods()) {
                if (!m.getName().equals(methode) || m.getParameterCount() != parameterZahl
                        || !java.lang.reflect.Modifier.isStatic(m.getModifiers())) {
                    continue;
                }
                m.setAccessible(true);
                // The handle is not adapted, so callers must invoke it with the method's real
                // signature.
                MethodHandle handle = MethodHandles.lookup().unreflect(m);
                CACHE.put(schluessel, handle);
                return handle;
            }
            BrueckenMeldung.einmal(schluessel, "keine STATISCHE methode mit passender parameter-zahl", "MixinBruecke", klasse, methode);
            return null;
        } catch (Throwable t) {
            fehlschlaege++;
            letzterFehler = "griff " + klasse + "#" + methode + ": " + t.getClass().getSimpleName();
            BrueckenMeldung.einmal("griff|" + klasse + "#" + methode, "griff warf", "MixinBruecke", klasse, methode, t);
            return null;
        }
    }

}
