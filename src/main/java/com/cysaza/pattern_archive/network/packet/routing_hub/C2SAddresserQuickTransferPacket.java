/*
 * Runs a quick distribution from the pattern addresser tool the player holds, on a client request
 * that carries no data. On the server thread it applies a five-second per-player cooldown, checks
 * the held tool, its bound hub and its target list, then keeps only the hub's stored non-crafting
 * patterns that sit in one of the player's active groups. Their target mod ids and route groups
 * are merged into two sets and passed, with the tool's target positions, to the hub's
 * executeDistribution. A failed check ends the request, often with a red chat message.
 */
package com.cysaza.pattern_archive.network.packet.routing_hub;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.cysaza.pattern_archive.block.entity.PatternRoutingHubBlockEntity;
import com.cysaza.pattern_archive.item.PatternAddresserItem;
import com.cysaza.pattern_archive.util.VirtualPattern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;

public class C2SAddresserQuickTransferPacket {

    /**
     * Last accepted request time per player UUID, in milliseconds. Entries expire five seconds
     * after being written, which matches the 5000 ms window checked in handle, so the cache drops
     * stale players by itself.
     */
    private static final Cache<UUID, Long> COOLDOWNS = CacheBuilder.newBuilder()
            .expireAfterWrite(5L, TimeUnit.SECONDS)
            .build();

    public C2SAddresserQuickTransferPacket() {
    }

    public C2SAddresserQuickTransferPacket(FriendlyByteBuf buf) {
    }

    public void encode(FriendlyByteBuf buf) {
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            // 1. 冷却检查
            UUID uuid = player.m_20148_();
            long now = System.currentTimeMillis();
            Long lastTime = COOLDOWNS.getIfPresent(uuid);
            if (lastTime != null && now - lastTime < 5000L) {
                // Remaining whole seconds are rounded up so the message never shows 0 while still
                // blocked: 1200 ms elapsed leaves 3800 ms, or 3.8 seconds, shown as 4.
                int remain = (int) Math.ceil((5000L - (now - lastTime)) / 1000.0);
                player.m_213846_(Component.m_237110_("message.pattern_archive.addresser.quick_cooldown", remain)
                        .m_130940_(ChatFormatting.RED));
                player.m_6330_(SoundEvents.f_12209_.get(), SoundSource.PLAYERS, 1f, 0.8f);
                return;
            }
            // The time is stored before the tool and hub are checked, so a request that later
            // fails any check still starts a new five-second cooldown.
            COOLDOWNS.put(uuid, now);

            // 2. 手持工具校验
            ItemStack tool = player.m_21120_(InteractionHand.MAIN_HAND);
            // The main hand is preferred and the off hand is tried only when the main hand holds
            // no addresser; with neither, the request ends without a message.
            if (!(tool.m_41720_() instanceof PatternAddresserItem)) tool = player.m_21120_(InteractionHand.OFF_HAND);
            if (!(tool.m_41720_() instanceof PatternAddresserItem)) return;

            // The tool needs a tag holding both BoundReceptacle and TargetMachines, and the tag is
            // checked first so the key lookups never run on an untagged tool.
            if (!tool.m_41782_() || !tool.m_41783_().m_128441_("BoundReceptacle") || !tool.m_41783_().m_128441_("TargetMachines")) {
                player.m_213846_(Component.m_237115_("message.pattern_archive.distribute.error.invalid_tool").m_130940_(ChatFormatting.RED));
                return;
            }

            // 3. 解析中枢
            BlockPos receptaclePos = NbtUtils.m_129239_(tool.m_41783_().m_128469_("BoundReceptacle"));
            Level level = player.m_9236_();
            if (!level.m_46749_(receptaclePos)) return;

            BlockEntity be = level.m_7702_(receptaclePos);
            if (!(be instanceof PatternRoutingHubBlockEntity receptacle)) {
                player.m_213846_(Component.m_237115_("message.pattern_archive.distribute.error.destroyed").m_130940_(ChatFormatting.RED));
                return;
            }

            if (!receptacle.hasAccess(player)) {
                player.m_213846_(Component.m_237115_("message.pattern_archive.receptacle.access_denied").m_130940_(ChatFormatting.RED));
                return;
            }

            // 4. 解析机器目标
            ListTag list = tool.m_41783_().m_128437_("TargetMachines", 10);
            List<BlockPos> targetMachines = new ArrayList<>(list.size());
            for (int i = 0; i < list.size(); i++) {
                targetMachines.add(NbtUtils.m_129239_(list.m_128728_(i)));
            }
            // A tool with an empty target list ends here silently, after the cooldown has already
            // been recorded.
            if (targetMachines.isEmpty()) return;

            // 5. 智能路由收集
            Set<String> allModIds = new HashSet<>();
            Set<String> allRouteGroups = new HashSet<>();

            // Maps each route key to the group the player chose for it. A player with no entry
            // gets an empty map, so no pattern can qualify and the request ends with the
            // quick_fail message.
            Map<String, String> myPrefs = receptacle.getGroupManager().playerActiveGroups.getOrDefault(player.m_20148_(), Collections.emptyMap());
            boolean hasActiveAny = false;

            for (VirtualPattern vp : receptacle.getGroupManager().storedPatterns) {
                if (vp.isCrafting() || vp.isPendingFix()) continue;

                // 缓存状态开关，决定是否将该样板拖入发配阵列
                boolean isInActiveGroup = false;
                String providerKey = vp.getRouteKeyProvider();
                List<String> machineRouteKeys = new ArrayList<>();

                CompoundTag rawPayload = vp.getPayloadForSync();
                // Patterns that list compatible categories get one machine route key per category,
                // formed as "1_" plus its primaryId, so primaryId foo gives 1_foo. Other patterns
                // use their single machine route key, if it is not empty.
                if (rawPayload.m_128425_("_CompatibleCategories", 9)) {
                    ListTag cats = rawPayload.m_128437_("_CompatibleCategories", 10);
                    for (int i = 0; i < cats.size(); i++) machineRouteKeys.add("1_" + cats.m_128728_(i).m_128461_("primaryId"));
                } else {
                    String machineKey = vp.getRouteKeyMachine();
                    if (!machineKey.isEmpty()) machineRouteKeys.add(machineKey);
                }

                // A route key counts only if the player chose a group for it and the hub has a
                // group table for it, and the chosen group's set must contain this pattern's AE
                // key string. The provider key is tried first, then each machine key until one
                // matches.
                if (!providerKey.isEmpty() && myPrefs.containsKey(providerKey) && receptacle.getGroupManager().patternGroups.containsKey(providerKey)) {
                    Set<String> validSet = receptacle.getGroupManager().patternGroups.get(providerKey).get(myPrefs.get(providerKey));
                    if (validSet != null && validSet.contains(vp.getAEKeyString())) isInActiveGroup = true;
                }
                if (!isInActiveGroup) {
                    for (String rk : machineRouteKeys) {
                        if (myPrefs.containsKey(rk) && receptacle.getGroupManager().patternGroups.containsKey(rk)) {
                            Set<String> validSet = receptacle.getGroupManager().patternGroups.get(rk).get(myPrefs.get(rk));
                            if (validSet != null && validSet.contains(vp.getAEKeyString())) { isInActiveGroup = true; break; }
                        }
                    }
                }

                if (!isInActiveGroup) continue;

                // 收集路由
                hasActiveAny = true;
                allModIds.addAll(vp.getTargetModIds());
                allRouteGroups.addAll(vp.getTargetMachineGroup());
                if (rawPayload.m_128425_("_CompatibleCategories", 9)) {
                    ListTag cats = rawPayload.m_128437_("_CompatibleCategories", 10);
                    for (int i = 0; i < cats.size(); i++) {
                        ListTag gl = cats.m_128728_(i).m_128437_("groupList", 8);
                        for (int j = 0; j < gl.size(); j++) allRouteGroups.add(gl.m_128778_(j));
                    }
                }
            }

            // The request is refused unless some pattern qualified and, taken together, those
            // patterns named at least one mod id and at least one route group.
            if (allModIds.isEmpty() || allRouteGroups.isEmpty() || !hasActiveAny) {
                player.m_213846_(Component.m_237115_("message.pattern_archive.addresser.quick_fail").m_130940_(ChatFormatting.RED));
                player.m_6330_(SoundEvents.f_12209_.get(), SoundSource.PLAYERS, 1f, 0.8f);
                return;
            }

            // 触发核心操作
            receptacle.executeDistribution(player, targetMachines, tool, 1, 2, new ArrayList<>(allModIds), new ArrayList<>(allRouteGroups));
        });
        // The packet is marked handled at once; the enqueued work runs later on the server thread.
        ctx.get().setPacketHandled(true);
    }
}
