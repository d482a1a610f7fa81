/*
 * Builds a network-wide route table for a routing hub from the live AE grid it is attached to.
 * Each grid node whose owner the adapter gives an inventory for is scanned: processing patterns
 * are deduplicated by AE key, made render-ready and tagged with the owner's multiblock or renamed
 * provider name, while crafting pattern keys are only gathered. Stored crafting patterns whose
 * keys appear on the grid are then removed from the hub on the handler thread. Only serialization
 * and sending run on the IO pool, and the reply reports the removed count.
 */
package com.cysaza.pattern_archive.network.packet.routing_hub;

import appeng.api.inventories.InternalInventory;

import com.cysaza.pattern_archive.PatternArchive;
import com.cysaza.pattern_archive.block.entity.PatternRoutingHubBlockEntity;
import com.cysaza.pattern_archive.network.ModNetwork;
import com.cysaza.pattern_archive.util.PatternNbtUtils;
import com.cysaza.pattern_archive.util.PatternProviderAdapter;
import com.cysaza.pattern_archive.util.VirtualPattern;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 客户端请求提取全网路由表的跨端通信报文。
 * <p>服务端扫描 AE 网络中各供应器内的处理图纸，清除与网络中合成图纸重复的虚影，
 * 再在 IO 线程打包下发给客户端做 JEI 推演。</p>
 */
public class C2SSyncNetworkRoutingPacket {
    public final BlockPos pos;

    public C2SSyncNetworkRoutingPacket(BlockPos pos) {
        this.pos = pos;
    }

    public C2SSyncNetworkRoutingPacket(FriendlyByteBuf buf) {
        this.pos = buf.m_130135_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(pos);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        PatternRoutingHubBlockEntity.executeIfAuthorized(ctx, pos, (player, receptacle) -> {
            var mainNode = receptacle.getActionableNode();
            // Without an actionable node or a grid, the player gets a red offline message and
            // nothing is scanned or removed.
            if (mainNode == null || mainNode.getGrid() == null) {
                player.m_213846_(Component.m_237115_("message.pattern_archive.export.offline").m_130940_(ChatFormatting.RED));
                return;
            }

            var grid = mainNode.getGrid();
            player.m_9236_();
            Map<String, CompoundTag> foundAndMapped = new HashMap<>();
            Set<String> networkCraftingKeys = new HashSet<>();

            for (var gridNode : grid.getNodes()) {
                Object owner = gridNode.getOwner();
                InternalInventory inv = PatternProviderAdapter.getInventory(owner);
                if (inv == null) continue;

                // Both names are looked up once per owner and reused for every pattern in its
                // slots.
                String mbName = PatternProviderAdapter.getMultiblockName(owner);
                String renamedName = PatternProviderAdapter.getRenamedProviderName(owner);

                for (int i = 0; i < inv.size(); i++) {
                    ItemStack stack = inv.getStackInSlot(i);
                    if (isVisuallyPattern(stack)) {
                        CompoundTag tag = stack.m_41739_(new CompoundTag());

                        // Crafting patterns are only recorded by key for the removal pass; a null
                        // or empty key is ignored and so never causes a removal.
                        if (PatternNbtUtils.isCraftingPattern(tag)) {
                            VirtualPattern tempVp = new VirtualPattern(tag);
                            String keyStr = tempVp.getAEKeyString();
                            if (keyStr != null && !keyStr.isEmpty()) networkCraftingKeys.add(keyStr);
                        } else if (PatternNbtUtils.isProcessingPattern(tag)) {
                            VirtualPattern tempVp = new VirtualPattern(tag);
                            String keyStr = tempVp.getAEKeyString();

                            // The first processing pattern with a given key wins; copies in other
                            // providers or slots are dropped, so each key is sent once.
                            if (!foundAndMapped.containsKey(keyStr)) {
                                PatternNbtUtils.sanitizePatternTag(tag);
                                // Sanitizing works on the tag in place, but the tag returned by
                                // buildRenderSafeTag is the one kept, so the id is written onto it
                                // afterwards.
                                tag = PatternNbtUtils.buildRenderSafeTag(tag);
                                tag.m_128359_("id", "ae2:processing_pattern");

                                // A multiblock name takes precedence; the renamed provider name is
                                // stored only when no multiblock name is set.
                                if (mbName != null && !mbName.isEmpty()) tag.m_128359_("_MultiblockName", mbName);
                                else if (renamedName != null && !renamedName.isEmpty()) tag.m_128359_("_ProviderName", renamedName);

                                foundAndMapped.put(keyStr, tag);
                            }
                        }
                    }
                }
            }

            // 在主线程移除与网络中合成图纸重复的虚影
            int removedCraftingCount = 0;
            if (!networkCraftingKeys.isEmpty()) {
                int beforeSize = receptacle.getGroupManager().storedPatterns.size();
                // Only stored crafting patterns whose key is on the grid are removed; with 12
                // stored before and 9 after, the reported count is 3.
                boolean hasRemoved = receptacle.getGroupManager().storedPatterns.removeIf(vp -> vp.isCrafting() && networkCraftingKeys.contains(vp.getAEKeyString()));

                if (hasRemoved) {
                    removedCraftingCount = beforeSize - receptacle.getGroupManager().storedPatterns.size();
                    // The ghost data is purged and the index map rebuilt only after the list
                    // shrinks, then the hub is marked dirty and viewers are updated; none of this
                    // runs when nothing was removed.
                    receptacle.getGroupManager().purgeGhostData();
                    receptacle.getGroupManager().rebuildIndexMap();
                    receptacle.getGroupManager().markDirty();
                    receptacle.syncDataToViewers(); // 向正在查看的客户端同步更新
                }
            }

            // The async lambda below can only capture an effectively final copy of the count.
            final int finalRemovedCraftingCount = removedCraftingCount;

            // 在 IO 线程完成 NBT 序列化与下发
            CompletableFuture.runAsync(() -> {
                try {
                    CompoundTag root = new CompoundTag();
                    ListTag list = new ListTag();
                    // Only the deduplicated processing tags are sent; the crafting removals appear
                    // solely as purgedCraftingCount and the last packet argument.
                    list.addAll(foundAndMapped.values());
                    root.m_128365_("patterns", list);

                    // 附带已移除的合成图纸数量
                    root.m_128405_("purgedCraftingCount", finalRemovedCraftingCount);

                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    NbtIo.m_128947_(root, bos);

                    ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                            new S2CRequestJEIEnrichmentPacket(pos, bos.toByteArray(), 0, finalRemovedCraftingCount));

                } catch (Exception e) {
                    // Errors are logged and the player gets no reply, although any removal above
                    // has already taken effect.
                    PatternArchive.LOGGER.error("服务端装载并下发客户端推演裸数据时发生崩溃", e);
                }
            }, PatternArchive.IO_POOL);
        });
    }

    /**
     * A stack counts only if it has a tag containing in or out; a tag holding both keys and amts
     * is rejected, as is any item whose registry ID contains storage_cell, fluid_cell or drive,
     * even when it carries an in tag.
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
