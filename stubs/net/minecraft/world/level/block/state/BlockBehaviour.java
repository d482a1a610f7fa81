// Stand-in for Minecraft's BlockBehaviour (host, not rebuilt): a block's properties and the hooks the game calls
// through its block state when a block is used, placed, broken or dropped.
package net.minecraft.world.level.block.state;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.BlockHitResult;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        return InteractionResult.PASS;
    }

    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hitResult) {
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (state.hasBlockEntity() && !state.is(newState.getBlock())) {
            level.removeBlockEntity(pos);
        }
    }

    /** What the block's loot table drops. */
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        // Uses the block's table directly. The game reads the block's loot table key, gives
        // nothing for the empty table and adds the block state to the parameters first.
        return LootTable.forBlock((Block) this).getRandomItems(params);
    }

    public abstract Block asBlock();

    public static class Properties {
        boolean requiresCorrectToolForDrops;

        public static Properties of() {
            return new Properties();
        }

        /**
         * Copies only the tool flag, while the game copies every property.
         */
        public static Properties ofFullCopy(BlockBehaviour block) {
            Properties copy = new Properties();
            copy.requiresCorrectToolForDrops = block.properties.requiresCorrectToolForDrops;
            return copy;
        }

        /**
         * Has no effect here, while in the game it marks the block as not occluding.
         */
        public Properties noOcclusion() {
            return this;
        }

        public Properties requiresCorrectToolForDrops() {
            this.requiresCorrectToolForDrops = true;
            return this;
        }
    }

    public abstract static class BlockStateBase {
        private final Block owner;

        protected BlockStateBase(Block owner) {
            this.owner = owner;
        }

        public Block getBlock() {
            return owner;
        }

        public boolean is(Block block) {
            return owner == block;
        }

        public boolean isAir() {
            return owner.isAir();
        }

        public boolean hasBlockEntity() {
            return owner instanceof net.minecraft.world.level.block.EntityBlock;
        }

        public boolean requiresCorrectToolForDrops() {
            return owner.properties.requiresCorrectToolForDrops;
        }

        public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hitResult) {
            return owner.useWithoutItem(asState(), level, hitResult.getBlockPos(), player, hitResult);
        }

        public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hitResult) {
            return owner.useItemOn(stack, asState(), level, hitResult.getBlockPos(), player, hand, hitResult);
        }

        public void onRemove(Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
            owner.onRemove(asState(), level, pos, newState, movedByPiston);
        }

        public List<ItemStack> getDrops(LootParams.Builder params) {
            return owner.getDrops(asState(), params);
        }

        protected abstract BlockState asState();

        @Override
        public String toString() {
            return "Block{" + owner + "}";
        }
    }
}
