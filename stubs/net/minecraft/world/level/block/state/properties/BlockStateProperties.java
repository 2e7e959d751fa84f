// Stand-in for Minecraft: the block state properties that the mod reads.
package net.minecraft.world.level.block.state.properties;

public enum BlockStateProperties { LEVEL }
