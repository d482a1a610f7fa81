/*
 * Carries a client request to run a pattern distribution from the receptacle block entity at a
 * given position. The server checks the request before handing it over. The buffer constructor
 * reads the fields in the same order encode writes them: position, two mode ints, then two string
 * lists that each start with their count. On the server, handle looks up the receptacle and finds
 * an addresser stack, either on the player or in the receptacle's tool slot. It reads the
 * addresser's target positions and passes everything to executeDistribution, and each failed check
 * sends the player a translated chat message and stops.
 */
package com.cysaza.pattern_archive.network.packet.receptacle;

import com.cysaza.pattern_archive.block.entity.PatternReceptacleBlockEntity;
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
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;

public class DistributePatternPacket {
    private final BlockPos receptaclePos;
    /**
     * The two mode values are not checked here; they are passed unchanged to executeDistribution.
     */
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
     * Must mirror encode field for field. An empty list arrives as a count of zero and yields an
     * empty ArrayList.
     */
    public DistributePatternPacket(FriendlyByteBuf buf) {
        this.receptaclePos = buf.m_130135_();
        this.transferMode = buf.readInt();
        this.routeMode = buf.readInt();
        int modCount = buf.m_130242_();
        this.selectedModIds = new ArrayList<>();
        for (int i = 0; i < modCount; i++) this.selectedModIds.add(buf.m_130136_(128));
        int routeCount = buf.m_130242_();
        this.routeFilterList = new ArrayList<>();
        for (int i = 0; i < routeCount; i++) this.routeFilterList.add(buf.m_130136_(256));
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
        // The checks run inside enqueueWork, so the level is accessed from the queued task rather
        // than from the network handler directly.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            BlockEntity be = player.m_9236_().m_7702_(this.receptaclePos);
            if (be instanceof PatternReceptacleBlockEntity receptacle) {
                // This is only a starting value; every path below replaces it, either with a bound
                // addresser found on the player or with slot 0 of the receptacle's tool inventory.
                ItemStack tool = ItemStack.f_41583_;
                boolean isRemoteAccess = false;

                // An addresser bound to this receptacle, carried anywhere by the player, allows remote access
                Predicate<ItemStack> isTargetAddresser = stack -> stack.m_41720_() instanceof PatternAddresserItem
                        && stack.m_41782_() && stack.m_41783_().m_128441_("BoundReceptacle") &&
                        NbtUtils.m_129239_(stack.m_41783_().m_128469_("BoundReceptacle")).equals(this.receptaclePos);

                // Search order is two stacks read directly from the player, then each inventory
                // slot by index. The first stack that passes the predicate is used, so a second
                // bound addresser further along is never looked at.
                if (isTargetAddresser.test(player.m_21205_())) {
                    tool = player.m_21205_();
                    isRemoteAccess = true;
                } else if (isTargetAddresser.test(player.m_21206_())) {
                    tool = player.m_21206_();
                    isRemoteAccess = true;
                } else {
                    for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
                        ItemStack invStack = player.m_150109_().m_8020_(i);
                        if (isTargetAddresser.test(invStack)) {
                            tool = invStack;
                            isRemoteAccess = true;
                            break;
                        }
                    }
                }

                // Without a bound addresser on the player, the tool comes from the receptacle
                // itself, and only this path gets the range check below.
                if (!isRemoteAccess) tool = receptacle.toolInventory.m_8020_(0);

                if (!isRemoteAccess) {
                    // The limit is 64 * 64 = 4096, compared against m_20275_ for the block centre
                    // (+0.5 on each axis). The test is strictly greater, so exactly 4096 still
                    // passes.
                    double maxDistSqr = 64.0 * 64.0;
                    double dist = player.m_20275_(this.receptaclePos.m_123341_() + 0.5, this.receptaclePos.m_123342_() + 0.5, this.receptaclePos.m_123343_() + 0.5);
                    if (dist > maxDistSqr) {
                        player.m_213846_(Component.m_237115_("message.pattern_archive.distribute.error.too_far").m_130940_(ChatFormatting.RED));
                        return;
                    }
                }

                // A tool found on the player always passes, because the predicate already checked
                // its item. This check therefore catches an empty or different item in the
                // receptacle's tool slot.
                if (!(tool.m_41720_() instanceof PatternAddresserItem)) {
                    player.m_213846_(Component.m_237115_("message.pattern_archive.distribute.error.missing_tool").m_130940_(ChatFormatting.RED));
                    return;
                }

                // An addresser with no TargetMachines entry gets invalid_tool. One whose list
                // exists but holds nothing gets the yellow empty_targets warning instead.
                if (tool.m_41782_() && tool.m_41783_().m_128441_("TargetMachines")) {
                    CompoundTag tag = tool.m_41783_();
                    ListTag list = tag.m_128437_("TargetMachines", 10);
                    List<BlockPos> targetPosList = new ArrayList<>();
                    // Each entry becomes a position in list order, so executeDistribution receives
                    // targets in the order stored on the tool.
                    for (int i = 0; i < list.size(); i++) {
                        targetPosList.add(NbtUtils.m_129239_(list.m_128728_(i)));
                    }

                    if (targetPosList.isEmpty()) {
                        player.m_213846_(Component.m_237115_("message.pattern_archive.distribute.error.empty_targets").m_130940_(ChatFormatting.YELLOW));
                        return;
                    }

                    // No copy of the tool stack is made here before it is passed along with the
                    // player's chosen modes and lists.
                    receptacle.executeDistribution(player, targetPosList, tool, this.transferMode, this.routeMode, this.selectedModIds, this.routeFilterList);
                } else {
                    player.m_213846_(Component.m_237115_("message.pattern_archive.distribute.error.invalid_tool").m_130940_(ChatFormatting.RED));
                }
            } else {
                // Sent when the block entity at the position is missing or is of another type.
                player.m_213846_(Component.m_237115_("message.pattern_archive.distribute.error.destroyed").m_130940_(ChatFormatting.RED));
            }
        });
        // Marked handled right after queueing, before the queued work has run.
        ctx.get().setPacketHandled(true);
    }
}
