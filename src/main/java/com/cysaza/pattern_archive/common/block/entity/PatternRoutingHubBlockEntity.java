/*
 * Stores a routing hub's GUI state (tab and search text), its owner, a whitelist of player names
 * and a one-slot tool inventory in block NBT, and sends that same data to clients. Pattern and
 * group data live in a RoutingGroupManager that is fetched lazily from RoutingHubGlobalTracker by
 * owner UUID on the server. Each pattern edit goes through that manager, marks it dirty, then asks
 * the tracker to notify viewers. Group data found in the block's own NBT is held back until the
 * manager exists and is then merged into it once. The static executeIfAuthorized gate lets network
 * handlers run an action only for a player who is near the hub or carries an addresser bound to
 * it, and who passes hasAccess.
 */
package com.cysaza.pattern_archive.common.block.entity;

import com.cysaza.pattern_archive.api.pattern.IVirtualPattern;
import com.cysaza.pattern_archive.common.logic.PatternDistributionEngine;
import com.cysaza.pattern_archive.common.logic.RoutingGroupManager;
import com.cysaza.pattern_archive.common.logic.RoutingHubGlobalTracker;
import com.cysaza.pattern_archive.common.menu.PatternRoutingHubMenu;
import com.cysaza.pattern_archive.common.registry.ModBlockEntities;
import com.cysaza.pattern_archive.common.registry.ModComponents;
import com.cysaza.pattern_archive.network.payload.RoutingHubUpdateNotifyPayload;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

public class PatternRoutingHubBlockEntity extends BaseAEBlockEntity implements MenuProvider {

    /**
     * Saved into NBT and, through getUpdateTag, sent to clients, so the hub's screen can reopen on
     * the last tab and search.
     */
    public int savedTabIndex = 0;
    public String savedSearchQuery = "";
    /**
     * The override forwards slot changes to the block entity, so putting in or taking out the tool
     * marks the hub dirty and the slot gets saved.
     */
    public final SimpleContainer toolInventory = new SimpleContainer(1) {
        @Override
        public void setChanged() {
            super.setChanged();
            PatternRoutingHubBlockEntity.this.setChanged();
        }
    };

    /**
     * A null owner means the hub is unclaimed; hasAccess then lets every player in, while isOwner
     * still refuses players without permissions.
     */
    public UUID ownerUUID = null;
    public String ownerName = "Unknown";
    /**
     * Holds player names, not UUIDs, matched against the player's current name; the set drops
     * duplicates and keeps insertion order for saving.
     */
    public final Set<String> whitelist = new LinkedHashSet<>();

    private RoutingGroupManager groupManager;

    /**
     * Group data read from the block's NBT before a server-side manager can be fetched; it is
     * merged by getGroupManager and then cleared so it is applied at most once.
     */
    private CompoundTag pendingLegacyGroupData = null;

    /**
     * Cached after the first call. On a server level with an owner, the manager comes from the
     * tracker, the hub is registered, and any pending legacy group data is loaded and marked
     * dirty. In every other case (client side, or no owner yet) a local manager is built, possibly
     * with a null UUID. bindOwner clears the cache so a local manager made before claiming is
     * replaced.
     */
    public RoutingGroupManager getGroupManager() {
        if (this.groupManager == null) {
            if (this.level instanceof ServerLevel sl && this.ownerUUID != null) {
                this.groupManager = RoutingHubGlobalTracker.getOrCreateManager(this.ownerUUID, sl);
                RoutingHubGlobalTracker.registerHub(this);
                if (this.pendingLegacyGroupData != null) {
                    this.groupManager.loadGroups(this.pendingLegacyGroupData, sl.registryAccess());

                    this.groupManager.markDirty();
                    this.pendingLegacyGroupData = null;
                }
            } else {
                this.groupManager = new RoutingGroupManager(this.ownerUUID);
            }
        }
        return this.groupManager;
    }

    public PatternRoutingHubBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PATTERN_ROUTING_HUB_BE.get(), pos, state);
    }

    /**
     * Only the first claim counts; later calls do nothing. Resetting the cached manager makes the
     * next lookup go to the tracker under the new owner's UUID.
     */
    public void bindOwner(Player player) {
        if (this.ownerUUID == null) {
            this.ownerUUID = player.getUUID();
            this.ownerName = player.getName().getString();
            if (this.level instanceof ServerLevel) {
                this.groupManager = null;
                this.getGroupManager();
            }
            this.setChanged();
        }
    }

    /**
     * Stricter than hasAccess: whitelisted players and players on an unclaimed hub get false here
     * unless they have permission level 2 or above.
     */
    public boolean isOwner(Player player) {
        if (player.hasPermissions(2)) return true;
        return this.ownerUUID != null && this.ownerUUID.equals(player.getUUID());
    }

    /**
     * Checks run from broadest to narrowest: permission level, unclaimed hub, owner UUID, then
     * whitelist by display name, so a whitelisted player who changes name loses access.
     */
    public boolean hasAccess(Player player) {

        if (player.hasPermissions(2)) return true;
        if (this.ownerUUID == null) return true;
        if (player.getUUID().equals(this.ownerUUID)) return true;

        String pName = player.getName().getString();
        return this.whitelist.contains(pName);
    }

    /**
     * Server side and owned only; calling getGroupManager here merges any legacy group data at
     * load time instead of waiting for the first GUI action.
     */
    @Override public void onLoad() { super.onLoad(); if (this.level != null && !this.level.isClientSide && this.ownerUUID != null) { RoutingHubGlobalTracker.registerHub(this); this.getGroupManager(); } }

    /**
     * Unregisters before the base removal so the tracker stops counting a hub that is gone.
     */
    @Override public void setRemoved() { if (this.level != null && !this.level.isClientSide) RoutingHubGlobalTracker.unregisterHub(this); super.setRemoved(); }

    @Override public void onChunkUnloaded() { if (this.level != null && !this.level.isClientSide) RoutingHubGlobalTracker.unregisterHub(this); super.onChunkUnloaded(); }

    /**
     * Marks dirty and syncs only when the tab or the query really changed, so repeated identical
     * updates from the screen cost no block update.
     */
    public void updateSearchState(int tabIndex, String query) {
        boolean changed = false;
        if (this.savedTabIndex != tabIndex) { this.savedTabIndex = tabIndex; changed = true; }
        if (!this.savedSearchQuery.equals(query)) { this.savedSearchQuery = query; changed = true; }
        if (changed) { this.setChanged(); this.syncToClient(); }
    }

    /**
     * Replaces all aliases rather than merging; viewers of every hub under this owner are notified
     * because the manager is looked up by owner.
     */
    public void setModAliases(java.util.Map<String, String> aliases) {

        this.getGroupManager().modAliasesInMemory.clear();
        this.getGroupManager().modAliasesInMemory.putAll(aliases);
        this.getGroupManager().markDirty();
        RoutingHubGlobalTracker.notifyAllViewers(this.ownerUUID);
    }

    /**
     * Out-of-range indices are ignored silently. Removing an entry shifts later indices down, so
     * ghost data is purged and the index map rebuilt before marking dirty and notifying viewers.
     */
    public void destroyPattern(int index) {
        RoutingGroupManager gm = this.getGroupManager();
        if (index >= 0 && index < gm.storedPatterns.size()) {
            gm.storedPatterns.remove(index);
            gm.purgeGhostData();
            gm.rebuildIndexMap();
            gm.markDirty();
            RoutingHubGlobalTracker.notifyAllViewers(this.ownerUUID);
        }
    }

    /**
     * Rewrites the pattern at the index in place, then runs the same purge, rebuild, dirty and
     * notify steps as destroyPattern; out-of-range indices do nothing.
     */
    public void applyRoutingFix(int index, String newMachineId, List<String> newGroup, String newRecipeId, List<CompoundTag> inputs, List<CompoundTag> outputs, boolean isCrafting) {
        RoutingGroupManager gm = this.getGroupManager();
        if (index >= 0 && index < gm.storedPatterns.size()) {
            IVirtualPattern vp = gm.storedPatterns.get(index);
            vp.rebuildPatternMatrix(newMachineId, newGroup, newRecipeId, inputs, outputs, isCrafting);
            gm.purgeGhostData();
            gm.rebuildIndexMap();
            gm.markDirty();
            RoutingHubGlobalTracker.notifyAllViewers(this.ownerUUID);
        }
    }

    /**
     * Both this and startDistribution hand identical arguments to the same engine call.
     */
    public void executeDistribution(ServerPlayer player, List<BlockPos> targetMachines, ItemStack addresserTool, int transferMode, int routeMode, List<String> selectedModIds, List<String> routeFilterList) {
        PatternDistributionEngine.executeDistribution(this, player, targetMachines, addresserTool, transferMode, routeMode, selectedModIds, routeFilterList);
    }

    public void startDistribution(ServerPlayer player, List<BlockPos> targetMachines, ItemStack addresserTool, int tMode, int rMode, List<String> mods, List<String> routes) { PatternDistributionEngine.executeDistribution(this, player, targetMachines, addresserTool, tMode, rMode, mods, routes); }

    /**
     * Group and pattern data are not written here; only GUI state, owner, whitelist and tool go
     * into block NBT. Owner, whitelist and tool are left out when unset or empty.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);

        tag.putInt("GuiTab", this.savedTabIndex);
        tag.putString("GuiSearch", this.savedSearchQuery);

        if (this.ownerUUID != null) {
            tag.putUUID("OwnerUUID", this.ownerUUID);
            tag.putString("OwnerName", this.ownerName);
        }

        if (!this.whitelist.isEmpty()) {
            net.minecraft.nbt.ListTag wlTag = new net.minecraft.nbt.ListTag();
            for (String name : this.whitelist) wlTag.add(net.minecraft.nbt.StringTag.valueOf(name));
            tag.put("Whitelist", wlTag);
        }

        ItemStack tool = this.toolInventory.getItem(0);
        if (!tool.isEmpty()) {
            tag.put("AddresserInventory", tool.saveOptional(registries));
        }
    }

    /**
     * Owner, tab and search are only overwritten when their keys exist, so a tag lacking them
     * keeps the current values.
     */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);

        if (tag.hasUUID("OwnerUUID")) { this.ownerUUID = tag.getUUID("OwnerUUID"); this.ownerName = tag.getString("OwnerName"); }

        if (tag.contains("GuiTab")) this.savedTabIndex = tag.getInt("GuiTab");
        if (tag.contains("GuiSearch")) this.savedSearchQuery = tag.getString("GuiSearch");

        // Cleared first so names removed elsewhere do not linger after a reload.
        this.whitelist.clear();
        // The current layout is a list of name strings; the older compound layout below is read
        // for its values only, and its keys are ignored.
        if (tag.contains("Whitelist", 9)) {
            net.minecraft.nbt.ListTag wlTag = tag.getList("Whitelist", 8);
            for (int i = 0; i < wlTag.size(); i++) this.whitelist.add(wlTag.getString(i));
        } else if (tag.contains("Whitelist", 10)) { // 向后兼容老架构
            CompoundTag wlTag = tag.getCompound("Whitelist");
            for (String key : wlTag.getAllKeys()) this.whitelist.add(wlTag.getString(key));
        }

        if (tag.contains("AddresserInventory", 10)) {
            ItemStack tool = ItemStack.parseOptional(registries, tag.getCompound("AddresserInventory"));
            this.toolInventory.setItem(0, tool);
        }

        // Only stored here, because the level may not be a ServerLevel yet during loading;
        // getGroupManager merges it later.
        if (tag.contains("GroupData")) {

            this.pendingLegacyGroupData = tag.getCompound("GroupData");
        }
    }

    /**
     * Reuses saveAdditional, so clients receive the same fields as the saved NBT, owner and
     * whitelist included.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        this.saveAdditional(tag, registries);
        return tag;
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Server only; sendBlockUpdated makes the server send getUpdatePacket, which carries
     * getUpdateTag, to clients tracking the chunk.
     */
    public void syncToClient() {
        if (this.level != null && !this.level.isClientSide) {
            this.level.sendBlockUpdated(this.getBlockPos(), this.getBlockState(), this.getBlockState(), 3);
        }
    }

    /**
     * Sends the refresh payload to one player and then a normal block update for everyone tracking
     * the block.
     */
    public void syncDataToSinglePlayer(ServerPlayer sp) {
        if (this.level != null && !this.level.isClientSide) {
            PacketDistributor.sendToPlayer(sp, new RoutingHubUpdateNotifyPayload(this.worldPosition));
            this.syncToClient();
        }
    }

    /**
     * Viewers are players whose open menu is a hub menu at this position. With none, only the
     * block update is sent; otherwise each viewer also gets the refresh payload first.
     */
    public void syncDataToViewers() {
        if (this.level != null && !this.level.isClientSide) {
            List<ServerPlayer> viewers = new ArrayList<>();
            for (Player p : this.level.players()) {
                if (p instanceof ServerPlayer sp) {
                    if (sp.containerMenu instanceof com.cysaza.pattern_archive.common.menu.PatternRoutingHubMenu menu) {
                        if (menu.pos.equals(this.worldPosition)) {
                            viewers.add(sp);
                        }
                    }
                }
            }

            if (viewers.isEmpty()) { this.syncToClient(); return; }

            RoutingHubUpdateNotifyPayload payload = new RoutingHubUpdateNotifyPayload(this.worldPosition);
            for (ServerPlayer sp : viewers) {
                PacketDistributor.sendToPlayer(sp, payload);
            }
            this.syncToClient();
        }
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.pattern_archive.pattern_routing_hub");
    }

    @Override
    @Nullable
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        // The menu receives only the position; it has no direct reference to this block entity.
        return new PatternRoutingHubMenu(containerId, playerInventory, this.worldPosition);
    }

    /**
     * The check runs inside enqueueWork, so world and inventory reads happen on the main thread. A
     * squared distance of 64 means within 8 blocks of the block's centre. Farther players must
     * carry an addresser whose bound position equals this one; if neither holds, the request is
     * dropped with no message. A denied access and a missing or replaced block each get their own
     * red message.
     */
    public static void executeIfAuthorized(IPayloadContext ctx, BlockPos pos, java.util.function.BiConsumer<ServerPlayer, PatternRoutingHubBlockEntity> action) {
        ctx.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) ctx.player();
            if (player == null) return;

            boolean isNear = player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64;
            boolean hasRemoteTool = false;

            if (!isNear) {
                for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                    ItemStack stack = player.getInventory().getItem(i);

                    if (stack.getItem() instanceof com.cysaza.pattern_archive.common.item.PatternAddresserItem && stack.has(ModComponents.BOUND_RECEPTACLE.get())) {
                        GlobalPos boundPos = stack.get(ModComponents.BOUND_RECEPTACLE.get());
                        if (boundPos != null && boundPos.pos().equals(pos)) { hasRemoteTool = true; break; }
                    }
                }
            }

            if (!isNear && !hasRemoteTool) return;

            BlockEntity be = player.level().getBlockEntity(pos);
            if (be instanceof PatternRoutingHubBlockEntity receptacle) {
                if (receptacle.hasAccess(player)) {
                    action.accept(player, receptacle);
                } else {
                    player.sendSystemMessage(Component.translatable("message.pattern_archive.receptacle.access_denied").withStyle(ChatFormatting.RED));
                }
            } else {
                player.sendSystemMessage(Component.translatable("message.pattern_archive.distribute.error.destroyed").withStyle(ChatFormatting.RED));
            }
        });
    }
}
