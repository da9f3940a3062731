package com.norraria.bbstools.kernel;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Kernel-bruecke: ruft statische methoden in {@code com.norraria.bbstools.kernel.logik}
 * dynamisch zur laufzeit auf, bevorzugt ueber den KernelLoader des hotpatch-agents.
 *
 * <p><b>Keine stillen toten pfade:</b> jeder fehlschlag (in keinem paket gefunden | keine
 * statische methode passender parameterzahl | aufruf warf) wird ueber
 * {@link BrueckenMeldung} sichtbar gemeldet. Erfolg ist still.
 */
public final class KernelBruecke {
    private KernelBruecke() {}

    /**
     * Packages are tried in order; the first one that yields the class wins.
     */
    private static final String[] PAKETE = {
            "com.norraria.bbstools.kernel.logik"
    };

    private static final ConcurrentHashMap<String, MethodHandle> CACHE = new ConcurrentHashMap<>();
    /**
     * Starts at -1, the same value generation() returns without an agent, so without an agent the
     * cache is never cleared.
     */
    private static volatile int cacheGeneration = -1;

    /** laufzeit-fehlschlaege dieser bruecke. */
    public static volatile long fehlschlaege;
    public static volatile String letzterFehler = "(keiner)";

    /**
     * Ruft die statische methode {@code klasse#methode} mit genau den gegebenen argumenten.
     * Rueckgabe ist das ergebnis (oder {@code null} bei "void"/fehlschlag). Die MethodHandles
     * werden pro KernelLoader-generation gecacht.
     */
    public static Object rufe(String klasse, String methode, Object... argumente) {
        try {
            MethodHandle mh = handleHolen(klasse, methode, argumente);
            // A missing handle was already reported in handleHolen, so it does not count as a
            // failure. Callers cannot tell void, a null result and a failure apart.
            if (mh == null) return null;
            return mh.invokeWithArguments(argumente);
        } catch (Throwable t) {
            // Every thrown exception is counted, but only the first one per klasse#methode is
            // logged.
            fehlschlaege++;
            letzterFehler = klasse + "#" + methode + ": " + t.getClass().getSimpleName() + " " + t.getMessage();
            BrueckenMeldung.einmal("rufe|" + klasse + "#" + methode, "aufruf warf", "KernelBruecke", klasse, methode, t);
            return null;
        }
    }

    private static MethodHandle handleHolen(String klasse, String methode, Object[] argumente) throws Throwable {
        int jetzt = generation();
        // A new KernelLoader generation clears every cached handle, since the old handles point
        // into classes from the previous generation.
        if (jetzt != cacheGeneration) {
            CACHE.clear();
            cacheGeneration = jetzt;
        }
        // Example key: "3|Foo#bar|2" for generation 3 and two arguments. Overloads with the same
        // argument count share one key.
        String schluessel = jetzt + "|" + klasse + "#" + methode + "|" + argumente.length;
        MethodHandle vorhanden = CACHE.get(schluessel);
        if (vorhanden != null) return vorhanden;

        Class<?> ziel = zielKlasseFinden(klasse);
        // Failed lookups are not cached, so every call repeats the search; only the reporting is
        // deduplicated.
        if (ziel == null) {
            // ohne agent nur ein einmaliger hinweis; mit agent ist eine fehlende klasse ein fehler
            if (kernelLoaderKlasse() == null) {
                BrueckenMeldung.einmalHinweis("KernelBruecke|kein-agent",
                        "KernelBruecke: kein hotpatch-agent attached — alle handler nach dem brücken-muster in src/main sind inaktiv (erwartet ohne -javaagent).");
            } else {
                BrueckenMeldung.einmal(schluessel, "kernel-klasse in keinem paket gefunden",
                        "KernelBruecke", klasse, methode);
            }
            return null;
        }

        // Only the name and the argument count are checked; an argument type mismatch shows up
        // when the handle is invoked and is caught in rufe.
        Method m = passendeMethode(ziel, methode, argumente);
        if (m == null) {
            BrueckenMeldung.einmal(schluessel, "keine STATISCHE methode mit passender parameter-zahl",
                    "KernelBruecke", klasse, methode);
            return null;
        }
        // Needed so unreflect also accepts non-public methods.
        m.setAccessible(true);
        MethodHandle mh = MethodHandles.lookup().unreflect(m);
        CACHE.put(schluessel, mh);
        return mh;
    }

    /**
     * Loest die kernel-klasse bevorzugt ueber {@code KernelLoader.laden} auf, sonst ueber
     * den eigenen class-loader.
     */
    private static Class<?> zielKlasseFinden(String einfacherName) {
        Class<?> loader = kernelLoaderKlasse();
        if (loader == null) {
            // kein agent attached: die logik-klasse im eigenen loader
            return ohneKernelLaden(einfacherName);
        }
        for (String paket : PAKETE) {
            try {
                // If laden fails for a package, for whatever reason, the next package is tried.
                Method laden = loader.getMethod("laden", String.class);
                return (Class<?>) laden.invoke(null, paket + "." + einfacherName);
            } catch (Throwable ignorieren) {
                // naechstes paket
            }
        }
        // letzter versuch ueber den eigenen loader
        return ohneKernelLaden(einfacherName);
    }

    private static Class<?> ohneKernelLaden(String einfacherName) {
        for (String paket : PAKETE) {
            try {
                // initialize=false loads the class without running its static initializers; they
                // run only when the class is first used.
                return Class.forName(paket + "." + einfacherName, false,
                        KernelBruecke.class.getClassLoader());
            } catch (Throwable ignorieren) {
                // naechstes paket
            }
        }
        return null;
    }

    /** erste statische methode gleichen namens mit genau passender parameterzahl. */
    private static Method passendeMethode(Class<?> ziel, String name, Object[] argumente) {
        // getDeclaredMethods returns methods in no fixed order, so among same-count overloads the
        // one chosen is not fixed. Inherited methods are not searched.
        for (Method m : ziel.getDeclaredMethods()) {
            if (m.getName().equals(name)
                    && m.getParameterCount() == argumente.length
                    && Modifier.isStatic(m.getModifiers())) {
                return m;
            }
        }
        return null;
    }

    /** aktuelle KernelLoader.generation() oder -1 wenn kein agent (dann ohne reload-erkennung). */
    private static int generation() {
        Class<?> loader = kernelLoaderKlasse();
        if (loader == null) return -1;
        try {
            Method g = loader.getMethod("generation");
            // A non-Integer result fails the cast, is caught, and gives -1.
            return (int) g.invoke(null);
        } catch (Throwable t) {
            return -1;
        }
    }

    /** sentinel fuer "KernelLoader nicht gefunden". */
    private static final Class<?> GEFUNDEN_NICHTS = Void.class;

    private static volatile Class<?> kernelLoaderCache;

    /** KernelLoader-klasse lazy aus dem system-loader geholt; {@code null} ohne agent. */
    private static Class<?> kernelLoaderKlasse() {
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

    /** Komfort: true nur wenn die methode {@code true} zurueckgibt. */
    public static boolean rufeUndAbbrechen(String klasse, String methode, Object... argumente) {
        Object ergebnis = rufe(klasse, methode, argumente);
        // null, a non-Boolean result and any failure all give false.
        return ergebnis instanceof Boolean && (Boolean) ergebnis;
    }

    /**
     * liest ein (auch privates) instanzfeld per name ueber alle oberklassen.
     * Gibt {@code null} + meldung bei fehlschlag.
     */
    public static Object feldLesen(Object zielObjekt, String feldName) {
        if (zielObjekt == null) return null;
        Class<?> k = zielObjekt.getClass();
        // Walks up to but excluding Object. The first class declaring the name wins, so a subclass
        // field shadows a superclass field of the same name.
        while (k != null && k != Object.class) {
            try {
                Field f = k.getDeclaredField(feldName);
                f.setAccessible(true);
                return f.get(zielObjekt);
            } catch (NoSuchFieldException e) {
                k = k.getSuperclass();
            } catch (Throwable t) {
                fehlschlaege++;
                letzterFehler = "feldLesen " + feldName + ": " + t.getClass().getSimpleName();
                // The access-failure key uses only the field name, so same-named fields on
                // different classes share one message. The not-found key below includes the class
                // name.
                BrueckenMeldung.einmal("feldLesen|" + feldName, "feld-zugriff warf",
                        "KernelBruecke", zielObjekt.getClass().getSimpleName(), feldName, t);
                return null;
            }
        }
        BrueckenMeldung.einmal("feldLesen|" + zielObjekt.getClass().getName() + "|" + feldName,
                "feld in keiner oberklasse gefunden", "KernelBruecke", zielObjekt.getClass().getSimpleName(), feldName);
        return null;
    }

    /**
     * setzt ein (auch privates) instanzfeld per name ueber alle oberklassen.
     * Gibt {@code false} + meldung bei fehlschlag.
     */
    public static boolean feldSchreiben(Object zielObjekt, String feldName, Object wert) {
        if (zielObjekt == null) return false;
        Class<?> k = zielObjekt.getClass();
        while (k != null && k != Object.class) {
            try {
                Field f = k.getDeclaredField(feldName);
                f.setAccessible(true);
                // A value of the wrong type throws here and is reported as an access failure.
                f.set(zielObjekt, wert);
                return true;
            } catch (NoSuchFieldException e) {
                k = k.getSuperclass();
            } catch (Throwable t) {
                fehlschlaege++;
                letzterFehler = "feldSchreiben " + feldName + ": " + t.getClass().getSimpleName();
                BrueckenMeldung.einmal("feldSchreiben|" + feldName, "feld-zugriff warf",
                        "KernelBruecke", zielObjekt.getClass().getSimpleName(), feldName, t);
                return false;
            }
        }
        BrueckenMeldung.einmal("feldSchreiben|" + zielObjekt.getClass().getName() + "|" + feldName,
                "feld in keiner oberklasse gefunden", "KernelBruecke", zielObjekt.getClass().getSimpleName(), feldName);
        return false;
    }

    /** status-zeile: generation, cache, fehlschlaege und gesammelte meldungen. */
    public static String stand() {
        // generation() runs a reflective call on each status query.
        return "generation=" + generation() + " cache=" + CACHE.size()
                + " fehlschlaege=" + fehlschlaege + " letzter=" + letzterFehler
                + " " + BrueckenMeldung.zusammenfassung();
    }
}
