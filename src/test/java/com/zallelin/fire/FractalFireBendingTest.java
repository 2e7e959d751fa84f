/*
 * Loads the mod's entrypoints once, then drives a new MinecraftServer and its one player per test
 * by hotbar slot, look, shift and swing, checking health, fire, blocks, motion, yaw, chi and
 * printed lines. JUnit builds a new instance for each test, so each gets a fresh level and a
 * player with a new UUID, which ZalleLinCore.user meets with a full 100-chi BendingUser though its
 * maps are static. The player stands at (0.5, 64, 0.5) facing +z at yaw and pitch 0, and most
 * targets are placed on that line.
 */
package com.zallelin.fire;

import static com.zallelin.core.api.Activation.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zallelin.core.ZalleLinCore;
import com.zallelin.core.api.SimpleAbility;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs the mod as the stand-in server loads it, driven by one player's slot, look, shift and swing. */
class FractalFireBendingTest {
    /**
     * Captures action-bar and chat lines printed after loading; emptied before each test so said
     * counts only that test's output.
     */
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    private final MinecraftServer server = new MinecraftServer();
    private final ServerLevel level = server.level;
    private final ServerPlayer p = server.addPlayer(0.5, 64, 0.5);

    /**
     * Runs once per class: a second call would register every tick listener again and run each
     * activation twice per tick.
     */
    @BeforeAll static void load() throws Exception {
        Main.loadMods();
        System.setOut(new PrintStream(OUT, true));
    }
    @BeforeEach void clearOutput() { OUT.reset(); }

    private LivingEntity target(double x, double z) {
        LivingEntity t = new LivingEntity(level, x, 64, z);
        level.addFreshEntity(t);
        return t;
    }
    private void block(int x, int y, int z, Blocks b) { level.setBlock(new BlockPos(x, y, z), b.defaultBlockState(), 3); }
    private Blocks blockAt(int x, int y, int z) { return level.getBlockState(new BlockPos(x, y, z)).block(); }
    private void ticks(int n) { for (int i = 0; i < n; i++) server.tickServer(); }
    /**
     * The swing is seen in this same tick because tickServer moves swingTime from -1 to 0 before
     * the listeners run; a shift punch is also hold tick 1 and leaves shift down.
     */
    private void punch(boolean shift) { p.setShiftKeyDown(shift); p.swing(); ticks(1); }
    private void hold(int n) { p.setShiftKeyDown(true); ticks(n); }
    private void release() { p.setShiftKeyDown(false); ticks(1); }
    private float chi() { return ZalleLinCore.user(p).chi(); }
    /**
     * text is a regular expression, hence the escaped brackets; splitting on it plus a line break
     * with limit -1 keeps trailing empties, so one matching line gives two pieces and a count of
     * 1.
     */
    private int said(String text) { return OUT.toString().split(text + "\\R", -1).length - 1; }

    @Test void loadsNineAbilitiesOnSlotsAndTheFireballTickerAfterTheCore() {
        String[] names = {"Fire Blast", "Blaze", "Firekick", "Lightning", "Combustion", "Fire Shield", "Fire Breath", "Dragon Breath", "Fire Jets"};
        float[] costs = {13f, 13f, 8f, 0f, 50f, 0f, 0f, 0f, 0f};
        for (int i = 0; i < 9; i++) {
            SimpleAbility a = ZalleLinCore.registry().get(i + 1);
            assertEquals(names[i], a.name());
            assertEquals(costs[i], a.chiCost());
        }
        assertEquals(Set.of(PUNCH, SHIFT_HOLD, SHIFT_RELEASE), ZalleLinCore.registry().get(1).activations());
        assertEquals(Set.of(SHIFT_PUNCH), ZalleLinCore.registry().get(5).activations());
        punch(false);
        // The flame count in the punch tick shows the fireball ticker ran after dispatch within
        // that tick, which needs it registered after the core.
        assertEquals(9, level.particles.get(ParticleTypes.FLAME), "the fireball flew in the tick that launched it");
    }

    @Test void fireBlastLaunchesFireballsChargedByAHoldOfTwentyTicks() {
        LivingEntity t = target(0.5, 8.5);
        punch(false);
        ticks(10);
        assertEquals(15f, t.getHealth());
        assertEquals(100, t.getRemainingFireTicks());
        assertEquals(87f, chi());
        hold(20);
        release();
        ticks(10);
        // The 20-tick hold takes the target from 15 to 5; the 19-tick hold still launches a
        // fireball, and each release costs 13 like a punch, so 100 − 3 × 13 = 61.
        assertEquals(5f, t.getHealth());
        hold(19);
        release();
        ticks(10);
        assertEquals(0f, t.getHealth());
        assertEquals(61f, chi());
    }

    @Test void fireballStopsAtASolidBlock() {
        // At eye height (eye y 65.62) on the flight line, so it stops the fireball before the
        // target behind it.
        block(0, 65, 5, Blocks.STONE);
        LivingEntity behind = target(0.5, 8.5);
        punch(false);
        ticks(20);
        assertEquals(20f, behind.getHealth());
    }

    @Test void fireballBurstsAfterSeventyTicksOfFlight() {
        // 1.5 blocks off the line and 79 out: unharmed for 69 ticks, then hit by the burst on the
        // seventieth.
        LivingEntity beside = target(2.0, 79.4);
        punch(false);
        ticks(69);
        assertEquals(20f, beside.getHealth());
        ticks(1);
        assertEquals(15f, beside.getHealth());
    }

    @Test void fireballSparesTargetsInOrTouchingWater() {
        block(0, 64, 5, Blocks.WATER);
        // Water below the second target's feet: its box bottom at y 64 touches this block's top.
        block(2, 63, 5, Blocks.WATER);
        LivingEntity in = target(0.5, 5.5), touching = target(2.0, 5.5), dry = target(-1.0, 5.5);
        punch(false);
        ticks(5);
        assertEquals(20f, in.getHealth());
        assertEquals(20f, touching.getHealth());
        assertEquals(15f, dry.getHealth());
    }

    @Test void blazeBurnsTargetsNearThePlayer() {
        p.getInventory().selected = 1;
        LivingEntity near = target(0.5, 5.5), far = target(0.5, 9.5), corner = target(5.5, 5.5);
        punch(false);
        assertEquals(16f, near.getHealth());
        assertEquals(160, near.getRemainingFireTicks());
        assertEquals(20f, far.getHealth());
        assertEquals(20f, corner.getHealth());
        assertEquals(87f, chi());
    }

    @Test void firekickDashesAndSpinsUntilChiRunsOut() {
        p.getInventory().selected = 2;
        LivingEntity t = target(0.5, 2.5);
        punch(false);
        Vec3 m = p.getDeltaMovement();
        assertEquals(0, m.x, 1e-9);
        assertEquals(0.35, m.y, 1e-9);
        assertEquals(1.8, m.z, 1e-9);
        assertEquals(14f, t.getHealth());
        hold(20);
        assertEquals(72f, p.getYRot());
        assertEquals(87f, chi(), 1e-4);
        // 100 − 8 for the kick left 92, so the 20 hold ticks cost 5; with about 0.3 left, the next
        // 30 ticks add no yaw and print once, as the core skips a cancelled hold.
        ZalleLinCore.user(p).spendChi(chi() - 0.3f);
        hold(30);
        assertEquals(72f, p.getYRot());
        assertEquals(1, said("\\[action bar\\] Not enough chi"), "a cancelled hold runs no more");
    }

    @Test void lightningStrikesTheNearestTargetOnTheBeamAfterEightyTicks() {
        p.getInventory().selected = 3;
        LivingEntity near = target(0.5, 10.5), far = target(0.5, 15.5);
        // Only a hold of at least 80 ticks strikes: 79 spends nothing, while 80 takes 12 from the
        // nearer target, spares the farther one and empties chi.
        hold(79);
        release();
        assertEquals(20f, near.getHealth());
        assertEquals(100f, chi());
        hold(80);
        release();
        assertEquals(8f, near.getHealth());
        assertEquals(20f, far.getHealth());
        assertEquals(0f, chi());
        hold(80);
        release();
        assertEquals(8f, near.getHealth());
        assertEquals(1, said("\\[chat\\] Not enough chi for lightning\\."));
        ZalleLinCore.user(p).regenerateChi(100f);
        LivingEntity above = new LivingEntity(level, 0.5, 70, 2.5);
        level.addFreshEntity(above);
        // Pitch −70 gives look (0, 0.94, 0.34); from eye (0.5, 65.62, 0.5) the beam reaches z 2.5
        // near y 71.1, inside this target's box of y 70 to 71.8.
        p.setXRot(-70f);
        hold(80);
        release();
        assertEquals(8f, above.getHealth());
    }

    @Test void combustionBlastsThePointSixAheadForFiftyChi() {
        p.getInventory().selected = 4;
        block(0, 64, 7, Blocks.TNT);
        block(0, 65, 6, Blocks.SNOW);
        block(0, 64, 5, Blocks.STONE);
        block(0, 64, 9, Blocks.TNT);
        LivingEntity close = target(0.5, 7.5), further = target(0.5, 9.5);
        // Six ahead of the eye is (0.5, 65.62, 6.5), inside the snow block; the TNT at z 7 and the
        // snow are cleared, the stone and the TNT at z 9 stay, and the nearer target takes 10
        // against 5.
        punch(true);
        assertEquals(Blocks.AIR, blockAt(0, 64, 7));
        assertEquals(Blocks.AIR, blockAt(0, 65, 6));
        assertEquals(Blocks.STONE, blockAt(0, 64, 5));
        assertEquals(Blocks.TNT, blockAt(0, 64, 9));
        assertEquals(10f, close.getHealth());
        assertEquals(15f, further.getHealth());
        assertEquals(50f, chi());
        ZalleLinCore.user(p).spendChi(1f);
        // 49 chi is below the cost of 50, so the core refuses the shift punch with its action-bar
        // line.
        punch(true);
        assertEquals(10f, close.getHealth());
        assertEquals(1, said("\\[action bar\\] Not enough chi"));
    }

    @Test void fireShieldHurtsAheadEveryTwentyHoldTicks() {
        p.getInventory().selected = 5;
        LivingEntity t = target(0.5, 3.5);
        hold(39);
        // 39 ticks at 0.4 chi each leave 84.4, and the target has lost 3.
        assertEquals(17f, t.getHealth());
        assertEquals(100f - 39 * 0.4f, chi(), 1e-3);
    }

    @Test void fireBreathCoolsLavaPutsOutFireAndRestores() {
        p.getInventory().selected = 6;
        block(1, 64, 0, Blocks.LAVA);
        level.setBlock(new BlockPos(-1, 64, 0), Blocks.LAVA.defaultBlockState().setValue(BlockStateProperties.LEVEL, 3), 3);
        block(3, 64, 0, Blocks.LAVA);
        p.igniteForSeconds(5);
        p.hurt(null, 10f);
        ZalleLinCore.user(p).spendChi(50f);
        // Lava at x 1 and x −1 flanks the player's block and is cooled; the lava at x 3 stays.
        hold(20);
        assertEquals(Blocks.OBSIDIAN, blockAt(1, 64, 0));
        assertEquals(Blocks.COBBLESTONE, blockAt(-1, 64, 0));
        assertEquals(Blocks.LAVA, blockAt(3, 64, 0));
        assertEquals(0, p.getRemainingFireTicks());
        assertEquals(11f, p.getHealth(), 1e-3);
        assertEquals(52f, chi(), 1e-3);
    }

    @Test void dragonBreathMeltsIceAndSnowAheadAndHurts() {
        p.getInventory().selected = 7;
        block(0, 64, 4, Blocks.ICE);
        block(1, 64, 4, Blocks.SNOW);
        LivingEntity t = target(0.5, 5.5);
        hold(20);
        assertEquals(Blocks.WATER, blockAt(0, 64, 4));
        assertEquals(Blocks.AIR, blockAt(1, 64, 4));
        assertEquals(16f, t.getHealth());
        assertEquals(74f, chi(), 1e-3);
    }

    @Test void fireJetsSpeedAlongTheLookUpToTheCap() {
        p.getInventory().selected = 8;
        hold(20);
        // After 20 ticks speed sits at the 1.8 cap; looking straight down, one more tick leaves y
        // motion at −0.1, and 21 ticks at 0.65 chi cost 13.65.
        assertEquals(1.8, p.getDeltaMovement().length(), 1e-9);
        p.setXRot(90f);
        hold(1);
        assertEquals(-0.1, p.getDeltaMovement().y, 1e-9);
        assertEquals(100f - 21 * 0.65f, chi(), 1e-3);
    }

    @Test void activationsTheAbilityDoesNotTakeDoNothing() {
        LivingEntity t = target(0.5, 5.5);
        p.getInventory().selected = 1;
        // Blaze takes no shift punch, hold or release, and Combustion no plain punch; the core
        // returns before its chi check, so nothing is spent.
        punch(true);
        hold(20);
        release();
        p.getInventory().selected = 4;
        punch(false);
        assertEquals(20f, t.getHealth());
        assertEquals(100f, chi());
    }
}
