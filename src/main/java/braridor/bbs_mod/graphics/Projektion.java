package braridor.bbs_mod.graphics;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;

import braridor.bbs_mod.mixin.client.LevelRendererAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ProjectionMatrixBuffer;

import org.joml.Matrix4f;

/**
 * Eigene Projektionen hochladen, setzen, sichern und wiederherstellen.
 */
public final class Projektion
{
    /** Der gemeinsame Platz fuer Projektionsmatrizen, genau einer fuer alles. */
    private static ProjectionMatrixBuffer puffer;

    /** Tiefe der Sicherungen -- Vanilla hat nur einen Platz zum Sichern. */
    private static int gesichert;

    /** Laedt eine eigene Projektion in den gemeinsamen Platz hoch. */
    public static GpuBufferSlice hochladen(Matrix4f matrix)
    {
        // The buffer is created on the first upload and kept afterwards, so every caller shares
        // it.
        if (puffer == null)
        {
            puffer = new ProjectionMatrixBuffer("bbs-projektion");
        }

        return puffer.getBuffer(matrix);
    }

    /** Setzt eine fertige Matrix -- ohne umzurechnen. */
    public static void setzen(Matrix4f matrix, ProjectionType art)
    {
        RenderSystem.setProjectionMatrix(hochladen(matrix), art);
    }

    /** Setzt eine Matrix als {@link ProjectionType#ORTHOGRAPHIC}, ohne umzurechnen. */
    public static void setzenFlach(Matrix4f matrix)
    {
        setzen(matrix, ProjectionType.ORTHOGRAPHIC);
    }

    /** Rechnet mit {@link #umgekehrt} um und setzt das Ergebnis. */
    public static void setzenUndUmkehren(Matrix4f matrix, ProjectionType art)
    {
        setzen(umgekehrt(matrix), art);
    }

    /**
     * Bildet die Tiefe auf den Bereich ab, den Vanilla erwartet: z wird
     * halbiert, gespiegelt und um die Haelfte verschoben (umgekehrte Tiefe,
     * 1 vorne bis 0 hinten).
     */
    public static Matrix4f umgekehrt(Matrix4f matrix)
    {
        // The result is multiplied in front, so it acts after the given matrix: z' = -0.5 z + 0.5
        // w. With w = 1, z = -1 gives 1, z = 0 gives 0.5 and z = 1 gives 0.
        return new Matrix4f().m22(-0.5F).m32(0.5F).mul(matrix);
    }

    /** Sichert vor dem Ueberschreiben. */
    public static void sichern()
    {
        // Only one level is allowed because the backup has a single slot. Nested saves fail
        // instead of overwriting the outer value.
        if (gesichert > 0)
        {
            throw new IllegalStateException("Projektion.sichern() zweimal ineinander: Vanilla hat nur "
                + "EINEN Platz, der aeussere Wert waere weg. Die innere Sicherung gehoert entfernt "
                + "oder die beiden Durchgaenge gehoeren nacheinander statt ineinander.");
        }

        gesichert++;
        RenderSystem.backupProjectionMatrix();
    }

    /** Stellt wieder her. */
    public static void zurueck()
    {
        // An unmatched restore fails here before the counter could go negative.
        if (gesichert == 0)
        {
            throw new IllegalStateException("Projektion.zurueck() ohne vorheriges sichern() -- es "
                + "wuerde eine fremde oder veraltete Projektion wiederherstellen.");
        }

        gesichert--;
        RenderSystem.restoreProjectionMatrix();
    }

    /**
     * Die Projektionsmatrix der Kamera aus Vanillas Zustand fuer dieses Bild.
     */
    public static Matrix4f lesen()
    {
        LevelRenderer zeichner = Minecraft.getInstance().levelRenderer;

        // The camera state's matrix object is returned as it is, not copied, so changing it
        // changes that state.
        return ((LevelRendererAccessor) zeichner).bbs$getLevelRenderState().cameraRenderState.projectionMatrix;
    }

    private Projektion()
    {}
}
