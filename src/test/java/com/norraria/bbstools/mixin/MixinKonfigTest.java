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

/**
 * The mixin configs list every mixin class of their packages whose targets and descriptor strings
 * name classes that exist, and no other.
 */
class MixinKonfigTest
{
    private static final Pattern KLASSE = Pattern.compile("L([A-Za-z_$][\\w/$]*);");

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

            for (URL url : Collections.list(MixinKonfigTest.class.getClassLoader().getResources(paket.replace('.', '/'))))
            {
                Path ordner = Path.of(url.toURI());

                try (Stream<Path> dateien = Files.walk(ordner))
                {
                    for (Path klasse : (Iterable<Path>) dateien.filter((p) -> p.toString().endsWith(".class"))::iterator)
                    {
                        String name = ordner.relativize(klasse).toString().replace('/', '.').replace(".class", "");

                        if (!name.contains("$") && !namen(paket + "." + name).isEmpty())
                        {
                            vorhanden.add(name);
                        }
                    }
                }
            }

            assertTrue(vorhanden.containsAll(gelistet), datei);

            // Listed exactly when everything it names is there.
            for (String mixin : vorhanden)
            {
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
        List<String> ziele = new ArrayList<>();
        List<String> texte = new ArrayList<>();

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
                        return sammler(texte);
                    }
                };
            }
        }, ClassReader.SKIP_CODE);

        if (!ziele.isEmpty())
        {
            for (String text : texte)
            {
                Matcher m = KLASSE.matcher(text);

                while (m.find())
                {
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
                werte.add(value instanceof Type t ? t.getClassName() : String.valueOf(value));
            }

            @Override
            public AnnotationVisitor visitArray(String name)
            {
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
