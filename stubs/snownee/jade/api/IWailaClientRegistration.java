// Replacement for Jade's IWailaClientRegistration: where a plugin adds the tooltip components of block classes.
package snownee.jade.api;

import net.minecraft.world.level.block.Block;

public interface IWailaClientRegistration {
    void registerBlockComponent(IBlockComponentProvider provider, Class<? extends Block> blockClass);
}
