/*
 * Turns three client inputs into server requests when the player holds a suitable bound item.
 * Shift plus the mouse wheel sends the scroll delta, and shift plus attack sends a remote-open
 * request. The quick transfer key sends a quick transfer request. Each handler reads the local
 * player and checks the main hand before the off hand. Vanilla input is cancelled only when a
 * packet is sent, so unbound or unrelated items keep their normal behaviour.
 */
package com.cysaza.pattern_archive.client.event;

import com.cysaza.pattern_archive.api.item.IRemoteOpenableItem;
import com.cysaza.pattern_archive.api.item.IScrollableItem;
import com.cysaza.pattern_archive.common.item.PatternAddresserItem;
import com.cysaza.pattern_archive.common.registry.ModComponents;
import com.cysaza.pattern_archive.network.payload.AddresserQuickTransferPayload;
import com.cysaza.pattern_archive.network.payload.RemoteOpenGuiPayload;
import com.cysaza.pattern_archive.network.payload.ScrollActionPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 客户端事件处理器。
 * <p>监听鼠标滚轮和左键事件，当Shift按下时：
 * <ul>
 *   <li>IScrollableItem 上滚轮（已绑定收纳盒或目标机器）：发送滚动包到服务端</li>
 *   <li>IRemoteOpenableItem 上左键（已绑定收纳盒）：远程打开 GUI</li>
 *   <li>右键及其他情况：不拦截，走原有逻辑</li>
 * </ul>
 */
@EventBusSubscriber(modid = "pattern_archive", value = Dist.CLIENT)
public class InputEventHandler {

    @SubscribeEvent
    public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        // There is no player outside a world; without shift the wheel is left to vanilla hotbar
        // scrolling.
        if (player == null || !player.isShiftKeyDown()) {
            return;
        }

        double delta = event.getScrollDeltaY();
        // A zero vertical delta, such as a purely horizontal scroll, sends nothing.
        if (delta == 0) {
            return;
        }

        // The main hand wins: if it qualifies, the off hand is never checked, so each event sends
        // at most one packet. The raw delta keeps its sign and magnitude, and cancelling stops the
        // hotbar slot change.
        if (tryHandleScroll(player, InteractionHand.MAIN_HAND, delta)) {
            event.setCanceled(true);
        } else if (tryHandleScroll(player, InteractionHand.OFF_HAND, delta)) {
            event.setCanceled(true);
        }
    }

    /**
     * Qualifies when the item implements IScrollableItem and carries either binding component; the
     * payload names no hand, only the delta.
     */
    private static boolean tryHandleScroll(Player player, InteractionHand hand, double delta) {
        ItemStack stack = player.getItemInHand(hand);
        // 仅当 IScrollableItem 绑定了收纳盒或目标机器时才发送滚动包
        if (stack.getItem() instanceof IScrollableItem
                && (stack.has(ModComponents.BOUND_RECEPTACLE.get())
                    || stack.has(ModComponents.TARGET_MACHINES.get()))) {
            PacketDistributor.sendToServer(new ScrollActionPayload(delta));
            return true;
        }
        return false;
    }

    @SubscribeEvent
    public static void onKeyInput(InputEvent.InteractionKeyMappingTriggered event) {
        // Only attack triggers are considered; use and pick-block presses pass through untouched.
        if (!event.isAttack()) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        if (player == null || !player.isShiftKeyDown()) {
            return;
        }

        // 检查主手或副手物品是否为已绑定收纳盒的 IRemoteOpenableItem
        boolean handled = false;
        // Either hand qualifying sends a single request that carries no hand.
        if (shouldTriggerRemoteOpen(player, InteractionHand.MAIN_HAND)) {
            handled = true;
        } else if (shouldTriggerRemoteOpen(player, InteractionHand.OFF_HAND)) {
            handled = true;
        }

        if (handled) {
            PacketDistributor.sendToServer(new RemoteOpenGuiPayload());
            // Cancelling the trigger and turning off the swing stop the attack and its arm
            // animation, so the left click only opens the GUI.
            event.setCanceled(true);
            event.setSwingHand(false);
        }
    }

    private static boolean shouldTriggerRemoteOpen(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (stack.getItem() instanceof IRemoteOpenableItem) {
            // Only the receptacle binding counts here; target machines alone do not enable remote
            // opening.
            return stack.has(ModComponents.BOUND_RECEPTACLE);
        }
        return false;
    }

    /**
     * 处理快捷传送键——手持已绑定的样板寻址器时向服务端发送快捷传送请求
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // consumeClick drains one queued press per loop pass, so several presses in one tick each
        // send a request. Presses made with no player or with a screen open are still consumed and
        // discarded rather than kept for later.
        while (KeybindRegistry.QUICK_TRANSFER.consumeClick()) {
            Minecraft mc = Minecraft.getInstance();
            Player player = mc.player;
            if (player == null) continue;

            // 仅当屏幕未打开时触发
            if (mc.screen != null) continue;

            // 检查主副手是否有已绑定的样板寻址器
            ItemStack mainStack = player.getItemInHand(InteractionHand.MAIN_HAND);
            ItemStack offStack = player.getItemInHand(InteractionHand.OFF_HAND);
            // Either hand holding a PatternAddresserItem with a receptacle binding qualifies;
            // target machine data is not required.
            boolean hasAddresser =
                    (mainStack.getItem() instanceof PatternAddresserItem
                            && mainStack.has(ModComponents.BOUND_RECEPTACLE))
                    || (offStack.getItem() instanceof PatternAddresserItem
                            && offStack.has(ModComponents.BOUND_RECEPTACLE));

            if (hasAddresser) {
                PacketDistributor.sendToServer(
                        new AddresserQuickTransferPayload());
            }
        }
    }
}
