/*
 * Checks the mod's registrations and its blocks in a level, using the host from the GameTest base
 * class. The first test resolves the registered block, item and menu, then places the exporter,
 * importer and routing hub. It checks that each one gets its block entity and that the hub's grid
 * node is online after one tick. The second test places and breaks the exporter and then the
 * importer. Each time it expects the spot to be air and exactly one matching item to have dropped.
 */
package com.cysaza.pattern_archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysaza.pattern_archive.common.block.entity.BaseAEBlockEntity;
import com.cysaza.pattern_archive.common.block.entity.PatternExporterBlockEntity;
import com.cysaza.pattern_archive.common.block.entity.PatternImporterBlockEntity;
import com.cysaza.pattern_archive.common.block.entity.PatternRoutingHubBlockEntity;
import com.cysaza.pattern_archive.common.registry.ModBlocks;
import com.cysaza.pattern_archive.common.registry.ModItems;
import com.cysaza.pattern_archive.common.registry.ModMenus;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class StartTest extends GameTest {

    @Test
    void registersResolveAndPlacedBlocksGetTheirBlockEntityAndGridNode() {
        // The id pattern_archive:pattern_routing_hub must resolve to the same block object that
        // the deferred holder returns.
        assertEquals(ModBlocks.PATTERN_ROUTING_HUB.get(),
                BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("pattern_archive", "pattern_routing_hub")));
        assertEquals(ModItems.PATTERN_EXPORTER_ITEM.get(), ModBlocks.PATTERN_EXPORTER.get().asItem());
        assertNotNull(ModMenus.PATTERN_ROUTING_HUB_MENU.get());

        assertInstanceOf(PatternExporterBlockEntity.class, host.setBlock(new BlockPos(0, 64, 0), ModBlocks.PATTERN_EXPORTER.get()));
        assertInstanceOf(PatternImporterBlockEntity.class, host.setBlock(new BlockPos(2, 64, 0), ModBlocks.PATTERN_IMPORTER.get()));
        var hub = host.setBlock(new BlockPos(4, 64, 0), ModBlocks.PATTERN_ROUTING_HUB.get());
        assertInstanceOf(PatternRoutingHubBlockEntity.class, hub);
        // The node is checked only after a tick, so the test does not need the node to be online
        // as soon as the block is placed.
        host.tick();
        assertTrue(((BaseAEBlockEntity) hub).getActionableNode() != null && ((BaseAEBlockEntity) hub).getActionableNode().isOnline());
    }

    @Test
    void breakingTheExporterAndTheImporterDropsThemThroughTheirLootTables() {
        for (var block : List.of(ModBlocks.PATTERN_EXPORTER.get(), ModBlocks.PATTERN_IMPORTER.get())) {
            // Both blocks reuse one position, which works because breaking the first leaves air
            // there.
            BlockPos pos = new BlockPos(10, 64, 5);
            host.setBlock(pos, block);
            host.breakBlock(pos);
            assertTrue(host.level().getBlockState(pos).isAir());
            // Counting only drops of the current block's item keeps the other block's drop out of
            // the count; the block's toString labels the failure.
            assertEquals(1, host.level().droppedItems().stream().filter(e -> e.getItem().is(block.asItem())).count(), block.toString());
        }
    }
}
