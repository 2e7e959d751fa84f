// Stand-in for Minecraft: a player, its hotbar slot, its messages printed to standard output, and a pick along its look.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends LivingEntity {
    public static final class Connection {
        public void send(ClientboundSetActionBarTextPacket packet) { System.out.println("[action bar] " + packet.text().text()); }
    }
    public static final class Inventory { public int selected; }
    public final Connection connection = new Connection();
    private final Inventory inventory = new Inventory();
    public ServerPlayer(ServerLevel level, double x, double y, double z) { super(level, x, y, z); }
    public Inventory getInventory() { return inventory; }
    public void sendSystemMessage(Component message) { System.out.println("[chat] " + message.text()); }
    /**
     * Ignores partialTicks and fluids and samples the look every 0.05 blocks against collision
     * shapes; Minecraft's pick traces outline shapes exactly and can stop at fluids.
     */
    public HitResult pick(double range, float partialTicks, boolean fluids) {
        Vec3 eye = getEyePosition(), look = getLookAngle();
        for (double d = 0; d <= range; d += 0.05) {
            Vec3 at = eye.add(look.scale(d));
            BlockPos pos = BlockPos.containing(at);
            if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) return new HitResult(HitResult.Type.BLOCK, at);
        }
        return new HitResult(HitResult.Type.MISS, eye.add(look.scale(range)));
    }
}
