package com.cysaza.pattern_archive.api.item;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Implemented by items that react to Shift + Left Click.
 */
public interface IRemoteOpenableItem {
    /**
     * Called on the server side when a player Shift + Left Clicks with this item.
     *
     * @param player  The server player who triggered the interaction.
     * @param stack   The item stack they were holding.
     * @return        true if the click was handled.
     */
    boolean onShiftLeftClick(ServerPlayer player, ItemStack stack);
}
