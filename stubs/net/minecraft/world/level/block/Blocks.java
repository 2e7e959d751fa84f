// Stand-in for Minecraft: the blocks that the mod and its stand-in server name.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public enum Blocks {
    AIR, STONE, TNT, LAVA, WATER, OBSIDIAN, COBBLESTONE, ICE, PACKED_ICE, BLUE_ICE, SNOW, SNOW_BLOCK, POWDER_SNOW, FROSTED_ICE;
    public BlockState defaultBlockState() { return new BlockState(this, 0); }
}
