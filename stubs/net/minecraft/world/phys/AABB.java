// Stand-in for Minecraft: an axis-aligned box.
package net.minecraft.world.phys;

public final class AABB {
    public final double minX, minY, minZ, maxX, maxY, maxZ;
    /**
     * Stores corners as passed, whereas Minecraft's constructor sorts each axis pair into min and
     * max.
     */
    public AABB(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.minX = minX; this.minY = minY; this.minZ = minZ; this.maxX = maxX; this.maxY = maxY; this.maxZ = maxZ;
    }
    public static AABB ofSize(Vec3 c, double w, double h, double d) {
        return new AABB(c.x - w / 2, c.y - h / 2, c.z - d / 2, c.x + w / 2, c.y + h / 2, c.z + d / 2);
    }
    public AABB inflate(double g) { return new AABB(minX - g, minY - g, minZ - g, maxX + g, maxY + g, maxZ + g); }
    public boolean intersects(AABB o) {
        return minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY && minZ < o.maxZ && maxZ > o.minZ;
    }
}
