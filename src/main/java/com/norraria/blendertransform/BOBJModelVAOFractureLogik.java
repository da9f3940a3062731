package com.norraria.blendertransform;

import com.norraria.bbstools.client.fracture.FractureRenderContext;
import com.norraria.bbstools.client.fracture.FracturedBoneRegistry;
import com.norraria.bbstools.client.mixin.BOBJModelVAOAccessor;
import com.mojang.blaze3d.systems.RenderPass;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.IntPredicate;

import braridor.bbs_mod.cubic.render.vao.BOBJModelVAO;
import braridor.bbs_mod.forms.entities.IEntity;

import org.lwjgl.opengl.GL30;

/**
 * Bone-fracture filter for drawing a {@link BOBJModelVAO}.
 *
 * <p>If an actor is active in {@link FractureRenderContext#current()} and it has
 * at least one broken bone, triangles whose dominant bone (majority of the dominant
 * bones of its 3 vertices) is broken are skipped; the remaining runs are drawn.
 *
 * <p>The weights come from {@code BOBJModelVAO.data} ({@code weightData} &
 * {@code boneIndexData}).
 *
 * @see FractureRenderContext#current()
 */
public final class BOBJModelVAOFractureLogik
{
    private BOBJModelVAOFractureLogik()
    {
    }

    /**
     * Wraps the predicate so that broken bones of the current actor are excluded.
     */
    public static IntPredicate wrapPredicateWithFractureFilter(IntPredicate original)
    {
        IEntity actor = FractureRenderContext.current();

        if (actor == null)
        {
            // The original predicate is returned as is, without a wrapper, whenever nothing is
            // broken.
            return original;
        }

        // The set is read once here and captured by the lambda below.
        Set<Integer> fractured = FracturedBoneRegistry.snapshot(actor);

        if (fractured.isEmpty())
        {
            return original;
        }

        return (bone) -> original.test(bone) && !fractured.contains(bone);
    }

    /**
     * Zeichnet nur die Dreiecke ungebrochener Knochen ueber den RenderPass.
     *
     * @return true, wenn hier gezeichnet wurde; false, wenn der Aufrufer normal zeichnen soll.
     */
    public static boolean bedingtZeichnen(Object zielVao, RenderPass durchgang,
                                          int eckenZahl, int instanzen,
                                          int ersteEcke, int ersteInstanz)
    {
        IEntity actor = FractureRenderContext.current();
        Set<Integer> gebrochen = actor == null ? Collections.emptySet() : FracturedBoneRegistry.snapshot(actor);

        if (gebrochen.isEmpty())
        {
            // False tells the caller to draw the whole range itself.
            return false;
        }

        // zielVao must be a BOBJModelVAO, or this cast throws.
        int[] knochen = dominanteKnochen((BOBJModelVAO) zielVao, eckenZahl);

        if (knochen == null)
        {
            return false;
        }

        /* Zusammenhaengende Laeufe ungebrochener Dreiecke je mit einem Aufruf zeichnen. */
        int start = -1;

        // Example: triangle bones [1, 1, 5, 2] with 5 broken draw vertices 0–5 (count 6), then
        // count 3 starting at vertex 9.
        for (int i = 0; i < knochen.length; i++)
        {
            boolean zeichnen = !gebrochen.contains(knochen[i]);

            if (zeichnen && start == -1)
            {
                start = i;
            }
            else if (!zeichnen && start != -1)
            {
                // Counts and offsets are in vertices, three per triangle.
                durchgang.draw((i - start) * 3, instanzen, ersteEcke + start * 3, ersteInstanz);
                start = -1;
            }
        }

        // Draws the last run if it reaches the end of the array.
        if (start != -1)
        {
            durchgang.draw((knochen.length - start) * 3, instanzen, ersteEcke + start * 3, ersteInstanz);
        }

        // True even when every triangle was skipped and nothing was drawn.
        return true;
    }

    /* Dominanter Knochen je Dreieck, pro VAO zwischengespeichert; WeakHashMap, damit
     * der Eintrag mit dem VAO verschwindet. */
    private static final Map<Object, int[]> KNOCHEN_CACHE = Collections.synchronizedMap(new WeakHashMap<>());

    /** Dominanter Bone-Index je Dreieck, oder
     * null, falls die Gewichtsdaten fehlen.
     */
    private static int[] dominanteKnochen(BOBJModelVAO vao, int count)
    {
        if (vao == null || ((BOBJModelVAOAccessor) (Object) vao).bbstools$getData() == null || ((BOBJModelVAOAccessor) (Object) vao).bbstools$getData().weightData == null || ((BOBJModelVAOAccessor) (Object) vao).bbstools$getData().boneIndexData == null)
        {
            return null;
        }

        int[] zwischen = KNOCHEN_CACHE.get(vao);

        // The cache is reused only if it holds count / 3 entries; a different count recomputes and
        // replaces it.
        if (zwischen != null && zwischen.length == count / 3)
        {
            return zwischen;
        }

        // count / 3 truncates, so trailing vertices that do not form a whole triangle are never
        // drawn by the run paths.
        int[] proDreieck = new int[count / 3];

        for (int dreieck = 0; dreieck < proDreieck.length; dreieck++)
        {
            int basis = dreieck * 3;
            int a = dominanterKnochen(vao, basis);
            int b = dominanterKnochen(vao, basis + 1);
            int c = dominanterKnochen(vao, basis + 2);

            /* Stimmenmehrheit der drei Vertexe; ohne Mehrheit gilt der erste. */
            proDreieck[dreieck] = a == b || a == c ? a : b == c ? b : a;
        }

        KNOCHEN_CACHE.put(vao, proDreieck);

        return proDreieck;
    }

    private static int dominanterKnochen(BOBJModelVAO vao, int vertex)
    {
        // Four weights per vertex, stored in sequence: vertex 2 reads entries 8 to 11.
        int basis = vertex * 4;
        float max = -1f;
        int knochen = -1;

        // Stops at the end of weightData; boneIndexData must be at least as long. A vertex past
        // the end yields -1.
        for (int i = 0; i < 4 && basis + i < ((BOBJModelVAOAccessor) (Object) vao).bbstools$getData().weightData.length; i++)
        {
            float gewicht = ((BOBJModelVAOAccessor) (Object) vao).bbstools$getData().weightData[basis + i];
            int index = ((BOBJModelVAOAccessor) (Object) vao).bbstools$getData().boneIndexData[basis + i];

            // Negative indices are skipped; on equal weights the strict > keeps the earlier bone.
            if (index >= 0 && gewicht > max)
            {
                max = gewicht;
                knochen = index;
            }
        }

        return knochen;
    }

    /**
     * Ersatz fuer glDrawArrays: ohne gebrochene Knochen oder ohne Gewichtsdaten
     * unveraendert, sonst nur die Dreiecke ungebrochener Knochen. Zeichnet immer selbst.
     */
    public static boolean conditionalBulkDraw(BOBJModelVAOAccessor zielVao, int mode, int first, int count)
    {
        IEntity actor = FractureRenderContext.current();
        Set<Integer> fractured = actor == null ? Collections.emptySet() : FracturedBoneRegistry.snapshot(actor);

        if (fractured.isEmpty())
        {
            // With nothing broken, the caller's mode is drawn unchanged.
            GL30.glDrawArrays(mode, first, count);

            return true;
        }

        int[] bones = dominanteKnochen((BOBJModelVAO) zielVao, count);

        if (bones == null)
        {
            GL30.glDrawArrays(mode, first, count);

            return true;
        }

        int start = -1;

        for (int i = 0; i < bones.length; i++)
        {
            boolean draw = !fractured.contains(bones[i]);

            if (draw && start == -1)
            {
                start = i;
            }
            else if (!draw && start != -1)
            {
                // Runs are always drawn as GL_TRIANGLES, whatever mode was passed.
                GL30.glDrawArrays(GL30.GL_TRIANGLES, first + start * 3, (i - start) * 3);
                start = -1;
            }
        }

        if (start != -1)
        {
            GL30.glDrawArrays(GL30.GL_TRIANGLES, first + start * 3, (bones.length - start) * 3);
        }

        // Always true: this method has already drawn, in every case.
        return true;
    }
}
