/*
 * Implements an item that is bound to a routing hub block entity and then used to scan an AE2 grid
 * for machine positions. Both the binding and the scanned list are stored as data components on
 * the ItemStack. The interaction, scroll, remote-open and tooltip handlers all read or clear those
 * components. The nested event subscriber sends right-clicks on blocks to
 * performAddresserInteraction. It turns non-sneaking left-clicks into a trace packet that the
 * client sends to the server. Scans are capped by a server config limit and followed by a 10-tick
 * cooldown.
 */
package com.cysaza.pattern_archive.common.item;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.security.IActionHost;
import appeng.api.parts.IPart;
import appeng.api.parts.IPartHost;

import com.cysaza.pattern_archive.api.item.IRemoteOpenableItem;
import com.cysaza.pattern_archive.api.item.IScrollableItem;
import com.cysaza.pattern_archive.common.block.entity.PatternRoutingHubBlockEntity;
import com.cysaza.pattern_archive.common.config.PatternArchiveConfig;
import com.cysaza.pattern_archive.common.registry.ModComponents;
import com.cysaza.pattern_archive.network.payload.TraceMachinePayload;
import com.cysaza.pattern_archive.util.MachineTargetHelper;
import com.cysaza.pattern_archive.util.PatternProviderAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The onShiftScroll and onShiftLeftClick callbacks receive a ServerPlayer, so their component
 * changes and menu opening happen on the server side.
 */
public class PatternAddresserItem extends Item implements IScrollableItem, IRemoteOpenableItem {

    public PatternAddresserItem(Properties properties) {
        super(properties);
    }

    /**
     * 核心交互逻辑：处理右键点击方块时的绑定或扫描行为
     */
    public InteractionResult performAddresserInteraction(ItemStack stack, UseOnContext context) {
        // The method returns PASS when it does not handle the click, FAIL when a check rejects it,
        // and sidedSuccess when it binds or scans. The RightClickBlock handler cancels the event
        // for FAIL and for both success results, so only PASS lets vanilla use the block.
        Level level = context.getLevel();
        Player player = context.getPlayer();
        BlockPos pos = context.getClickedPos();

        // A context without a player cannot be bound, messaged or put on cooldown, so the click
        // passes through untouched.
        if (player == null) return InteractionResult.PASS;

        // For a plain block this is null, so neither branch matches and the method falls through
        // to PASS.
        var be = level.getBlockEntity(pos);

        // ================================
        //  1. 绑定目标：潜行 + 右键分发仓
        // ================================
        if (player.isShiftKeyDown() && be instanceof PatternRoutingHubBlockEntity receptacle) {
            // The component is written and feedback is given only on the server, while both sides
            // take the same return path. Because of this, the client and server agree that the
            // click was consumed.
            if (!level.isClientSide) {
                // Access is checked before anything is written, so a denied player leaves any
                // existing binding on the stack unchanged.
                if (!receptacle.hasAccess(player)) {
                    player.displayClientMessage(Component.translatable("message.pattern_archive.addresser.bind_denied").withStyle(ChatFormatting.RED), true);
                    return InteractionResult.FAIL;
                }
                // The dimension is stored together with the position so that later scans and
                // remote opens can reject a hub in another dimension. This replaces any earlier
                // binding but keeps the target list.
                stack.set(ModComponents.BOUND_RECEPTACLE.get(), GlobalPos.of(level.dimension(), pos));
                level.playSound(null, pos, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 1.0f, 1.0f);
                player.displayClientMessage(Component.translatable("message.pattern_archive.addresser.bind_receptacle").withStyle(ChatFormatting.GREEN), true);
            }
            // The client gets SUCCESS and the server gets CONSUME, and both consume the action.
            // The event is therefore cancelled and the hub's own right-click behaviour does not
            // run while sneaking.
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        // ================================
        //  2. 扫描目标：右键 + 网线任意面
        // ================================
        Object targetObject = be;
        // On a part host such as a cable bus, the part on the clicked face is preferred. If that
        // face has no part, the host block entity itself is tried as the action host.
        if (be instanceof IPartHost partHost) {
            IPart clickedPart = partHost.getPart(context.getClickedFace());
            if (clickedPart != null) {
                targetObject = clickedPart;
            }
        }

        IGridNode startNode = null;
        // Only an IActionHost supplies a grid node, so clicks on anything else leave startNode
        // null and end in PASS.
        if (targetObject instanceof IActionHost host) {
            startNode = host.getActionableNode();
        }

        if (startNode != null && startNode.getGrid() != null) {
            if (!level.isClientSide) {
                // A scan writes into the stack only after a binding exists, because every result
                // is checked against the bound hub's grid.
                if (!stack.has(ModComponents.BOUND_RECEPTACLE.get())) {
                    player.displayClientMessage(Component.translatable("message.pattern_archive.addresser.need_bind").withStyle(ChatFormatting.RED), true);
                    return InteractionResult.FAIL;
                }

                // 校验绑定的分发仓：同一维度、区块已加载、方块仍存在且在线
                GlobalPos boundPos = stack.get(ModComponents.BOUND_RECEPTACLE.get());
                // The has() check just above already guarantees a value, so the assert only
                // documents that guarantee.
                assert boundPos != null;
                if (boundPos.dimension() != level.dimension()) {
                    player.displayClientMessage(Component.translatable("message.pattern_archive.addresser.wrong_dimension").withStyle(ChatFormatting.RED), true);
                    return InteractionResult.FAIL;
                }
                BlockPos receptaclePos = boundPos.pos();
                // Checking isLoaded before getBlockEntity means a hub in an unloaded chunk is
                // reported to the player and not looked up.
                if (!level.isLoaded(receptaclePos)) {
                    player.displayClientMessage(Component.translatable("message.pattern_archive.addresser.chunk_unloaded").withStyle(ChatFormatting.RED), true);
                    return InteractionResult.FAIL;
                }
                var receptacleBe = level.getBlockEntity(receptaclePos);
                // This fails if the hub was broken or replaced by another block after binding.
                if (!(receptacleBe instanceof PatternRoutingHubBlockEntity receptacle)) {
                    player.displayClientMessage(Component.translatable("message.pattern_archive.distribute.error.destroyed").withStyle(ChatFormatting.RED), true);
                    return InteractionResult.FAIL;
                }
                IGridNode receptacleNode = receptacle.getActionableNode();
                // A hub without a node, or with a node that is not online, cannot take part in the
                // scan.
                if (receptacleNode == null || !receptacleNode.isOnline()) {
                    player.displayClientMessage(Component.translatable("message.pattern_archive.distribute.offline").withStyle(ChatFormatting.RED), true);
                    return InteractionResult.FAIL;
                }

                // 跨网络判定
                IGrid targetGrid = startNode.getGrid();
                // Grids are compared by identity, so the clicked cable and the hub must share one
                // grid instance, not merely be similar networks.
                if (targetGrid != receptacleNode.getGrid()) {
                    player.displayClientMessage(Component.translatable("message.pattern_archive.addresser.scan_offline").withStyle(ChatFormatting.RED), true);
                    return InteractionResult.FAIL;
                }

                // The cooldown is checked only after all validation, so error messages still
                // appear while cooling down. A cooldown rejection itself is silent.
                if (player.getCooldowns().isOnCooldown(this)) {
                    return InteractionResult.FAIL;
                }

                // The set is seeded with the stored list, which keeps the earlier order and makes
                // re-scans additive. For example, stored [A,B] followed by a scan finding B and C
                // gives [A,B,C] with addedCount 1.
                Set<BlockPos> uniqueTargets = new LinkedHashSet<>(stack.getOrDefault(ModComponents.TARGET_MACHINES.get(), Collections.emptyList()));

                // 读取总上限配置
                int maxTotalLimit = PatternArchiveConfig.SERVER.maxAddresserMachines.get();

                // When the stored list is already at the cap, the method returns before scanning,
                // so no cooldown is applied.
                boolean isFullBeforeScan = uniqueTargets.size() >= maxTotalLimit;
                if (isFullBeforeScan) {
                    player.displayClientMessage(Component.translatable("message.pattern_archive.addresser.scan_full", maxTotalLimit).withStyle(ChatFormatting.RED), true);
                    level.playSound(null, pos, SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.BLOCKS, 1.0f, 0.8f);
                    return InteractionResult.FAIL;
                }

                int addedCount = 0;
                boolean limitHitDuringScan = false;

                // Several nodes can resolve to the same position, for example multiple parts in
                // one cable bus host. The set keeps each position only once.
                for (IGridNode node : targetGrid.getNodes()) {
                    Object owner = node.getOwner();
                    BlockPos targetMachinePos = extractPosSafely(owner);

                    // A node counts only if its position resolves, its chunk is loaded, its
                    // owner's Level is this same level object, and its block passes the list and
                    // inventory rules.
                    if (targetMachinePos != null
                            && level.isLoaded(targetMachinePos)
                            && getLevelSafely(owner) == level
                            && isValidTargetPos(level, targetMachinePos, owner, targetGrid)) {

                        // 检查总列表大小是否已达上限
                        if (uniqueTargets.size() >= maxTotalLimit) {
                            limitHitDuringScan = true;
                            break;
                        }

                        if (uniqueTargets.add(targetMachinePos)) {
                            addedCount++;
                        }
                    }
                }

                // The list is copied out of the set and written back even when addedCount is 0, so
                // the stored order and deduplication come from the set.
                List<BlockPos> finalValidList = new ArrayList<>(uniqueTargets);
                stack.set(ModComponents.TARGET_MACHINES.get(), finalValidList);

                // Ten ticks is half a second at the normal 20 ticks per second.
                player.getCooldowns().addCooldown(this, 10);

                // When the limit was hit, the limit warning takes the action bar and the result
                // count goes to chat. Otherwise the result count is shown on the action bar.
                if (limitHitDuringScan) {
                    level.playSound(null, pos, SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.BLOCKS, 1.0f, 0.8f);
                    player.displayClientMessage(Component.translatable("message.pattern_archive.addresser.limit_reached", maxTotalLimit).withStyle(ChatFormatting.YELLOW), true);
                    player.displayClientMessage(Component.translatable("message.pattern_archive.addresser.scan_result_added", addedCount, finalValidList.size()).withStyle(ChatFormatting.AQUA), false);
                } else {
                    level.playSound(null, pos, SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.BLOCKS, 1.0f, 1.0f);
                    player.displayClientMessage(Component.translatable("message.pattern_archive.addresser.scan_result_added", addedCount, finalValidList.size()).withStyle(ChatFormatting.AQUA), true);
                }
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        return InteractionResult.PASS;
    }

    // --- 辅助方法 ---

    private boolean isValidTargetPos(Level level, BlockPos pos, Object owner, IGrid targetGrid) {
        if (!level.isLoaded(pos)) return false;
        String blockId = "minecraft:air";

        if (owner instanceof BlockEntity be) {
            blockId = BuiltInRegistries.BLOCK.getKey(be.getBlockState().getBlock()).toString();
        } else if (owner instanceof IPart part) {
            BlockEntity hostBe = getHostFromPart(part);
            if (hostBe != null) {
                blockId = BuiltInRegistries.BLOCK.getKey(hostBe.getBlockState().getBlock()).toString();
            }
        }

        // 1. 白名单
        try { if (PatternArchiveConfig.SERVER.machineWhitelist.get().contains(blockId)) return true; } catch (Exception ignored) {}
        if (MachineTargetHelper.isInternalWhitelisted(blockId)) return true;

        // 2. 黑名单
        try { if (PatternArchiveConfig.SERVER.machineBlacklist.get().contains(blockId)) return false; } catch (Exception ignored) {}
        if (MachineTargetHelper.isInternalBlacklisted(blockId)) return false;

        // A block on neither list is accepted only when PatternProviderAdapter finds an inventory
        // for the node's owner.
        return PatternProviderAdapter.getInventory(owner) != null;
    }

    /**
     * Block entity owners give their own position, parts give their host's position, and any other
     * owner type gives null so the caller skips that node.
     */
    private BlockPos extractPosSafely(Object owner) {
        if (owner instanceof BlockEntity be) return be.getBlockPos();
        if (owner instanceof IPart part) {
            BlockEntity host = getHostFromPart(part);
            return host != null ? host.getBlockPos() : null;
        }
        return null;
    }

    /**
     * This resolves the owner's Level in the same way as extractPosSafely, so the caller can drop
     * nodes that belong to a different level.
     */
    private Level getLevelSafely(Object owner) {
        if (owner instanceof BlockEntity be) return be.getLevel();
        if (owner instanceof IPart part) {
            BlockEntity host = getHostFromPart(part);
            return host != null ? host.getLevel() : null;
        }
        return null;
    }

    /**
     * The lookup runs once per JVM using the class of the first part passed in, and the resulting
     * Field is reused for every later part. If a later part's class does not have that field,
     * Field.get throws and the catch returns null.
     */
    private static Field partHostField = null;
    private static boolean reflectionChecked = false;

    private static BlockEntity getHostFromPart(IPart part) {
        if (!reflectionChecked) {
            // The flag is set before searching, so a failed search is never retried and every
            // later call returns null.
            reflectionChecked = true;
            Class<?> searchClass = part.getClass();
            // getDeclaredField only sees fields declared on that exact class, so the search walks
            // up the superclasses until it reaches Object.
            while (searchClass != null && searchClass != Object.class) {
                try {
                    Field f = searchClass.getDeclaredField("host");
                    f.setAccessible(true);
                    partHostField = f;
                    break;
                } catch (NoSuchFieldException e) {
                    searchClass = searchClass.getSuperclass();
                }
            }
        }
        try {
            if (partHostField == null) return null;
            Object val = partHostField.get(part);
            // A host value is returned only when it is a BlockEntity; anything else yields null.
            if (val instanceof BlockEntity be) return be;
            return null;
        } catch (Exception e) { return null; }
    }

    // --- 事件与 Tooltip ---

    @Override
    public void onShiftScroll(ServerPlayer player, ItemStack stack, double delta) {
        // A positive delta clears both the binding and the targets, a negative delta clears only
        // the targets, and a delta of zero does nothing. The sound and message play only when
        // something was actually removed.
        Level level = player.level();
        if (delta > 0) {
            if (stack.has(ModComponents.BOUND_RECEPTACLE.get()) || stack.has(ModComponents.TARGET_MACHINES.get())) {
                stack.remove(ModComponents.BOUND_RECEPTACLE.get());
                stack.remove(ModComponents.TARGET_MACHINES.get());
                level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.5f, 1.0f);
                player.displayClientMessage(Component.translatable("message.pattern_archive.addresser.cleared").withStyle(ChatFormatting.YELLOW), true);
            }
        } else if (delta < 0) {
            if (stack.has(ModComponents.TARGET_MACHINES.get())) {
                stack.remove(ModComponents.TARGET_MACHINES.get());
                level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.PLAYERS, 0.8f, 1.5f);
                player.displayClientMessage(Component.translatable("message.pattern_archive.addresser.targets_cleared").withStyle(ChatFormatting.GREEN), true);
            }
        }
    }

    @Override
    public boolean onShiftLeftClick(ServerPlayer player, ItemStack stack) {
        // The method returns true only when the hub menu was opened. Every failure path returns
        // false, and most of them first send the player a message.
        if (!stack.has(ModComponents.BOUND_RECEPTACLE.get())) return false;
        GlobalPos boundPos = stack.get(ModComponents.BOUND_RECEPTACLE.get());
        assert boundPos != null;
        BlockPos pos = boundPos.pos();
        Level level = player.level();
        // These checks repeat the hub validation from the scan path, so a remote open fails for a
        // hub in another dimension or an unloaded chunk.
        if (level.dimension() != boundPos.dimension()) {
            player.displayClientMessage(Component.translatable("message.pattern_archive.addresser.wrong_dimension").withStyle(ChatFormatting.RED), true);
            return false;
        }
        if (!level.isLoaded(pos)) {
            player.displayClientMessage(Component.translatable("message.pattern_archive.addresser.chunk_unloaded").withStyle(ChatFormatting.RED), true);
            return false;
        }
        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof PatternRoutingHubBlockEntity receptacle) {
            if (!receptacle.hasAccess(player)) {
                player.displayClientMessage(Component.translatable("message.pattern_archive.addresser.remote_denied").withStyle(ChatFormatting.RED), true);
                return false;
            }
            // The hub's data is sent to this single player before openMenu runs. The position is
            // passed as the menu's extra data.
            receptacle.syncDataToSinglePlayer(player);
            player.openMenu(receptacle, pos);
            return true;
        }
        return false;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag tooltipFlag) {
        // With no components, the tooltip shows usage help. Otherwise it lists the bound hub
        // position, the target count, and the control hints.
        boolean hasReceptacle = stack.has(ModComponents.BOUND_RECEPTACLE.get());
        boolean hasTargets = stack.has(ModComponents.TARGET_MACHINES.get());

        if (!hasReceptacle && !hasTargets) {
            tooltip.add(Component.translatable("tooltip.pattern_archive.addresser.desc").withStyle(ChatFormatting.GRAY));
            tooltip.add(Component.literal(" "));
            tooltip.add(Component.translatable("tooltip.pattern_archive.addresser.how_to_use").withStyle(ChatFormatting.GOLD));
            tooltip.add(Component.translatable("tooltip.pattern_archive.addresser.step1").withStyle(ChatFormatting.AQUA));
            tooltip.add(Component.translatable("tooltip.pattern_archive.addresser.step2").withStyle(ChatFormatting.AQUA));
        } else {
            tooltip.add(Component.translatable("tooltip.pattern_archive.addresser.bound_data").withStyle(ChatFormatting.GREEN));
            if (hasReceptacle) {
                // The has() check guarantees that get() is non-null here.
                BlockPos boundPos = stack.get(ModComponents.BOUND_RECEPTACLE.get()).pos();
                tooltip.add(Component.translatable("tooltip.pattern_archive.addresser.bound_pos", boundPos.getX(), boundPos.getY(), boundPos.getZ()).withStyle(ChatFormatting.GRAY));
            } else {
                tooltip.add(Component.translatable("tooltip.pattern_archive.addresser.unbound_pos").withStyle(ChatFormatting.RED));
            }
            if (hasTargets) {
                // This shows the number of stored positions, which is at most the configured cap
                // when they were filled by scanning.
                int count = stack.get(ModComponents.TARGET_MACHINES.get()).size();
                tooltip.add(Component.translatable("tooltip.pattern_archive.addresser.target_list", count, Component.translatable("tooltip.pattern_archive.addresser.target_name")).withStyle(ChatFormatting.LIGHT_PURPLE));
            } else {
                tooltip.add(Component.translatable("tooltip.pattern_archive.addresser.no_targets").withStyle(ChatFormatting.GRAY));
            }

            tooltip.add(Component.literal(" "));
            tooltip.add(Component.translatable("tooltip.pattern_archive.addresser.quick_transfer_title").withStyle(ChatFormatting.GOLD));
            tooltip.add(Component.translatable("tooltip.pattern_archive.addresser.quick_transfer_desc1", Component.keybind("key.pattern_archive.quick_transfer")).withStyle(ChatFormatting.AQUA));
            tooltip.add(Component.translatable("tooltip.pattern_archive.addresser.quick_transfer_desc2").withStyle(ChatFormatting.GRAY));

            tooltip.add(Component.literal(" "));
            tooltip.add(Component.translatable("tooltip.pattern_archive.addresser.hint_guide").withStyle(ChatFormatting.GOLD));
            tooltip.add(Component.translatable("tooltip.pattern_archive.addresser.hint_start").withStyle(ChatFormatting.DARK_AQUA));
            tooltip.add(Component.translatable("tooltip.pattern_archive.addresser.hint_refresh").withStyle(ChatFormatting.GREEN));
            tooltip.add(Component.translatable("tooltip.pattern_archive.addresser.hint_trace").withStyle(ChatFormatting.LIGHT_PURPLE));
            tooltip.add(Component.translatable("tooltip.pattern_archive.addresser.hint_remote_open").withStyle(ChatFormatting.AQUA));
            tooltip.add(Component.translatable("tooltip.pattern_archive.addresser.hint_scroll_down").withStyle(ChatFormatting.YELLOW));
            tooltip.add(Component.translatable("tooltip.pattern_archive.addresser.hint_scroll_up").withStyle(ChatFormatting.DARK_RED));
        }
    }

    /**
     * The annotation registers these static handlers on the game event bus for this mod id without
     * any manual registration.
     */
    @EventBusSubscriber(modid = "pattern_archive")
    public static class AddresserEvents {
        @SubscribeEvent
        public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
            // The event fires on both client and server, so the interaction runs on each side. The
            // UseOnContext is built from the event's hit result, so the clicked position and face
            // match the event.
            ItemStack stack = event.getItemStack();
            if (stack.getItem() instanceof PatternAddresserItem addresserItem) {
                InteractionResult result = addresserItem.performAddresserInteraction(stack, new UseOnContext(event.getEntity(), event.getHand(), event.getHitVec()));
                // PASS leaves the event alone so normal block use continues. FAIL and both success
                // results cancel it and pass the result on.
                if (result.consumesAction() || result == InteractionResult.FAIL) {
                    event.setCanceled(true);
                    event.setCancellationResult(result);
                }
            }
        }
        @SubscribeEvent
        public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
            // A non-sneaking left-click with this item is cancelled on both sides, so the block is
            // not hit. Only the client sends TraceMachinePayload with the clicked position, and
            // sneaking left-clicks are not handled here.
            Player player = event.getEntity();
            ItemStack stack = event.getItemStack();
            if (stack.getItem() instanceof PatternAddresserItem && !player.isShiftKeyDown()) {
                Level level = event.getLevel();
                BlockPos pos = event.getPos();
                if (level.isClientSide) {
                    PacketDistributor.sendToServer(new TraceMachinePayload(pos));
                }
                event.setCanceled(true);
            }
        }
    }
}
