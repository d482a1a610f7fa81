/*
 * Carries a user's corrections for one stored pattern to the hub: the machine id, the group list,
 * the recipe id, the input and output tag lists, and the crafting flag. The hub applies them
 * through its group manager's applyRoutingFix once the executeIfAuthorized check passes, then
 * sends the player a green success message.
 */
package com.cysaza.pattern_archive.network.packet.routing_hub;

import com.cysaza.pattern_archive.block.entity.PatternRoutingHubBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.network.NetworkEvent;

public class C2SFixPatternRoutingPacket {
    public final BlockPos pos;
    public final int patternIndex;
    public final String newMachineId;
    public final List<String> newGroup;
    public final String newRecipeId;         // 用户指定的正确配方ID，为空表示清除
    public final List<CompoundTag> inputs;   // 用户修改后的输入矩阵
    public final List<CompoundTag> outputs;  // 用户修改后的输出矩阵
    public final boolean isCrafting; // 工作类型

    public C2SFixPatternRoutingPacket(BlockPos pos, int patternIndex, String newMachineId, List<String> newGroup, String newRecipeId, List<CompoundTag> inputs, List<CompoundTag> outputs,boolean isCrafting) {
        this.pos = pos;
        this.patternIndex = patternIndex;
        this.newMachineId = newMachineId;
        this.newGroup = newGroup;
        // A null recipe id is stored as the empty string so encode can always write it. handle
        // turns the empty string back into null, which means the recipe is cleared.
        this.newRecipeId = newRecipeId == null ? "" : newRecipeId;
        this.inputs = inputs;
        this.outputs = outputs;
        this.isCrafting = isCrafting;
    }

    /**
     * Decoding follows encode field for field. Every string is read with a 256-character limit,
     * and inputs and outputs are length-prefixed lists of compound tags.
     */
    public C2SFixPatternRoutingPacket(FriendlyByteBuf buf) {
        this.pos = buf.m_130135_();
        this.patternIndex = buf.readInt();
        this.newMachineId = buf.m_130136_(256);
        int groupSize = buf.m_130242_();
        this.newGroup = new ArrayList<>();
        for (int i = 0; i < groupSize; i++) this.newGroup.add(buf.m_130136_(256));
        this.newRecipeId = buf.m_130136_(256);
        this.inputs = buf.m_236838_(n -> new ArrayList<CompoundTag>(), FriendlyByteBuf::m_130260_);
        this.outputs = buf.m_236838_(n -> new ArrayList<CompoundTag>(), FriendlyByteBuf::m_130260_);
        // The crafting flag comes last on the wire, matching encode.
        this.isCrafting = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(this.pos);
        buf.writeInt(this.patternIndex);
        buf.m_130070_(this.newMachineId);
        buf.m_130130_(this.newGroup.size());
        for (String s : this.newGroup) buf.m_130070_(s);
        buf.m_130070_(this.newRecipeId);
        buf.m_236828_(this.inputs, FriendlyByteBuf::m_130079_);
        buf.m_236828_(this.outputs, FriendlyByteBuf::m_130079_);
        buf.writeBoolean(this.isCrafting);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        PatternRoutingHubBlockEntity.executeIfAuthorized(ctx, this.pos, (player, receptacle) -> {
            receptacle.getGroupManager().applyRoutingFix(this.patternIndex, this.newMachineId, this.newGroup,
                    this.newRecipeId.isEmpty() ? null : this.newRecipeId, this.inputs, this.outputs,this.isCrafting);

            // The success message is sent whenever applyRoutingFix returns normally; no result
            // from that call is checked.
            player.m_213846_(Component.m_237115_("message.pattern_archive.receptacle.fix_success").m_130940_(ChatFormatting.GREEN));
        });
    }
}
