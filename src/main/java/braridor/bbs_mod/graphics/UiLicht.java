package braridor.bbs_mod.graphics;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;

import org.joml.Matrix3f;
import org.joml.Vector3f;
import org.lwjgl.system.MemoryStack;

/**
 * Lichtrichtungen fuer die Oberflaeche. Ist eine Ansicht gesetzt, werden
 * die Editor-Lichter mit ihr gedreht, sonst gelten die festen Richtungen.
 */
public final class UiLicht
{
    /** Feste Lichtrichtungen ohne Ansicht. */
    private static final Vector3f LICHT_A = new Vector3f(0F, 1F, -0.2F).normalize();
    private static final Vector3f LICHT_B = new Vector3f(-0.85F, 0.85F, 1F).normalize();
    /** Lichtrichtungen, die mit der Ansicht gedreht werden. */
    private static final Vector3f EDITOR_A = new Vector3f(0F, 0.85F, -1F).normalize();
    private static final Vector3f EDITOR_B = new Vector3f(0F, 0.85F, 1F).normalize();

    private static GpuBuffer puffer;
    private static Matrix3f ansicht;

    private UiLicht()
    {}

    /** Setzt die Drehung der Lichter; {@code null} schaltet sie ab. */
    public static void ansicht(Matrix3f kameraAnsicht)
    {
        // Copies the matrix, so later changes by the caller do not turn the lights.
        ansicht = kameraAnsicht == null ? null : new Matrix3f(kameraAnsicht);
    }

    public static void ansichtLoeschen()
    {
        ansicht = null;
    }

    /** Gibt die Lichter an die Shader weiter. */
    public static void setzen()
    {
        RenderSystem.setShaderLights(scheibe());
    }

    public static GpuBufferSlice scheibe()
    {
        // Read once, so both directions are turned by the same matrix.
        Matrix3f dreh = ansicht;
        // transform writes into its argument, so the constants are copied first and never get
        // rotated themselves.
        Vector3f a = dreh == null ? LICHT_A : dreh.transform(new Vector3f(EDITOR_A));
        Vector3f b = dreh == null ? LICHT_B : dreh.transform(new Vector3f(EDITOR_B));

        // Gleiches Layout wie Mojangs Licht-Ubo.
        try (MemoryStack stapel = MemoryStack.stackPush())
        {
            // Direction a is written first, then b, in the layout noted above.
            ByteBuffer inhalt = Std140Builder.onStack(stapel, Lighting.UBO_SIZE)
                .putVec3(a).putVec3(b).get();

            // The buffer is created on the first call only; every later call overwrites its
            // contents.
            if (puffer == null)
            {
                puffer = RenderSystem.getDevice().createBuffer(
                    () -> "BBS UI-Lichtrichtungen", 136, inhalt);
            }
            else
            {
                RenderSystem.getDevice().createCommandEncoder().writeToBuffer(puffer.slice(), inhalt);
            }
        }

        // Every returned slice points into this one buffer, so it shows the values of the latest
        // call.
        return puffer.slice(0, Lighting.UBO_SIZE);
    }
}
