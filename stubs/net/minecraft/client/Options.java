// Stand-in for Minecraft's Options (host, not rebuilt): the settings the code reads, at the game's defaults.
package net.minecraft.client;

public class Options {
    /** E, as in the game. */
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", 69, "key.categories.inventory");
    public boolean hideGui;
}
