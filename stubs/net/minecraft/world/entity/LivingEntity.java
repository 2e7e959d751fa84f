// Stand-in for Minecraft: a living entity with position, motion, health, fire, shift and swing; no physics.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class LivingEntity {
    public record DamageSource(LivingEntity attacker) {}
    private final UUID uuid = UUID.randomUUID();
    protected final ServerLevel level;
    private Vec3 pos, motion = Vec3.ZERO;
    private float yRot, xRot, health = 20f;
    private int fireTicks;
    private boolean shift;
    public float fallDistance;
    public boolean syncVelocity, swinging;
    public int swingTime;
    public LivingEntity(ServerLevel level, double x, double y, double z) { this.level = level; this.pos = new Vec3(x, y, z); }
    public ServerLevel level() { return level; }
    public UUID getUUID() { return uuid; }
    public Vec3 position() { return pos; }
    public double getX() { return pos.x; }
    public double getY() { return pos.y; }
    public double getZ() { return pos.z; }
    public BlockPos blockPosition() { return BlockPos.containing(pos); }
    public float getEyeHeight() { return 1.62f; }
    public Vec3 getEyePosition() { return pos.add(0, getEyeHeight(), 0); }
    public float getYRot() { return yRot; }
    public void setYRot(float yaw) { yRot = yaw; }
    public void setXRot(float pitch) { xRot = pitch; }
    public Vec3 getLookAngle() {
        double yaw = Math.toRadians(yRot), pitch = Math.toRadians(xRot);
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }
    public Vec3 getDeltaMovement() { return motion; }
    public void setDeltaMovement(double x, double y, double z) { motion = new Vec3(x, y, z); }
    public void push(double x, double y, double z) { motion = motion.add(x, y, z); }
    public AABB getBoundingBox() { return new AABB(pos.x - 0.3, pos.y, pos.z - 0.3, pos.x + 0.3, pos.y + 1.8, pos.z + 0.3); }
    /**
     * Looks only at the block holding the feet; Minecraft's isInWater counts water touching the
     * bounding box.
     */
    public boolean isInWater() { return level.getBlockState(blockPosition()).is(Blocks.WATER); }
    public float getHealth() { return health; }
    /**
     * Takes the full amount whatever the source and always reports a hit; Minecraft's hurt also
     * applies invulnerability ticks, armour and other reductions, and can refuse damage.
     */
    public boolean hurt(DamageSource source, float amount) { health = Math.max(0f, health - amount); return true; }
    public void heal(float amount) { health = Math.min(20f, health + amount); }
    public int getRemainingFireTicks() { return fireTicks; }
    public void igniteForSeconds(float seconds) { fireTicks = Math.max(fireTicks, (int) (seconds * 20)); }
    public void clearFire() { fireTicks = 0; }
    public boolean isAlive() { return health > 0; }
    public boolean isRemoved() { return false; }
    public boolean isShiftKeyDown() { return shift; }
    public void setShiftKeyDown(boolean down) { shift = down; }
    public void swing() { swingTime = -1; swinging = true; }
    public void updateSwingTime() {
        if (swinging && ++swingTime >= 6) { swingTime = 0; swinging = false; }
    }
    @Override public String toString() {
        return String.format("pos %s motion %s yaw %.1f health %.2f fire %d", pos, motion, yRot, health, fireTicks);
    }
}
