package com.cysaza.pattern_archive.api.item;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Implemented by items that respond to mouse scrolling while Shift is held.
 */
public interface IScrollableItem {
    /**
     * Called on the server side when the player scrolls with Shift held
     * while holding this item.
     *
     * @param player    The server player.
     * @param stack     The item stack.
     * @param delta     The scroll amount.
     */
    void onShiftScroll(ServerPlayer player, ItemStack stack, double delta);
}
