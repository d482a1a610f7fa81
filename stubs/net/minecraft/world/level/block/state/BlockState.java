// Stand-in for Minecraft's BlockState (host, not rebuilt): the blocks here have no state properties, so each
// block has exactly one state.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

public class BlockState extends BlockBehaviour.BlockStateBase {
    public BlockState(Block owner) {
        super(owner);
    }

    @Override
    protected BlockState asState() {
        return this;
    }
}
