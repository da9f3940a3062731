// Stand-in for the game's baked block-state models (host; not rebuilt).
package net.minecraft.client.renderer.block;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;

/** Without resource packs every block is the full unit cube (one quad per face); air has no parts. */
public class BlockStateModelSet
{
    private static final BlockStateModel EMPTY = new BlockStateModel(List.of());
    private static final BlockStateModel CUBE = new BlockStateModel(List.of(cube()::get));

    public BlockStateModel get(BlockState state)
    {
        return state.isAir() ? EMPTY : CUBE;
    }

    private static Map<Direction, List<BakedQuad>> cube()
    {
        Map<Direction, List<BakedQuad>> faces = new EnumMap<>(Direction.class);

        for (Direction side : Direction.values())
        {
            List<Vector3f> corners = new ArrayList<>();
            int x = side.getStepX();
            int y = side.getStepY();
            int z = side.getStepZ();

            /* the four corners of the face on the side's half of the cube */
            for (int i = 0; i < 4; i++)
            {
                float a = i == 1 || i == 2 ? 1 : 0;
                float b = i >= 2 ? 1 : 0;

                corners.add(x != 0 ? new Vector3f(x > 0 ? 1 : 0, a, b) : y != 0 ? new Vector3f(a, y > 0 ? 1 : 0, b) : new Vector3f(a, b, z > 0 ? 1 : 0));
            }

            faces.put(side, List.of(new BakedQuad(corners.get(0), corners.get(1), corners.get(2), corners.get(3), side, new BakedQuad.MaterialInfo(-1))));
        }

        return faces;
    }
}
