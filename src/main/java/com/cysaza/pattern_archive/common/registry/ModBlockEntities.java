/*
 * Defines the three block entity types, each tied to its one block from ModBlocks, and exposes
 * each one to AE2 as an in-world grid node host. The types sit in a deferred register that fills
 * only after register attaches it to the mod event bus during startup. Their suppliers resolve the
 * blocks at that point, so block registration has to have run first. registerCapabilities reads
 * the same suppliers later, when the capability event fires, and so relies on the types already
 * being registered.
 */
package com.cysaza.pattern_archive.common.registry;

import appeng.api.AECapabilities;

import com.cysaza.pattern_archive.common.block.entity.PatternExporterBlockEntity;
import com.cysaza.pattern_archive.common.block.entity.PatternImporterBlockEntity;
import com.cysaza.pattern_archive.common.block.entity.PatternRoutingHubBlockEntity;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

@EventBusSubscriber(modid = "pattern_archive")
public class ModBlockEntities {

    /**
     * Entries added here are created only after this register is attached to the mod event bus by
     * register below.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(
            BuiltInRegistries.BLOCK_ENTITY_TYPE,
            "pattern_archive"
    );

    /**
     * The builder lists the single block this type is valid for. Because get() on that block runs
     * inside the supplier, the block is looked up only when registration reaches block entity
     * types, not when this class loads.
     */
    public static final Supplier<BlockEntityType<PatternExporterBlockEntity>> PATTERN_EXPORTER_BE =
            BLOCK_ENTITIES.register("pattern_exporter_be",
                    () -> BlockEntityType.Builder.of(
                            PatternExporterBlockEntity::new,
                            ModBlocks.PATTERN_EXPORTER.get()
                    ).build(null));

    public static final Supplier<BlockEntityType<PatternImporterBlockEntity>> PATTERN_IMPORTER_BE =
            BLOCK_ENTITIES.register("pattern_importer_be",
                    () -> BlockEntityType.Builder.of(
                            PatternImporterBlockEntity::new,
                            ModBlocks.PATTERN_IMPORTER.get()
                    ).build(null));

    public static final Supplier<BlockEntityType<PatternRoutingHubBlockEntity>> PATTERN_ROUTING_HUB_BE =
            BLOCK_ENTITIES.register("pattern_routing_hub_be",
                    () -> BlockEntityType.Builder.of(
                            PatternRoutingHubBlockEntity::new,
                            ModBlocks.PATTERN_ROUTING_HUB.get()
                    ).build(null));

    public static void register(IEventBus modEventBus) {
        BLOCK_ENTITIES.register(modEventBus);
    }

    /**
     * Each provider lambda returns the block entity itself, so every one of these block entity
     * classes has to implement the host interface. The context argument is ignored, so every
     * queried side gets the same host.
     */
    @SubscribeEvent
    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        // Exposes the block entities to AE2 as in-world grid node hosts
        event.registerBlockEntity(
                AECapabilities.IN_WORLD_GRID_NODE_HOST,
                PATTERN_EXPORTER_BE.get(),
                (blockEntity, context) -> blockEntity
        );
        event.registerBlockEntity(
                AECapabilities.IN_WORLD_GRID_NODE_HOST,
                PATTERN_IMPORTER_BE.get(),
                (blockEntity, context) -> blockEntity
        );
        event.registerBlockEntity(
                AECapabilities.IN_WORLD_GRID_NODE_HOST,
                PATTERN_ROUTING_HUB_BE.get(),
                (blockEntity, context) -> blockEntity
        );
    }
}
