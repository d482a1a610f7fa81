/*
 * Registers the three machine blocks under the pattern_archive namespace, each built with iron
 * block properties and occlusion turned off. Nothing is created until register attaches the
 * deferred register to the mod event bus. Block items in ModItems and block entity types in
 * ModBlockEntities later resolve these entries through get().
 */
package com.cysaza.pattern_archive.common.registry;

import com.cysaza.pattern_archive.common.block.PatternExporterBlock;
import com.cysaza.pattern_archive.common.block.PatternImporterBlock;
import com.cysaza.pattern_archive.common.block.PatternRoutingHubBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModBlocks {

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("pattern_archive");

    /**
     * ofFullCopy takes over the iron block's settings, such as strength and sound. noOcclusion
     * stops the block from hiding neighbouring faces. The field is typed as plain Block, so
     * callers that need the subclass must cast.
     */
    public static final DeferredBlock<Block> PATTERN_EXPORTER = BLOCKS.register(
            "pattern_exporter",
            () -> new PatternExporterBlock(
                    BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK).noOcclusion()
            )
    );

    public static final DeferredBlock<Block> PATTERN_IMPORTER = BLOCKS.register(
            "pattern_importer",
            () -> new PatternImporterBlock(
                    BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK).noOcclusion()
            )
    );

    public static final DeferredBlock<Block> PATTERN_ROUTING_HUB = BLOCKS.register(
            "pattern_routing_hub",
            () -> new PatternRoutingHubBlock(
                    BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK).noOcclusion()
            )
    );

    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
    }
}
