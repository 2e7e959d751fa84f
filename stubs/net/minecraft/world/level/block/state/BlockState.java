// Stand-in for Minecraft: a block with its fluid level (0 is a source).
package net.minecraft.world.level.block.state;

import static net.minecraft.world.level.block.Blocks.*;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;

public record BlockState(Blocks block, int level) {
    public boolean is(Blocks b) { return block == b; }
    public boolean canBeReplaced() { return block == AIR || block == WATER || block == LAVA || block == SNOW; }
    public List<AABB> getCollisionShape(ServerLevel world, BlockPos p) {
        if (canBeReplaced() || block == POWDER_SNOW) return List.of();
        return List.of(new AABB(p.x(), p.y(), p.z(), p.x() + 1, p.y() + 1, p.z() + 1));
    }
    /**
     * Any property reads or sets the one level field; Minecraft throws for a property the block
     * lacks.
     */
    public int getValue(BlockStateProperties property) { return level; }
    public BlockState setValue(BlockStateProperties property, int value) { return new BlockState(block, value); }
}
