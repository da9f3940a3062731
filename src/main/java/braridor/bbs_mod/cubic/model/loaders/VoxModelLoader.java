package braridor.bbs_mod.cubic.model.loaders;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import braridor.bbs_mod.cubic.data.model.Model;
import braridor.bbs_mod.cubic.data.model.ModelCube;
import braridor.bbs_mod.cubic.data.model.ModelGroup;

/**
 * Reads the first model of a MagicaVoxel .vox (chunks SIZE and XYZI in MAIN) into a cubic model:
 * one group of one-pixel boxes, centred on x and z, standing on y = 0 (the file's z is up). Faces
 * between two voxels are left out; each box's texture coordinate is its colour's place in a
 * 256 × 1 palette image.
 */
public class VoxModelLoader
{
    /** Where a face's neighbour lies (file axes) in {@link ModelCube#boxUV}'s face order. */
    private static final int[][] NACHBARN = {{0, 1, 0}, {1, 0, 0}, {0, -1, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}};

    public static Model load(byte[] bytes) throws IOException
    {
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);

        if (!kennung(buffer).equals("VOX "))
        {
            throw new IOException("Not a .vox file");
        }

        buffer.getInt();

        int[] groesse = null;
        int[] voxel = null;

        while (buffer.remaining() >= 12 && voxel == null)
        {
            String id = kennung(buffer);
            int inhalt = buffer.getInt();

            buffer.getInt();

            /* MAIN has no content of its own: its children follow */
            if (id.equals("SIZE"))
            {
                groesse = new int[] {buffer.getInt(), buffer.getInt(), buffer.getInt()};
            }
            else if (id.equals("XYZI"))
            {
                voxel = new int[buffer.getInt() * 4];

                for (int i = 0; i < voxel.length; i++)
                {
                    voxel[i] = buffer.get() & 0xFF;
                }
            }
            else if (!id.equals("MAIN"))
            {
                buffer.position(buffer.position() + inhalt);
            }
        }

        if (groesse == null || voxel == null)
        {
            throw new IOException("No voxels in the .vox file");
        }

        Set<Integer> belegt = new HashSet<>();

        for (int i = 0; i < voxel.length; i += 4)
        {
            belegt.add(schluessel(voxel[i], voxel[i + 1], voxel[i + 2]));
        }

        Model model = new Model();
        ModelGroup group = new ModelGroup("vox");

        for (int i = 0; i < voxel.length; i += 4)
        {
            ModelCube cube = new ModelCube();
            float[][] uv = new float[6][];
            float u = voxel[i + 3] - 0.5F;

            for (int f = 0; f < 6; f++)
            {
                int[] n = NACHBARN[f];

                if (!belegt.contains(schluessel(voxel[i] + n[0], voxel[i + 1] + n[1], voxel[i + 2] + n[2])))
                {
                    uv[f] = new float[] {u, 0.5F, u, 0.5F};
                }
            }

            cube.origin.set(voxel[i] - groesse[0] / 2F, voxel[i + 2], groesse[1] / 2F - voxel[i + 1] - 1);
            cube.size.set(1F, 1F, 1F);
            cube.generateQuads(uv, 256F, 1F);
            group.cubes.add(cube);
        }

        model.topGroups.add(group);
        model.initialize();

        return model;
    }

    private static String kennung(ByteBuffer buffer)
    {
        byte[] id = new byte[4];

        buffer.get(id);

        return new String(id, StandardCharsets.US_ASCII);
    }

    private static int schluessel(int x, int y, int z)
    {
        return (x & 0x3FF) | (y & 0x3FF) << 10 | (z & 0x3FF) << 20;
    }
}
