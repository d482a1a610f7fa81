// Stand-in for Minecraft's Level (host, not rebuilt): block states, block entities and entities at positions;
// every chunk counts as loaded.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.capabilities.BlockCapability;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps blocks, block entities and entities in plain maps and a list with no chunks, while the
 * game's Level stores them in loaded chunks.
 */
public abstract class Level implements LevelReader {
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    protected final Map<BlockPos, BlockState> blocks = new ConcurrentHashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new ConcurrentHashMap<>();
    protected final List<Entity> entities = new CopyOnWriteArrayList<>();
    protected long gameTime;
    private final RecipeManager recipeManager;

    protected Level(boolean isClientSide, RecipeManager recipeManager) {
        this.isClientSide = isClientSide;
        this.recipeManager = recipeManager;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public ResourceKey<Level> dimension() {
        // This is always the overworld here, while the game's level returns its own dimension.
        return OVERWORLD;
    }

    @Override
    public RegistryAccess registryAccess() {
        return RegistryAccess.BUILT_IN;
    }

    @Nullable
    public MinecraftServer getServer() {
        // Always null here, while the game's server level returns its server.
        return null;
    }

    public abstract List<? extends Player> players();

    public boolean isLoaded(BlockPos pos) {
        // Counts any position with a height from -64 to 319 as loaded. The game also checks
        // horizontal bounds and whether the chunk is loaded.
        return pos.getY() >= -64 && pos.getY() < 320;
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        // Builds a new LevelChunk on each call, while the game returns the chunk it has loaded.
        return new LevelChunk(new ChunkPos(pos));
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** All block entities, for saving and for the host's lookups. */
    public List<BlockEntity> blockEntities() {
        return new ArrayList<>(blockEntities.values());
    }

    /**
     * Ignores flags and makes no neighbour updates or onPlace call, both of which the game's
     * setBlock performs.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) {
            return false;
        }
        if (state.isAir()) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, state);
        }
        old.onRemove(this, pos, state, false);
        if (state.hasBlockEntity() && getBlockEntity(pos) == null) {
            BlockEntity be = ((EntityBlock) state.getBlock()).newBlockEntity(pos, state);
            if (be != null) {
                setBlockEntity(be);
            }
        }
        blockChanged(pos, state);
        return true;
    }

    /** Called after a block changed; the server level passes it on to the client. */
    protected void blockChanged(BlockPos pos, BlockState state) {
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
        BlockEntity old = blockEntities.put(blockEntity.getBlockPos(), blockEntity);
        if (old != null && old != blockEntity) {
            old.setRemoved();
        }
        blockEntity.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) {
            be.setRemoved();
        }
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        // Always sets air and ignores isMoving, while the game puts back the block of the fluid at
        // that position.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** Called when a block entity changed; the game marks its chunk for saving. */
    public void blockEntityChanged(BlockPos pos) {
    }

    /**
     * Does nothing here, while the game sends the change on toward clients.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /**
     * Does nothing here, while the game updates nearby comparators.
     */
    public void updateNeighbourForOutputSignal(BlockPos pos, Block block) {
    }

    public boolean addFreshEntity(Entity entity) {
        entities.add(entity);
        return true;
    }

    /** Every entity in the level: dropped items, lightning bolts; players are kept apart. */
    public List<Entity> getEntities() {
        return entities;
    }

    public List<ItemEntity> droppedItems() {
        List<ItemEntity> items = new ArrayList<>();
        for (Entity e : entities) {
            if (e instanceof ItemEntity item) {
                items.add(item);
            }
        }
        return items;
    }

    public void playSound(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(@Nullable Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
            float volume, float pitch) {
    }

    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }

    /** NeoForge: the capability of the block entity at pos, through the provider registered for its type. */
    @Nullable
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, @Nullable C context) {
        BlockEntity be = getBlockEntity(pos);
        return be == null ? null : capability.getCapability(be, context);
    }

    public void tickTime() {
        gameTime++;
    }
}
