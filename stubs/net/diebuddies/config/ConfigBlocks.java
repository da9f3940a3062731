// Stand-in for the physics mod's block settings (optional mod; not rebuilt): the parent setting and the per-block settings, holding the physics type set on them.
package net.diebuddies.config;

import java.util.HashMap;
import java.util.Map;

import net.diebuddies.physics.settings.blocks.BlockPhysicsType;
import net.minecraft.world.level.block.Block;

public class ConfigBlocks
{
    public static final BlockSetting PARENT_BLOCK_SETTING = new BlockSetting();
    public static final Map<Block, BlockSetting> customizedBlocks = new HashMap<>();

    public static class BlockSetting
    {
        public BlockPhysicsType type;
    }
}
