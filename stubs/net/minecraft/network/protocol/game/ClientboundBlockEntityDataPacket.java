// Stand-in for Minecraft's ClientboundBlockEntityDataPacket (host, not rebuilt): a block entity's update tag on
// its way to the client.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
    private final BlockPos pos;
    private final CompoundTag tag;

    private ClientboundBlockEntityDataPacket(BlockPos pos, CompoundTag tag) {
        this.pos = pos;
        this.tag = tag;
    }

    public static ClientboundBlockEntityDataPacket create(BlockEntity blockEntity) {
        // This stub uses fixed BUILT_IN registries; the game uses the level's registries and also
        // sends the block entity type.
        return new ClientboundBlockEntityDataPacket(blockEntity.getBlockPos(),
                blockEntity.getUpdateTag(RegistryAccess.BUILT_IN));
    }

    public BlockPos getPos() {
        return pos;
    }

    public CompoundTag getTag() {
        return tag;
    }
}
