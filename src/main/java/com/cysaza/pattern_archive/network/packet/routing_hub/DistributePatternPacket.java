/*
 * Carries a client's request to distribute patterns from a routing hub: the hub position, transfer
 * and route modes, selected mod ids and a route filter list. On the server, executeIfAuthorized
 * supplies the player and the hub. The handler then looks for an addresser bound to this exact hub
 * in the main hand, then the off hand, then the inventory, and falls back to the hub's own tool
 * slot. The tool must carry a non-empty TargetMachines list, whose positions are passed with the
 * request values to executeDistribution.
 */
package com.cysaza.pattern_archive.network.packet.routing_hub;

import com.cysaza.pattern_archive.block.entity.PatternRoutingHubBlockEntity;
import com.cysaza.pattern_archive.item.PatternAddresserItem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public class DistributePatternPacket {
    private final BlockPos receptaclePos;
    private final int transferMode;
    private final int routeMode;
    private final List<String> selectedModIds;
    private final List<String> routeFilterList;

    public DistributePatternPacket(BlockPos receptaclePos, int transferMode, int routeMode, List<String> selectedModIds, List<String> routeFilterList) {
        this.receptaclePos = receptaclePos;
        this.transferMode = transferMode;
        this.routeMode = routeMode;
        this.selectedModIds = selectedModIds;
        this.routeFilterList = routeFilterList;
    }

    /**
     * Reads fields in encode's order. Each list's initial capacity is capped by the readable
     * bytes, so a huge count from the wire does not reserve a huge array up front.
     */
    public DistributePatternPacket(FriendlyByteBuf buf) {
        this.receptaclePos = buf.m_130135_();
        this.transferMode = buf.readInt();
        this.routeMode = buf.readInt();
        int modCount = buf.m_130242_();
        this.selectedModIds = new ArrayList<>(Math.min(modCount, buf.readableBytes()));
        for (int i = 0; i < modCount; ++i) this.selectedModIds.add(buf.m_130136_(128));
        int routeCount = buf.m_130242_();
        this.routeFilterList = new ArrayList<>(Math.min(routeCount, buf.readableBytes()));
        for (int i = 0; i < routeCount; ++i) this.routeFilterList.add(buf.m_130136_(256));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(this.receptaclePos);
        buf.writeInt(this.transferMode);
        buf.writeInt(this.routeMode);
        buf.m_130130_(this.selectedModIds.size());
        for (String s : this.selectedModIds) buf.m_130070_(s);
        buf.m_130130_(this.routeFilterList.size());
        for (String s : this.routeFilterList) buf.m_130070_(s);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        PatternRoutingHubBlockEntity.executeIfAuthorized(ctx, this.receptaclePos, (player, receptacle) -> {
            ItemStack tool = ItemStack.f_41583_;
            boolean isRemoteAccess = false;

            // True only for an addresser whose BoundReceptacle decodes to exactly this hub's
            // position; addressers bound to other hubs are skipped.
            java.util.function.Predicate<ItemStack> isTargetAddresser = stack ->
                    stack.m_41720_() instanceof PatternAddresserItem && stack.m_41782_() &&
                            stack.m_41783_().m_128441_("BoundReceptacle") &&
                            NbtUtils.m_129239_(stack.m_41783_().m_128469_("BoundReceptacle")).equals(this.receptaclePos);

            if (isTargetAddresser.test(player.m_21205_())) {
                tool = player.m_21205_(); isRemoteAccess = true;
            } else if (isTargetAddresser.test(player.m_21206_())) {
                tool = player.m_21206_(); isRemoteAccess = true;
            } else {
                // Slots are scanned in index order and the first matching addresser is taken.
                for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
                    ItemStack invStack = player.m_150109_().m_8020_(i);
                    if (isTargetAddresser.test(invStack)) { tool = invStack; isRemoteAccess = true; break; }
                }
            }
            // When the player carries no bound addresser, slot 0 of the hub's tool inventory is
            // used; it is checked below only for item type and a TargetMachines entry, not for
            // which hub it is bound to.
            if (!isRemoteAccess) {
                tool = receptacle.toolInventory.m_8020_(0);
            }

            if (!(tool.m_41720_() instanceof PatternAddresserItem)) {
                player.m_213846_(Component.m_237115_("message.pattern_archive.distribute.error.missing_tool").m_130940_(net.minecraft.ChatFormatting.RED));
                return;
            }

            // The tag check comes first because the read below assumes the tag exists.
            if (!tool.m_41782_() || !tool.m_41783_().m_128441_("TargetMachines")) {
                player.m_213846_(Component.m_237115_("message.pattern_archive.distribute.error.invalid_tool").m_130940_(net.minecraft.ChatFormatting.RED));
                return;
            }

            CompoundTag tag = tool.m_41783_();
            // Entries are read as compound tags (type 10) and decoded to positions in list order;
            // a list stored under another type reads as empty and triggers the empty-targets
            // message.
            ListTag list = tag.m_128437_("TargetMachines", 10);
            List<BlockPos> targetPosList = new ArrayList<>();
            for (int i = 0; i < list.size(); ++i) targetPosList.add(NbtUtils.m_129239_(list.m_128728_(i)));

            if (targetPosList.isEmpty()) {
                player.m_213846_(Component.m_237115_("message.pattern_archive.distribute.error.empty_targets").m_130940_(net.minecraft.ChatFormatting.YELLOW));
                return;
            }

            // The request values are passed on unchanged, so their meaning is decided by
            // executeDistribution.
            receptacle.executeDistribution(player, targetPosList, tool, this.transferMode, this.routeMode, this.selectedModIds, this.routeFilterList);
        });
    }
}
