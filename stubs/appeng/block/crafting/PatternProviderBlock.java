// Replacement for AE2's PatternProviderBlock: the pattern provider block, which carries a PatternProviderBlockEntity.
package appeng.block.crafting;

import appeng.blockentity.crafting.PatternProviderBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class PatternProviderBlock extends Block implements EntityBlock {
    public PatternProviderBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // This stub only creates the block entity, unlike AE2's pattern provider block, which also
        // opens the provider menu when used.
        return new PatternProviderBlockEntity(pos, state);
    }
}
