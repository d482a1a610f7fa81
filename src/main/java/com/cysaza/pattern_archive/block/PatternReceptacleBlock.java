/*
 * A pattern receptacle block whose block entity keeps its patterns behind a storage UUID. When the
 * block is broken, the method at 48 builds the drop by hand: one item of this block whose
 * BlockEntityTag holds only StorageUUID, plus a HasPatterns flag if the list is non-empty. The
 * loot list is always empty, so this is the only drop. When the block is replaced by a different
 * block, the tool container's items are scattered. On use, the server sends the player the block
 * entity's data and its aliases, then opens the menu at this position.
 */
package com.cysaza.pattern_archive.block;

import com.cysaza.pattern_archive.block.entity.PatternReceptacleBlockEntity;
import com.cysaza.pattern_archive.network.ModNetwork;
import com.cysaza.pattern_archive.network.packet.receptacle.S2CAliasesSyncPacket;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public class PatternReceptacleBlock extends Block implements EntityBlock {

    public PatternReceptacleBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Each placed block gets its own receptacle block entity. The methods below look it up by
        // position and skip their own work if another kind of block entity is found.
        return new PatternReceptacleBlockEntity(pos, state);
    }

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        BlockEntity be = level.m_7702_(pos);

        if (be instanceof PatternReceptacleBlockEntity receptacle) {
            // 仅在服务端、非创造模式下处理掉落
            if (!level.f_46443_ && !player.m_7500_()) {
                // This is a fresh one-count stack of this block. Patterns are never copied into
                // it; only the UUID is written.
                ItemStack dropStack = new ItemStack(this);

                // 1. 准备 BlockEntityTag
                CompoundTag blockEntityTag = new CompoundTag();
                blockEntityTag.m_128362_("StorageUUID", receptacle.getStorageUUID());
                // 图样内容不写入物品，Tag 里只留 UUID。

                CompoundTag mainTag = dropStack.m_41784_();
                mainTag.m_128365_("BlockEntityTag", blockEntityTag);

                // 2. 如果容器内有图样，给 Item 打个标。
                // 这一步不需要遍历内容，只要 List 不为空即可。
                if (!receptacle.storedPatterns.isEmpty()) {
                    mainTag.m_128379_("HasPatterns", true);
                }

                // 3. 生成掉落物实体
                ItemEntity itemEntity = new ItemEntity(level, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, dropStack);
                itemEntity.m_32060_();
                // The drop spawns at the block's centre. For example, block (10, 64, -3) gives
                // (10.5, 64.5, -2.5).
                level.m_7967_(itemEntity);
            }
        }

        // The parent call runs for every player, creative included, after any drop has been
        // spawned.
        super.m_5707_(level, pos, state, player);
    }

    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder builder) {
        // Returning no stacks leaves the hand-built drop above as the only item, so breaking the
        // block never yields two copies.
        return Collections.emptyList();
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // 如果方块真的被移除了（而不是只改变了状态，例如旋转），需要掉落工具格里的物品
        // 否则工具格里的东西（物理背包）会随着方块实体一起消失
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity be = level.m_7702_(pos);
            if (be instanceof PatternReceptacleBlockEntity receptacle) {
                // 1. 掉落工具格里的物品
                Containers.m_19002_(level, pos, receptacle.toolInventory);
                // 2. 更新比较器 (防止残留信号)
                level.m_46717_(pos, this);
            }

            // The parent removal runs only inside the type-change branch; a change to another
            // state of this same block skips it, along with the drop.
            super.m_6810_(state, level, pos, newState, isMoving);
        }
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (!level.f_46443_) {
            BlockEntity be = level.m_7702_(pos);
            // Both the data sync and the alias packet go to this player only, before the screen
            // opens. The alias map is copied into a new LinkedHashMap, so the packet keeps its
            // order and later edits to the in-memory map don't change it.
            if (be instanceof PatternReceptacleBlockEntity receptacle) {
                // 1. 同步核心数据包 (配方)
                // 仅同步给当前玩家，避免影响其他人
                receptacle.syncDataToSinglePlayer((ServerPlayer) player);

                // 2. 同步别名数据
                // 直接读取内存中的别名表，发送给当前玩家
                ModNetwork.CHANNEL.send(
                        PacketDistributor.PLAYER.with(() -> (ServerPlayer) player),
                        new S2CAliasesSyncPacket(pos, new LinkedHashMap(receptacle.getModAliasesInMemory()))
                );

                // 3. 打开界面
                if (be instanceof MenuProvider) {
                    // The position sent here is read back by the menu's buffer constructor to
                    // locate the block entity.
                    NetworkHooks.openScreen((ServerPlayer) player, (MenuProvider) be, pos);
                }
            }
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
