// Stand-in for Minecraft's Blocks (host, not rebuilt): the game's own blocks that the code names.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class Blocks {
    public static final Block AIR = register("air", new Block(BlockBehaviour.Properties.of()) {
        @Override
        boolean isAirBlock() {
            return true;
        }
    });
    public static final Block IRON_BLOCK = register("iron_block", new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops()));
    public static final Block BARRIER = register("barrier", new Block(BlockBehaviour.Properties.of()));
    /**
     * The chest and crafting table are plain blocks here, so the chest gets no block entity,
     * unlike the game's ChestBlock.
     */
    public static final Block CHEST = register("chest", new Block(BlockBehaviour.Properties.of()));
    public static final Block CRAFTING_TABLE = register("crafting_table", new Block(BlockBehaviour.Properties.of()));
    public static final Block FURNACE = register("furnace", new FurnaceBlock(BlockBehaviour.Properties.of().requiresCorrectToolForDrops()));

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }
}
