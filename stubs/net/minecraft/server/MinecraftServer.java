// Stand-in for Minecraft: the server with its one level and its players; a tick runs time, swings and the tick event.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class MinecraftServer {
    public static final class PlayerList {
        private final List<ServerPlayer> players = new ArrayList<>();
        public List<ServerPlayer> getPlayers() { return players; }
    }
    public final ServerLevel level = new ServerLevel();
    private final PlayerList playerList = new PlayerList();
    public PlayerList getPlayerList() { return playerList; }
    public ServerPlayer addPlayer(double x, double y, double z) {
        ServerPlayer p = new ServerPlayer(level, x, y, z);
        level.addFreshEntity(p);
        playerList.getPlayers().add(p);
        return p;
    }
    /**
     * Only game time and swings advance before the end-of-tick event; Minecraft also ticks levels
     * and entities first.
     */
    public void tickServer() {
        level.gameTime++;
        for (ServerPlayer p : playerList.getPlayers()) p.updateSwingTime();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }
}
