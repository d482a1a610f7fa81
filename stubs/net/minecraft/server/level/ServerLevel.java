// Stand-in for Minecraft's ServerLevel (host, not rebuilt): the server's world. Block and block entity changes
// reach the client at the end of the tick, as the game's chunk holders send them; the level saves its blocks and
// block entities to the world folder and loads them back.
package net.minecraft.server.level;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<BlockPos> changedBlocks = new LinkedHashSet<>();
    private final Set<BlockPos> changedBlockEntities = new LinkedHashSet<>();

    public ServerLevel(MinecraftServer server) {
        super(false, server.getRecipeManager());
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public List<ServerPlayer> players() {
        return players;
    }

    @Override
    protected void blockChanged(BlockPos pos, BlockState state) {
        changedBlocks.add(pos);
        changedBlockEntities.add(pos);
    }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        changedBlockEntities.add(pos.immutable());
    }

    /** Sends this tick's block changes and block entity updates to every player. */
    public void broadcastChanges() {
        for (BlockPos pos : changedBlocks) {
            BlockState state = getBlockState(pos);
            for (ServerPlayer player : players) {
                player.connection.send(client -> client.handleBlockUpdate(pos, state));
            }
        }
        for (BlockPos pos : changedBlockEntities) {
            BlockEntity be = getBlockEntity(pos);
            Packet<?> packet = be == null ? null : be.getUpdatePacket();
            if (packet instanceof ClientboundBlockEntityDataPacket data) {
                for (ServerPlayer player : players) {
                    player.connection.send(client -> client.handleBlockEntityData(data));
                }
            }
        }
        changedBlocks.clear();
        changedBlockEntities.clear();
    }

    /** What a joining player's client receives: every block and each block entity's update tag. */
    public void sendLevelTo(ServerPlayer player) {
        for (BlockPos pos : new ArrayList<>(blocks.keySet())) {
            BlockState state = getBlockState(pos);
            player.connection.send(client -> client.handleBlockUpdate(pos, state));
        }
        for (BlockEntity be : blockEntities()) {
            CompoundTag tag = be.getUpdateTag(registryAccess());
            BlockPos pos = be.getBlockPos();
            player.connection.send(client -> client.handleBlockEntityTag(pos, tag));
        }
    }

    /**
     * Only advances the game time here, unlike Minecraft, whose level tick also runs entities,
     * scheduled block ticks, weather and more.
     */
    public void tick() {
        tickTime();
    }

    /**
     * All blocks go into one blocks.dat file in the world folder here, unlike Minecraft, which
     * stores them chunk by chunk in region files.
     */
    private Path blocksFile() {
        return server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT).resolve("blocks.dat");
    }

    public void save() throws IOException {
        ListTag list = new ListTag();
        for (BlockPos pos : blocks.keySet()) {
            CompoundTag entry = new CompoundTag();
            entry.putLong("pos", pos.asLong());
            entry.putString("block", BuiltInRegistries.BLOCK.getKey(getBlockState(pos).getBlock()).toString());
            BlockEntity be = getBlockEntity(pos);
            if (be != null) {
                entry.put("entity", be.saveWithFullMetadata(registryAccess()));
            }
            list.add(entry);
        }
        CompoundTag root = new CompoundTag();
        root.put("blocks", list);
        root.putLong("time", gameTime);
        Files.createDirectories(blocksFile().getParent());
        NbtIo.writeCompressed(root, blocksFile());
    }

    public void load() throws IOException {
        if (!Files.exists(blocksFile())) {
            return;
        }
        CompoundTag root = NbtIo.readCompressed(blocksFile(), NbtAccounter.unlimitedHeap());
        gameTime = root.getLong("time");
        ListTag list = root.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            BlockPos pos = BlockPos.of(entry.getLong("pos"));
            // Each block comes back in its block's default state, because save writes only the
            // block's id, unlike Minecraft, which stores the full block state with its properties.
            BlockState state = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(entry.getString("block"))).defaultBlockState();
            blocks.put(pos, state);
            if (entry.contains("entity")) {
                BlockEntity be = ((net.minecraft.world.level.block.EntityBlock) state.getBlock()).newBlockEntity(pos, state);
                be.loadWithComponents(entry.getCompound("entity"), registryAccess());
                setBlockEntity(be);
            }
        }
    }

    public void unload() {
        for (BlockEntity be : blockEntities()) {
            be.onChunkUnloaded();
        }
    }
}
