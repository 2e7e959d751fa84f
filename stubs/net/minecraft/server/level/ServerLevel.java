// Stand-in for Minecraft: the world as a block store (air where none was set), its living entities, game time,
// a random source and particle counts; no physics.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;

public class ServerLevel {
    public interface DamageSources { LivingEntity.DamageSource playerAttack(ServerPlayer p); }
    public interface Chunk { void setBlockState(BlockPos pos, BlockState state, int flags); }
    public interface ChunkSource { void blockChanged(BlockPos pos); }
    public final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
    private final List<LivingEntity> entities = new ArrayList<>();
    public final Map<ParticleTypes, Integer> particles = new EnumMap<>(ParticleTypes.class);
    private final Random random = new Random();
    public long gameTime;
    public BlockState getBlockState(BlockPos pos) { return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState()); }
    /**
     * flags is ignored here; in Minecraft it decides neighbour updates and client sync.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (getBlockState(pos).equals(state)) return false;
        blocks.put(pos, state);
        return true;
    }
    public boolean removeBlock(BlockPos pos, boolean moving) { return setBlock(pos, Blocks.AIR.defaultBlockState(), 3); }
    public Chunk getChunkAt(BlockPos at) { return (pos, state, flags) -> blocks.put(pos, state); }
    /**
     * blockChanged does nothing here, where Minecraft queues the block to send to nearby players.
     */
    public ChunkSource getChunkSource() { return pos -> { }; }
    public void addFreshEntity(LivingEntity e) { entities.add(e); }
    public <T> List<T> getEntities(EntityTypeTest<T> test, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (LivingEntity e : entities) {
            if (test.type().isInstance(e) && e.isAlive() && e.getBoundingBox().intersects(box) && filter.test(test.type().cast(e))) found.add(test.type().cast(e));
        }
        return found;
    }
    /**
     * Only tallies counts by type and returns count; Minecraft sends the particles and returns how
     * many players got them.
     */
    public int sendParticles(ParticleTypes type, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        particles.merge(type, count, Integer::sum);
        return count;
    }
    public DamageSources damageSources() { return LivingEntity.DamageSource::new; }
    public long getGameTime() { return gameTime; }
    public Random getRandom() { return random; }
}
