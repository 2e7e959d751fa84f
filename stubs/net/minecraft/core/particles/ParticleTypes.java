// Stand-in for Minecraft: the particle types that the mod sends.
package net.minecraft.core.particles;

public enum ParticleTypes { FLAME, SMALL_FLAME, LARGE_SMOKE, SMOKE, LAVA, ELECTRIC_SPARK, END_ROD, EXPLOSION }
