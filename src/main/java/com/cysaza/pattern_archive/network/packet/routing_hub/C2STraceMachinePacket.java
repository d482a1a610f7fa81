/*
 * Traces a machine position back to a route key in the routing hub bound to the addresser the
 * player holds, then opens that hub's screen. On the server it reads the hub position from the
 * addresser's tag and checks that the hub's chunk is loaded, that the player has access and that
 * the hub's grid node is online. It picks the closest pattern provider on the hub's grid,
 * favouring named providers, and scans the hub's stored patterns by provider name, category list
 * or machine group. A hit sends the key to the client, syncs hub data and opens the screen; most
 * failures play a sound and send a message.
 */
package com.cysaza.pattern_archive.network.packet.routing_hub;

import appeng.api.networking.IGrid;

import com.cysaza.pattern_archive.block.entity.PatternRoutingHubBlockEntity;
import com.cysaza.pattern_archive.item.PatternAddresserItem;
import com.cysaza.pattern_archive.network.ModNetwork;
import com.cysaza.pattern_archive.util.PatternProviderAdapter;
import com.cysaza.pattern_archive.util.VirtualPattern;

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
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Only the machine position travels over the wire; the hub position is taken on the server from
 * the held tool, not from the client.
 */
public class C2STraceMachinePacket {
    public final BlockPos machinePos;

    public C2STraceMachinePacket(BlockPos machinePos) {
        this.machinePos = machinePos;
    }

    /**
     * Decodes the single field that encode writes.
     */
    public C2STraceMachinePacket(FriendlyByteBuf buf) {
        this.machinePos = buf.m_130135_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(this.machinePos);
    }

    /**
     * The work is queued for the main thread, and setPacketHandled is called right after queuing,
     * not after the work has run.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // With no sender there is no player to act for, so the request ends silently.
            if (player == null) return;

            // The main hand is checked first, and the off hand only if the main hand holds no
            // addresser, so an unbound addresser in the main hand still wins.
            ItemStack tool = player.m_21120_(InteractionHand.MAIN_HAND);
            if (!(tool.m_41720_() instanceof PatternAddresserItem)) {
                tool = player.m_21120_(InteractionHand.OFF_HAND);
            }

            // Ends silently with no addresser, no tag or no BoundReceptacle entry; the tag reads
            // below rely on this check.
            if (!(tool.m_41720_() instanceof PatternAddresserItem) || !tool.m_41782_() || !tool.m_41783_().m_128441_("BoundReceptacle")) return;

            BlockPos receptaclePos = NbtUtils.m_129239_(tool.m_41783_().m_128469_("BoundReceptacle"));
            Level level = player.m_9236_();

            // 错误 1: 枢纽所在区块未加载
            if (!level.m_46749_(receptaclePos)) {
                player.m_6330_(SoundEvents.f_12209_.get(), SoundSource.PLAYERS, 1.0F, 0.8F);
                player.m_213846_(Component.m_237115_("message.pattern_archive.addresser.trace_offline").m_130940_(ChatFormatting.RED));
                return;
            }

            BlockEntity receptacleBe = level.m_7702_(receptaclePos);
            // Fails if the block at the bound position is no longer a routing hub, for example
            // after it was broken or replaced, or if the hub refuses this player.
            if (!(receptacleBe instanceof PatternRoutingHubBlockEntity receptacle) || !receptacle.hasAccess(player)) {
                player.m_6330_(SoundEvents.f_12209_.get(), SoundSource.PLAYERS, 1.0F, 0.8F);
                player.m_213846_(Component.m_237115_("message.pattern_archive.receptacle.access_denied").m_130940_(ChatFormatting.RED));
                return;
            }

            var receptacleNode = receptacle.getActionableNode();
            // Without an online node there is no grid to scan, so the trace stops here with no
            // sound or message.
            if (receptacleNode == null || !receptacleNode.isOnline()) return;

            IGrid targetGrid = receptacleNode.getGrid();
            Object realOwner = null;
            // Starts at the largest double so that the first eligible provider within the cap
            // always replaces it.
            double minDistance = Double.MAX_VALUE;

            // 扫描网络节点，寻找离目标坐标最近且有效的 Provider
            for (var node : targetGrid.getNodes()) {
                Object owner = node.getOwner();
                // Only owners for which the adapter returns an inventory count as providers.
                if (owner != null && PatternProviderAdapter.getInventory(owner) != null) {
                    BlockPos ownerPos = PatternProviderAdapter.getOwnerPos(owner);
                    if (ownerPos != null) {
                        double dist = ownerPos.m_123331_(machinePos);
                        // 别名强制击穿加权
                        if (PatternProviderAdapter.extractProviderCustomName(owner) != null) dist -= 2000.0;

                        // Named providers have 2000 taken off their score, so a named one at 2400
                        // scores 400 and beats an unnamed one at 900; a named one also passes the
                        // 2500 cap up to 4500. On a tie the earlier node is kept because the test
                        // is a strict less-than.
                        if (dist < minDistance && dist <= 2500.0) { // 距离平方上限，约 50 个方块
                            minDistance = dist;
                            realOwner = owner;
                        }
                    }
                }
            }

            // 错误 2: 未找到 Provider
            if (realOwner == null) {
                player.m_6330_(SoundEvents.f_12209_.get(), SoundSource.PLAYERS, 1.0F, 0.8F);
                player.m_213846_(Component.m_237115_("message.pattern_archive.addresser.trace_miss").m_130940_(ChatFormatting.YELLOW));
                return;
            }

            // 核心匹配算法
            String providerName = PatternProviderAdapter.extractProviderCustomName(realOwner);
            // With no block entity at the machine position the id stays minecraft:air, so such a
            // target matches only groups that list that id.
            String blockId = "minecraft:air";
            BlockEntity targetBe = level.m_7702_(machinePos);
            if (targetBe != null) {
                blockId = ForgeRegistries.BLOCKS.getKey(targetBe.m_58900_().m_60734_()).toString();
            }

            String matchedRouteKey = null;

            // Patterns are tried in stored order and the first match ends the scan, so priority
            // holds within each pattern: a category or group match on an earlier pattern wins over
            // a name match on a later one.
            for (VirtualPattern vp : receptacle.getGroupManager().storedPatterns) {
                if (vp.isCrafting() || vp.isPendingFix()) continue; // 跳过合成类或待修复的样板

                // 最高优先级：名称匹配 (ProviderName)
                if (providerName != null && !providerName.isEmpty() && providerName.equals(vp.getProviderName())) {
                    matchedRouteKey = vp.getRouteKeyProvider();
                    break;
                }

                // 次高优先级：多分类标签匹配 (_CompatibleCategories -> groupList)
                CompoundTag rawPayload = vp.getPayloadForSync();
                // Type 9 is the NBT list id and 10 the compound id; a pattern that has a category
                // list never reaches the machine-group fallback, even when none of its categories
                // match.
                if (rawPayload.m_128425_("_CompatibleCategories", 9)) {
                    ListTag cats = rawPayload.m_128437_("_CompatibleCategories", 10);
                    for (int i = 0; i < cats.size(); i++) {
                        ListTag gList = cats.m_128728_(i).m_128437_("groupList", 8);
                        for (int j = 0; j < gList.size(); j++) {
                            if (gList.m_128778_(j).equals(blockId)) {
                                // The key is 1_ followed by the category's primaryId, so a
                                // primaryId of furnace gives 1_furnace; this break leaves only the
                                // inner loop.
                                matchedRouteKey = "1_" + cats.m_128728_(i).m_128461_("primaryId");
                                break;
                            }
                        }
                        // Leaves the category loop; the check at the end of the pattern loop then
                        // ends the outer scan.
                        if (matchedRouteKey != null) break;
                    }
                } else {
                    // 回退路由：传统单标签 (TargetMachineGroup)
                    if (vp.getTargetMachineGroup() != null && vp.getTargetMachineGroup().contains(blockId)) {
                        matchedRouteKey = vp.getRouteKeyMachine();
                        break;
                    }
                }
                if (matchedRouteKey != null) break;
            }

            // 发送追踪命中指令并打开前端 UI
            if (matchedRouteKey != null) {
                player.m_6330_(SoundEvents.f_11871_, SoundSource.PLAYERS, 1.0F, 1.0F);

                // 1. 发送信号通知客户端“方向已锁定”
                ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new S2CAddresserTraceHitPacket(matchedRouteKey));

                // 2. 向该玩家同步枢纽数据
                receptacle.syncDataToSinglePlayer(player);

                // 3. 打开枢纽界面
                NetworkHooks.openScreen(player, receptacle, receptaclePos);
            } else {
                // 错误 3: 搜索完毕，未找到该分类的匹配 Pattern
                player.m_6330_(SoundEvents.f_12209_.get(), SoundSource.PLAYERS, 1.0F, 0.8F);
                player.m_213846_(Component.m_237115_("message.pattern_archive.addresser.trace_miss").m_130940_(ChatFormatting.YELLOW));
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
