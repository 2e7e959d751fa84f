/*
 * Keeps the slot-to-ability registry and each player's chi, and at the end of every server tick
 * turns each player's selected slot, shift key and swing into ability runs. Hold ticks go straight
 * to execute with no chi check or spend. A punch, shift punch or release goes through once, which
 * checks the cost first and spends it only if the ability did not cancel. A cancel during a hold
 * is kept in the player's BendingUser, and skips the remaining hold ticks and the release until
 * shift is let go.
 */
package com.zallelin.core;

import com.zallelin.core.api.Activation;
import com.zallelin.core.api.BendingContext;
import com.zallelin.core.api.SimpleAbility;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ZalleLinCore implements ModInitializer {
    /** One ability a hotbar slot, numbered 1 to 9. */
    public static final class Registry {
        /**
         * A second ability on the same slot replaces the first; a slot with none gives null.
         */
        private final Map<Integer, SimpleAbility> bySlot = new HashMap<>();
        public void register(SimpleAbility ability) { bySlot.put(ability.slot(), ability); }
        public SimpleAbility get(int slot) { return bySlot.get(slot); }
    }
    private static final Registry REGISTRY = new Registry();
    private static final Map<UUID, BendingUser> USERS = new HashMap<>();
    public static Registry registry() { return REGISTRY; }
    public static BendingUser user(ServerPlayer p) { return USERS.computeIfAbsent(p.getUUID(), id -> new BendingUser()); }
    public static float damageScale(ServerPlayer p) { return 1f; }
    public static float rangeScale(ServerPlayer p) { return 1f; }
    @Override
    public void onInitialize() {
        ServerTickEvents.END_SERVER_TICK.register(ZalleLinCore::dispatch);
    }
    /** Turns each player's shift key and swing into activations of the ability on the selected slot. */
    private static void dispatch(MinecraftServer server) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // selected counts from 0 and slots from 1, so selected 4 gives slot 5.
            SimpleAbility a = REGISTRY.get(p.getInventory().selected + 1);
            if (a == null) continue;
            BendingUser u = user(p);
            if (p.isShiftKeyDown()) {
                u.heldTicks++;
                if (!u.holdCancelled && a.activations().contains(Activation.SHIFT_HOLD)) {
                    BendingContext c = new BendingContext(p, u, a, Activation.SHIFT_HOLD, u.heldTicks);
                    a.execute(c);
                    u.holdCancelled = c.cancelled();
                }
            } else if (u.heldTicks > 0) {
                // Runs before the reset so the release sees the whole hold, e.g. heldTicks 20
                // after twenty held ticks.
                if (!u.holdCancelled) once(p, u, a, Activation.SHIFT_RELEASE);
                u.heldTicks = 0;
                u.holdCancelled = false;
            }
            // swingTime is 0 only on a swing's first tick, so one swing is one punch; a plain
            // punch always sees heldTicks 0 because the release branch has already cleared it.
            if (p.swinging && p.swingTime == 0) once(p, u, a, p.isShiftKeyDown() ? Activation.SHIFT_PUNCH : Activation.PUNCH);
        }
    }
    /** A one-shot activation costs the ability's chi, spent only when it was not cancelled. */
    private static void once(ServerPlayer p, BendingUser u, SimpleAbility a, Activation activation) {
        if (!a.activations().contains(activation)) return;
        if (u.chi() < a.chiCost()) {
            p.connection.send(new ClientboundSetActionBarTextPacket(Component.literal("Not enough chi")));
            return;
        }
        BendingContext c = new BendingContext(p, u, a, activation, u.heldTicks);
        a.execute(c);
        if (!c.cancelled()) u.spendChi(a.chiCost());
    }
}
