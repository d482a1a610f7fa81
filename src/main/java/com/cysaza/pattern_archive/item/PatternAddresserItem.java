/*
 * An item that links itself to a pattern routing hub and then records groups of machines from that
 * hub's AE2 grid in its stack tag. Sneak-using it on a hub the player may access stores the hub
 * position and dimension under BoundReceptacle. Using it on any other block then scans the bound
 * hub's grid for the owner nearest the clicked block and adds that owner and its group to
 * TargetMachines, within configured per-click and total limits. Shift-scroll clears stored data,
 * shift-left-click opens the hub's menu remotely, and an unsneaking left click on a block sends
 * the position in C2STraceMachinePacket.
 */
package com.cysaza.pattern_archive.item;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;

import com.cysaza.pattern_archive.api.item.IRemoteOpenableItem;
import com.cysaza.pattern_archive.api.item.IScrollableItem;
import com.cysaza.pattern_archive.block.entity.PatternRoutingHubBlockEntity;
import com.cysaza.pattern_archive.config.PatternArchiveConfig;
import com.cysaza.pattern_archive.network.ModNetwork;
import com.cysaza.pattern_archive.network.packet.routing_hub.C2STraceMachinePacket;
import com.cysaza.pattern_archive.util.PatternProviderAdapter;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

/**
 * 模块：地址发生器
 */
public class PatternAddresserItem extends Item implements IScrollableItem, IRemoteOpenableItem  {
    private static final int MAX_SCAN_RADIUS = 16;

    public PatternAddresserItem(Properties properties) {
        super(properties.m_41487_(1));
    }

    /**
     * 优先处理方块交互，以此覆盖 AE2/原版 的其他默认行为
     */
    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        Level level = context.m_43725_();
        Player player = context.m_43723_();
        BlockPos pos = context.m_8083_();

        // Without a player there is no one to check access for or to message, so default handling
        // proceeds.
        if (player == null) return InteractionResult.PASS;

        BlockEntity be = level.m_7702_(pos);

        // 绑定终端
        if (player.m_6144_() && be instanceof PatternRoutingHubBlockEntity receptacle) {
            // Sneaking on a hub always ends in this branch whether or not access is granted; the
            // tag is written only where level.f_46443_ is false, and a denied player gets FAIL
            // with nothing bound.
            if (!level.f_46443_) {
                if (!receptacle.hasAccess(player)) {
                    player.m_5661_(Component.m_237115_("message.pattern_archive.receptacle.access_denied").m_130940_(ChatFormatting.RED), true);
                    return InteractionResult.FAIL;
                }

                // Rebinding overwrites BoundReceptacle but leaves any TargetMachines collected
                // through an earlier hub in place.
                CompoundTag tag = stack.m_41784_();
                CompoundTag receptacleTag = NbtUtils.m_129224_(pos);

                // 记录维度名
                receptacleTag.m_128359_("Dimension", level.m_46472_().m_135782_().toString());

                tag.m_128365_("BoundReceptacle", receptacleTag);

                level.m_5594_(null, pos, SoundEvents.f_11871_, SoundSource.BLOCKS, 1.0f, 1.0f);
                player.m_5661_(Component.m_237115_("message.pattern_archive.addresser.bind_receptacle").m_130940_(ChatFormatting.GREEN), true);
            }
            return InteractionResult.m_19078_(level.f_46443_);
        }

        CompoundTag tag = stack.m_41784_();
        // An unbound addresser does nothing on non-hub blocks and lets normal use proceed.
        if (!tag.m_128441_("BoundReceptacle")) return InteractionResult.PASS;

        // 执行网络扫描
        CompoundTag boundTag = tag.m_128469_("BoundReceptacle");
        BlockPos receptaclePos = NbtUtils.m_129239_(boundTag);

        // Clicking the bound hub itself without sneaking is not a scan.
        if (pos.equals(receptaclePos)) return InteractionResult.PASS;

        // The hub must be loaded, still a routing hub, and have an online node; otherwise the
        // method falls through to the final PASS.
        if (level.m_46749_(receptaclePos)) {
            BlockEntity receptacleBe = level.m_7702_(receptaclePos);
            if (receptacleBe instanceof PatternRoutingHubBlockEntity boundReceptacle) {
                IGridNode receptacleNode = boundReceptacle.getActionableNode();

                if (receptacleNode != null && receptacleNode.isOnline()) {
                    IGrid targetGrid = receptacleNode.getGrid();

                    // 在目标网络中，寻找一个与本次点击方块最吻合的机器（KEY：最靠近且有效）
                    Object bestOwner = null;
                    BlockPos bestPos = null;
                    double minDistance = Double.MAX_VALUE;

                    // First pass finds one anchor owner. Each owner needs an inventory and a
                    // position from PatternProviderAdapter; its score is ownerPos.m_123331_(pos),
                    // minus 64 when it has a custom name. The lowest score that is at most 144
                    // wins, and the first node reaching it is kept on ties.
                    for (IGridNode node : targetGrid.getNodes()) {
                        Object owner = node.getOwner();
                        if (owner == null) continue;

                        // 基础验证：必须拥有有效的库存
                        if (PatternProviderAdapter.getInventory(owner) == null) continue;
                        BlockPos ownerPos = PatternProviderAdapter.getOwnerPos(owner);
                        if (ownerPos == null) continue;

                        double dist = ownerPos.m_123331_(pos);

                        // 命名机器的距离“加权成绩”优待，即使由于堆叠排布稍远一格，只要起了名，也优质于无名者
                        if (PatternProviderAdapter.extractProviderCustomName(owner) != null) {
                            // Example: a named owner at raw distance 100 scores 36 and beats an
                            // unnamed one at 40; a named owner at 200 scores 136 and still
                            // qualifies, while an unnamed one at 200 does not.
                            dist -= 64.0;
                        }

                        if (dist < minDistance) {
                            // 必须在方块正面/周围合理检测距离内锁定抓取
                            if (dist <= 144.0) {
                                minDistance = dist;
                                bestOwner = owner;
                                bestPos = ownerPos;
                            }
                        }
                    }

                    // 保护：如果此处不存在任何机器，不要去拦截事件不要给声音
                    if (bestOwner == null || bestPos == null) return InteractionResult.PASS;

                    // 确认为有效机器，拦截本次使用事件
                    if (level.f_46443_) return InteractionResult.SUCCESS;

                    // Both sides return SUCCESS once an anchor exists, but only the server
                    // continues. While the 10-tick cooldown set below is active, a use is consumed
                    // without rescanning.
                    if (player.m_36335_().m_41519_(this)) return InteractionResult.SUCCESS;

                    // 读取当前期望的批量抓取目标表
                    Set<BlockPos> uniqueTargets = new LinkedHashSet<>();
                    // Stored targets are loaded first so that each click adds to them; the
                    // LinkedHashSet drops repeated positions and keeps their stored order when the
                    // list is rewritten.
                    if (tag.m_128425_("TargetMachines", 9)) {
                        ListTag list = tag.m_128437_("TargetMachines", 10);
                        for (int i = 0; i < list.size(); i++) {
                            uniqueTargets.add(NbtUtils.m_129239_(list.m_128728_(i)));
                        }
                    }

                    // Two caps apply: the whole set may not grow past maxTotalLimit, and one click
                    // may add at most scanLimitPerClick. For example, with limits 64 and 16 and 60
                    // positions already stored, only 4 more fit this click.
                    int maxTotalLimit = PatternArchiveConfig.SERVER.maxAddresserMachines.get();
                    int scanLimitPerClick = PatternArchiveConfig.SERVER.maxAddresserScanPerClick.get();

                    int addedCount = 0;
                    // 最佳机器的自定义名
                    String bestName = PatternProviderAdapter.extractProviderCustomName(bestOwner);

                    // 再次遍历网络，收集与最佳机器同组的机器
                    for (IGridNode node : targetGrid.getNodes()) {
                        // Both caps are checked before each node, so the loop stops as soon as
                        // either is reached, leaving later members of the group unadded.
                        if (uniqueTargets.size() >= maxTotalLimit) break;
                        if (addedCount >= scanLimitPerClick) break; // 达到单次扫描上限

                        Object owner = node.getOwner();
                        if (owner == null) continue;
                        if (PatternProviderAdapter.getInventory(owner) == null) continue;

                        BlockPos ownerPos = PatternProviderAdapter.getOwnerPos(owner);
                        if (ownerPos == null) continue;

                        // A node joins the anchor's group if it shares the anchor's non-empty
                        // custom name, wherever it is, or otherwise lies within 2 of bestPos by
                        // m_123333_. The anchor always matches itself by one rule or the other,
                        // though a cap can end the loop before reaching it.
                        boolean isSameIdentity = false;
                        String oName = PatternProviderAdapter.extractProviderCustomName(owner);

                        if (bestName != null && !bestName.isEmpty() && bestName.equals(oName)) {
                            isSameIdentity = true;
                        } else {
                            // 名称不匹配：按曼哈顿距离邻域判断
                            if (bestPos.m_123333_(ownerPos) <= 2) {
                                isSameIdentity = true;
                            }
                        }
                        if (isSameIdentity) {
                            // HashSet add 如果不重复才会真正增加计数变化量为1
                            if (uniqueTargets.add(ownerPos)) {
                                // Only positions new to the set are counted, so rescanning an
                                // already stored group adds 0.
                                addedCount++;
                            }
                        }
                    }

                    // 结算效果
                    if (addedCount > 0) {
                        // The whole set is rewritten, so TargetCount always equals the list
                        // length; TargetName holds a translation key that the tooltip translates.
                        ListTag finalNbtList = new ListTag();
                        for (BlockPos targetPos : uniqueTargets) {
                            finalNbtList.add(NbtUtils.m_129224_(targetPos));
                        }
                        tag.m_128365_("TargetMachines", finalNbtList);
                        tag.m_128405_("TargetCount", uniqueTargets.size());
                        tag.m_128359_("TargetName", "tooltip.pattern_archive.addresser.target_name");

                        level.m_5594_(null, pos, SoundEvents.f_12211_.get(), SoundSource.BLOCKS, 1.0f, 1.0f);
                        player.m_5661_(Component.m_237110_("message.pattern_archive.addresser.scan_result_added", addedCount, uniqueTargets.size()).m_130940_(ChatFormatting.AQUA), true);
                    } else if (uniqueTargets.size() >= maxTotalLimit) {
                        // With nothing added, a full set reports the cap and any other case
                        // reports the unchanged count; the tag is left untouched in both.
                        player.m_5661_(Component.m_237110_("message.pattern_archive.addresser.limit_reached", maxTotalLimit).m_130940_(ChatFormatting.RED), true);
                    } else {
                        player.m_5661_(Component.m_237110_("message.pattern_archive.addresser.scan_result_no_change", uniqueTargets.size()).m_130940_(ChatFormatting.YELLOW), true);
                    }

                    // 施加 10 tick 冷却
                    player.m_36335_().m_41524_(this, 10);

                    // The cooldown is applied whatever the outcome, including no change.
                    return InteractionResult.SUCCESS;
                }
            }
        }

        return InteractionResult.PASS;
    }

    /**
     * 对空气使用时不做处理
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand usedHand) {
        return InteractionResultHolder.m_19098_(player.m_21120_(usedHand));
    }

    // scroll up to clear all stored data, scroll down to clear target machines only
    @Override
    public void onShiftScroll(ServerPlayer player, ItemStack stack, double delta) {
        // A stack without a tag has nothing to clear, and m_41783_ is only read after this check.
        if (!stack.m_41782_()) return;
        CompoundTag tag = stack.m_41783_();

        Level level = player.m_9236_();

        // Shift + 滚轮上：清空全部绑定数据
        if (delta > 0) {
            // Scrolling up drops the whole tag, but only if something is bound or targeted, so an
            // empty item gives no sound or message; a delta of exactly 0 does nothing.
            if (tag.m_128441_("BoundReceptacle") || tag.m_128441_("TargetMachines")) {
                stack.m_41751_(null);
                level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        SoundEvents.f_11937_, SoundSource.PLAYERS, 0.5f, 1.0f);
                player.m_5661_(Component.m_237115_("message.pattern_archive.addresser.cleared").m_130940_(ChatFormatting.YELLOW), true);
            }
        } else if (delta < 0) {
            // 向下：仅清除已选定的目标机器，保留绑定的终端位置
            if (tag.m_128441_("TargetMachines")) {
                // The three target keys are removed together, so the tooltip falls back to its
                // no-targets line while BoundReceptacle stays.
                tag.m_128473_("TargetMachines");
                tag.m_128473_("TargetCount");
                tag.m_128473_("TargetName");
                level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        SoundEvents.f_12490_.get(), SoundSource.PLAYERS, 0.8f, 1.5f);
                player.m_5661_(Component.m_237115_("message.pattern_archive.addresser.targets_cleared").m_130940_(ChatFormatting.GREEN), true);
            }
        }
    }

    @Override
    public boolean onShiftLeftClick(ServerPlayer player, ItemStack stack) {
        // Returns true only when the hub's menu is opened; every failure returns false, most with
        // a red message to the player.
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_("BoundReceptacle")) return false;

        CompoundTag boundTag = stack.m_41783_().m_128469_("BoundReceptacle");
        BlockPos pos = NbtUtils.m_129239_(boundTag);
        Level level = player.m_9236_();

        String dimStr = boundTag.m_128461_("Dimension");
        // The stored Dimension must match the player's current one, because pos is looked up in
        // the player's own level; an empty Dimension string skips this check.
        if (!dimStr.isEmpty() && !level.m_46472_().m_135782_().toString().equals(dimStr)) {
            player.m_5661_(Component.m_237115_("message.pattern_archive.addresser.wrong_dimension").m_130940_(ChatFormatting.RED), true);
            return false;
        }

        // An unloaded chunk is reported rather than loaded.
        if (!level.m_46749_(pos)) {
            player.m_5661_(Component.m_237115_("message.pattern_archive.addresser.chunk_unloaded").m_130940_(ChatFormatting.RED), true);
            return false;
        }

        BlockEntity be = level.m_7702_(pos);
        if (be instanceof PatternRoutingHubBlockEntity receptacle) {
            if (!receptacle.hasAccess(player)) {
                player.m_5661_(Component.m_237115_("message.pattern_archive.addresser.remote_denied").m_130940_(ChatFormatting.RED), true);
                return false;
            }
            // The hub sends its data to this player before the screen is opened at pos.
            receptacle.syncDataToSinglePlayer(player);

            // 远程打开终端界面
            if (be instanceof MenuProvider) {
                NetworkHooks.openScreen(player, (MenuProvider) be, pos);
                return true;
            }
        } else {
            // If the block at pos is no longer a routing hub, the player is told and false is
            // returned; a hub that is not a MenuProvider also ends at false, without a message.
            player.m_5661_(Component.m_237115_("message.pattern_archive.distribute.error.destroyed").m_130940_(ChatFormatting.RED), true);
        }

        return false;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        CompoundTag tag = stack.m_41783_();
        // The tag may be absent, so both flags check for null before any key is read.
        boolean hasReceptacle = tag != null && tag.m_128441_("BoundReceptacle");
        boolean hasTargets = tag != null && tag.m_128441_("TargetMachines");

        // With neither key present, only the usage guide is shown.
        if (!hasReceptacle && !hasTargets) {
            // 未锁定任何机器的情况
            tooltip.add(Component.m_237115_("tooltip.pattern_archive.addresser.desc").m_130940_(ChatFormatting.GRAY));
            tooltip.add(Component.m_237113_(" "));
            tooltip.add(Component.m_237115_("tooltip.pattern_archive.addresser.how_to_use").m_130940_(ChatFormatting.GOLD));
            tooltip.add(Component.m_237115_("tooltip.pattern_archive.addresser.step1").m_130940_(ChatFormatting.AQUA));
            tooltip.add(Component.m_237115_("tooltip.pattern_archive.addresser.step2").m_130940_(ChatFormatting.AQUA));
        } else {
            // 机器已锁定
            tooltip.add(Component.m_237115_("tooltip.pattern_archive.addresser.bound_data").m_130940_(ChatFormatting.GREEN));

            if (hasReceptacle) {
                // Coordinates come from the X, Y and Z ints of the bound tag; the stored dimension
                // is not shown.
                CompoundTag posTag = tag.m_128469_("BoundReceptacle");
                tooltip.add(Component.m_237110_("tooltip.pattern_archive.addresser.bound_pos",
                        posTag.m_128451_("X"), posTag.m_128451_("Y"), posTag.m_128451_("Z")).m_130940_(ChatFormatting.GRAY));
            } else {
                tooltip.add(Component.m_237115_("tooltip.pattern_archive.addresser.unbound_pos").m_130940_(ChatFormatting.RED));
            }

            if (hasTargets) {
                // Count and name come from TargetCount and TargetName, written during a scan, not
                // from the list itself.
                int count = tag.m_128451_("TargetCount");
                String nameKey = tag.m_128461_("TargetName");
                tooltip.add(Component.m_237110_("tooltip.pattern_archive.addresser.target_list",
                        count, Component.m_237115_(nameKey)
                ).m_130940_(ChatFormatting.LIGHT_PURPLE));
            } else {
                tooltip.add(Component.m_237115_("tooltip.pattern_archive.addresser.no_targets").m_130940_(ChatFormatting.GRAY));
            }

            tooltip.add(Component.m_237113_(" "));
            tooltip.add(Component.m_237115_("tooltip.pattern_archive.addresser.quick_transfer_title").m_130940_(ChatFormatting.GOLD));
            tooltip.add(Component.m_237110_("tooltip.pattern_archive.addresser.quick_transfer_desc1",
                    Component.m_237117_("key.pattern_archive.quick_transfer")
            ).m_130940_(ChatFormatting.AQUA));
            tooltip.add(Component.m_237115_("tooltip.pattern_archive.addresser.quick_transfer_desc2").m_130940_(ChatFormatting.GRAY));

            tooltip.add(Component.m_237113_(" "));
            tooltip.add(Component.m_237115_("tooltip.pattern_archive.addresser.hint_guide").m_130940_(ChatFormatting.GOLD));
            tooltip.add(Component.m_237115_("tooltip.pattern_archive.addresser.hint_start").m_130940_(ChatFormatting.DARK_AQUA));
            tooltip.add(Component.m_237115_("tooltip.pattern_archive.addresser.hint_refresh").m_130940_(ChatFormatting.GREEN));
            tooltip.add(Component.m_237115_("tooltip.pattern_archive.addresser.hint_trace").m_130940_(ChatFormatting.LIGHT_PURPLE));
            tooltip.add(Component.m_237115_("tooltip.pattern_archive.addresser.hint_remote_open").m_130940_(ChatFormatting.AQUA));
            tooltip.add(Component.m_237115_("tooltip.pattern_archive.addresser.hint_scroll_down").m_130940_(ChatFormatting.YELLOW));
            tooltip.add(Component.m_237115_("tooltip.pattern_archive.addresser.hint_scroll_up").m_130940_(ChatFormatting.DARK_RED));
        }
    }

    /**
     * Registered on the Forge event bus under the pattern_archive mod id.
     */
    @Mod.EventBusSubscriber(modid = "pattern_archive", bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static class AddresserEvents {
        @SubscribeEvent
        public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
            Player player = event.getEntity();
            ItemStack stack = event.getItemStack();
            // Only an unsneaking player holding the addresser is handled here; sneaking left
            // clicks are left alone.
            if (!(stack.m_41720_() instanceof PatternAddresserItem) || player.m_6144_()) return;

            Level level = event.getLevel();
            BlockPos pos = event.getPos();

            // Only the client sends C2STraceMachinePacket with the clicked position, while the
            // event is cancelled on both sides.
            if (level.f_46443_) {
                ModNetwork.CHANNEL.sendToServer(new C2STraceMachinePacket(pos));
            }
            event.setCanceled(true);
        }
    }
}
