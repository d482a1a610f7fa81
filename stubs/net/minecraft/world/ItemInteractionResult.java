// Stand-in for Minecraft's ItemInteractionResult (host, not rebuilt): what a block does with the item it is used with.
package net.minecraft.world;

public enum ItemInteractionResult {
    SUCCESS,
    CONSUME,
    SKIP_DEFAULT_BLOCK_INTERACTION,
    PASS_TO_DEFAULT_BLOCK_INTERACTION,
    FAIL;

    public boolean consumesAction() {
        return this == SUCCESS || this == CONSUME;
    }
}
