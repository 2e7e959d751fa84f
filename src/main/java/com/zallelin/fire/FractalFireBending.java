/*
 * Registers nine fire abilities, each a SimpleAbility whose execute forwards to run, which
 * switches on the ability's slot and then on the activation. Area attacks share hit, the lightning
 * release uses shootLightning, and fireballs are queued in a static list that tickFireballs
 * advances once per server tick and that explodeFireball resolves on contact or timeout. Damage
 * and most radii are multiplied by ZalleLinCore.damageScale and rangeScale, read fresh at each
 * use. Every damage path first asks isProtectedByWater and skips any entity it reports.
 */
package com.zallelin.fire;

import com.zallelin.core.ZalleLinCore;
import com.zallelin.core.api.Activation;
import com.zallelin.core.api.BendingContext;
import com.zallelin.core.api.SimpleAbility;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class FractalFireBending implements ModInitializer {
    /**
     * Shared list of fireballs in flight. launchFireball appends to it and tickFireballs removes
     * entries that hit, time out or lose their owner.
     */
    private static final List<Fireball> FIREBALLS = new ArrayList<>(); 
    /**
     * Cap on fireballs in flight. At the cap, launchFireball drops the launch with no message and
     * no explosion.
     */
    private static final int MAX_FIREBALLS = 64;
    @Override
    public void onInitialize() {
        // The arrays here are parallel by index, and index i becomes slot i + 1, which is the
        // number run switches on. Reordering one array without the others gives a slot the wrong
        // name, text, cost or triggers.
        String[] names = {"Fire Blast", "Blaze", "Firekick", "Lightning", "Combustion", "Fire Shield", "Fire Breath", "Dragon Breath", "Fire Jets"};
        String[] uses = {
            "Click to launch a fireball; hold shift to charge a bigger blast.",
            "Click burns nearby entities within 6 blocks.",
            "Click dashes with flames and damages collisions. Hold shift to spin 360 with short-range flames.",
            "Hold shift 4-8 seconds, release for lightning; 10+ shocks you.",
            "Click explodes a 2x2 mental projectile area.",
            "Click lays a tall fire wall for 8 seconds.",
            "Hold shift defrosts ice and grants regeneration logic.",
            "Click shoots multicolored short-range high AOE flames.",
            "Hold shift to ignite jets and fly forward."
        };
        // Passed to SimpleAbility as its cost. Slots with 0 here spend chi themselves inside run,
        // per call (slots 6, 8, 9), or drain it all at once (slot 4).
        float[] costs = {13f, 13f, 8f, 0f, 50f, 0f, 0f, 0f, 0f};
        // Raw generic array creation, so the compiler only checks the element type unchecked.
        // Entry i lists the activations that reach run for slot i + 1.
        Set<Activation>[] actSets = new Set[]{Set.of(Activation.PUNCH, Activation.SHIFT_HOLD, Activation.SHIFT_RELEASE), Set.of(Activation.PUNCH), Set.of(Activation.PUNCH, Activation.SHIFT_HOLD), Set.of(Activation.SHIFT_HOLD, Activation.SHIFT_RELEASE), Set.of(Activation.SHIFT_PUNCH), Set.of(Activation.SHIFT_HOLD), Set.of(Activation.SHIFT_HOLD), Set.of(Activation.SHIFT_HOLD), Set.of(Activation.SHIFT_HOLD)};
        for (int i = 0; i < names.length; i++) register(i + 1, names[i], uses[i], costs[i], actSets[i]);
        // Without this tick hook, launched fireballs would sit in FIREBALLS and never move,
        // collide or explode.
        ServerTickEvents.END_SERVER_TICK.register(this::tickFireballs);
    }
    private void register(int slot, String name, String usage, float chiCost, Set<Activation> activations) {
        // The anonymous subclass keeps a reference to this initializer, so each registered ability
        // calls the instance's run.
        ZalleLinCore.registry().register(new SimpleAbility("fire", slot, name, usage, activations, chiCost) {
            @Override public void execute(BendingContext c) { FractalFireBending.this.run(c); }
        });
    }
    /**
     * Called once per activation event. dir is the unit look vector. center lies 6 blocks along it
     * and is used only by slot 5.
     */
    private void run(BendingContext c) {
        ServerPlayer p = c.player();
        Vec3 dir = p.getLookAngle();
        Vec3 center = p.position().add(dir.scale(6));

        switch (c.ability().slot()) {
            case 1 -> {
                // Once the hold reaches 20 ticks the shot counts as charged, and each further
                // SHIFT_HOLD call puts flames at the muzzle to show it.
                if (c.activation() == Activation.SHIFT_HOLD && c.heldTicks() >= 20) {
                    Vec3 muzzle = p.getEyePosition().add(dir.scale(0.6));
                    p.level().sendParticles(ParticleTypes.FLAME, muzzle.x, muzzle.y, muzzle.z, 12, 0.18, 0.18, 0.18, 0.02);
                    p.level().sendParticles(ParticleTypes.SMALL_FLAME, muzzle.x, muzzle.y, muzzle.z, 8, 0.12, 0.12, 0.12, 0.01);
                }
                if (c.activation() == Activation.PUNCH || c.activation() == Activation.SHIFT_RELEASE) {
                    // Only a release after 20 or more held ticks is charged. A punch, or a release
                    // after 19 ticks, fires the normal fireball.
                    boolean charged = c.activation() == Activation.SHIFT_RELEASE && c.heldTicks() >= 20;
                    launchFireball(p, dir, charged);
                }
            }
            case 2 -> {
                if (c.activation() != Activation.PUNCH) { c.cancel(); return; }
                // Burns everything within 6 blocks (before range scaling) of the player's feet for
                // 4 base damage, with no push.
                hit(p, p.position(), 6, 4, Vec3.ZERO, true);
            }
            case 3 -> {
                if (c.activation() == Activation.PUNCH) {
                    // Dash: horizontal speed is 1.8 times the look direction and the lift is a
                    // fixed 0.35 whatever the pitch. syncVelocity makes the client apply the new
                    // motion, and clearing fallDistance stops the dash from causing fall damage.
                    p.setDeltaMovement(dir.x * 1.8, 0.35, dir.z * 1.8);
                    p.syncVelocity = true; p.fallDistance = 0f;
                    // Hit sphere sits 2 blocks ahead with radius 2.5 and pushes victims along the
                    // dash at half strength.
                    hit(p, p.position().add(dir.scale(2)), 2.5, 6, dir.scale(0.5), true);
                } else if (c.activation() == Activation.SHIFT_HOLD) {
                    // The spin costs 0.25 chi on every hold call, but its burst only happens every
                    // 20 held ticks. So each burst costs 20 × 0.25 = 5 chi if the hold is reported
                    // every tick.
                    if (!c.user().spendChi(0.25f)) {
                        p.connection.send(new ClientboundSetActionBarTextPacket(Component.literal("Not enough chi")));
                        c.cancel();
                        return;
                    }
                    if (c.heldTicks() % 20 == 0) {
                        ServerLevel level = p.level();
                        // Ring of flames around the player
                        for (int a = 0; a < 16; a++) {
                            // 16 points spaced 2π/16 rad (22.5°) apart on a circle of radius 2.5
                            // around the feet.
                            double angle = (a / 16.0) * Math.PI * 2;
                            double r = 2.5;
                            Vec3 flamePos = p.position().add(Math.cos(angle) * r, 0.5, Math.sin(angle) * r);
                            level.sendParticles(ParticleTypes.FLAME, flamePos.x, flamePos.y, flamePos.z, 6, 0.2, 0.3, 0.2, 0.03);
                            level.sendParticles(ParticleTypes.SMALL_FLAME, flamePos.x, flamePos.y, flamePos.z, 4, 0.15, 0.2, 0.15, 0.02);
                        }
                        // Turns the player 72° per burst, so five bursts make one full 360° turn.
                        p.setYRot(p.getYRot() + 72f);
                        p.syncVelocity = true;
                        hit(p, p.position(), 3, 5, Vec3.ZERO, true);
                    }
                }
            }
            case 4 -> {

                if (c.activation() == Activation.SHIFT_HOLD) {

                    // Charge visuals build in three stages: sparks every 5 ticks from tick 5, a
                    // swirl every 4 ticks from tick 40, and a heavy burst every 3 ticks from tick
                    // 80. At heldTicks 120, which divides by 5, 4 and 3, all three fire.
                    if (c.heldTicks() >= 5 && c.heldTicks() % 5 == 0) {
                        p.level().sendParticles(ParticleTypes.ELECTRIC_SPARK, p.getX(), p.getY() + 0.5, p.getZ(), 8, 0.6, 0.8, 0.6, 0.05);
                    }

                    if (c.heldTicks() >= 40 && c.heldTicks() % 4 == 0) {
                        // The angle advances 0.3 rad per held tick. The radius wavers between 0.9
                        // and 1.5, and the height between 0 and 1 above the feet.
                        double angle = c.heldTicks() * 0.3;
                        double r = 1.2 + Math.sin(c.heldTicks() * 0.1) * 0.3;
                        Vec3 swirl = p.position().add(Math.cos(angle) * r, 0.5 + Math.sin(c.heldTicks() * 0.15) * 0.5, Math.sin(angle) * r);
                        p.level().sendParticles(ParticleTypes.ELECTRIC_SPARK, swirl.x, swirl.y, swirl.z, 5, 0.1, 0.1, 0.1, 0.02);
                    }

                    if (c.heldTicks() >= 80 && c.heldTicks() % 3 == 0) {
                        p.level().sendParticles(ParticleTypes.END_ROD, p.getX(), p.getY() + 0.5, p.getZ(), 10, 0.5, 0.8, 0.5, 0.03);
                        p.level().sendParticles(ParticleTypes.ELECTRIC_SPARK, p.getX(), p.getY() + 0.5, p.getZ(), 15, 0.6, 0.8, 0.6, 0.05);
                    }
                }

                if (c.activation() == Activation.SHIFT_RELEASE) {
                    // A release before 80 held ticks does nothing. No upper hold limit is checked
                    // here.
                    if (c.heldTicks() < 80) { c.cancel(); return; }
                    float currentChi = c.user().chi();
                    float maxChi = c.user().effectiveMaxChi();
                    // At least 1 chi is needed. The release then spends everything the user has.
                    if (currentChi < 1f) {
                        p.sendSystemMessage(Component.literal("Not enough chi for lightning."));
                        c.cancel();
                        return;
                    }
                    // Lightning drains all remaining chi; damage scales with how full it was
                    c.user().spendChi(currentChi);
                    // Example: 60 of 100 chi gives a ratio of 0.6, so 6 × 1.6 = 9.6, truncated to
                    // 9. A full bar gives 12. shootLightning then multiplies by damageScale.
                    float chiRatio = currentChi / maxChi;
                    int damage = (int)(6.0 * (1.0 + chiRatio));
                    shootLightning(p, damage);
                }
            }
            case 5 -> {
                if (c.activation() != Activation.SHIFT_PUNCH) { c.cancel(); return; }
                ServerLevel level = p.level();
                double exRadius = 2.0;

                level.sendParticles(ParticleTypes.FLAME, center.x, center.y, center.z, 50, exRadius, exRadius, exRadius, 0.15);
                level.sendParticles(ParticleTypes.LARGE_SMOKE, center.x, center.y, center.z, 25, exRadius * 0.7, exRadius * 0.7, exRadius * 0.7, 0.08);
                level.sendParticles(ParticleTypes.EXPLOSION, center.x, center.y, center.z, 8, 0.5, 0.5, 0.5, 0);

                // Walks a 5×5×5 cube and keeps offsets whose squared distance is at most 4, which
                // is 33 positions. Only replaceable blocks and TNT are removed. TNT is deleted,
                // not primed.
                BlockPos exCenter = BlockPos.containing(center);
                for (int x = -2; x <= 2; x++) {
                    for (int y = -2; y <= 2; y++) {
                        for (int z = -2; z <= 2; z++) {
                            BlockPos pos = exCenter.offset(x, y, z);
                            if (pos.distSqr(exCenter) <= 4) {
                                BlockState state = level.getBlockState(pos);
                                if (state.canBeReplaced() || state.is(Blocks.TNT)) {
                                    level.removeBlock(pos, false);
                                }
                            }
                        }
                    }
                }
                float dmgScale = ZalleLinCore.damageScale(p);
                float rngScale = ZalleLinCore.rangeScale(p);
                // The entity query box below is a fixed 8 blocks wide, so only entities within 4
                // blocks per axis of center are found, whatever rangeScale is.
                double directRadius = 2.0 * rngScale;
                double nearRadius = 4.0 * rngScale;
                level.getEntities(EntityTypeTest.forClass(LivingEntity.class), AABB.ofSize(center, 8, 8, 8), e -> e != p).forEach(e -> {
                    double dist = e.position().distanceTo(center);
                    if (isProtectedByWater(e)) return;
                    // Direct hit: 10 × damageScale, 6 seconds of fire and a 0.8 horizontal knock
                    // away from center. Near hit: half damage, 4 seconds of fire and half the
                    // knock.
                    if (dist <= directRadius) {
                        e.hurt(level.damageSources().playerAttack(p), 10f * dmgScale);
                        e.igniteForSeconds(6);
                        Vec3 knock = e.position().subtract(center).normalize().scale(0.8);
                        e.push(knock.x, 0.3, knock.z);
                    } else if (dist <= nearRadius) {
                        e.hurt(level.damageSources().playerAttack(p), 5f * dmgScale);
                        e.igniteForSeconds(4);
                        Vec3 knock = e.position().subtract(center).normalize().scale(0.4);
                        e.push(knock.x, 0.2, knock.z);
                    }
                });
            }
            case 6 -> {
                if (c.activation() != Activation.SHIFT_HOLD) { c.cancel(); return; }
                // The fire wall drains 0.4 chi per hold call and cancels when chi runs short.
                // Every 20 held ticks it burns radius 4 around a point 3 blocks ahead for 3 base
                // damage.
                if (!c.user().spendChi(0.4f)) { c.cancel(); return; }
                if (c.heldTicks() % 20 == 0) hit(p, p.position().add(dir.scale(3)), 4, 3, Vec3.ZERO, true);
            }
            case 7 -> {

                if (c.activation() == Activation.SHIFT_HOLD) {

                    // Each hold call puts out the player, regenerates 0.1 chi and heals 0.05
                    // health, with no chi cost.
                    p.clearFire();

                    c.user().regenerateChi(0.1f);
                    p.heal(0.05f);

                    ServerLevel level = p.level();
                    BlockPos base = p.blockPosition();
                    // Nearby lava cools: source blocks become obsidian, flowing lava cobblestone
                    for (int x = -2; x <= 2; x++) {
                        for (int y = -2; y <= 2; y++) {
                            for (int z = -2; z <= 2; z++) {
                                BlockPos pos = base.offset(x, y, z);
                                BlockState state = level.getBlockState(pos);
                                if (state.is(Blocks.LAVA)) {
                                    // A LEVEL of 0 marks a lava source, which becomes obsidian.
                                    // Flowing lava (1 to 15) becomes cobblestone.
                                    int lvl = state.getValue(BlockStateProperties.LEVEL);
                                    BlockState replacement;
                                    if (lvl == 0) {
                                        replacement = Blocks.OBSIDIAN.defaultBlockState();
                                    } else {
                                        replacement = Blocks.COBBLESTONE.defaultBlockState();
                                    }

                                    // Sets the state on the chunk itself, then blockChanged queues
                                    // the change so clients see it.
                                    level.getChunkAt(pos).setBlockState(pos, replacement, 3);
                                    level.getChunkSource().blockChanged(pos);
                                    level.sendParticles(ParticleTypes.SMOKE, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 6, 0.3, 0.3, 0.3, 0.05);
                                }
                            }
                        }
                    }

                    double px = p.getX(), py = p.getY(), pz = p.getZ();
                    level.sendParticles(ParticleTypes.FLAME, px, py + 0.8, pz, 8, 0.3, 0.6, 0.3, 0.02);
                    level.sendParticles(ParticleTypes.SMALL_FLAME, px, py + 0.5, pz, 6, 0.25, 0.4, 0.25, 0.01);
                    level.sendParticles(ParticleTypes.FLAME, px, py + 1.2, pz, 4, 0.15, 0.3, 0.15, 0.03);
                    level.sendParticles(ParticleTypes.LARGE_SMOKE, px, py + 1.5, pz, 3, 0.2, 0.1, 0.2, 0.01);
                    // Game-time modulo thins the extra effects: lava drips on every sixth tick and
                    // end-rod sparks on every fourth.
                    if (level.getGameTime() % 6 == 0) {
                        level.sendParticles(ParticleTypes.LAVA, px, py + 0.6, pz, 2, 0.2, 0.3, 0.2, 0);
                    }

                    if (level.getGameTime() % 4 == 0) {
                        level.sendParticles(ParticleTypes.END_ROD, px, py + 0.9, pz, 2, 0.1, 0.1, 0.1, 0);
                    }
                }
            }
            case 8 -> {
                if (c.activation() != Activation.SHIFT_HOLD) { c.cancel(); return; }
                // At 1.3 chi per hold call this is the most expensive hold. Every 20 held ticks it
                // hits radius 3 around a point 4 blocks ahead, pushing victims 0.35 along the look
                // direction.
                if (!c.user().spendChi(1.3f)) { c.cancel(); return; }
                if (c.heldTicks() % 20 == 0) hit(p, p.position().add(dir.scale(4)), 3, 4, dir.scale(0.35), true);
                ServerLevel level = p.level();
                Vec3 meltCenter = p.position().add(dir.scale(4));
                BlockPos meltOrigin = BlockPos.containing(meltCenter);
                float rngScale = ZalleLinCore.rangeScale(p);
                // Melt radius is rounded up: a rangeScale of 1.2 gives ceil(4.8) = 5.
                int meltRadius = (int) Math.ceil(4 * rngScale);
                // Melt ice into water and clear snow within a sphere in front of the player
                for (int mx = -meltRadius; mx <= meltRadius; mx++) {
                    for (int my = -meltRadius; my <= meltRadius; my++) {
                        for (int mz = -meltRadius; mz <= meltRadius; mz++) {
                            BlockPos mpos = meltOrigin.offset(mx, my, mz);
                            // Corners of the cube outside the sphere of radius meltRadius are
                            // skipped.
                            if (mpos.distSqr(meltOrigin) > meltRadius * meltRadius) continue;
                            BlockState mstate = level.getBlockState(mpos);
                            // Ice, packed ice and blue ice become water. Snow variants are
                            // removed. Frosted ice is removed without particles.
                            if (mstate.is(Blocks.ICE)
                                    || mstate.is(Blocks.PACKED_ICE)
                                    || mstate.is(Blocks.BLUE_ICE)) {
                                level.setBlock(mpos, Blocks.WATER.defaultBlockState(), 3);
                                level.sendParticles(ParticleTypes.FLAME,
                                        mpos.getX() + 0.5, mpos.getY() + 0.5, mpos.getZ() + 0.5,
                                        4, 0.3, 0.3, 0.3, 0.02);
                            } else if (mstate.is(Blocks.SNOW)
                                    || mstate.is(Blocks.SNOW_BLOCK)
                                    || mstate.is(Blocks.POWDER_SNOW)) {
                                level.removeBlock(mpos, false);
                                level.sendParticles(ParticleTypes.FLAME,
                                        mpos.getX() + 0.5, mpos.getY() + 0.5, mpos.getZ() + 0.5,
                                        4, 0.3, 0.3, 0.3, 0.02);
                            } else if (mstate.is(Blocks.FROSTED_ICE)) {
                                level.removeBlock(mpos, false);
                            }
                        }
                    }
                }
            }
            case 9 -> {

                if (c.activation() == Activation.SHIFT_HOLD) {
                    if (!c.user().spendChi(0.65f)) { c.cancel(); return; }
                    // Each hold call adds 0.22 of thrust along the look and then caps the speed at
                    // 1.8 while keeping direction. Example: 1.8 forward plus 0.22 gives 2.02,
                    // scaled back to 1.8.
                    Vec3 motion = p.getDeltaMovement().add(dir.scale(0.22));
                    if (motion.length() > 1.8) motion = motion.normalize().scale(1.8);
                    // Clamping vertical speed at -0.1 limits how fast the player sinks, and
                    // resetting fallDistance keeps landing harmless.
                    p.setDeltaMovement(motion.x, Math.max(motion.y, -0.1), motion.z);
                    p.syncVelocity = true;
                    p.fallDistance = 0f;
                    // Exhaust particles appear 0.8 blocks behind the player, against the look
                    // direction.
                    Vec3 exhaust = p.position().subtract(dir.scale(0.8));
                    p.level().sendParticles(ParticleTypes.FLAME, exhaust.x, exhaust.y + 0.1, exhaust.z, 18, 0.25, 0.25, 0.25, 0.06);
                    p.level().sendParticles(ParticleTypes.SMALL_FLAME, exhaust.x, exhaust.y, exhaust.z, 12, 0.2, 0.2, 0.2, 0.03);
                    p.level().sendParticles(ParticleTypes.LARGE_SMOKE, exhaust.x, exhaust.y + 0.1, exhaust.z, 6, 0.2, 0.2, 0.2, 0.02);
                }
            }
            default -> {
            }
        }
    }

    private void shootLightning(ServerPlayer p, int damage) {
        ServerLevel level = p.level();
        Vec3 start = p.getEyePosition();
        Vec3 lookDir = p.getLookAngle().normalize();
        double maxRange = 30.0;

        // Range 30. Fluids are ignored, so the beam passes through water and lava and ends at the
        // first block hit, or 30 blocks out if nothing is hit.
        HitResult blockHit = p.pick(maxRange, 0, false);
        Vec3 endPoint;
        if (blockHit.getType() != HitResult.Type.MISS) {
            endPoint = blockHit.getLocation();
        } else {
            endPoint = start.add(lookDir.scale(maxRange));
        }

        double beamLength = start.distanceTo(endPoint);
        // Four sample points per block of beam: a 30-block beam gives 120 steps, which is 121
        // points including both ends.
        int steps = (int)(beamLength * 4);
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            Vec3 point = start.lerp(endPoint, t);

            // Random jitter of up to ±0.075 per axis makes the sparks look ragged, while the
            // end-rod particles stay on the exact line.
            double jx = (level.getRandom().nextDouble() - 0.5) * 0.15;
            double jy = (level.getRandom().nextDouble() - 0.5) * 0.15;
            double jz = (level.getRandom().nextDouble() - 0.5) * 0.15;
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, point.x + jx, point.y + jy, point.z + jz, 3, 0.02, 0.02, 0.02, 0);
            level.sendParticles(ParticleTypes.END_ROD, point.x, point.y, point.z, 1, 0, 0, 0, 0);
        }

        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, endPoint.x, endPoint.y, endPoint.z, 30, 0.3, 0.3, 0.3, 0.1);
        level.sendParticles(ParticleTypes.END_ROD, endPoint.x, endPoint.y, endPoint.z, 10, 0.2, 0.2, 0.2, 0.02);

        // Pick the nearest entity within 1 block of the beam line
        LivingEntity target = null;
        double closestProj = Double.MAX_VALUE;
        // The query cube is centred on the beam's midpoint with side beamLength + 2, so it covers
        // the whole segment.
        for (LivingEntity entity : level.getEntities(EntityTypeTest.forClass(LivingEntity.class),
                AABB.ofSize(start.add(endPoint).scale(0.5), beamLength + 2, beamLength + 2, beamLength + 2),
                e -> e != p)) {
            // Measures from the entity's mid-body height, half its eye height. A negative
            // projection means behind the player, and one beyond beamLength means past the end
            // point; both are skipped.
            Vec3 toEntity = entity.position().add(0, entity.getEyeHeight() * 0.5, 0).subtract(start);
            double proj = toEntity.dot(lookDir);
            if (proj < 0 || proj > beamLength) continue;
            Vec3 closestPoint = start.add(lookDir.scale(proj));
            double distToBeam = entity.position().add(0, entity.getEyeHeight() * 0.5, 0).distanceTo(closestPoint);
            // closestProj holds distance along the beam, not distance from it. An entity within 1
            // block of the line that is nearer the player wins.
            if (distToBeam < 1.0 && proj < closestProj) {
                closestProj = proj;
                target = entity;
            }
        }
        // Only the one chosen entity is considered. If water protects it, no other entity on the
        // beam is hit instead.
        if (target != null && !isProtectedByWater(target)) {
            float dmgScale = ZalleLinCore.damageScale(p);
            target.hurt(level.damageSources().playerAttack(p), damage * dmgScale);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, target.getX(), target.getY() + target.getEyeHeight() * 0.5, target.getZ(), 20, 0.3, 0.5, 0.3, 0.08);
        }
    }

    /**
     * radius is scaled by rangeScale before it sizes the particles and the search. Example: radius
     * 6 at scale 1 gives 84 flame, 60 small-flame, 30 smoke and 18 lava particles.
     */
    private void hit(ServerPlayer p, Vec3 center, double radius, double damage, Vec3 push, boolean fire) {
        float dmgScale = ZalleLinCore.damageScale(p);
        float rngScale = ZalleLinCore.rangeScale(p);
        radius *= rngScale;
        double scaledDamage = damage * dmgScale;
        ServerLevel level = p.level();
        level.sendParticles(ParticleTypes.FLAME, center.x, center.y, center.z, (int)(radius * 14), radius, radius, radius, 0.12);
        level.sendParticles(ParticleTypes.SMALL_FLAME, center.x, center.y, center.z, (int)(radius * 10), radius * 0.8, radius * 0.8, radius * 0.8, 0.08);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, center.x, center.y, center.z, (int)(radius * 5), radius * 0.7, radius * 0.7, radius * 0.7, 0.04);
        level.sendParticles(ParticleTypes.LAVA, center.x, center.y, center.z, (int)(radius * 3), radius * 0.5, radius * 0.5, radius * 0.5, 0);
        // Every living entity within radius of the center takes the same damage, push and fire.
        double reach = radius;
        level.getEntities(EntityTypeTest.forClass(LivingEntity.class), AABB.ofSize(center, radius * 2, radius * 2, radius * 2), e -> e != p).forEach(e -> {
            // The box query is a cube. This distance check from the entity's feet narrows it to a
            // sphere of the scaled radius.
            if (isProtectedByWater(e) || e.position().distanceTo(center) > reach) return;
            e.hurt(level.damageSources().playerAttack(p), (float) scaledDamage);
            e.push(push.x, push.y, push.z);
            if (fire) e.igniteForSeconds(8);
        });
    }

    private void launchFireball(ServerPlayer p, Vec3 dir, boolean charged) {
        if (FIREBALLS.size() >= MAX_FIREBALLS) return;
        Vec3 origin = p.getEyePosition().add(dir.scale(0.8));
        double speed = charged ? 1.4 : 1.1;
        float dmgScale = ZalleLinCore.damageScale(p);
        // Velocity is the unit direction times 1.1, or 1.4 when charged. Damage is 5 or 10 times
        // damageScale, fixed now at launch.
        Fireball fb = new Fireball(p, origin, dir.normalize().scale(speed), (charged ? 10f : 5f) * dmgScale, charged);
        FIREBALLS.add(fb);
        p.level().sendParticles(ParticleTypes.LAVA, origin.x, origin.y, origin.z, charged ? 10 : 5, 0.2, 0.2, 0.2, 0);
    }

    private void tickFireballs(MinecraftServer server) {
        FIREBALLS.removeIf(fb -> {
            // Returning true from removeIf drops the fireball. If the owner is gone or has changed
            // level, it vanishes without exploding.
            if (fb.owner.isRemoved() || fb.owner.level() != fb.level) return true;
            ServerLevel level = fb.level;
            double trailRadius = fb.charged ? 0.35 : 0.22;
            level.sendParticles(ParticleTypes.FLAME, fb.pos.x, fb.pos.y, fb.pos.z, fb.charged ? 16 : 9, trailRadius, trailRadius, trailRadius, 0.01);
            level.sendParticles(ParticleTypes.SMALL_FLAME, fb.pos.x, fb.pos.y, fb.pos.z, fb.charged ? 10 : 6, trailRadius, trailRadius, trailRadius, 0.01);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, fb.pos.x, fb.pos.y, fb.pos.z, 4, trailRadius, trailRadius, trailRadius, 0);
            // Collision is tested at the next position before the ball moves, and an explosion
            // happens there.
            Vec3 next = fb.pos.add(fb.vel);
            double hitRadius = fb.charged ? 1.3 : 0.9;
            // Entity contact uses a cube of half-width 0.9, or 1.3 when charged, around the next
            // position. It counts only living entities other than the owner.
            List<LivingEntity> targets = level.getEntities(EntityTypeTest.forClass(LivingEntity.class), AABB.ofSize(next, hitRadius * 2, hitRadius * 2, hitRadius * 2), e -> e != fb.owner && e.isAlive());
            BlockPos blockPos = BlockPos.containing(next);
            // A block counts as solid if its collision shape is not empty. Only the block
            // containing the next point is tested.
            boolean blocked = !level.getBlockState(blockPos).getCollisionShape(level, blockPos).isEmpty();
            // Explode on contact with an entity or solid block, or after 70 ticks of flight
            if (!targets.isEmpty() || blocked || ++fb.life > 70) {
                explodeFireball(fb, next);
                return true;
            }
            fb.pos = next;
            return false;
        });
    }

    private void explodeFireball(Fireball fb, Vec3 at) {
        ServerLevel level = fb.level;
        // Every living non-owner entity in the cube of side 2 × radius takes the full stored
        // damage, with no falloff by distance. Charged blasts reach farther, knock harder and burn
        // longer.
        double radius = fb.charged ? 3.0 : 1.8;
        level.sendParticles(ParticleTypes.FLAME, at.x, at.y, at.z, fb.charged ? 60 : 35, radius * 0.4, radius * 0.4, radius * 0.4, 0.14);
        level.sendParticles(ParticleTypes.LAVA, at.x, at.y, at.z, fb.charged ? 12 : 7, radius * 0.3, radius * 0.3, radius * 0.3, 0);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y, at.z, fb.charged ? 20 : 12, radius * 0.3, radius * 0.3, radius * 0.3, 0.05);
        level.getEntities(EntityTypeTest.forClass(LivingEntity.class), AABB.ofSize(at, radius * 2, radius * 2, radius * 2), e -> e != fb.owner && e.isAlive()).forEach(e -> {
            if (isProtectedByWater(e)) return;
            e.hurt(level.damageSources().playerAttack(fb.owner), fb.damage);
            Vec3 knock = e.position().subtract(at).normalize().scale(fb.charged ? 0.8 : 0.5);
            e.push(knock.x, 0.25, knock.z);
            e.igniteForSeconds(fb.charged ? 8 : 5);
        });
    }
    // Entities in or touching water are immune to fire attacks
    private static boolean isProtectedByWater(LivingEntity entity) {
        // Being in water is enough. Otherwise any water block overlapping the hitbox grown by 0.05
        // counts, so standing right next to water also protects.
        if (entity.isInWater()) return true;

        // Matches the water block itself, not waterlogged blocks of other types.
        for (BlockPos pos : BlockPos.betweenClosed(entity.getBoundingBox().inflate(0.05))) {
            if (entity.level().getBlockState(pos).is(Blocks.WATER)) return true;
        }
        return false;
    }
    /**
     * State of one fireball in flight. level is captured from the owner at launch, so
     * tickFireballs can tell when the owner has left it. pos advances each tick, and life counts
     * ticks of free flight.
     */
    private static final class Fireball {
        final ServerPlayer owner;
        final ServerLevel level;
        Vec3 pos;
        final Vec3 vel;
        final float damage;
        final boolean charged;
        int life;
        Fireball(ServerPlayer owner, Vec3 pos, Vec3 vel, float damage, boolean charged) {
            this.owner = owner; this.level = owner.level(); this.pos = pos; this.vel = vel; this.damage = damage; this.charged = charged;
        }
    }
}
