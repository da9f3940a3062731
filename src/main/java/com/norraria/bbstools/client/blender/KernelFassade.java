/*
 * Calls static methods on kernel classes by reflection. Simple names are placed in a default
 * package, and classes are loaded through a hotpatch KernelLoader on the system class loader when
 * it is present, otherwise with Class.forName. rufe derives parameter types from the runtime
 * classes of the arguments, picks a declared method whose name, arity and parameter types fit, and
 * invokes it statically, wrapping any failure in IllegalStateException. A found loader is cached
 * in a volatile field, but its absence is not, so every call looks for it again.
 */
package com.norraria.bbstools.client.blender;

import java.lang.reflect.Method;

/**
 * Ruft statische Kernel-Methoden per Reflexion auf. Ist der hotpatch-Agent vorhanden, werden die
 * Ziel-Klassen über KernelLoader.laden geladen, sonst direkt über {@link Class#forName(String)}.
 * Aktiv-Check über KernelLoader.aktiv().
 */
public final class KernelFassade {

    /**
     * Paket, aus dem Ziel-Klassen ohne expliziten FQCN geladen werden. Für ein anderes Paket den
     * vollen FQCN (mit Punkt) übergeben.
     */
    private static final String KERNEL_PAKET = "com.norraria.blendertransform";

    private static volatile Class<?> kernelLoaderKlasse;
    private static volatile boolean fehlendGemeldet;

    private KernelFassade() {
    }

    public static Object rufe(String klasse, String methode, Object... argumente) {
        try {
            Class<?> ziel = kernelKlasse(klasse);
            Class<?>[] typen = new Class<?>[argumente.length];
            for (int i = 0; i < argumente.length; i++) {
                // A null argument is typed as Object, so it only matches an Object parameter:
                // passing null for a String parameter finds no method.
                typen[i] = argumente[i] == null ? Object.class : argumente[i].getClass();
            }
            Method m = passendeMethode(ziel, methode, typen);
            // Lets non-public kernel methods be invoked as well.
            m.setAccessible(true);
            return m.invoke(null, argumente);
        } catch (Throwable t) {
            throw new IllegalStateException("[kernel-fassade] " + klasse + "." + methode + " fehlgeschlagen: " + t, t);
        }
    }

    public static Class<?> kernelKlasse(String einfacherName) throws ClassNotFoundException {
        // Any dot means a full name; otherwise "Foo" becomes "com.norraria.blendertransform.Foo".
        String fqcn = einfacherName.contains(".") ? einfacherName : KERNEL_PAKET + "." + einfacherName;
        Class<?> loader = agentKlasse();
        if (loader == null) {
            return Class.forName(fqcn);
        }
        try {
            // If laden is missing or throws, the catch falls back to Class.forName, which uses
            // this class's own loader.
            return (Class<?>) loader.getMethod("laden", String.class).invoke(null, fqcn);
        } catch (Throwable t) {
            return Class.forName(fqcn);
        }
    }

    public static boolean kernelAktiv() {
        Class<?> loader = agentKlasse();
        if (loader == null) {
            return false;
        }
        try {
            return (Boolean) loader.getMethod("aktiv").invoke(null);
        } catch (Throwable t) {
            return false;
        }
    }

    private static Class<?> agentKlasse() {
        Class<?> k = kernelLoaderKlasse;
        if (k != null) {
            return k;
        }
        try {
            // Passing false for initialize means the lookup does not run the loader's static
            // initializer.
            k = Class.forName("com.norraria.hotpatch.KernelLoader", false, ClassLoader.getSystemClassLoader());
            kernelLoaderKlasse = k;
            return k;
        } catch (Throwable t) {
            if (!fehlendGemeldet) {
                fehlendGemeldet = true;
                System.out.println(
                        "[kernel-fassade] kein hotpatch-agent — kernel-aufrufe laufen direkt (normal ohne -Pfull)");
            }
            return null;
        }
    }

    private static Method passendeMethode(Class<?> ziel, String name, Class<?>[] argTypen) throws NoSuchMethodException {
        // Only methods declared on the target class itself are searched, not inherited ones. The
        // order of getDeclaredMethods is unspecified, so with two overloads of equal arity that
        // both fit, either one may be returned.
        for (Method m : ziel.getDeclaredMethods()) {
            if (!m.getName().equals(name)) {
                continue;
            }
            Class<?>[] p = m.getParameterTypes();
            if (p.length != argTypen.length) {
                continue;
            }
            boolean passt = true;
            for (int i = 0; i < p.length; i++) {
                if (!zuweisbar(p[i], argTypen[i])) {
                    passt = false;
                    break;
                }
            }
            if (passt) {
                return m;
            }
        }
        throw new NoSuchMethodException(ziel.getName() + "." + name + " mit " + argTypen.length
                + " passenden parametern");
    }

    private static boolean zuweisbar(Class<?> param, Class<?> arg) {
        if (param.isAssignableFrom(arg)) {
            return true;
        }
        // A boxed argument fits its own primitive, so an Integer matches int. There is no
        // widening, so an Integer does not match long.
        if (param == int.class) return arg == Integer.class;
        if (param == long.class) return arg == Long.class;
        if (param == float.class) return arg == Float.class;
        if (param == double.class) return arg == Double.class;
        if (param == boolean.class) return arg == Boolean.class;
        if (param == short.class) return arg == Short.class;
        if (param == byte.class) return arg == Byte.class;
        if (param == char.class) return arg == Character.class;
        return false;
    }
}
