// Replacement for AE2's AppEng: the "ae2" mod; registers the pattern provider, its block entity, the pattern items and the encoded-pattern components.
package appeng.core;

import appeng.api.AECapabilities;
import appeng.block.crafting.PatternProviderBlock;
import appeng.blockentity.crafting.PatternProviderBlockEntity;
import appeng.core.definitions.AEItems;
import appeng.crafting.pattern.EncodedCraftingPattern;
import appeng.crafting.pattern.EncodedProcessingPattern;

import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod("ae2")
public class AppEng {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("ae2");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(BuiltInRegistries.BLOCK_ENTITY_TYPE, "ae2");
    public static final DeferredRegister<DataComponentType<?>> COMPONENTS = DeferredRegister.create(BuiltInRegistries.DATA_COMPONENT_TYPE, "ae2");

    /**
     * No block item is registered for the provider here (AEItems holds only the three pattern
     * items), unlike AE2, where the pattern provider is also an item.
     */
    public static final DeferredBlock<Block> PATTERN_PROVIDER = BLOCKS.register("pattern_provider",
            () -> new PatternProviderBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK)));

    public static final Supplier<BlockEntityType<PatternProviderBlockEntity>> PATTERN_PROVIDER_BE = BLOCK_ENTITIES.register("pattern_provider",
            () -> BlockEntityType.Builder.of(PatternProviderBlockEntity::new, PATTERN_PROVIDER.get()).build(null));

    public static final Supplier<DataComponentType<EncodedCraftingPattern>> ENCODED_CRAFTING_PATTERN = COMPONENTS.register("encoded_crafting_pattern",
            () -> DataComponentType.<EncodedCraftingPattern>builder()
                    .persistent(EncodedCraftingPattern.CODEC)
                    .networkSynchronized(EncodedCraftingPattern.STREAM_CODEC)
                    .build());

    public static final Supplier<DataComponentType<EncodedProcessingPattern>> ENCODED_PROCESSING_PATTERN = COMPONENTS.register("encoded_processing_pattern",
            () -> DataComponentType.<EncodedProcessingPattern>builder()
                    .persistent(EncodedProcessingPattern.CODEC)
                    .networkSynchronized(EncodedProcessingPattern.STREAM_CODEC)
                    .build());

    public AppEng(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        AEItems.ITEMS.register(modEventBus);
        BLOCK_ENTITIES.register(modEventBus);
        COMPONENTS.register(modEventBus);
        modEventBus.addListener(RegisterCapabilitiesEvent.class, AppEng::registerCapabilities);
    }

    private static void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(AECapabilities.IN_WORLD_GRID_NODE_HOST, PATTERN_PROVIDER_BE.get(), (blockEntity, side) -> blockEntity);
    }
}
