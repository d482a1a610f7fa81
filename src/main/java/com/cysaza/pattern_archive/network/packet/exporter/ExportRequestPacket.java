/*
 * Handles a client request to export every pattern held in the AE grid reached through a block,
 * either for the client to keep or for a server-side save. On the server work queue it checks, in
 * order, the upload setting, a per-player cooldown, an existing target file and the player's
 * distance. It then gathers pattern tags from every grid node with an inventory, adds aliases and
 * groups from an adjacent routing hub, and serializes the lot on IO_POOL. The bytes go to the
 * player as one S2CPatternSyncPacket header followed by numbered PacketFileChunk pieces, all
 * carrying one random session id.
 */
package com.cysaza.pattern_archive.network.packet.exporter;

import appeng.api.inventories.InternalInventory;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.cysaza.pattern_archive.PatternArchive;
import com.cysaza.pattern_archive.api.network.PacketFileChunk;
import com.cysaza.pattern_archive.block.entity.BaseAEBlockEntity;
import com.cysaza.pattern_archive.block.entity.PatternRoutingHubBlockEntity;
import com.cysaza.pattern_archive.config.PatternArchiveConfig;
import com.cysaza.pattern_archive.network.ModNetwork;
import com.cysaza.pattern_archive.util.PatternNbtUtils;
import com.cysaza.pattern_archive.util.PatternProviderAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

public class ExportRequestPacket {
    /**
     * Maps a player UUID to the time in milliseconds of their last export. Entries expire five
     * minutes after being written, so a configured cooldown above 300 seconds acts as at most five
     * minutes, and a missing entry counts as a last export at time 0.
     */
    private static final Cache<UUID, Long> COOLDOWNS = CacheBuilder.newBuilder().expireAfterWrite(5, TimeUnit.MINUTES).build();
    private final BlockPos pos;
    private final boolean saveToServer;
    private final String customFileName;
    private final boolean saveAsPublic;
    private final boolean forceOverwrite;

    public ExportRequestPacket(BlockPos pos, boolean saveToServer, String customFileName, boolean saveAsPublic, boolean forceOverwrite) {
        this.pos = pos;
        this.saveToServer = saveToServer;
        this.customFileName = customFileName;
        this.saveAsPublic = saveAsPublic;
        this.forceOverwrite = forceOverwrite;
    }

    public ExportRequestPacket(FriendlyByteBuf buf) {
        this.pos = buf.m_130135_(); this.saveToServer = buf.readBoolean(); this.customFileName = buf.m_130277_();
        // The last two flags are read only while bytes remain, so a buffer that ends after the
        // name decodes both as false.
        this.saveAsPublic = buf.isReadable() && buf.readBoolean();
        this.forceOverwrite = buf.isReadable() && buf.readBoolean();
    }
    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(pos); buf.writeBoolean(saveToServer); buf.m_130070_(customFileName);
        buf.writeBoolean(saveAsPublic); buf.writeBoolean(forceOverwrite);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sender = ctx.get().getSender();

        // The name is cleaned with the same rules as in C2SDeleteFilePacket, e.g. "a/b?c" becomes
        // "b_c.nbt". This happens before the work is queued, because the sender is read here as
        // well.
        String pureFileName = new File(this.customFileName).getName().replaceAll("[\\\\/:*?\"<>|]", "_");
        if (!pureFileName.toLowerCase().endsWith(".nbt")) pureFileName += ".nbt";
        final String safeFileName = pureFileName;

        ctx.get().enqueueWork(() -> {
            if (sender == null) return;

            // This check comes before the cooldown check, so a refused upload doesn't start a
            // cooldown.
            if (this.saveToServer && !PatternArchiveConfig.SERVER.allowServerUpload.get()) {
                sender.m_213846_(Component.m_237115_("message.pattern_archive.cloud.upload_disabled").m_130940_(ChatFormatting.RED));
                return;
            }

            UUID uuid = sender.m_20148_();
            long now = System.currentTimeMillis();
            Long lastActObj = COOLDOWNS.getIfPresent(uuid);
            long lastAct = lastActObj != null ? lastActObj : 0;
            int cooldownReq = PatternArchiveConfig.SERVER.exportCooldownSeconds.get();

            // Example: with a 10-second cooldown and a last export 3000 ms ago, 3000 < 10000 and
            // the request is refused. The time is recorded only further down, once the prompt and
            // distance checks have passed.
            if (now - lastAct < cooldownReq * 1000L) {
                sender.m_213846_(Component.m_237110_("message.pattern_archive.cloud.cooldown", new Object[]{cooldownReq}).m_130940_(ChatFormatting.RED));
                return;
            }

            if (this.saveToServer) {
                File destDir;
                // A public save needs both the request flag and the sender passing m_20310_(2).
                // Otherwise it quietly goes to the player's own directory.
                if (this.saveAsPublic && sender.m_20310_(2)) {
                    destDir = PatternArchiveConfig.getPublicServerPatternDir(sender.f_8924_);
                } else {
                    destDir = PatternArchiveConfig.getPlayerServerPatternDir(sender.f_8924_, uuid);
                }

                // The directory is created here even if the export later stops because the grid is
                // empty or offline.
                if (!destDir.exists()) destDir.mkdirs();
                File targetFile = new File(destDir, safeFileName);

                // Ask the client for confirmation before overwriting an existing file
                if (targetFile.exists() && !this.forceOverwrite) {
                    // The request ends here without recording a cooldown, so a repeated request
                    // with forceOverwrite set isn't blocked by it.
                    ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sender), new S2CFileExistsPromptPacket(safeFileName));
                    return;
                }
            }

            // A value above 64.0 for the block centre (coordinates plus 0.5) ends the request with
            // no message to the player.
            if (sender.m_20275_(this.pos.m_123341_() + 0.5D, this.pos.m_123342_() + 0.5D, this.pos.m_123343_() + 0.5D) > 64.0D) return;

            // The cooldown is recorded before the grid is inspected, so an empty or offline grid
            // still uses it up.
            COOLDOWNS.put(uuid, now);
            Level level = sender.m_9236_();
            BlockEntity be = level.m_7702_(this.pos);

            // A block entity of any other type ends the request with no message. A
            // BaseAEBlockEntity whose node or grid is null gets the offline message.
            if (be instanceof BaseAEBlockEntity aeBE) {
                IGridNode mainNode = aeBE.getActionableNode();
                if (mainNode != null && mainNode.getGrid() != null) {
                    IGrid grid = mainNode.getGrid();
                    ListTag patternList = new ListTag();

                    int craftingCount = 0;
                    int processingCount = 0;

                    for (IGridNode gridNode : grid.getNodes()) {
                        Object owner = gridNode.getOwner();
                        // Only owners for which PatternProviderAdapter returns an inventory are
                        // scanned; every other node is skipped.
                        InternalInventory inv = PatternProviderAdapter.getInventory(owner);

                        if (inv != null) {
                            String mbName = PatternProviderAdapter.getMultiblockName(owner);
                            String renamedName = PatternProviderAdapter.getRenamedProviderName(owner);

                            for (int i = 0; i < inv.size(); i++) {
                                ItemStack stack = inv.getStackInSlot(i);
                                if (isVisuallyPattern(stack)) {
                                    CompoundTag tag = stack.m_41739_(new CompoundTag());
                                    // The tag saved from the stack is passed through
                                    // buildRenderSafeTag before being classified and stored.
                                    tag = PatternNbtUtils.buildRenderSafeTag(tag);

                                    boolean isProcessing = PatternNbtUtils.isProcessingPattern(tag);
                                    // Only processing patterns are labelled. The multiblock name
                                    // wins over the provider's custom name, and crafting patterns
                                    // carry neither.
                                    if (isProcessing) {
                                        if (mbName != null && !mbName.isEmpty()) {
                                            tag.m_128359_("_MultiblockName", mbName);
                                        } else if (renamedName != null && !renamedName.isEmpty()) {
                                            tag.m_128359_("_ProviderName", renamedName);
                                        }
                                        processingCount++;
                                    } else {
                                        craftingCount++;
                                    }
                                    patternList.add(tag);
                                }
                            }
                        }
                    }

                    int finalCount = craftingCount + processingCount;
                    // No pattern found means nothing is sent, but the cooldown was already
                    // recorded above.
                    if (finalCount == 0) {
                        sender.m_213846_(Component.m_237115_("message.pattern_archive.export.empty").m_130940_(ChatFormatting.YELLOW));
                        return;
                    }

                    CompoundTag aliasTag = new CompoundTag();
                    CompoundTag groupDataTag = new CompoundTag();

                    // Take aliases and pattern groups from the first adjacent routing hub
                    for (Direction dir : Direction.values()) {
                        BlockEntity neighbor = level.m_7702_(this.pos.m_121945_(dir));
                        if (neighbor instanceof PatternRoutingHubBlockEntity receptacle) {
                            // Aliases are copied as plain string entries. Groups are nested as
                            // route name, then group name, then a list of key strings.
                            Map<String, String> aliases = receptacle.getGroupManager().modAliasesInMemory;
                            if (!aliases.isEmpty()) {
                                for (Map.Entry<String, String> entry : aliases.entrySet()) { aliasTag.m_128359_(entry.getKey(), entry.getValue()); }
                            }
                            if (!receptacle.getGroupManager().patternGroups.isEmpty()) {
                                for (Map.Entry<String, LinkedHashMap<String, Set<String>>> entry : receptacle.getGroupManager().patternGroups.entrySet()) {
                                    CompoundTag routeTag = new CompoundTag();
                                    for (Map.Entry<String, Set<String>> groupEntry : entry.getValue().entrySet()) {
                                        ListTag itemList = new ListTag();
                                        for (String aeKeyStr : groupEntry.getValue()) { itemList.add(StringTag.m_129297_(aeKeyStr)); }
                                        routeTag.m_128365_(groupEntry.getKey(), itemList);
                                    }
                                    groupDataTag.m_128365_(entry.getKey(), routeTag);
                                }
                            }
                            // The loop stops at the first hub in Direction.values() order, even if
                            // its maps are empty, so any other adjacent hub is never read.
                            break;
                        }
                    }

                    CompoundTag finalData = new CompoundTag();
                    finalData.m_128365_("patterns", patternList);
                    finalData.m_128405_("count", finalCount);
                    // The alias and group keys are left out when empty, while "count" always
                    // equals the number of entries in "patterns".
                    if (!aliasTag.m_128456_()) finalData.m_128365_("modAliases", aliasTag);
                    if (!groupDataTag.m_128456_()) finalData.m_128365_("PatternGroups", groupDataTag);

                    sender.m_213846_(Component.m_237110_("message.pattern_archive.export.sending_detailed", new Object[]{finalCount, craftingCount, processingCount}).m_130940_(ChatFormatting.AQUA));

                    // Serializing and sending run on IO_POOL so the server thread isn't held up.
                    // finalData is no longer changed once it is captured here.
                    CompletableFuture.runAsync(() -> {
                        try {
                            byte[] fullData;
                            try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                                NbtIo.m_128947_(finalData, bos);
                                fullData = bos.toByteArray();
                            }

                            // Send a header packet, then the serialized data split into fixed-size chunks
                            final int CHUNK_SIZE = 20480;
                            // Example: 50000 bytes gives ceil(50000 / 20480) = 3 chunks of 20480,
                            // 20480 and 9040 bytes.
                            int totalChunks = (int) Math.ceil((double) fullData.length / CHUNK_SIZE);
                            UUID sessionId = UUID.randomUUID();

                            // The header goes out before any chunk and carries the chunk total,
                            // file name, pattern count and the upload and public flags.
                            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sender),
                                    new S2CPatternSyncPacket(sessionId, totalChunks, safeFileName, finalCount, this.saveToServer, this.saveAsPublic));

                            for (int chunkIndex = 0; chunkIndex < totalChunks; chunkIndex++) {
                                int start = chunkIndex * CHUNK_SIZE;
                                // The last chunk is shorter whenever the data length isn't a
                                // multiple of CHUNK_SIZE.
                                int chunkLength = Math.min(CHUNK_SIZE, fullData.length - start);
                                byte[] chunkData = new byte[chunkLength];
                                System.arraycopy(fullData, start, chunkData, 0, chunkLength);

                                ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sender),
                                        new PacketFileChunk(sessionId, chunkIndex, chunkData));
                            }
                        } catch (Exception e) {
                            // The failure message is sent through the server executor, because
                            // this catch block runs on the IO thread.
                            sender.f_8924_.execute(() -> sender.m_213846_(Component.m_237110_("message.pattern_archive.export.server_fail", new Object[]{e.getMessage()}).m_130940_(ChatFormatting.RED)));
                            PatternArchive.LOGGER.error("图纸出口档案阵列数据切片时引发严重崩溃", e);
                        }
                    }, PatternArchive.IO_POOL);
                } else {
                    sender.m_213846_(Component.m_237115_("message.pattern_archive.export.offline").m_130940_(ChatFormatting.RED));
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Example: a stack with a tag holding "in" passes unless the tag also has both "keys" and
     * "amts". A stack with no tag, or whose registry id contains storage_cell, fluid_cell or
     * drive, fails. A tag with neither "in" nor "out" also fails.
     */
    private boolean isVisuallyPattern(ItemStack stack) {
        if (!stack.m_41782_()) return false;
        CompoundTag tag = stack.m_41783_();
        if (tag.m_128441_("keys") && tag.m_128441_("amts")) return false;

        String id = ForgeRegistries.ITEMS.getKey(stack.m_41720_()).toString();
        if (id.contains("storage_cell") || id.contains("fluid_cell") || id.contains("drive")) return false;

        return tag.m_128441_("in") || tag.m_128441_("out");
    }
}
