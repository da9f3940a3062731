/*
 * Defers morph form draws until the world's solid features are done. einreichen records the form,
 * entity, render type, light, overlay, partial tick and copies of the current pose and normal
 * matrices. zeichnen runs on AFTER_SOLID_FEATURES and rebuilds a PoseStack for each job. It
 * renders the form through FormSammler into a throwaway SubmitNodeStorage. The job list is cleared
 * after every drawing pass, and also whenever it reaches 256 entries.
 */
package braridor.bbs_mod.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import braridor.bbs_mod.forms.FormSammler;
import braridor.bbs_mod.forms.FormUtilsClient;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.forms.renderers.FormRenderType;
import braridor.bbs_mod.forms.renderers.FormRenderingContext;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeStorage;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Aufschub für Morph-Form-Aufträge.
 *
 * Die Aufträge werden mit kopierten Matrizen gesammelt und in {@code AFTER_SOLID_FEATURES}
 * über einen eigenen, danach verworfenen Behälter gezeichnet; anschließend wird die Liste geleert.
 */
public final class MorphAufschub
{
    /**
     * The matrices are copies, so later pushes and pops on the caller's stack do not change a
     * waiting job.
     */
    private record Auftrag(Form form, IEntity entity, FormRenderType typ, Matrix4f pose, Matrix3f normale, int licht, int ueberlagerung, float teilTick)
    {}

    /**
     * Filled by einreichen and emptied by zeichnen.
     */
    private static final List<Auftrag> AUFTRAEGE = new ArrayList<>();

    /** Obergrenze der wartenden Aufträge; bei Erreichen wird die Liste geleert. */
    private static final int MAX_AUFTRAEGE = 256;

    /**
     * Runs when the class is first initialized, such as on the first einreichen, so no separate
     * setup call is needed.
     */
    static
    {
        LevelRenderEvents.AFTER_SOLID_FEATURES.register((context) -> zeichnen());
    }

    private MorphAufschub()
    {}

    /**
     * Auftrag mit dem Rendertyp {@code ENTITY} einreihen.
     */
    public static void einreichen(Form form, IEntity entity, PoseStack stapel, int licht, int ueberlagerung, float teilTick)
    {
        einreichen(form, entity, FormRenderType.ENTITY, stapel, licht, ueberlagerung, teilTick);
    }

    public static void einreichen(Form form, IEntity entity, FormRenderType typ, PoseStack stapel, int licht, int ueberlagerung, float teilTick)
    {
        /* Ohne Weltereignis würde die Liste sonst unbegrenzt wachsen */
        if (AUFTRAEGE.size() >= MAX_AUFTRAEGE)
        {
            // Once 256 jobs are waiting, all of them are dropped before the new one is added. The
            // list then restarts with one entry.
            AUFTRAEGE.clear();
        }

        AUFTRAEGE.add(new Auftrag(
            form, entity, typ,
            new Matrix4f(stapel.last().pose()),
            new Matrix3f(stapel.last().normal()),
            licht, ueberlagerung, teilTick
        ));
    }

    private static void zeichnen()
    {
        if (AUFTRAEGE.isEmpty())
        {
            return;
        }

        try
        {
            // A new storage is made for each pass and discarded afterwards.
            SubmitNodeStorage wegwerf = new SubmitNodeStorage();

            for (Auftrag auftrag : AUFTRAEGE)
            {
                // A fresh stack whose top entry is overwritten with the saved matrices. This
                // recreates the transform from the moment the job was submitted.
                PoseStack stapel = new PoseStack();

                stapel.last().pose().set(auftrag.pose());
                stapel.last().normal().set(auftrag.normale());

                // The camera is read at draw time, not at submission.
                FormSammler.mitSammler(wegwerf, () -> FormUtilsClient.render(auftrag.form(), new FormRenderingContext()
                    .set(auftrag.typ(), auftrag.entity(), stapel, auftrag.licht(), auftrag.ueberlagerung(), auftrag.teilTick())
                    .camera(Minecraft.getInstance().gameRenderer.mainCamera())
                ));
            }
        }
        finally
        {
            // Cleared even if rendering throws, so failed jobs are not redrawn on the next pass.
            AUFTRAEGE.clear();
        }
    }
}
