// Stand-in for the Minecraft server and Fabric loader: loads the mod's main entrypoints from fabric.mod.json,
// then runs one player in one level from commands read on standard input.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zallelin.core.ZalleLinCore;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ModInitializer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public final class Main {
    /**
     * Takes each main entrypoint as a plain class name with a no-argument constructor; Fabric
     * Loader also accepts Class::member references and objects that name a language adapter.
     */
    public static void loadMods() throws Exception {
        try (var in = new InputStreamReader(Main.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            JsonObject mod = JsonParser.parseReader(in).getAsJsonObject();
            for (JsonElement e : mod.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
                ((ModInitializer) Class.forName(e.getAsString()).getConstructor().newInstance()).onInitialize();
            }
        }
    }
    public static void main(String[] args) throws Exception {
        loadMods();
        MinecraftServer server = new MinecraftServer();
        ServerLevel level = server.level;
        ServerPlayer p = server.addPlayer(0.5, 64, 0.5);
        List<LivingEntity> targets = new ArrayList<>();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            try {
                switch (w[0]) {
                    case "" -> { }
                    case "slot" -> p.getInventory().selected = Integer.parseInt(w[1]) - 1;
                    case "look" -> { p.setYRot(Float.parseFloat(w[1])); p.setXRot(Float.parseFloat(w[2])); }
                    case "sneak", "unsneak" -> p.setShiftKeyDown(w[0].equals("sneak"));
                    case "punch" -> p.swing();
                    case "tick" -> { for (int i = w.length > 1 ? Integer.parseInt(w[1]) : 1; i > 0; i--) server.tickServer(); }
                    case "spawn" -> {
                        LivingEntity t = new LivingEntity(level, Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]));
                        level.addFreshEntity(t);
                        targets.add(t);
                    }
                    case "block" -> {
                        BlockState s = Blocks.valueOf(w[4].toUpperCase()).defaultBlockState();
                        if (w.length > 5) s = s.setValue(BlockStateProperties.LEVEL, Integer.parseInt(w[5]));
                        level.setBlock(new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])), s, 3);
                    }
                    case "status" -> {
                        System.out.printf("player %s chi %.2f%n", p, ZalleLinCore.user(p).chi());
                        for (int i = 0; i < targets.size(); i++) System.out.println("target " + (i + 1) + " " + targets.get(i));
                        for (Map.Entry<BlockPos, BlockState> b : level.blocks.entrySet()) {
                            BlockPos pos = b.getKey();
                            System.out.printf("block %d %d %d %s %d%n", pos.x(), pos.y(), pos.z(), b.getValue().block().name().toLowerCase(), b.getValue().level());
                        }
                        System.out.println("particles " + level.particles);
                        level.particles.clear();
                    }
                    default -> System.out.println("unknown command: " + w[0]);
                }
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                System.out.println("cannot read: " + line + " (" + e.getMessage() + ")");
            }
        }
    }
}
