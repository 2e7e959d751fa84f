// Stand-in for Minecraft: a block position.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record BlockPos(int x, int y, int z) {
    public static BlockPos containing(Vec3 v) { return new BlockPos((int) Math.floor(v.x), (int) Math.floor(v.y), (int) Math.floor(v.z)); }
    public BlockPos offset(int dx, int dy, int dz) { return new BlockPos(x + dx, y + dy, z + dz); }
    public double distSqr(BlockPos o) { double dx = x - o.x, dy = y - o.y, dz = z - o.z; return dx * dx + dy * dy + dz * dz; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    /**
     * Returns a list of new positions, unlike Minecraft, which reuses one mutable position that
     * callers must copy to keep.
     */
    public static Iterable<BlockPos> betweenClosed(AABB box) {
        BlockPos lo = containing(new Vec3(box.minX, box.minY, box.minZ)), hi = containing(new Vec3(box.maxX, box.maxY, box.maxZ));
        List<BlockPos> all = new ArrayList<>();
        for (int x = lo.x; x <= hi.x; x++) for (int y = lo.y; y <= hi.y; y++) for (int z = lo.z; z <= hi.z; z++) all.add(new BlockPos(x, y, z));
        return all;
    }
}
