/*
 * Checks the three mixin configs against the compiled classes, reading class files with ASM and
 * the configs with Gson. One test loads each listed mixin and resolves its @Mixin targets. For
 * targets in the project's own packages, it looks up shadows, accessors, invokers and every
 * injector's method selector in the target and its superclasses, and checks that the selected
 * method holds the instruction its @At names. Each miss goes into one list, which is asserted once
 * at the end. The other test walks the config's package on the classpath and requires a mixin to
 * be listed exactly when every class it names can be loaded.
 */
package com.norraria.bbstools.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

/**
 * The mixin configs list every mixin class of their packages whose targets and descriptor strings
 * name classes that exist, and no other; what a listed mixin hooks, shadows or reaches is in its
 * target.
 */
class MixinKonfigTest
{
    /**
     * Matches an object type descriptor inside a string: "Lnet/a/B;" captures "net/a/B".
     */
    private static final Pattern KLASSE = Pattern.compile("L([A-Za-z_$][\\w/$]*);");
    /**
     * Simple names of the injector annotations whose "method" and "at" values pruefen checks;
     * pruefen skips all other annotations.
     */
    private static final Set<String> EINSPRITZER = Set.of("Inject", "Redirect", "ModifyVariable", "ModifyArg", "ModifyArgs", "ModifyConstant",
        "ModifyReturnValue", "ModifyExpressionValue", "WrapOperation", "WrapWithCondition", "WrapMethod");

    /**
     * In a target of the project's own (the host's stand-ins hold only what the project calls),
     * every method an injector names is there, with the call, field access or NEW its @At names;
     * shadows, accessors and invokers find their member.
     */
    @Test
    void gelisteteMixinsFindenIhreZiele() throws Exception
    {
        List<String> fehlt = new ArrayList<>();

        for (String datei : List.of("bbstools.mixins.json", "bbstools.client.mixins.json", "bbs.client.mixins.json"))
        {
            JsonObject konfig = JsonParser.parseReader(new InputStreamReader(lesen(datei))).getAsJsonObject();
            String paket = konfig.get("package").getAsString();

            // A config with a "client" key is read only from that array, and any other config from
            // "mixins".
            for (var eintrag : konfig.getAsJsonArray(konfig.has("client") ? "client" : "mixins"))
            {
                // Entries are relative to the config's package, so entry "a.B" in package "x.y"
                // becomes the resource "x/y/a/B".
                ClassNode mixin = knoten(paket.replace('.', '/') + "/" + eintrag.getAsString().replace('.', '/'));

                for (ClassNode ziel : ziele(mixin))
                {
                    // Targets outside these prefixes get no member checks at all.
                    if (!ziel.name.matches("(braridor|com/norraria|com/selladex)/.*"))
                    {
                        continue;
                    }

                    for (FieldNode feld : mixin.fields)
                    {
                        // hatFeld also searches superclasses, so a field the target inherits
                        // counts as found.
                        if (hat(feld.visibleAnnotations, "Shadow") != null && !hatFeld(ziel, feld.name))
                        {
                            fehlt.add(mixin.name + " @Shadow " + feld.name);
                        }
                    }

                    for (MethodNode methode : mixin.methods)
                    {
                        pruefen(mixin, ziel, methode, fehlt);
                    }
                }
            }
        }

        // Comparing against an empty list makes a failure print every collected miss at once.
        assertEquals(List.of(), fehlt);
    }

    /**
     * Checks one mixin method against one target and appends one line to fehlt for each member
     * that cannot be found.
     */
    private static void pruefen(ClassNode mixin, ClassNode ziel, MethodNode methode, List<String> fehlt) throws Exception
    {
        AnnotationNode accessor = hat(methode.visibleAnnotations, "Accessor");
        AnnotationNode invoker = hat(methode.visibleAnnotations, "Invoker");

        // hatMethode compares only the name and the argument count, so a shadow with the right
        // name and arity passes whatever its argument types.
        if (hat(methode.visibleAnnotations, "Shadow") != null && hatMethode(ziel, methode.name, methode.desc) == null)
        {
            fehlt.add(mixin.name + " @Shadow " + methode.name);
        }

        // The accessed field's name is read only from the annotation's "value".
        if (accessor != null && !hatFeld(ziel, (String) wert(accessor, "value")))
        {
            fehlt.add(mixin.name + " @Accessor " + wert(accessor, "value"));
        }

        if (invoker != null && hatMethode(ziel, (String) wert(invoker, "value"), methode.desc) == null)
        {
            fehlt.add(mixin.name + " @Invoker " + wert(invoker, "value"));
        }

        for (AnnotationNode a : methode.visibleAnnotations == null ? List.<AnnotationNode>of() : methode.visibleAnnotations)
        {
            // Reduces the annotation descriptor to its simple name, e.g. ".../injection/Inject;"
            // becomes "Inject".
            String art = Type.getType(a.desc).getClassName().replaceAll(".*\\.", "");

            if (!EINSPRITZER.contains(art))
            {
                continue;
            }

            Object at = wert(a, "at");
            // "at" is an array on some injectors and a single annotation on others, and only the
            // first @At of an array is checked.
            AnnotationNode stelle = at instanceof List<?> liste ? (AnnotationNode) liste.get(0) : (AnnotationNode) at;
            // Null when there is no @At or it has no "target"; in that case only the selected
            // method's presence is checked.
            String aufruf = stelle == null ? null : (String) wert(stelle, "target");

            for (Object name : (List<?>) wert(a, "method"))
            {
                String auswahl = (String) name;
                // Selectors take three forms: "name", "name(desc)" and "prefix*". For "tick(I)V",
                // klammer is 4, so the name must be "tick" and the descriptor "(I)V".
                int klammer = auswahl.indexOf('(');
                MethodNode gefunden = null;

                // The loop runs over every method, so the last match wins, and only that one is
                // checked for the @At target.
                for (MethodNode m : ziel.methods)
                {
                    if ((auswahl.endsWith("*") ? m.name.startsWith(auswahl.substring(0, auswahl.length() - 1)) : m.name.equals(klammer < 0 ? auswahl : auswahl.substring(0, klammer)))
                        && (klammer < 0 || m.desc.equals(auswahl.substring(klammer))))
                    {
                        gefunden = m;
                    }
                }

                if (gefunden == null)
                {
                    fehlt.add(mixin.name + " @" + art + " " + ziel.name + "." + auswahl);
                }
                else if (aufruf != null && !enthaelt(gefunden, aufruf))
                {
                    fehlt.add(mixin.name + " @" + art + " " + ziel.name + "." + auswahl + " ohne " + aufruf);
                }
            }
        }
    }

    /** Whether the method's code calls or reads the member an @At target names (Lowner;name(desc) or Lowner;name:type), or makes the class (NEW). */
    private static boolean enthaelt(MethodNode methode, String ziel)
    {
        // A target without ';' is taken as an internal class name, and only NEW instructions
        // count, e.g. "net/a/B" matches NEW net/a/B.
        if (!ziel.contains(";"))
        {
            for (AbstractInsnNode befehl : methode.instructions)
            {
                if (befehl instanceof TypeInsnNode t && t.getOpcode() == Opcodes.NEW && t.desc.equals(ziel))
                {
                    return true;
                }
            }

            return false;
        }

        // "Lnet/a/B;run(I)V" gives owner "net/a/B", name "run" and method descriptor "(I)V";
        // "Lnet/a/B;x:I" gives field "x" of type "I". The owner must match exactly.
        String besitzer = ziel.substring(1, ziel.indexOf(';'));
        String rest = ziel.substring(ziel.indexOf(';') + 1);
        boolean feld = rest.contains(":");
        String name = feld ? rest.substring(0, rest.indexOf(':')) : rest.substring(0, rest.indexOf('('));
        String desc = feld ? rest.substring(rest.indexOf(':') + 1) : rest.substring(rest.indexOf('('));

        for (AbstractInsnNode befehl : methode.instructions)
        {
            if (befehl instanceof MethodInsnNode m && m.owner.equals(besitzer) && m.name.equals(name) && m.desc.equals(desc)
                || befehl instanceof FieldInsnNode f && f.owner.equals(besitzer) && f.name.equals(name) && f.desc.equals(desc))
            {
                return true;
            }
        }

        return false;
    }

    private static List<ClassNode> ziele(ClassNode mixin) throws Exception
    {
        List<ClassNode> ziele = new ArrayList<>();
        // @Mixin is normally found among the invisible (class-retention) annotations, and the
        // visible ones serve as a fallback.
        AnnotationNode a = hat(mixin.invisibleAnnotations, "Mixin");

        a = a == null ? hat(mixin.visibleAnnotations, "Mixin") : a;

        for (String feld : List.of("value", "targets"))
        {
            for (Object ziel : wert(a, feld) instanceof List<?> liste ? liste : List.of())
            {
                // "value" holds Type objects and "targets" holds dotted strings; both become
                // internal names for loading.
                ziele.add(knoten(ziel instanceof Type t ? t.getInternalName() : ((String) ziel).replace('.', '/')));
            }
        }

        return ziele;
    }

    private static boolean hatFeld(ClassNode klasse, String name) throws Exception
    {
        // Follows superName up to a class with none (java/lang/Object), loading each superclass as
        // it goes.
        for (ClassNode k = klasse; k != null; k = k.superName == null ? null : knoten(k.superName))
        {
            for (FieldNode f : k.fields)
            {
                if (f.name.equals(name))
                {
                    return true;
                }
            }
        }

        return false;
    }

    private static MethodNode hatMethode(ClassNode klasse, String name, String desc) throws Exception
    {
        for (ClassNode k = klasse; k != null; k = k.superName == null ? null : knoten(k.superName))
        {
            for (MethodNode m : k.methods)
            {
                // Takes the first method on the chain with the same name and argument count,
                // ignoring types and the return type.
                if (m.name.equals(name) && Type.getArgumentTypes(m.desc).length == Type.getArgumentTypes(desc).length)
                {
                    return m;
                }
            }
        }

        return null;
    }

    private static AnnotationNode hat(List<AnnotationNode> annotationen, String art)
    {
        for (AnnotationNode a : annotationen == null ? List.<AnnotationNode>of() : annotationen)
        {
            // Matches on the simple name at the end of the descriptor, so an annotation of that
            // name from any package matches.
            if (a.desc.endsWith("/" + art + ";"))
            {
                return a;
            }
        }

        return null;
    }

    private static Object wert(AnnotationNode a, String name)
    {
        // ASM stores annotation values as alternating name and value entries, hence the step of 2;
        // a null annotation or value list yields null.
        for (int i = 0; a != null && a.values != null && i < a.values.size(); i += 2)
        {
            if (a.values.get(i).equals(name))
            {
                return a.values.get(i + 1);
            }
        }

        return null;
    }

    private static ClassNode knoten(String name) throws Exception
    {
        ClassNode knoten = new ClassNode();

        try (InputStream stream = lesen(name + ".class"))
        {
            // When the test's class loader has no such resource, the system class loader is tried,
            // which also reaches JDK classes such as java/lang/Object.
            new ClassReader(stream == null ? ClassLoader.getSystemResourceAsStream(name + ".class") : stream).accept(knoten, ClassReader.SKIP_FRAMES);
        }

        return knoten;
    }

    @Test
    void jederMixinGelistetUndSeineZieleDa() throws Exception
    {
        for (String datei : List.of("bbstools.mixins.json", "bbstools.client.mixins.json", "bbs.client.mixins.json"))
        {
            JsonObject konfig = JsonParser.parseReader(new InputStreamReader(lesen(datei))).getAsJsonObject();
            String paket = konfig.get("package").getAsString();
            Set<String> gelistet = new TreeSet<>();

            konfig.getAsJsonArray(konfig.has("client") ? "client" : "mixins").forEach((e) -> gelistet.add(e.getAsString()));

            Set<String> vorhanden = new TreeSet<>();

            // The package can have several classpath roots, and each one is walked.
            for (URL url : Collections.list(MixinKonfigTest.class.getClassLoader().getResources(paket.replace('.', '/'))))
            {
                Path ordner = Path.of(url.toURI());

                try (Stream<Path> dateien = Files.walk(ordner))
                {
                    for (Path klasse : (Iterable<Path>) dateien.filter((p) -> p.toString().endsWith(".class"))::iterator)
                    {
                        // The path relative to the package root becomes a dotted name, e.g.
                        // "client/FooMixin.class" gives "client.FooMixin".
                        String name = ordner.relativize(klasse).toString().replace('/', '.').replace(".class", "");

                        // Nested and anonymous classes ($) are left out, and so are classes
                        // without @Mixin targets, since namen returns an empty list for them.
                        if (!name.contains("$") && !namen(paket + "." + name).isEmpty())
                        {
                            vorhanden.add(name);
                        }
                    }
                }
            }

            // Every listed entry must be a compiled mixin class in the package.
            assertTrue(vorhanden.containsAll(gelistet), datei);

            // Listed exactly when everything it names is there.
            for (String mixin : vorhanden)
            {
                // A mixin must be listed exactly when every class it names can be loaded: listed
                // with a missing name fails, and unlisted with all names present fails too.
                assertEquals(namen(paket + "." + mixin).stream().allMatch(MixinKonfigTest::gibt), gelistet.contains(mixin), mixin);
            }
        }
    }

    private static InputStream lesen(String pfad)
    {
        return MixinKonfigTest.class.getResourceAsStream("/" + pfad);
    }

    private static boolean gibt(String klasse)
    {
        try
        {
            // Loads without initialising, so no static code of the named class runs.
            Class.forName(klasse, false, MixinKonfigTest.class.getClassLoader());

            return true;
        }
        catch (ClassNotFoundException e)
        {
            return false;
        }
    }

    /** The classes a mixin names (its targets and descriptor strings); empty when the class is no mixin. */
    private static List<String> namen(String klasse) throws Exception
    {
        // ziele gets the @Mixin target names, and texte gets every value from every method
        // annotation.
        List<String> ziele = new ArrayList<>();
        List<String> texte = new ArrayList<>();

        // SKIP_CODE: only annotations are read, no method bodies.
        new ClassReader(lesen(klasse.replace('.', '/') + ".class")).accept(new ClassVisitor(Opcodes.ASM9)
        {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible)
            {
                // Only the target arrays ("value" as classes, "targets" as names), not remap.
                return descriptor.equals("Lorg/spongepowered/asm/mixin/Mixin;") ? new AnnotationVisitor(Opcodes.ASM9)
                {
                    @Override
                    public AnnotationVisitor visitArray(String name)
                    {
                        // Every array inside @Mixin is collected, which covers both "value" and
                        // "targets".
                        return sammler(ziele);
                    }
                } : null;
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions)
            {
                return new MethodVisitor(Opcodes.ASM9)
                {
                    @Override
                    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible)
                    {
                        // Every method annotation, nested @At values included, is flattened into
                        // plain strings.
                        return sammler(texte);
                    }
                };
            }
        }, ClassReader.SKIP_CODE);

        // Descriptor strings are scanned only for classes with targets, so a class without @Mixin
        // yields an empty list.
        if (!ziele.isEmpty())
        {
            for (String text : texte)
            {
                Matcher m = KLASSE.matcher(text);

                while (m.find())
                {
                    // "Lnet/a/B;run()V" adds "net.a.B".
                    ziele.add(m.group(1).replace('/', '.'));
                }
            }
        }

        return ziele;
    }

    private static AnnotationVisitor sammler(List<String> werte)
    {
        return new AnnotationVisitor(Opcodes.ASM9)
        {
            @Override
            public void visit(String name, Object value)
            {
                // A Type becomes its dotted class name and any other value its text. Enum values
                // go through visitEnum, which is not overridden here, so they are not collected.
                werte.add(value instanceof Type t ? t.getClassName() : String.valueOf(value));
            }

            @Override
            public AnnotationVisitor visitArray(String name)
            {
                // Returning the same visitor flattens nested arrays and annotations into the one
                // list.
                return this;
            }

            @Override
            public AnnotationVisitor visitAnnotation(String name, String descriptor)
            {
                return this;
            }
        };
    }
}
